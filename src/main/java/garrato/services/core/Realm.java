/*
 * Holds a realm's name and URI text; parse builds one from a URI string.
 */
package garrato.services.core;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A named place where services run, given by its URI.
 */
public class Realm {
    private String name;
    private String uri;

    /**
     * new URI checks the syntax and throws URISyntaxException on a bad string; only the URI is
     * set, so the name stays null.
     */
    public static Realm parse(String uri) throws URISyntaxException {
        Realm realm = new Realm();
        realm.setUri(new URI(uri).toString());
        return realm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}

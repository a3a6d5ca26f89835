package garrato.services.core;

/**
 * The realm that a service version runs in.
 */
public class ServiceLocation extends ServiceInfo {
    private Realm realm;

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }
}

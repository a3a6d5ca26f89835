/*
 * Unit tests for the file-backed registry LocalServiceInfoDBImpl, each on a new file. Writes go
 * through one object. Most reads go through reloaded(), a second object on the same file, so each
 * read sees only what that object loads from the file. Covered are case-insensitive names, refusal
 * of a duplicate user or realm, merging of repeated instance pings by id, and one dependency entry
 * per caller.
 */
package garrato.core.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import garrato.services.core.Realm;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalServiceInfoDBImplTest {
    @TempDir
    Path folder;
    private String file;
    private LocalServiceInfoDBImpl db;

    @BeforeEach
    void newFile() {
        file = folder.resolve("registry.json").toString();
        db = new LocalServiceInfoDBImpl();
        db.setDbFile(file);
    }

    private LocalServiceInfoDBImpl reloaded() {
        LocalServiceInfoDBImpl again = new LocalServiceInfoDBImpl();
        again.setDbFile(file);
        return again;
    }

    /**
     * Version 1, with a realm that has only a name and no URI.
     */
    private static ServiceLocation location(String name, String realmName) {
        ServiceLocation l = new ServiceLocation();
        l.setServiceName(name);
        l.setServiceVersion(1);
        l.setRealm(new Realm());
        l.getRealm().setName(realmName);
        return l;
    }

    @Test
    void serviceNamesAreComparedWithoutCase() throws Exception {
        // Auth and auth are one service, so the second write replaces the first realm. The lookup
        // by AU finds that single entry, and reading back by AUTH shows realm second.
        db.updateServiceLocation(location("Auth", "first"));
        db.updateServiceLocation(location("auth", "second"));
        assertEquals(1, db.lookupService("AU").length);
        assertEquals("second", reloaded().getServiceLocation("AUTH", 1).getRealm().getName());
        assertEquals(0, db.lookupService("other").length);

        ServiceConfig config = new ServiceConfig();
        config.setServiceName("Web");
        config.setServiceVersion(1);
        config.setServiceConfig("one");
        db.upsertServiceConfig(config);
        ServiceConfig replaced = new ServiceConfig();
        replaced.setServiceName("WEB");
        replaced.setServiceVersion(1);
        replaced.setServiceConfig("two");
        db.upsertServiceConfig(replaced);
        assertEquals("two", reloaded().getServiceConfig("web", 1).getServiceConfig());
        // The version is part of the key: version 2 was never stored, so the answer is null rather
        // than an error.
        assertNull(db.getServiceConfig("web", 2));
    }

    @Test
    void duplicateUserOrRealmIsRefused() throws Exception {
        db.addUser("coresvcs");
        Realm realm = new Realm();
        realm.setName("Core Services");
        db.addRealm(realm);
        LocalServiceInfoDBImpl again = reloaded();
        // The reloaded object still refuses the duplicates, so the check uses the stored data. The
        // user case must throw IllegalArgumentException; the realm case is only checked as some
        // RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> again.addUser("coresvcs"));
        assertThrows(RuntimeException.class, () -> again.addRealm(realm));
        assertArrayEquals(new String[] {"coresvcs"}, reloaded().getAllUsers());
        assertEquals(1, reloaded().getAllRealms().length);
    }

    @Test
    void repeatedPingIdIsIgnored() throws Exception {
        ServicePing ping = new ServicePing();
        ping.setId("instance-1");
        ping.setServiceName("HelloWorld");
        ping.setServiceVersion(1);
        db.newServiceInstance(ping);
        // The same id twice leaves one instance, and the lowercase name still finds it.
        db.newServiceInstance(ping);
        assertEquals(1, reloaded().getServiceInstances("helloworld", 1).size());
        // Deleting by the same ping leaves no instance at all in the file.
        db.delServiceInstance(ping);
        assertEquals(0, reloaded().getAllServiceInstances().length);
    }

    @Test
    void dependencyIsKeptOncePerCaller() throws Exception {
        // Demo and DEMO from alice merge into one entry; bob adds a second.
        db.upsertDependency("Demo", 1, "alice");
        db.upsertDependency("DEMO", 1, "alice");
        db.upsertDependency("demo", 1, "bob");
        assertEquals(2, reloaded().getDependencies("Demo", 1).length);
        assertEquals(0, db.getDependencies("Demo", 2).length);
        // Counts the "user" keys in the raw JSON. split gives one piece more than there are
        // matches, hence the minus one, so two keys means alice's repeat was not written again.
        String text = Files.readString(Path.of(file));
        assertEquals(2, text.split("\"user\"").length - 1);
    }
}

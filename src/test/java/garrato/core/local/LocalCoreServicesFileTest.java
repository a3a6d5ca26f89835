/*
 * Runs the shared core-services checks against the JSON-file registry, kept in a fresh temp
 * folder. The recorded instances are read back by opening that file with a new
 * LocalServiceInfoDBImpl.
 */
package garrato.core.local;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;

class LocalCoreServicesFileTest extends CoreServicesChecks {
    private static String dbFile;

    @BeforeAll
    static void emptyTempFolder() throws Exception {
        String folder = Files.createTempDirectory("registry").toString();
        System.setProperty("java.io.tmpdir", folder);
        System.setProperty("garrato.hostNames", "");
        dbFile = folder + File.separator + "GarraTo-Service-Info.json";
    }

    @Override
    List<String> recordedInstances() throws Exception {
        // A new object on each call reads the file as it is now, so the shared polling loop sees
        // writes made since its last look.
        LocalServiceInfoDBImpl db = new LocalServiceInfoDBImpl();
        db.setDbFile(dbFile);
        return Arrays.stream(db.getAllServiceInstances()).map(p -> p.getServiceName()).toList();
    }
}

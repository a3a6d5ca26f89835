/*
 * Checks end to end that the monitor reports a registered service as up. The test writes a
 * HelloWorld location in a named realm into a file registry, then starts an embedded broker, two
 * HelloWorld instances and the monitor. It polls the monitor through its proxy until HelloWorld
 * appears in the reply. It then reads that one status for its state, the realm name taken from the
 * registry, and the instance count.
 */
package garrato.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.Result;
import garrato.core.VoidHolder;
import garrato.core.local.LocalServiceInfoDBImpl;
import garrato.core.test.HelloWorldServiceImpl;
import garrato.core.test.MonitorProxy;
import garrato.services.core.Realm;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServiceStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MonitorServiceImplTest {

    @Test
    void pingingServiceIsUpWithItsRealmAndEveryInstance() throws Exception {
        // Each run gets a new empty folder, and the registry file is placed there, so no data from
        // an earlier run is read.
        String folder = Files.createTempDirectory("monitor").toString();
        System.setProperty("java.io.tmpdir", folder);
        System.setProperty("garrato.hostNames", "");
        LocalServiceInfoDBImpl registry = new LocalServiceInfoDBImpl();
        registry.setDbFile(folder + File.separator + "GarraTo-Service-Info.json");
        ServiceLocation location = new ServiceLocation();
        location.setServiceName("HelloWorld");
        location.setServiceVersion(1);
        location.setRealm(Realm.parse("garrato://localhost/samples"));
        location.getRealm().setName("Samples");
        registry.updateServiceLocation(location);

        EmbeddedBroker.start();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {new HelloWorldServiceImpl(), new HelloWorldServiceImpl()});
        MonitorServiceImpl.main(new String[0]);

        MonitorProxy proxy = new MonitorProxy();
        ServiceStatus hello = null;
        // Polls up to 150 times, 100 ms apart, for about 15 seconds, and stops at the first reply
        // that lists HelloWorld. If HelloWorld never shows up, hello stays null and the first
        // assertion fails with a NullPointerException.
        for (int i = 0; i < 150 && hello == null; i++) {
            Thread.sleep(100);
            Result<ServiceStatus[]> statuses = new Result<>();
            proxy.lookupServiceStatus(new VoidHolder(), statuses);
            hello = Arrays.stream(statuses.get())
                    .filter(s -> s.getLocation().getServiceName().equals("HelloWorld")).findFirst().orElse(null);
        }
        assertEquals(ServiceStatus.Status.UP, hello.getStatus());
        assertEquals("Samples", hello.getLocation().getRealm().getName());
        // Both HelloWorldServiceImpl objects started above must count as instances of the one
        // service.
        assertEquals(2, hello.getInstances().length);
        assertEquals("HelloWorld", hello.getInstances()[0].getServiceName());
    }
}

/*
 * Shared checks for LocalCoreServices that run once per registry backend. Each subclass prepares
 * its backend before the test and supplies the one hook that reads the stored instances back. The
 * test seeds through two main calls. It asks the admin service and the locator over the broker
 * what the registry now holds, then waits for the instance records to reach four.
 */
package garrato.core.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import garrato.EmbeddedBroker;
import garrato.core.GarraToConstants;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.Result;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.web.WebProxyConfig;
import garrato.services.core.GarraToAdminProxy;
import garrato.services.core.Realm;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceRegistry;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LocalCoreServices started twice on one registry, then its services asked through the broker.
 */
abstract class CoreServicesChecks {

    /**
     * The service names of the instances that the registry recorded.
     */
    abstract List<String> recordedInstances() throws Exception;

    @Test
    void seedsTheRegistryOnceAndAnswersFromIt() throws Exception {
        EmbeddedBroker.start();
        // The second call must not add a second user, realm or web-proxy config; the counts of one
        // asserted below depend on seeding being skipped when the data is already there.
        LocalCoreServices.main(new String[0]);
        LocalCoreServices.main(new String[0]);

        GarraToAdminProxy admin = new GarraToAdminProxy();
        Result<String[]> users = new Result<>();
        admin.getAllUsers(null, users);
        assertArrayEquals(new String[] {"coresvcs"}, users.get());
        Result<Realm[]> realms = new Result<>();
        admin.getAllRealms(null, realms);
        assertEquals(1, realms.get().length);
        assertEquals("Core Services", realms.get()[0].getName());
        assertEquals(GarraToConstants.CORE_SERVICE_LOCATION, realms.get()[0].getUri());

        ServiceConfig ask = new ServiceConfig();
        ask.setServiceName("corewebproxy");
        ask.setServiceVersion(1);
        Result<ServiceConfig> config = new Result<>();
        admin.getServiceConfig(ask, config);
        // The stored config is a JSON string, parsed here into WebProxyConfig; List equality is
        // ordered, so Locator must come before GarraToAdmin.
        WebProxyConfig web = new ObjectMapper().readValue(config.get().getServiceConfig(), WebProxyConfig.class);
        assertEquals(8080, web.getPort());
        assertEquals(List.of("Locator", "GarraToAdmin"),
                Arrays.stream(web.getProxiedServices()).map(s -> s.getServiceName()).toList());

        GarraToServiceProxyBase locator = new GarraToServiceProxyBase("locator", TypeSerializer.EncodingType.JSON, 1);
        Result<ServiceRegistry[]> found = new Result<>();
        // The uppercase fragment ADMIN must still find exactly GarraToAdmin. The reply is decoded
        // as ServiceRegistry[] within a 5000 ms timeout.
        locator.invokeRR("lookupService", StringHolder.valueOf("ADMIN"), 5000, found, ServiceRegistry[].class, false);
        assertEquals(1, found.get().length);
        assertEquals("GarraToAdmin", found.get()[0].getLocation().getServiceName());
        assertEquals("Core Services", found.get()[0].getLocation().getRealm().getName());

        // Instance records may appear after the services answer, so this polls up to 50 times, 100
        // ms apart. It stops once four records exist; if four never appear, the size assertion
        // below fails.
        for (int i = 0; i < 50 && recordedInstances().size() < 4; i++) {
            Thread.sleep(100);
        }
        List<String> instances = recordedInstances();
        assertEquals(4, instances.size());
        assertTrue(instances.containsAll(List.of("Locator", "GarraToAdmin")));
    }
}

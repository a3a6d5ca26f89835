/*
 * Tests ConfigurationServiceImpl end to end, over an in-memory H2 database and an embedded broker.
 * start() sets the database URL, starts the broker, initialises the service in a service group and
 * builds a proxy, in that order, before any test runs. The tests call both through the proxy and
 * directly on the service, and check values, persistence, error codes and health.
 */
package garrato.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.HealthStatus;
import garrato.core.Result;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.local.LocalConfigurationServiceImplTest;
import garrato.services.core.Configuration.CoreProperties;
import garrato.services.core.ConfigurationProxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationServiceImplTest {
    private static ConfigurationServiceImpl service;
    private static ConfigurationProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, so data written
        // through one service object is still there for another. INIT runs the schema script on
        // connect. The URL must be set before ConfigurationServiceImpl is created.
        System.setProperty("garrato.dbURL", "jdbc:h2:mem:configuration;DB_CLOSE_DELAY=-1;MODE=Oracle;NON_KEYWORDS=VALUE;"
                + "INIT=RUNSCRIPT FROM 'classpath:garrato-schema.sql'");
        // Started before the service group and proxy are created.
        EmbeddedBroker.start();
        service = new ConfigurationServiceImpl();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {service});
        proxy = new ConfigurationProxy();
    }

    /**
     * Delegates so this test builds requests the same way as the local test.
     */
    private static CoreProperties properties(String context, String... namesAndValues) {
        return LocalConfigurationServiceImplTest.properties(context, namesAndValues);
    }

    @Test
    void storesPropertiesAndKeepsThemAcrossARestart() throws Exception {
        Result<String> loaded = new Result<>();
        // The null value marks a name to look up; "GarraTo" must already be in the store before
        // any update in this class.
        proxy.getPropertyValue(properties("InternalContext", "app.name", null), loaded);
        assertEquals("GarraTo", loaded.get());

        Result<VoidHolder> updated = new Result<>();
        proxy.updateProperties(properties("NewContext", "prop1", "propvalue2", "test3", "value3"), updated);
        updated.get();
        Result<Boolean> present = new Result<>();
        proxy.containsKey(properties("NewContext", "test3", null), present);
        assertTrue(present.get());
        Result<Boolean> absent = new Result<>();
        proxy.containsKey(properties("NewContext", "test4", null), absent);
        assertFalse(absent.get());

        Result<String> afterRestart = new Result<>();
        // A fresh ConfigurationServiceImpl, called directly and not through the proxy, stands in
        // for a restart; it finds "propvalue2" only because the database outlives the first
        // object.
        new ConfigurationServiceImpl().getPropertyValue(properties("NewContext", "prop1", null), afterRestart);
        assertEquals("propvalue2", afterRestart.get());
    }

    @Test
    void encryptedValueComesBackPlainAndIsNotStoredPlain() throws Exception {
        LocalConfigurationServiceImplTest.checkEncryptionRoundTrip(proxy);
    }

    /** Every answer a call gives: "ok" for a response, else the status code. */
    private static class Answers<T> implements TypedResponseHandler<T> {
        final List<Object> got = new ArrayList<>();

        public void handleResponse(T response) {
            got.add("ok");
        }

        public void handleError(int statusCode, String text) {
            got.add(statusCode);
        }
    }

    /**
     * Calls the service directly, bypassing the broker, so the callbacks land in Answers
     * synchronously.
     */
    @Test
    void aFailedCallAnswersOnlyItsError() {
        Answers<String> unknownContext = new Answers<>();
        service.getPropertyValue(properties("NoContext", "a", null), unknownContext);
        // List.of(500) fails if an "ok" is also recorded, so an unknown context must give only the
        // error.
        assertEquals(List.of(500), unknownContext.got);
        Answers<String> noProperty = new Answers<>();
        service.getPropertyValue(properties("InternalContext"), noProperty);
        assertEquals(List.of(400), noProperty.got);

        Answers<VoidHolder> noName = new Answers<>();
        service.updateProperties(properties("Other", null, "v"), noName);
        assertEquals(List.of(500), noName.got);
        CoreProperties secretNoName = properties("Other", null, "v");
        // Even with a key set, a null property name is refused with 500 and nothing is stored.
        secretNoName.setEncryptionKey("key");
        Answers<VoidHolder> secretNotStored = new Answers<>();
        service.updateEncryptedProperties(secretNoName, secretNotStored);
        assertEquals(List.of(500), secretNotStored.got);
    }

    @Test
    void errorsAndHealth() throws Exception {
        Result<String> unknownContext = new Result<>();
        proxy.getPropertyValue(properties("NoContext", "a", null), unknownContext);
        // Through the proxy, the same unknown context reaches the caller as status 500.
        assertEquals(500, LocalConfigurationServiceImplTest.errorOf(unknownContext));
        Result<String> two = new Result<>();
        proxy.getPropertyValue(properties("InternalContext", "app.name", null, "app.environment", null), two);
        assertEquals(400, LocalConfigurationServiceImplTest.errorOf(two));

        Result<HealthStatus> health = new Result<>();
        // healthCheck is inherited from the proxy base, not declared in ConfigurationProxy.
        proxy.healthCheck(new VoidHolder(), health);
        assertTrue(health.get().isHealthy());
        // The description text is compared exactly, so changing it in the implementation breaks
        // this test.
        assertEquals("Service implementation of health check", health.get().getDescription());
    }
}

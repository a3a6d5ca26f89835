/*
 * Drives the local configuration service over the broker through a ConfigurationProxy. One service
 * and one proxy are started for the whole class. Every request is a CoreProperties built by the
 * properties helper, and every reply is read through a Result. The tests cover plain reads,
 * updates and key checks, the encrypted write and read path, and the 400 errors for a bad context,
 * a bad key or a bad request shape. The encryption check is public and static and takes the proxy
 * as a parameter, so it can run against any ConfigurationProxy.
 */
package garrato.core.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.HealthStatus;
import garrato.core.Result;
import garrato.core.VoidHolder;
import garrato.services.core.Configuration.CoreProperties;
import garrato.services.core.Configuration.CoreProperty;
import garrato.services.core.ConfigurationProxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LocalConfigurationServiceImplTest {
    /**
     * The service is never restarted, so contexts written by one test, such as NewContext or
     * Secrets, stay visible to the others.
     */
    private static ConfigurationProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        EmbeddedBroker.start();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {new LocalConfigurationServiceImpl()});
        proxy = new ConfigurationProxy();
    }

    /**
     * Pairs the arguments as name then value. For example, properties("C", "a", "1", "b", null)
     * gives a=1 and b with a null value; a null value is how a read names a key. An odd count of
     * arguments throws ArrayIndexOutOfBoundsException at the last name.
     */
    public static CoreProperties properties(String context, String... namesAndValues) {
        CoreProperties in = new CoreProperties(context);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            CoreProperty p = new CoreProperty();
            p.setPropName(namesAndValues[i]);
            p.setPropValue(namesAndValues[i + 1]);
            in.addProperty(p);
        }
        return in;
    }

    /**
     * Fails the test if the result holds a value; otherwise returns the status code carried by the
     * thrown ResultException.
     */
    public static int errorOf(Result<?> result) {
        return assertThrows(Result.ResultException.class, result::get).getStatusCode();
    }

    @Test
    void readsAndUpdatesProperties() throws Exception {
        Result<String> value = new Result<>();
        // InternalContext already holds app.name = GarraTo before any update in this class.
        proxy.getPropertyValue(properties("InternalContext", "app.name", null), value);
        assertEquals("GarraTo", value.get());

        Result<VoidHolder> updated = new Result<>();
        proxy.updateProperties(properties("NewContext", "prop1", "propvalue2"), updated);
        // Called only so that a failed update throws here; the VoidHolder itself carries nothing.
        updated.get();
        Result<Boolean> present = new Result<>();
        proxy.containsKey(properties("NewContext", "prop1", null), present);
        assertTrue(present.get());
        Result<Boolean> absent = new Result<>();
        proxy.containsKey(properties("NewContext", "prop2", null), absent);
        assertFalse(absent.get());
    }

    @Test
    void encryptedValueComesBackPlainAndIsNotStoredPlain() throws Exception {
        checkEncryptionRoundTrip(proxy);

        // Both keys get the same plain text and the same key. The assertion below needs their
        // stored forms to differ.
        CoreProperties twice = properties("Secrets", "one", "same", "two", "same");
        twice.setEncryptionKey("key");
        Result<VoidHolder> stored = new Result<>();
        proxy.updateEncryptedProperties(twice, stored);
        stored.get();
        Result<String> one = new Result<>();
        proxy.getPropertyValue(properties("Secrets", "one", null), one);
        Result<String> two = new Result<>();
        proxy.getPropertyValue(properties("Secrets", "two", null), two);
        assertNotEquals(one.get(), two.get());
    }

    /**
     * updateEncryptedProperties then getEncryptedPropertyValue gives the plain value back, while
     * the stored value is not the plain text; a wrong key or a value that cannot be encrypted is
     * an error.
     */
    public static void checkEncryptionRoundTrip(ConfigurationProxy proxy) throws Exception {
        CoreProperties secret = properties("Secrets", "password", "s3cret");
        secret.setEncryptionKey("key");
        Result<VoidHolder> stored = new Result<>();
        proxy.updateEncryptedProperties(secret, stored);
        stored.get();

        CoreProperties ask = properties("Secrets", "password", null);
        ask.setEncryptionKey("key");
        Result<String> plain = new Result<>();
        proxy.getEncryptedPropertyValue(ask, plain);
        assertEquals("s3cret", plain.get());
        Result<String> raw = new Result<>();
        // getPropertyValue returns the stored text without decrypting it, so it must differ from
        // the plain value.
        proxy.getPropertyValue(ask, raw);
        assertNotEquals("s3cret", raw.get());

        // Only the key changes on the same request, so the 400 below can come only from the wrong
        // key.
        ask.setEncryptionKey("wrong");
        Result<String> wrongKey = new Result<>();
        proxy.getEncryptedPropertyValue(ask, wrongKey);
        assertEquals(400, errorOf(wrongKey));
        // A null value with an encryption key is refused with 400 at write time, before anything
        // is stored.
        CoreProperties noValue = properties("Secrets", "empty", null);
        noValue.setEncryptionKey("key");
        Result<VoidHolder> notStored = new Result<>();
        proxy.updateEncryptedProperties(noValue, notStored);
        assertEquals(400, errorOf(notStored));
    }

    @Test
    void errorsAndHealth() throws Exception {
        Result<String> unknownContext = new Result<>();
        proxy.getPropertyValue(properties("NoContext", "a", null), unknownContext);
        assertEquals(400, errorOf(unknownContext));
        Result<String> two = new Result<>();
        // Two property names in one read are refused with 400, so a read names exactly one key.
        proxy.getPropertyValue(properties("InternalContext", "app.name", null, "app.environment", null), two);
        assertEquals(400, errorOf(two));
        Result<String> unknownKey = new Result<>();
        proxy.getPropertyValue(properties("InternalContext", "nothing", null), unknownKey);
        assertEquals(400, errorOf(unknownKey));

        Result<HealthStatus> health = new Result<>();
        proxy.healthCheck(new VoidHolder(), health);
        assertTrue(health.get().isHealthy());
    }
}

/*
 * Drives a configuration service through its typed proxy and through a generic proxy built by
 * name, logging every reply or error. main creates the single shared proxy, sends two property
 * updates, reads the properties of InternalContext, then runs a health check on each kind of
 * proxy. The update helper reads the static context, propName and propValue fields, so the second
 * update depends on the first having already switched them.
 */
package garrato.core.test;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.HealthStatus;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.Configuration;
import garrato.services.core.ConfigurationProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationServiceClient {

    private static final Logger LOG = LoggerFactory
            .getLogger(ConfigurationServiceClient.class);
    /**
     * Mutable shared state: testUpdateNewContextProperty overwrites context, propName and
     * propValue, so testUpdateProperties sends different data depending on how often it has
     * already run.
     */
    private static String context = "InternalContext";
    private static String propName = "test2";
    private static String propValue = "value2";
    /**
     * Set once in main; testGetProperties, testUpdateProperties and testHealthCheck all use it, so
     * main must assign it before any of them runs.
     */
    private static ConfigurationProxy proxy;
    /**
     * Shared prefix for each logged error; testGetProperties logs errors at error level while the
     * other handlers log them at info.
     */
    private static String errorString = "Got Error ";

    public static void main(String[] args) throws Exception {
	proxy = new ConfigurationProxy();

	testUpdateNewContextProperty();
	// This reads the literal "InternalContext" rather than the context field, so it still shows
	// the first context after that field has been switched to "NewContext".
	testGetProperties();
	testHealthCheck();
	testCallingProxyByName();
    }

    public static void testGetProperties() {

	proxy.getProperties("InternalContext",
		new TypedResponseHandler<Configuration.CoreProperties>() {
		    @Override
		    public void handleResponse(Configuration.CoreProperties e) {
			// Each property in the returned CoreProperties becomes one log line holding its name
			// and value.
			for (Configuration.CoreProperty s : e.getProperties()) {
			    LOG.info("Key: " + s.getPropName() + " value: "
				    + s.getPropValue());
			}
		    }

		    @Override
		    public void handleError(int statusCode, String text) {
			LOG.error(errorString + statusCode + " " + text);
		    }
		});
    }

    /**
     * Sends two properties in one update under the current context: the current propName/propValue
     * pair plus a fixed test3/value3 pair.
     */
    private static void testUpdateProperties() {

	Configuration.CoreProperties inarr = new Configuration.CoreProperties(
		context);
	Configuration.CoreProperty in = new Configuration.CoreProperty();
	in.setPropName(propName);
	in.setPropValue(propValue);
	Configuration.CoreProperty in2 = new Configuration.CoreProperty();
	in2.setPropName("test3");
	in2.setPropValue("value3");
	inarr.addProperty(in);
	inarr.addProperty(in2);

	proxy.updateProperties(inarr,
		new TypedResponseHandler<VoidHolder>() {
		    @Override
		    public void handleResponse(VoidHolder e) {
			LOG.info("Got back void");
		    }

		    @Override
		    public void handleError(int statusCode, String text) {
			LOG.info(errorString + statusCode + " " + text);
		    }
		});
    }

    /**
     * Sends InternalContext with test2/value2 and test3/value3, then NewContext with
     * prop1/propvalue2 and test3/value3. Calling it a second time sends NewContext twice, because
     * nothing resets the fields.
     */
    public static void testUpdateNewContextProperty() {
	testUpdateProperties();
	context = "NewContext";
	propName = "prop1";
	propValue = "propvalue2";
	testUpdateProperties();

    }

    public static void testHealthCheck() {
	proxy.healthCheck(new VoidHolder(),
		new TypedResponseHandler<HealthStatus>() {
		    @Override
		    public void handleResponse(HealthStatus healthStatus) {
			LOG.info("HealthStatus: " + healthStatus.isHealthy() + ", description: " + healthStatus.getDescription());
		    }

		    @Override
		    public void handleError(int statusCode, String text) {
			LOG.info(errorString + statusCode + " " + text);
		    }
		});
    }

    public static void testCallingProxyByName() throws Exception {
	// Builds a base proxy from the service name configuration, JSON encoding and version 1 instead
	// of using ConfigurationProxy, then calls the same healthCheck on it.
	GarraToServiceProxyBase base = new GarraToServiceProxyBase("configuration", TypeSerializer.EncodingType.JSON, 1);
	base.healthCheck(new VoidHolder(),
		new TypedResponseHandler<HealthStatus>() {
		    @Override
		    public void handleResponse(HealthStatus healthStatus) {
			LOG.info("HealthStatus: " + healthStatus.isHealthy() + ", description: " + healthStatus.getDescription());
		    }

		    @Override
		    public void handleError(int statusCode, String text) {
			LOG.info(errorString + statusCode + " " + text);
		    }
		});
    }
}

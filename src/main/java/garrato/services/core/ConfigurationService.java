/*
 * Server-side dispatch for Configuration. The constructor maps each api name to an anonymous
 * handler that casts the request and response handler to the types of the matching Configuration
 * method. The handler then calls that method, which a concrete subclass must implement. The filled
 * map is then passed to the base through setProcessors.
 */
package garrato.services.core;

import garrato.core.GarraToServiceBase;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-side dispatcher for Configuration.
 */
public abstract class ConfigurationService extends GarraToServiceBase implements Configuration {

    /**
     * Keys are the same api names that ConfigurationProxy passes to invokeRR, so a name present on
     * only one side would not be dispatched.
     */
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();

    public ConfigurationService(String serviceName) {
        super(serviceName);

        // The class given to ServiceApiHandler, CoreProperties here, must agree with the cast in
        // processRequest; a request of another type would fail the cast with a ClassCastException.
        handlers.put("getPropertyValue", new ServiceApiHandler<CoreProperties>(this, "getPropertyValue", CoreProperties.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                // ConfigurationService.this selects the outer service's method, since the
                // anonymous handler has no getPropertyValue of its own. The unchecked cast of r is
                // what lets the String answer reach the caller's typed handler.
                ConfigurationService.this.getPropertyValue((CoreProperties) request, (TypedResponseHandler<String>) r);
            }
        });

        // getProperties is registered with String.class because its request is the bare context
        // name.
        handlers.put("getProperties", new ServiceApiHandler<String>(this, "getProperties", String.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ConfigurationService.this.getProperties((String) request, (TypedResponseHandler<CoreProperties>) r);
            }
        });

        handlers.put("updateProperties", new ServiceApiHandler<CoreProperties>(this, "updateProperties", CoreProperties.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ConfigurationService.this.updateProperties((CoreProperties) request, (TypedResponseHandler<VoidHolder>) r);
            }
        });

        handlers.put("containsKey", new ServiceApiHandler<CoreProperties>(this, "containsKey", CoreProperties.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ConfigurationService.this.containsKey((CoreProperties) request, (TypedResponseHandler<Boolean>) r);
            }
        });

        handlers.put("getEncryptedPropertyValue", new ServiceApiHandler<CoreProperties>(this, "getEncryptedPropertyValue", CoreProperties.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ConfigurationService.this.getEncryptedPropertyValue((CoreProperties) request, (TypedResponseHandler<String>) r);
            }
        });

        handlers.put("updateEncryptedProperties", new ServiceApiHandler<CoreProperties>(this, "updateEncryptedProperties", CoreProperties.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ConfigurationService.this.updateEncryptedProperties((CoreProperties) request, (TypedResponseHandler<VoidHolder>) r);
            }
        });

        // Called after all six puts, so the map handed to the base already holds every api.
        setProcessors(handlers);
    }
}

/*
 * Client-side stub for the Configuration service. Each method sends one named request and its
 * request object through invokeRR, with a 10000 ms timeout and the handler that receives the typed
 * answer. Each name string must equal a key that ConfigurationService registers in its handler
 * map. The class argument must match the handler's type parameter.
 */
package garrato.services.core;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

/**
 * Client stub of Configuration. Defaults: service name "configuration", JSON encoding, version 1.
 */
public final class ConfigurationProxy extends GarraToServiceProxyBase implements Configuration {

    /**
     * Both constructors declare Exception because the base constructor they reach does.
     */
    public ConfigurationProxy() throws Exception {
        this("configuration", TypeSerializer.EncodingType.JSON, 1);
    }

    /**
     * Use this one to reach the service under another name, encoding or version than the defaults.
     */
    public ConfigurationProxy(final String serviceName, final TypeSerializer.EncodingType enc, final int version) throws Exception {
        super(serviceName, enc, version);
    }

    /**
     * The answer type differs by call: String for single values, Boolean for containsKey,
     * VoidHolder for updates that return no data.
     */
    public void getPropertyValue(final CoreProperties request, final TypedResponseHandler<String> handler) {
        invokeRR("getPropertyValue", request, 10000, handler, String.class, false);
    }

    public void getProperties(final String context, final TypedResponseHandler<CoreProperties> handler) {
        // This is the only call whose request is a plain String, the context name, and not a
        // CoreProperties.
        invokeRR("getProperties", context, 10000, handler, CoreProperties.class, false);
    }

    public void updateProperties(final CoreProperties request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("updateProperties", request, 10000, handler, VoidHolder.class, false);
    }

    public void containsKey(final CoreProperties request, final TypedResponseHandler<Boolean> handler) {
        invokeRR("containsKey", request, 10000, handler, Boolean.class, false);
    }

    public void getEncryptedPropertyValue(final CoreProperties request, final TypedResponseHandler<String> handler) {
        invokeRR("getEncryptedPropertyValue", request, 10000, handler, String.class, false);
    }

    public void updateEncryptedProperties(final CoreProperties request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("updateEncryptedProperties", request, 10000, handler, VoidHolder.class, false);
    }
}

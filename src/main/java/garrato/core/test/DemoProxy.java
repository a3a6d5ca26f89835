/*
 * Client side of Demo: each method forwards to the base class, passing the API name as a string
 * together with the request. The request-response calls repeat the 10000 ms timeout and the
 * StringHolder class from the interface annotations, so changing either in Demo needs the same
 * change here.
 */
package garrato.core.test;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;

public final class DemoProxy extends GarraToServiceProxyBase implements Demo {

    /**
     * Defaults to service name demo, JSON encoding and version 1.
     */
    public DemoProxy() throws Exception {
        this("demo", TypeSerializer.EncodingType.JSON, 1);
    }

    public DemoProxy(final String serviceName) throws Exception {
        this(serviceName, TypeSerializer.EncodingType.JSON, 1);
    }

    public DemoProxy(final String serviceName, final TypeSerializer.EncodingType enc, final int version) throws Exception {
        super(serviceName, enc, version);
    }


    public void sayWhat(final Greeting request, final TypedResponseHandler<StringHolder> handler) {
        invokeRR("sayWhat", request, 10000, handler, StringHolder.class, false);
    }

    public void tokenize(final Greeting request, final TypedResponseHandler<StringHolder> handler) {
        invokeRR("tokenize", request, 10000, handler, StringHolder.class, false);
    }

    public void chatter(final Greeting request) {
        invokeBroadcast("chatter", request);
    }

    public void persistToDb(final Greeting request) {
        invokeOneway("persistToDb", request);
    }
}

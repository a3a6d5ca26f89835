/*
 * Client stub for Monitor. Its constructors default to the service name "monitor", JSON encoding
 * and version 1, and lookupServiceStatus forwards to invokeRR with a 10000 ms timeout.
 */
package garrato.core.test;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.ServiceStatus;

public final class MonitorProxy
        extends GarraToServiceProxyBase
        implements Monitor
{
    public MonitorProxy()
            throws Exception
    {
        this("monitor", TypeSerializer.EncodingType.JSON, 1);
    }

    public MonitorProxy(String serviceName)
            throws Exception
    {
        this(serviceName, TypeSerializer.EncodingType.JSON, 1);
    }

    public MonitorProxy(String serviceName, TypeSerializer.EncodingType enc, int version)
            throws Exception
    {
        super(serviceName, enc, version);
    }

    public final void lookupServiceStatus(VoidHolder request, TypedResponseHandler<ServiceStatus[]> handler)
    {
        // ServiceStatus[].class is passed so that the response is decoded as an array, as the
        // handler expects.
        invokeRR("lookupServiceStatus", request, 10000, handler, ServiceStatus[].class, false);
    }
}

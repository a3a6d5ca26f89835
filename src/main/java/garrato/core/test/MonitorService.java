/*
 * Server-side dispatch base for Monitor. The constructor maps "lookupServiceStatus" to a handler
 * that casts the request and handler and calls the abstract method, then registers the map through
 * setProcessors.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.ServiceStatus;

import java.util.HashMap;
import java.util.Map;

public abstract class MonitorService
        extends GarraToServiceBase
        implements Monitor
{
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap();

    public MonitorService(String serviceName)
    {
        super(serviceName);
        // The key must match the name MonitorProxy passes to invokeRR.
        this.handlers.put("lookupServiceStatus", new ServiceApiHandler(this, "lookupServiceStatus", VoidHolder.class)
        {
            protected void processRequest(Object request, TypedResponseHandler<?> r)
            {
                MonitorService.this.lookupServiceStatus((VoidHolder) request, (TypedResponseHandler<ServiceStatus[]>) r);
            }
        });
        setProcessors(this.handlers);
    }
}

/*
 * Serves the Locator apis over a ServiceInfoDB store. lookupService answers the registry entries
 * whose service name contains the search text. ping records each running instance that reports in.
 * The store is injected through setDb after construction and must be set before requests arrive.
 */
package garrato.services.core.impl;

import garrato.core.GarraToServiceBase;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds services in the registry, and records every instance that pings it.
 */
public class LocatorServiceImpl extends GarraToServiceBase {

    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();
    /**
     * Null until setDb is called; the handlers read it per request.
     */
    private ServiceInfoDB db;

    public LocatorServiceImpl() {
        super("Locator");

        handlers.put("lookupService", new ServiceApiHandler<StringHolder>(this, "lookupService", StringHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                // A null request becomes a null search, which the ServiceInfoDB contract answers
                // with every location.
                String search = request == null ? null : ((StringHolder) request).getValue();
                ((TypedResponseHandler<ServiceRegistry[]>) r).handleResponse(db.lookupService(search));
            }
        });

        // The service groups broadcast their pings to this api.
        handlers.put("ping", new ServiceApiHandler<ServicePing[]>(this, "ping", ServicePing[].class) {
            // This handler never calls r, so no answer goes back to the sender.
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                // Pings are recorded in array order, and newServiceInstance skips any id already
                // stored, so only the first ping of an instance is kept.
                for (ServicePing ping : (ServicePing[]) request) {
                    db.newServiceInstance(ping);
                }
            }
        });

        setProcessors(handlers);
    }

    public void setDb(ServiceInfoDB db) {
        this.db = db;
    }
}

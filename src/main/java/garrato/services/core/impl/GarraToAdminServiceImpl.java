/*
 * Serves the GarraToAdmin apis over a ServiceInfoDB store. The constructor registers one handler
 * per api, and each handler unwraps the request, calls the matching store method and answers
 * through the response handler. The store is not set in the constructor, so setDb must run before
 * any request is handled. Write apis answer with an empty VoidHolder only after the store call has
 * returned.
 */
package garrato.services.core.impl;

import garrato.core.GarraToServiceBase;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.Realm;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the realms, users, service locations and service configs of the registry.
 */
public class GarraToAdminServiceImpl extends GarraToServiceBase {

    /**
     * Keys are the api names that GarraToAdminProxy sends.
     */
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();
    /**
     * Null until setDb is called; every handler reads it when a request arrives, not at
     * registration.
     */
    private ServiceInfoDB db;

    public GarraToAdminServiceImpl() {
        // The service registers as "GarraToAdmin".
        super("GarraToAdmin");

        // The request is a VoidHolder and is never read; the answer is every realm in the store.
        handlers.put("getAllRealms", new ServiceApiHandler<VoidHolder>(this, "getAllRealms", VoidHolder.class) {
            // processRequest declares Exception, so an exception from the store leaves this method
            // before handleResponse and no success answer is sent from here.
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                ((TypedResponseHandler<Realm[]>) r).handleResponse(db.getAllRealms());
            }
        });

        // The realm is passed on as received; ServiceInfoDBImpl inserts its name and URI as a new
        // row.
        handlers.put("addRealm", new ServiceApiHandler<Realm>(this, "addRealm", Realm.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                db.addRealm((Realm) request);
                ((TypedResponseHandler<VoidHolder>) r).handleResponse(new VoidHolder());
            }
        });

        handlers.put("getAllUsers", new ServiceApiHandler<VoidHolder>(this, "getAllUsers", VoidHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                ((TypedResponseHandler<String[]>) r).handleResponse(db.getAllUsers());
            }
        });

        // The user name travels wrapped in a StringHolder and is unwrapped before storing.
        handlers.put("addUser", new ServiceApiHandler<StringHolder>(this, "addUser", StringHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                db.addUser(((StringHolder) request).getValue());
                ((TypedResponseHandler<VoidHolder>) r).handleResponse(new VoidHolder());
            }
        });

        // With ServiceInfoDBImpl this deletes and reinserts, so the new realm replaces any earlier
        // one for that service and version.
        handlers.put("updateServiceLocation", new ServiceApiHandler<ServiceLocation>(this, "updateServiceLocation", ServiceLocation.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                db.updateServiceLocation((ServiceLocation) request);
                ((TypedResponseHandler<VoidHolder>) r).handleResponse(new VoidHolder());
            }
        });

        // The request is used only as a key of name and version; the store returns null when no
        // config exists, and that null is what the handler gets.
        handlers.put("getServiceConfig", new ServiceApiHandler<ServiceConfig>(this, "getServiceConfig", ServiceConfig.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                ServiceConfig c = (ServiceConfig) request;
                ((TypedResponseHandler<ServiceConfig>) r).handleResponse(db.getServiceConfig(c.getServiceName(), c.getServiceVersion()));
            }
        });

        // Upserts, so setting a config twice for the same name and version keeps only the second
        // text.
        handlers.put("setServiceConfig", new ServiceApiHandler<ServiceConfig>(this, "setServiceConfig", ServiceConfig.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) throws Exception {
                db.upsertServiceConfig((ServiceConfig) request);
                ((TypedResponseHandler<VoidHolder>) r).handleResponse(new VoidHolder());
            }
        });

        // Runs after every put, so the base receives all seven apis at once.
        setProcessors(handlers);
    }

    public void setDb(ServiceInfoDB db) {
        this.db = db;
    }
}

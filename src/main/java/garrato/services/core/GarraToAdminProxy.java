/*
 * Client-side stub for the GarraToAdmin service, with one method per api. Each sends the api name
 * and request through invokeRR with a 10000 ms timeout. The names match the keys that
 * GarraToAdminServiceImpl registers, and each class argument matches the handler's type parameter.
 */
package garrato.services.core;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

/**
 * Client stub of the GarraToAdmin service. Defaults: service name "garratoadmin", JSON encoding,
 * version 1.
 */
public final class GarraToAdminProxy extends GarraToServiceProxyBase {

    public GarraToAdminProxy() throws Exception {
        super("garratoadmin", TypeSerializer.EncodingType.JSON, 1);
    }

    /**
     * The VoidHolder request carries no data; the server answers every stored realm.
     */
    public void getAllRealms(final VoidHolder request, final TypedResponseHandler<Realm[]> handler) {
        invokeRR("getAllRealms", request, 10000, handler, Realm[].class, false);
    }

    public void addRealm(final Realm request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("addRealm", request, 10000, handler, VoidHolder.class, false);
    }

    public void getAllUsers(final VoidHolder request, final TypedResponseHandler<String[]> handler) {
        invokeRR("getAllUsers", request, 10000, handler, String[].class, false);
    }

    public void addUser(final StringHolder request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("addUser", request, 10000, handler, VoidHolder.class, false);
    }

    /**
     * On the server this replaces any stored location with the same service name, compared without
     * case, and the same version.
     */
    public void updateServiceLocation(final ServiceLocation request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("updateServiceLocation", request, 10000, handler, VoidHolder.class, false);
    }

    /**
     * Only the request's service name and version are read to pick the config; any config text it
     * carries is ignored.
     */
    public void getServiceConfig(final ServiceConfig request, final TypedResponseHandler<ServiceConfig> handler) {
        invokeRR("getServiceConfig", request, 10000, handler, ServiceConfig.class, false);
    }

    public void setServiceConfig(final ServiceConfig request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("setServiceConfig", request, 10000, handler, VoidHolder.class, false);
    }
}

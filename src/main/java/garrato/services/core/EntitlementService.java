package garrato.services.core;

import garrato.core.GarraToServiceBase;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-side dispatcher for Entitlement; an implementation also creates the users, roles and
 * resources that it answers.
 */
public abstract class EntitlementService extends GarraToServiceBase implements Entitlement {

    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();

    public EntitlementService(String serviceName) {
        super(serviceName);

        handlers.put("getAllServices", new ServiceApiHandler<StringHolder>(this, "getAllServices", StringHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                EntitlementService.this.getAllServices((StringHolder) request, (TypedResponseHandler<Resources[]>) r);
            }
        });

        handlers.put("getAllRoles", new ServiceApiHandler<StringHolder>(this, "getAllRoles", StringHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                EntitlementService.this.getAllRoles((StringHolder) request, (TypedResponseHandler<Role[]>) r);
            }
        });

        setProcessors(handlers);
    }

    /**
     * Gives the resource to the role.
     */
    public abstract void createRole(String roleName, String resourceName);

    /**
     * Gives the api of the service to the resource that the service names.
     */
    public abstract void createResource(String svcName, String apiName);

    /**
     * Gives the role to the user.
     */
    public abstract void createUser(String userName, String roleName);
}

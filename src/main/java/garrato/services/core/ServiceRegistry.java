package garrato.services.core;

import garrato.core.ServiceDef;

/**
 * What the registry holds of a service version: its location and, where known, its definition.
 */
public class ServiceRegistry {
    private ServiceLocation location;
    private ServiceDef def;

    public ServiceLocation getLocation() {
        return location;
    }

    public void setLocation(ServiceLocation location) {
        this.location = location;
    }

    public ServiceDef getDef() {
        return def;
    }

    public void setDef(ServiceDef def) {
        this.def = def;
    }
}

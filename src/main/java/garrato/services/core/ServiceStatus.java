/*
 * Bundles a service's location, its pinged instances and an UP or DOWN state, with no checks tying
 * the three together.
 */
package garrato.services.core;

/**
 * Whether a service version runs, and its instances.
 */
public class ServiceStatus {
    public enum Status {
        UP, DOWN
    }

    private ServiceLocation location;
    /**
     * Null until setInstances is called; the array is stored as given, not copied.
     */
    private ServicePing[] instances;
    private Status status;

    public ServiceLocation getLocation() {
        return location;
    }

    public void setLocation(ServiceLocation location) {
        this.location = location;
    }

    public ServicePing[] getInstances() {
        return instances;
    }

    public void setInstances(ServicePing[] instances) {
        this.instances = instances;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}

package garrato.services.core;

/**
 * The ping of one running instance of a service.
 */
public class ServicePing extends ServiceInfo implements Comparable<ServiceInfo> {
    private String id;
    private long pingTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    /**
     * Compares the service: the name without case, then the version.
     */
    @Override
    public int compareTo(ServiceInfo other) {
        int r = getServiceName().compareToIgnoreCase(other.getServiceName());
        return r == 0 ? Integer.compare(getServiceVersion(), other.getServiceVersion()) : r;
    }
}

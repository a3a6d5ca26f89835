/*
 * The name and version that ServiceConfig, ServiceLocation and ServicePing extend and that the
 * registry matches on.
 */
package garrato.services.core;

/**
 * A service by name and version.
 */
public class ServiceInfo {
    private String serviceName;
    /**
     * A primitive, so a version never set reads as 0.
     */
    private int serviceVersion;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(int serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
}

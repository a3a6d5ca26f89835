package garrato.services.core;

/**
 * The configuration of a service version, as text.
 */
public class ServiceConfig extends ServiceInfo {
    private String serviceConfig;

    public String getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(String serviceConfig) {
        this.serviceConfig = serviceConfig;
    }
}

package garrato.core.web;

import garrato.services.core.ServiceInfo;

/**
 * The port of the web gateway and the services that it serves.
 */
public class WebProxyConfig {
    private int port;
    private ServiceInfo[] proxiedServices;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ServiceInfo[] getProxiedServices() {
        return proxiedServices;
    }

    public void setProxiedServices(ServiceInfo[] proxiedServices) {
        this.proxiedServices = proxiedServices;
    }
}

package garrato.core;

import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToVal_NotNull;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every service: holds the handler of each API by name and dispatches the requests that
 * the service group receives for the service.
 */
public abstract class GarraToServiceBase {
    private static final Logger LOG = LoggerFactory.getLogger(GarraToServiceBase.class);

    private final String serviceName;
    private final Map<String, ServiceApiHandler<?>> processors = new HashMap<>();

    /**
     * Declared apart from ServiceApiHandler so that a raw ServiceApiHandler keeps this signature.
     */
    abstract static class ApiProcessor {
        protected abstract void processRequest(Object request, TypedResponseHandler<?> r) throws Exception;
    }

    /**
     * Handles one API: decodes its request to requestType and hands it to processRequest.
     */
    public abstract static class ServiceApiHandler<T> extends ApiProcessor {
        private final String name;
        private final Class<T> requestType;

        public ServiceApiHandler(GarraToServiceBase service, String name, Class<T> requestType) {
            this.name = service.getServiceName() + "." + name;
            this.requestType = requestType;
        }
    }

    public GarraToServiceBase(String serviceName) {
        this.serviceName = serviceName;
        processors.put("healthCheck", new ServiceApiHandler<VoidHolder>(this, "healthCheck", VoidHolder.class) {
            protected void processRequest(Object request, TypedResponseHandler<?> r) {
                healthCheck((VoidHolder) request, (TypedResponseHandler<HealthStatus>) r);
            }
        });
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The version from @GarraToService on the interface that the service implements, else 1.
     */
    public int getServiceVersion() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                GarraToService s = i.getAnnotation(GarraToService.class);
                if (s != null) {
                    return s.version();
                }
            }
        }
        return 1;
    }

    protected void setProcessors(Map<String, ServiceApiHandler<?>> handlers) {
        processors.putAll(handlers);
    }

    public void healthCheck(VoidHolder request, TypedResponseHandler<HealthStatus> handler) {
        handler.handleResponse(new HealthStatus(true));
    }

    /**
     * Answers 404 for an unknown api, 400 for a body that does not decode or a null field marked
     * not null, and 500 for an exception of the service.
     */
    void dispatch(String api, byte[] body, TypedResponseHandler<Object> answer) {
        ServiceApiHandler<?> handler = processors.get(api);
        if (handler == null) {
            answer.handleError(404, "Service " + serviceName + " has no api " + api);
            return;
        }
        Object request;
        try {
            request = TypeSerializer.deserialize(body, handler.requestType);
        } catch (IOException e) {
            answer.handleError(400, "Request of " + handler.name + " does not decode: " + e.getMessage());
            return;
        }
        try {
            String nullField = nullField(request);
            if (nullField != null) {
                answer.handleError(400, "Field " + nullField + " of the request of " + handler.name + " must not be null");
                return;
            }
            handler.processRequest(request, answer);
        } catch (Exception e) {
            LOG.error("Error in " + handler.name, e);
            answer.handleError(500, e.toString());
        }
    }

    private static String nullField(Object request) throws IllegalAccessException {
        if (request == null) {
            return null;
        }
        for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(GarraToVal_NotNull.class)) {
                    f.setAccessible(true);
                    if (f.get(request) == null) {
                        return f.getName();
                    }
                }
            }
        }
        return null;
    }
}

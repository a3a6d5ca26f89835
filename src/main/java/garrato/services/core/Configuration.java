/*
 * Declares the configuration service's request/response APIs, which read, update and check
 * properties by context, each with a 10 s timeout. It also holds CoreProperties and CoreProperty,
 * the beans those calls carry; nested in an interface, they are implicitly public and static. The
 * annotations give version 1, which becomes part of the service's destination names, and the web
 * path "configuration".
 */
package garrato.services.core;

import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties by context; a value may be stored encrypted with a key that the caller gives.
 */
@GarraToService(version = 1)
@GarraToWebInfo(path = "configuration")
@Description("Core service that keeps the properties of each context")
public interface Configuration {

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = String.class)
    void getPropertyValue(CoreProperties request, TypedResponseHandler<String> handler);

    /**
     * Unlike the other APIs, the request here is a plain String context rather than
     * CoreProperties.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = CoreProperties.class)
    void getProperties(String context, TypedResponseHandler<CoreProperties> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = VoidHolder.class)
    void updateProperties(CoreProperties request, TypedResponseHandler<VoidHolder> handler);

    /**
     * The answer decodes from a JSON true or false.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Boolean.class)
    void containsKey(CoreProperties request, TypedResponseHandler<Boolean> handler);

    /**
     * The key for the encrypted APIs travels in the encryptionKey field of the request.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = String.class)
    void getEncryptedPropertyValue(CoreProperties request, TypedResponseHandler<String> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = VoidHolder.class)
    void updateEncryptedProperties(CoreProperties request, TypedResponseHandler<VoidHolder> handler);

    /**
     * Properties of one context, with the key of their encryption where it is used.
     */
    class CoreProperties {
        private String context;
        private String encryptionKey;
        /**
         * Starts as an empty list so addProperty works on a new object; setProperties replaces the
         * list reference itself.
         */
        private List<CoreProperty> properties = new ArrayList<>();

        /**
         * Needed by Jackson to decode the bean.
         */
        public CoreProperties() {
        }

        /**
         * Lets a caller name the context and then add properties one by one.
         */
        public CoreProperties(String context) {
            this.context = context;
        }

        public void addProperty(CoreProperty property) {
            properties.add(property);
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getEncryptionKey() {
            return encryptionKey;
        }

        public void setEncryptionKey(String encryptionKey) {
            this.encryptionKey = encryptionKey;
        }

        public List<CoreProperty> getProperties() {
            return properties;
        }

        public void setProperties(List<CoreProperty> properties) {
            this.properties = properties;
        }
    }

    class CoreProperty {
        private String propName;
        private String propValue;

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getPropValue() {
            return propValue;
        }

        public void setPropValue(String propValue) {
            this.propValue = propValue;
        }
    }
}

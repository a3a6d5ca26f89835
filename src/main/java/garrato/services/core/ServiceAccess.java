package garrato.services.core;

/**
 * Access rules of services.
 */
public class ServiceAccess {
    /**
     * The access rule of one api of a service, ordered by service and api without case.
     */
    public static class APIAccess implements Comparable<APIAccess> {
        private String service;
        private String api;

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getApi() {
            return api;
        }

        public void setApi(String api) {
            this.api = api;
        }

        @Override
        public int compareTo(APIAccess other) {
            int r = service.compareToIgnoreCase(other.service);
            return r == 0 ? api.compareToIgnoreCase(other.api) : r;
        }
    }
}

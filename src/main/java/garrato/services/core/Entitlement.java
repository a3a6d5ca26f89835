/*
 * Declares the entitlement contract: two request-response apis, each with a 10000 ms timeout, that
 * take a name in a StringHolder. getAllServices answers an array of Resources and getAllRoles an
 * array of Role. A Role holds Resources, and each Resources holds api names, so a role answer
 * nests role, service and api.
 */
package garrato.services.core;

import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Which roles a principal holds, and which services and apis a role may use.
 */
@GarraToService(version = 1)
@GarraToWebInfo(path = "entitlement")
@Description("Core service that answers the roles and resources of principals")
public interface Entitlement {

    /**
     * responseType repeats the handler's type, Resources[], and the two must stay in step.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Resources[].class)
    void getAllServices(StringHolder roleName, TypedResponseHandler<Resources[]> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Role[].class)
    void getAllRoles(StringHolder principal, TypedResponseHandler<Role[]> handler);

    /**
     * A service and every api given to setApi.
     */
    class Resources {
        private String svcName;
        /**
         * Starts empty and is never replaced, so getApis never returns null and returns the live
         * list, not a copy.
         */
        private List<String> apis = new ArrayList<>();

        public String getSvcName() {
            return svcName;
        }

        public void setSvcName(String svcName) {
            this.svcName = svcName;
        }

        public List<String> getApis() {
            return apis;
        }

        /**
         * Appends instead of replacing: two calls with "a" leave apis as ["a", "a"], since
         * duplicates are kept.
         */
        public void setApi(String api) {
            apis.add(api);
        }
    }

    /**
     * A role and every resource given to setResource.
     */
    class Role {
        private String name;
        /**
         * Like apis, this list starts empty, is never replaced, and getResources hands out the
         * live list.
         */
        private List<Resources> resources = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Resources> getResources() {
            return resources;
        }

        /**
         * Appends the given object itself, so later changes to that Resources show up in this
         * role.
         */
        public void setResource(Resources resource) {
            resources.add(resource);
        }
    }
}

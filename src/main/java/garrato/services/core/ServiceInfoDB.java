package garrato.services.core;

/**
 * The registry of services that the Locator, GarraToAdmin and Monitor services read and write.
 */
public interface ServiceInfoDB {
    void setDbFile(String dbFile);

    /**
     * The locations whose service name contains search, without case; all of them for null.
     */
    ServiceRegistry[] lookupService(String search) throws Exception;

    void addUser(String user) throws Exception;

    String[] getAllUsers() throws Exception;

    void addRealm(Realm realm) throws Exception;

    Realm[] getAllRealms() throws Exception;

    void updateServiceLocation(ServiceLocation location) throws Exception;

    ServiceConfig getServiceConfig(String serviceName, int version) throws Exception;

    void upsertServiceConfig(ServiceConfig config) throws Exception;

    /**
     * Records a running instance; a ping whose id is known is ignored.
     */
    void newServiceInstance(ServicePing ping) throws Exception;
}

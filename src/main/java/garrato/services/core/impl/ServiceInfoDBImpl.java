/*
 * Stores the service registry in SQL tables through commons-dbutils. Each public method opens its
 * own connection with connect() and closes it through try-with-resources. Row handlers map result
 * rows into the core types. Location and config updates delete the matching row and then insert
 * the new one. The ping method inserts an instance only when its id is new. Service names are
 * matched without case through SAME_SERVICE in SQL, and in Java for lookupService.
 */
package garrato.services.core.impl;

import garrato.core.GarraToPropertiesLoader;
import garrato.services.core.Realm;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;

/**
 * The registry on the SQL database of garrato.dbURL, with the credentials of the system properties
 * garrato.dbUser and garrato.dbPassword. Service names are compared without case.
 */
public class ServiceInfoDBImpl implements ServiceInfoDB {
    /**
     * Built without a DataSource, so every query and update passes its own connection; it keeps no
     * per-call state and is shared by all instances.
     */
    private static final QueryRunner RUNNER = new QueryRunner();
    /**
     * Appended to a DELETE or SELECT, it takes two parameters in order, name then version:
     * "locator" and 1 match a row stored as "Locator", 1.
     */
    private static final String SAME_SERVICE = " WHERE LOWER(SERVICENAME)=LOWER(?) AND SERVICEVERSION=?";

    /**
     * The URL comes from GarraToPropertiesLoader, but the user and password come from system
     * properties. synchronized serializes only the opening of connections on this instance.
     */
    private synchronized Connection connect() throws SQLException {
        return DriverManager.getConnection(GarraToPropertiesLoader.getInstance().getProperty("garrato.dbURL"),
                System.getProperty("garrato.dbUser"), System.getProperty("garrato.dbPassword"));
    }

    /**
     * The SQL registry keeps no file.
     */
    @Override
    public void setDbFile(String dbFile) {
    }

    @Override
    public ServiceRegistry[] lookupService(String search) throws Exception {
        // A null search becomes "", and every string contains "", so all rows are kept; "Conf"
        // becomes "conf", which matches "Configuration" once that is lowercased.
        String part = search == null ? "" : search.toLowerCase();
        List<ServiceRegistry> found = new ArrayList<>();
        try (Connection c = connect()) {
            // Every row is read, and the filter runs in Java, not in SQL.
            RUNNER.query(c, "SELECT SERVICENAME, SERVICEVERSION, REALMNAME, REALMURI FROM SERVICE_LOCATION", rs -> {
                while (rs.next()) {
                    // Both sides are lowercased, so the match ignores case.
                    if (rs.getString(1).toLowerCase().contains(part)) {
                        ServiceLocation l = new ServiceLocation();
                        l.setServiceName(rs.getString(1));
                        l.setServiceVersion(rs.getInt(2));
                        // A location stored without a realm has a null REALMNAME, and its
                        // ServiceLocation then keeps a null realm instead of an empty one.
                        if (rs.getString(3) != null) {
                            l.setRealm(new Realm());
                            l.getRealm().setName(rs.getString(3));
                            l.getRealm().setUri(rs.getString(4));
                        }
                        // Only the location is set; def stays null.
                        ServiceRegistry r = new ServiceRegistry();
                        r.setLocation(l);
                        found.add(r);
                    }
                }
                // The handler fills the outer list, and the method builds its answer from that
                // list, not from this return value.
                return found;
            });
        }
        return found.toArray(new ServiceRegistry[found.size()]);
    }

    @Override
    public void addUser(String user) throws Exception {
        try (Connection c = connect()) {
            RUNNER.update(c, "INSERT INTO GARRATO_USER (NAME) VALUES (?)", user);
        }
    }

    @Override
    public String[] getAllUsers() throws Exception {
        try (Connection c = connect()) {
            // ColumnListHandler with no index reads the first column, NAME, of each row.
            return RUNNER.query(c, "SELECT NAME FROM GARRATO_USER", new ColumnListHandler<String>()).toArray(new String[0]);
        }
    }

    @Override
    public void addRealm(Realm realm) throws Exception {
        try (Connection c = connect()) {
            RUNNER.update(c, "INSERT INTO REALM (NAME, URI) VALUES (?, ?)", realm.getName(), realm.getUri());
        }
    }

    @Override
    public Realm[] getAllRealms() throws Exception {
        List<Realm> realms = new ArrayList<>();
        try (Connection c = connect()) {
            RUNNER.query(c, "SELECT NAME, URI FROM REALM", rs -> {
                while (rs.next()) {
                    Realm r = new Realm();
                    r.setName(rs.getString(1));
                    r.setUri(rs.getString(2));
                    realms.add(r);
                }
                return realms;
            });
        }
        return realms.toArray(new Realm[realms.size()]);
    }

    /**
     * synchronized keeps the delete and insert of one call from interleaving with another update
     * or upsert on this instance; it does not cover other instances or processes.
     */
    @Override
    public synchronized void updateServiceLocation(ServiceLocation location) throws Exception {
        Realm realm = location.getRealm();
        try (Connection c = connect()) {
            // Deleting first makes this a replace. The name is stored as given, so updating
            // "Locator" and then "locator" leaves one row spelled "locator".
            RUNNER.update(c, "DELETE FROM SERVICE_LOCATION" + SAME_SERVICE, location.getServiceName(), location.getServiceVersion());
            RUNNER.update(c, "INSERT INTO SERVICE_LOCATION (SERVICENAME, SERVICEVERSION, REALMNAME, REALMURI) VALUES (?, ?, ?, ?)",
                    location.getServiceName(), location.getServiceVersion(),
                    realm == null ? null : realm.getName(), realm == null ? null : realm.getUri());
        }
    }

    @Override
    public ServiceConfig getServiceConfig(String serviceName, int version) throws Exception {
        try (Connection c = connect()) {
            return RUNNER.query(c, "SELECT SERVICENAME, SERVICEVERSION, CONFIG FROM SERVICE_CONFIG" + SAME_SERVICE, rs -> {
                // No matching row gives null instead of an empty config; only the first row is
                // read.
                if (!rs.next()) {
                    return null;
                }
                ServiceConfig config = new ServiceConfig();
                config.setServiceName(rs.getString(1));
                config.setServiceVersion(rs.getInt(2));
                config.setServiceConfig(rs.getString(3));
                return config;
            }, serviceName, version);
        }
    }

    @Override
    public synchronized void upsertServiceConfig(ServiceConfig config) throws Exception {
        try (Connection c = connect()) {
            // Delete then insert, the same replace as updateServiceLocation, so one row remains
            // per name and version.
            RUNNER.update(c, "DELETE FROM SERVICE_CONFIG" + SAME_SERVICE, config.getServiceName(), config.getServiceVersion());
            RUNNER.update(c, "INSERT INTO SERVICE_CONFIG (SERVICENAME, SERVICEVERSION, CONFIG) VALUES (?, ?, ?)",
                    config.getServiceName(), config.getServiceVersion(), config.getServiceConfig());
        }
    }

    @Override
    public synchronized void newServiceInstance(ServicePing ping) throws Exception {
        try (Connection c = connect()) {
            // The check and insert run under this instance's lock, so two pings with one id from
            // the same caller cannot both insert. A later ping for a known id leaves its stored
            // PINGTIME unchanged.
            if (RUNNER.query(c, "SELECT ID FROM SERVICE_INSTANCE WHERE ID=?", new ColumnListHandler<String>(), ping.getId()).isEmpty()) {
                RUNNER.update(c, "INSERT INTO SERVICE_INSTANCE (ID, SERVICENAME, SERVICEVERSION, PINGTIME) VALUES (?, ?, ?, ?)",
                        ping.getId(), ping.getServiceName(), ping.getServiceVersion(), ping.getPingTime());
            }
        }
    }
}

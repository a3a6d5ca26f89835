/*
 * Runs an entitlement service on an embedded Derby database reached through a DBCP connection
 * pool. The constructor builds the pool, creates three tables when they are absent and prints
 * their rows to standard output, and every later method borrows its connection from that pool.
 * USERR pairs principal names with role names, ROLE pairs role names with resource names, and
 * RESOURCE pairs service names with API names. The create methods insert a pair only when
 * doesExist finds no matching row. The lookups chain principal to roles, role to resource names,
 * and resource name to APIs, which getAllRoles and getAllServices turn into Role and Resources
 * objects for the caller's handler.
 */
package garrato.core.local;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.HealthStatus;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.services.core.Entitlement.Resources;
import garrato.services.core.Entitlement.Role;
import garrato.services.core.EntitlementService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalEntitlementServiceImpl extends EntitlementService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalEntitlementServiceImpl.class);

    /**
     * With create=true Derby creates the database directory codejava/myDB, relative to the working
     * directory, on the first connection if it does not exist yet.
     */
    private static final String dbURL = "jdbc:derby:codejava/myDB;create=true";
    /**
     * Name of the principal-to-role table; it is also the key createTables passes to getTables,
     * which matches the uppercase form Derby stores for unquoted identifiers.
     */
    private static final String USER = "USERR";
    private static final String ROLE = "ROLE";
    private static final String RESOURCE = "RESOURCE";
    private static final String RESOURCENAME = "RESOURCENAME";
    private static final String NAME = "NAME";
    private static final String SVCNAME = "SVCNAME";
    private static final String SVCAPI = "SVCAPI";
    private static final String ROLENAME = "ROLENAME";
    /**
     * Column separator used only in the table dumps printed at startup.
     */
    private static final String TAB = "\t\t";

    /**
     * Stays null if createConnection fails; every later database call then throws inside its own
     * try block, where the exception is logged or reported as unhealthy.
     */
    private PoolingDataSource<PoolableConnection> dataSource;

    /**
     * Constructing the instance runs the whole database setup before it is handed to initServices.
     */
    public static void main(String[] argv) throws Exception {
        GarraToServiceGroup.initServices(new GarraToServiceBase[]{new LocalEntitlementServiceImpl()});
    }

    /**
     * Order matters: the pool must exist before the tables are checked, and the tables must exist
     * before they can be dumped.
     */
    public LocalEntitlementServiceImpl() {
        super("Entitlement");
        createConnection();
        createTables();
        showUserTable();
        showRoleTable();
        showResourceTable();
    }

    private void createConnection() {
        try {
            // Loads the embedded Derby driver so DriverManager can resolve the jdbc:derby URL
            // below.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            // Create a JDBC connection factory for the Derby connection pool
            ConnectionFactory factory
                    = new DriverManagerConnectionFactory(dbURL, "", "");
            // The factory is built without a pool; setPool below links it to the pool that wraps
            // it, so closing a pooled connection hands it back instead of closing the physical
            // link.
            PoolableConnectionFactory pFactory = new PoolableConnectionFactory(factory, null);
            ObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(pFactory);
            pFactory.setPool(connectionPool);
            // Obtain a PoolingDataSource
            dataSource = new PoolingDataSource<>(connectionPool);

        } catch (Exception e) {
            // Failure is only logged, so construction continues with a null dataSource.
            LOG.error("Exception in createConnection ", e);
        }
    }

    private void createTables() {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            DatabaseMetaData dbmd = conn.getMetaData();
            //First check if User Role Table exists - if not, create it
            ResultSet r1 = dbmd.getTables(null, "APP", USER, null);
            if (!r1.next()) {
                // The composite primary key makes the database reject a repeated (role, principal)
                // pair as well. ROLE and RESOURCE have no key, so for them only the doesExist
                // check prevents duplicates.
                stmt = conn.prepareStatement("CREATE TABLE " + USER + " "
                        + "(" + ROLENAME + " VARCHAR(" + 50 + "), "
                        + NAME + " VARCHAR(" + 50 + "), "
                        + "CONSTRAINT primary_user_key PRIMARY KEY (" + ROLENAME + ", " + NAME + "))");
                stmt.executeUpdate();
            }
            //Second check if Role Resource Table exists - if not, create it
            ResultSet r2 = dbmd.getTables(null, "APP", ROLE, null);
            if (!r2.next()) {
                // NAME in this table holds the role name, and RESOURCENAME holds the resource
                // granted to that role.
                stmt = conn.prepareStatement("CREATE TABLE " + ROLE + " "
                        + "(" + RESOURCENAME + " VARCHAR(" + 50 + "), "
                        + NAME + " VARCHAR(" + 50 + "))");
                stmt.executeUpdate();
            }
            //Third check if Resource and Svc Table exists - if not, create it
            ResultSet r3 = dbmd.getTables(null, "APP", RESOURCE, null);
            if (!r3.next()) {
                stmt = conn.prepareStatement("CREATE TABLE " + RESOURCE + " "
                        + "(" + SVCNAME + " VARCHAR(" + 50 + "), "
                        + SVCAPI + " VARCHAR(" + 50 + "))");
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            LOG.error("Exception in createTables: ", e);
        } finally {
            // Closing the connection returns it to the pool.
            closeAll(conn, stmt, null);
        }
    }

    private void showUserTable() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = dataSource.getConnection();
            // select * returns columns in creation order, ROLENAME then NAME, which is what
            // getString(1) and getString(2) rely on.
            stmt = conn.prepareStatement("select * from " + USER);
            results = stmt.executeQuery();
            ResultSetMetaData rsmd = results.getMetaData();
            int numberCols = rsmd.getColumnCount();
            // Prints a header row of column labels followed by a divider, then one tab-separated
            // line per row.
            System.out.print("\n");
            for (int i = 1; i <= numberCols; i++) {
                //print Column Names
                System.out.print(rsmd.getColumnLabel(i) + TAB);
            }
            System.out.println("\n-------------------------------------------------");
            while(results.next()){
                String roleName = results.getString(1);
                String name = results.getString(2);
                System.out.println(roleName + TAB + name);
            }
        } catch (Exception e) {
            LOG.error("Exception in showTable: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }      
    }
    
    private void showRoleTable() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = dataSource.getConnection();
            // Columns come back as RESOURCENAME then NAME, matching the creation order in
            // createTables.
            stmt = conn.prepareStatement("select * from " + ROLE);
            results = stmt.executeQuery();
            ResultSetMetaData rsmd = results.getMetaData();
            int numberCols = rsmd.getColumnCount();
            System.out.print("\n");
            for (int i = 1; i <= numberCols; i++) {
                //print Column Names
                System.out.print(rsmd.getColumnLabel(i) + TAB);
            }
            System.out.println("\n-------------------------------------------------");
            while(results.next()){
                String resourceName = results.getString(1);
                String name = results.getString(2);
                System.out.println(resourceName + TAB + name);
            }
        } catch (Exception e) {
            LOG.error("Exception in showTable: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }      
    }
    
    private void showResourceTable() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = dataSource.getConnection();
            // Columns come back as SVCNAME then SVCAPI.
            stmt = conn.prepareStatement("select * from " + RESOURCE);
            results = stmt.executeQuery();
            ResultSetMetaData rsmd = results.getMetaData();
            int numberCols = rsmd.getColumnCount();
            System.out.print("\n");
            for (int i = 1; i <= numberCols; i++) {
                //print Column Names
                System.out.print(rsmd.getColumnLabel(i) + TAB);
            }
            System.out.println("\n-------------------------------------------------");
            while(results.next()){
                String svcname = results.getString(1);
                String svcapi = results.getString(2);
                System.out.println(svcname + TAB + svcapi);
            }
        } catch (Exception e) {
            LOG.error("Exception in showTable: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }      
    }    
    
    /**
     * Table and column names are joined into the SQL text and only the two values are bound, so
     * callers pass only the class constants. The result is true as soon as one matching row
     * exists. Any error yields false, which makes the create methods go on to attempt the insert.
     */
    private boolean doesExist(String table, String nameColumn, String nameValue, String apiColumn, String apiValue){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("select * from " + table + 
                    " where " + nameColumn + "=? and " + apiColumn + "=?");
            stmt.setString(1, nameValue);
            stmt.setString(2, apiValue);
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            LOG.error("Could not check the user: " + nameValue, e);
            return false;
        } finally{
            closeAll(conn, stmt, rs);
        }
    }
    
    /**
     * Inserts exactly one row. An update count other than 1, or a SQLException such as a duplicate
     * primary key in USERR, goes only to the log, so callers are never told the insert failed.
     */
    private void seedTable (String table, String nameColumn, String nameValue, String apiColumn, String apiValue){
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();           
            stmt = conn.prepareStatement("INSERT INTO " + table + " (" + nameColumn + ", " + apiColumn + 
                                       ") VALUES(?, ?)");
            stmt.setString(1, nameValue);
            stmt.setString(2, apiValue);
            int count = stmt.executeUpdate();
            if (count != 1) {
                throw new Exception("Unable to insert into table");
            }
        } catch (Exception e) {
            LOG.error("Could not store values to table: "+ table, e);
        } finally {
            closeAll(conn, stmt, null);
        }
    }
    
    /**
     * Given a role name, returns the RESOURCENAME values of every ROLE row whose NAME equals it.
     * The list is empty when nothing matches or the query fails.
     */
    private List<String>  getResourceNames(String name) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        List<String> resources = Collections.synchronizedList(new ArrayList<>());
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT " + RESOURCENAME + " FROM " + ROLE + " WHERE " + NAME + "=?");
            stmt.setString(1, name);
            results = stmt.executeQuery();
            while (results.next()) {
                resources.add(results.getString(1));
            }
        } catch (Exception e) {
            LOG.error("Exception in getResourceName: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }
        return resources;
    }
    
    /**
     * Looks up a resource name from ROLE as an SVCNAME in RESOURCE and returns its SVCAPI values,
     * or an empty list when there are none or on error.
     */
    private List<String>  getResourceValues(String name) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        List<String> resources = Collections.synchronizedList(new ArrayList<>());
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT " + SVCAPI + " FROM " + RESOURCE + " WHERE " + SVCNAME + "=?");
            stmt.setString(1, name);
            results = stmt.executeQuery();
            while (results.next()) {
                resources.add(results.getString(1));
            }
        } catch (Exception e) {
            LOG.error("Exception in getResourceName: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }
        return resources;
    }
    
    /**
     * Given a principal name, returns the ROLENAME of each USERR row for it.
     */
    private List<String>  getRoleNames(String name) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        List<String> roles = Collections.synchronizedList(new ArrayList<>());
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT " + ROLENAME + " FROM " + USER + 
                    " WHERE " + NAME + "=?");
            stmt.setString(1, name);
            results = stmt.executeQuery();
            while (results.next()) {
                roles.add(results.getString(1));
            }
        } catch (Exception e) {
            LOG.error("Exception in getRoleNames: ", e);
        } finally {
            closeAll(conn, stmt, results);
        }
        return roles;
    }
    
    /**
     * Closes in reverse order of acquisition: result set, statement, then connection. Any of them
     * may be null. Each close has its own try block, so a failure on one still lets the others
     * run, and closeQuietly repeats the close while ignoring nulls and exceptions.
     */
    private final void closeAll(Connection c, Statement p, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        } finally {
            DbUtils.closeQuietly(rs);
        }
        try {
            if (p != null) {
                p.close();
            }
        } catch (Exception e) {
        } finally {
            DbUtils.closeQuietly(p);
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        } finally {
            DbUtils.closeQuietly(c);
        }
    }
    
    @Override
    public void getAllServices(StringHolder roleName, TypedResponseHandler<Resources[]> handler) {
        // Calls the handler synchronously on the calling thread with the resources of the given
        // role.
        handler.handleResponse(getResources(roleName.getValue()));
    }
    
    /**
     * Example: role admin with ROLE rows (billing, admin) and (audit, admin) yields the keys
     * billing and audit, each mapped to its SVCAPI list. A resource name repeated in ROLE
     * collapses into one map key.
     */
    private Resources[] getResources(String role) {
        List<String> resources = getResourceNames(role);
        //now determine all the values for the different resource names:
        Map<String, List<String>> resourceMap = Collections.synchronizedMap(new HashMap<>());
        for (String r : resources) {
            resourceMap.put(r, getResourceValues(r));
        }
        
        //now convert the map into a resource object
        Resources[] resourceArray = new Resources[resourceMap.size()];
        int i = 0;
        for (Entry<String, List<String>> entry : resourceMap.entrySet()) {
            Resources r = new Resources();
            r.setSvcName(entry.getKey());
            // Passes each API value to setApi in the order the query returned them. A resource
            // with no RESOURCE rows gets only its service name.
            for (String s : entry.getValue()) {
                r.setApi(s);
            }
            resourceArray[i] = r;
            i++;
        }
        return resourceArray;
    }
    
    @Override
    public void getAllRoles(StringHolder principal, TypedResponseHandler<Role[]> handler) {
        List<Role> allRoles = Collections.synchronizedList(new ArrayList<>());
        List<String> roleNames = getRoleNames(principal.getValue());
        for (String roleName : roleNames) {
            Role r = new Role();
            r.setName(roleName);
            Resources[] resources = getResources(r.getName());
            for (Resources re : resources) {
                r.setResource(re);
            }
            allRoles.add(r);
        }
        handler.handleResponse(allRoles.toArray(new Role[allRoles.size()]));
    }
    
    @Override
    public void healthCheck(VoidHolder request, TypedResponseHandler<HealthStatus> handler) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection(); 
            if (conn != null){
                handler.handleResponse(new HealthStatus(true));
            } else {
                handler.handleResponse(new HealthStatus(false));
            }
        } catch (Exception e) {
            LOG.error("Exception in healthCheck: ", e);
            handler.handleResponse(new HealthStatus(false));
        } finally {
            closeAll(conn, null, null);
        }
    }
    
    //Implement the abstract create methods from the abstract class
    @Override
    public void createRole(String roleName, String resourceName) {
        // The role name goes into NAME and the resource name into RESOURCENAME. The check and the
        // insert use separate connections, so two concurrent calls can both see no row and both
        // insert.
        boolean exists = doesExist(ROLE, RESOURCENAME, resourceName, NAME, roleName);
        if(!exists){
            seedTable(ROLE, RESOURCENAME, resourceName, NAME, roleName);
        }
    }
    
    @Override
    public void createResource(String svcName, String apiName) {
        // Stores one service/API pair in RESOURCE unless the same pair is already there.
        boolean exists = doesExist(RESOURCE, SVCNAME, svcName, SVCAPI, apiName);
        if(!exists){
            seedTable(RESOURCE, SVCNAME, svcName, SVCAPI, apiName);
        }
    }

    @Override
    public void createUser(String userName, String roleName) {
        // Writes the (role, principal) pair into USERR. If the existence check fails with an
        // error, the primary key still rejects a duplicate, and seedTable logs the resulting
        // exception.
        boolean exists = doesExist(USER, ROLENAME, roleName, NAME, userName);
        if(!exists){
            seedTable(USER, ROLENAME, roleName, NAME, userName);
        }
    }
}

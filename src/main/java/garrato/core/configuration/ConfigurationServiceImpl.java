/*
 * Stores configuration properties grouped by named context in two database tables, CONTEXT (ID,
 * NAME) and PROPERTY (CONTEXTID, FIELD, VALUE), and serves them through a pooled JDBC data source.
 * Construction builds the pool first and then copies a classpath properties file into the context
 * "InternalContext". Each public request method validates its input, resolves the context name to
 * an ID (0 meaning not found), runs its SQL on a connection borrowed from the pool, and answers
 * through the handler's handleResponse or handleError before releasing resources in closeAll.
 * Write methods create a missing context and insert or update each property in turn, stopping at
 * the first failed row. The encrypted variants pass values through AES with a key derived from the
 * caller's key string, and store the result as MIME Base64 text.
 */
package garrato.core.configuration;

import garrato.core.GarraToException;
import garrato.core.GarraToPropertiesLoader;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.HealthStatus;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.messaging.MessagingException;
import garrato.services.core.Configuration;
import garrato.services.core.ConfigurationService;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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


/**
 * Holds the loaded file properties and the shared connection pool; each database method borrows
 * its own connection from dataSource and hands it back through closeAll.
 */
public final class ConfigurationServiceImpl extends ConfigurationService {
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
	/**
	 * Loaded only when the garrato.database property equals "db2", ignoring case.
	 */
	private static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	/**
	 * Table names spliced into every SQL string; only the values are bound as parameters.
	 */
	private static final String PROPERTY = "PROPERTY";
	private static final String CONTEXT = "CONTEXT";

	/**
	 * Filled by init from the classpath file; getProperties declares a local of the same name that
	 * hides this field.
	 */
	private Properties properties = new Properties();
	/**
	 * Set once by createConnection; if pool setup throws it stays null, getConnection then throws
	 * inside each caller, getContextId logs that and returns 0, so lookups report the context as
	 * not available.
	 */
	private PoolingDataSource<PoolableConnection> dataSource;

	private static final String ALGO = "AES"; // Default uses ECB PKCS5Padding  

	private static final String TAB = "\t\t";
	/**
	 * Used as the "nothing found" marker, so a stored empty value is treated the same as a missing
	 * row.
	 */
	private static final String EMPTY = "";
	/**
	 * Joined with ERROR and the context name, e.g. "Context name App is not available in the
	 * repository".
	 */
	private static final String CONTEXTNAME = "Context name ";
	private static final String ERROR = " is not available in the repository";
	/**
	 * Shared by the single-property queries; parameter 1 is the context ID and parameter 2 the
	 * field name.
	 */
	private static final String WHERECLAUSE = " WHERE CONTEXTID=? AND FIELD=?";

	/**
	 * The instance is built, and so runs init, before initServices starts it; startup failures are
	 * logged, not rethrown.
	 */
	public static void main(String argv[]) {
		try {
			GarraToServiceGroup.initServices(new GarraToServiceBase[] { new ConfigurationServiceImpl() });
		} catch (GarraToException wsx) {
			logError(wsx);
		} catch (MessagingException mex) {
			logError(mex);
		} catch (ClassNotFoundException cnx) {
			logError(cnx);
		} catch (InstantiationException inx) {
			logError(inx);
		} catch (IllegalAccessException iae) {
			logError(iae);
		} catch (URISyntaxException use) {
			logError(use);
		}
	}


	/**
	 * Passes the service name "Configuration" to the base class; an init failure is only logged,
	 * so the object is still created and registered.
	 */
	public ConfigurationServiceImpl() {
		super("Configuration");
		try {
			init();
		} catch (Exception e) {
			LOG.error("Could not initialize Configuration Service database connection", e);
		}
	}

	private static void logError(Exception e){
		LOG.error("Could not start configuration service ", e);
	}

	/**
	 * createConnection must run before the file is read, because updateProperties needs
	 * dataSource. A missing resource makes getResourceAsStream return null and properties.load
	 * throw, which is caught and logged.
	 */
	public void init() throws Exception {
		createConnection();
		try (InputStream in = ConfigurationServiceImpl.class.getClassLoader().getResourceAsStream("dev1.properties")) {
			properties.load(in);
			Enumeration en = properties.propertyNames();    
			Configuration.CoreProperties props = new Configuration.CoreProperties("InternalContext");
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				Configuration.CoreProperty c = new Configuration.CoreProperty();
				c.setPropName(key);
				c.setPropValue(properties.getProperty(key));
				props.addProperty(c);
			}

			// Skipping an empty file avoids creating the context with no properties; the handler
			// discards both success and error, so write failures here go unreported.
			if(!props.getProperties().isEmpty()){
				updateProperties(props, new TypedResponseHandler<VoidHolder>() {
					public void handleResponse(VoidHolder voidHolder) {	}
					public void handleError(int statusCode, String text) {	}
				});
			}
		} catch (Exception e) {
			LOG.error("Error reading properties file", e);
		}
	}
	/**
	 * Loading the driver class by name registers it with DriverManager. The URL comes from the
	 * GarraTo properties, while the user and password come from JVM system properties; any failure
	 * is logged and dataSource stays null.
	 */
	private void createConnection(){

		try {
			// Any other value, including an unset property, selects the other driver class.
			if ("db2".equalsIgnoreCase(GarraToPropertiesLoader.getInstance().getProperty("garrato.database"))) {
				Class.forName(DB2_DRIVER).newInstance();
			} else {
				Class.forName( "oracle.jdbc.driver.OracleDriver" ).newInstance();
			}

			/*
			 * First, we'll create a ConnectionFactory that the
			 * pool will use to create Connections.
			 * We'll use the DriverManagerConnectionFactory,
			 * using the database URL from the GarraTo properties
			 * and the credentials from the system properties.
			 */
			ConnectionFactory factory = new DriverManagerConnectionFactory(GarraToPropertiesLoader.getInstance().getProperty("garrato.dbURL"),
					System.getProperty("garrato.dbUser"), System.getProperty("garrato.dbPassword"));
			/*
			 * Next, we'll create a PoolableConnectionFactory that wraps
			 * the "real" Connections created by the ConnectionFactory with
			 * the classes that implement the pooling functionality.
			 */
			PoolableConnectionFactory pFactory = new PoolableConnectionFactory(factory, null);

			/*
			 * Now we'll need a ObjectPool that serves as the
			 * actual pool of connections.
			 *
			 * We'll use a GenericObjectPool instance.
			 *
			 */

			ObjectPool<PoolableConnection> connectionPool =
					new GenericObjectPool<>(pFactory);

			// Set the factory's pool property to the owning pool
			pFactory.setPool(connectionPool);

			/*
			 * Finally, we create the PoolingDataSource itself,
			 * passing in the object pool we created.
			 *
			 */
			dataSource = new PoolingDataSource<>(connectionPool);
		} catch (Exception e) {
			LOG.error("Exception in createConnection ", e);
		}
	}



	/**
	 * Closes in reverse order of opening: result set, statement, connection. Each close has its
	 * own try block so one failure cannot skip the rest, and closing the pooled connection returns
	 * it to the pool. Null arguments are skipped, so callers pass whatever they managed to open.
	 */
	private static void closeAll(Connection c, Statement p, ResultSet rs){
		try {
			if(rs!=null){
				rs.close();
			}
		} catch (Exception e) {

		} finally {
			DbUtils.closeQuietly(rs);
		}

		try {
			if(p!=null){
				p.close();
			}
		} catch (Exception e) {
		} finally {
			DbUtils.closeQuietly(p);
		}

		try {
			if(c!=null){
				c.close();
			}
		} catch (Exception e) {
		} finally {
			DbUtils.closeQuietly(c);
		}
	}

	/**
	 * Requires exactly one property; a request carrying two, or none, gets a 400. On false the
	 * error has already been reported, so callers must simply return.
	 */
	private boolean checkProperties(Configuration.CoreProperties in, TypedResponseHandler handler){
		if(in.getProperties().size()!= 1){
			handler.handleError(400, "Call must contain only one property value");
			return false;
		}

		/* check if context */
		return checkContext(in.getContext(), handler);
	}

	/**
	 * Only null and "" are rejected; a blank string such as " " passes and is then looked up as a
	 * name.
	 */
	private boolean checkContext(String context, TypedResponseHandler handler){

		if(context == null || context.equals(EMPTY)){
			handler.handleError(400, "Call must contain a valid context value");
			return false;
		}
		return true;
	}

	/**
	 * Validates the request, resolves the context, then reads the single field's value. A missing
	 * context gives 500, and a missing row or an empty value gives 400.
	 */
	public void getPropertyValue(Configuration.CoreProperties in,
			TypedResponseHandler<String> handler) {
		if(!checkProperties(in, handler)){
			return;
		}

		// A result of 0 also appears when the lookup itself fails, so a database error is reported
		// here as an unknown context.
		int c = getContextId(in.getContext());
		if(c == 0){
			handler.handleError(500, CONTEXTNAME + in.getContext() + ERROR);
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		List<Configuration.CoreProperty> l = in.getProperties();
		String prop = l.get(0).getPropName();
		try {
			conn = dataSource.getConnection();
			String propertyValue = EMPTY;
			StringBuilder query = new StringBuilder()
			.append("SELECT VALUE FROM ")
			.append(PROPERTY)
			.append(WHERECLAUSE);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, c);
			stmt.setString(2, prop);

			results = stmt.executeQuery();
			// If several rows match, the loop keeps the last one read.
			while(results.next()){
				propertyValue = results.getString(1);
				LOG.debug("Property value: " + propertyValue + " for key: " + prop);
			}
			if(!propertyValue.equals(EMPTY)){
				handler.handleResponse(propertyValue);
			} else {
				handler.handleError(400, "Property: " + prop + " has no property value set");
			}
		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
		} finally {
			closeAll(conn, stmt, results);
		}
	}

	/**
	 * Returns every field of the context. A context that exists but has no properties yields an
	 * empty set as a normal response, not an error.
	 */
	public void getProperties(String context,
			TypedResponseHandler<Configuration.CoreProperties> handler) {
		if(!checkContext(context, handler)){
			return;
		}

		int c = getContextId(context);
		if(c == 0){
			handler.handleError(500, CONTEXTNAME + context + ERROR);
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		Configuration.CoreProperties properties = new Configuration.CoreProperties(context);

		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder()
			.append("SELECT FIELD, VALUE FROM ")
			.append(PROPERTY)
			.append(" WHERE CONTEXTID=?") ;

			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, c);

			results = stmt.executeQuery();
			while(results.next()){
				Configuration.CoreProperty prop = new Configuration.CoreProperty();
				prop.setPropName(results.getString(1));
				prop.setPropValue(results.getString(2));
				properties.addProperty(prop);
			}
			handler.handleResponse(properties);

		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
		} finally {
			closeAll(conn, stmt, results);
		}
	}

	/**
	 * Inserts or updates one property. Existence is checked with a separate query on its own
	 * connection; the new row's ID comes from the PROPERTY_ID sequence. Any affected row count
	 * other than 1 is turned into an exception and reported as 500, and false tells the caller to
	 * stop. Rows written before the failure are not undone by this code.
	 */
	private boolean updateProperty(Configuration.CoreProperty in, int c, TypedResponseHandler<VoidHolder> handler){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			conn = dataSource.getConnection();
			StringBuilder query ;
			// exists returns false when its query fails, so an error there leads to the insert
			// path.
			if(exists(c, in)){
				// update
				query = new StringBuilder()
				.append("UPDATE ")
				.append(PROPERTY)
				.append(" SET VALUE=?  WHERE CONTEXTID=? AND FIELD=?");
				stmt = conn.prepareStatement(query.toString());

				stmt.setString(1, in.getPropValue());
				stmt.setInt(2, c);
				stmt.setString(3, in.getPropName());

			} else {
				// insert
				query = new StringBuilder()
				.append("INSERT INTO ")
				.append(PROPERTY)
				.append(" (ID, CONTEXTID, FIELD, VALUE) VALUES(PROPERTY_ID.nextval, ?, ?, ?)");
				stmt = conn.prepareStatement(query.toString());

				stmt.setInt(1, c);
				stmt.setString(2, in.getPropName());
				stmt.setString(3, in.getPropValue());
			}

			int count = stmt.executeUpdate();
			if(count!=1){
				throw new Exception("Unable to insert property " + in.getPropName() + ", value " +  in.getPropValue() );
			}
		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
			return false;
		} finally {
			closeAll(conn, stmt, results);
		}
		return true;
	}

	/**
	 * True when at least one row matches the context ID and field name; a query error is logged
	 * and treated as absent.
	 */
	private boolean exists(int c, Configuration.CoreProperty in ) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder()
			.append("SELECT * FROM ")
			.append(PROPERTY)
			.append(WHERECLAUSE);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, c);
			stmt.setString(2, in.getPropName());

			results = stmt.executeQuery();
			if(results.next()){
				return true;
			}
		} catch (Exception e) {
			LOG.error("Exception in exists: ", e);
			return false;
		} finally {
			closeAll(conn, stmt, results);
		}
		return false;
	}

	/**
	 * Returns 0 when no row matches or the query fails; if several contexts share the name, the
	 * last row read wins.
	 */
	private int getContextId(String context) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		int id = 0;
		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder()
			.append("SELECT ID FROM ")
			.append(CONTEXT)
			.append(" WHERE NAME=?");
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, context);
			results = stmt.executeQuery();

			while(results.next()){
				id = results.getInt(1);
				LOG.info("Context ID: " + id);
			}
		} catch (Exception e) {
			LOG.error("Exception in getContextId: ", e);
		} finally {
			closeAll(conn, stmt, results);
		}
		return id;
	}

	/**
	 * Takes the ID from the CONTEXT_ID sequence and asks the driver to return the generated ID
	 * column. It returns 0 on any failure, in which case callers go on writing properties under
	 * context ID 0.
	 */
	private int insertContext(String name) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		int generatedKey = 0;

		try {
			conn = dataSource.getConnection();

			StringBuilder query = new StringBuilder()
			.append("INSERT INTO ")
			.append(CONTEXT)
			.append(" (ID, NAME) VALUES(CONTEXT_ID.nextval, ?)");

			String generatedCol[] = {"ID"};
			stmt = conn.prepareStatement(query.toString(), generatedCol);

			stmt.setString(1, name);
			int count = stmt.executeUpdate();
			if(count!=1){
				throw new Exception("Unable to insert context " +  name );
			}
			results = stmt.getGeneratedKeys();

			if (results.next()) {
				generatedKey = results.getInt(1);
			}
			LOG.info("Inserted record's ID: " + generatedKey);
		} catch (Exception e) {
			LOG.error("Exception in insertContext: ", e);
		} finally {
			closeAll(conn, stmt, results);
		}
		return generatedKey;

	}

	/**
	 * Unlike the single-value calls, this applies no property count check: with an empty list it
	 * only creates the context if needed and then reports success. Properties are written in list
	 * order, and the first failure ends the loop after that row has already reported its error.
	 */
	public void updateProperties(Configuration.CoreProperties in, TypedResponseHandler<VoidHolder> handler) {

		String context = in.getContext();
		/* check if context */
		if(!checkContext(context, handler)){
			return;
		}

		int c = getContextId(context);
		if(c == 0){
			c = insertContext(context);
		}
		for(Configuration.CoreProperty i : in.getProperties()){
			if(!updateProperty(i, c, handler)){
				return;
			}
		}
		handler.handleResponse(new VoidHolder());
	}

	/**
	 * Reports true whenever a matching row exists, even if its value is empty, whereas
	 * getPropertyValue answers 400 for an empty value.
	 */
	public void containsKey(Configuration.CoreProperties in, TypedResponseHandler<Boolean> handler) {
		if(!checkProperties(in, handler)){
			return;
		}

		String context = in.getContext();

		int c = getContextId(context);
		if(c == 0){
			handler.handleError(500, CONTEXTNAME + context + ERROR);
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		List<Configuration.CoreProperty> l = in.getProperties();
		String prop = l.get(0).getPropName();
		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder()
			.append("SELECT VALUE FROM ")
			.append(PROPERTY)
			.append(WHERECLAUSE);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, c);
			stmt.setString(2, prop);
			results = stmt.executeQuery();
			handler.handleResponse(results.next());
		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
		} finally {
			closeAll(conn, stmt, results);
		}
	}

	/**
	 * Reads the value like getPropertyValue, then decrypts it with the key string carried in the
	 * request. When decrypt returns null the caller gets a 400 naming the property.
	 */
	public void getEncryptedPropertyValue(Configuration.CoreProperties in,
			TypedResponseHandler<String> handler) {
		if(!checkProperties(in, handler)){
			return;
		}

		int c = getContextId(in.getContext());
		if(c == 0){
			handler.handleError(500,  CONTEXTNAME + in.getContext() + ERROR);
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		List<Configuration.CoreProperty> l = in.getProperties();
		String prop = l.get(0).getPropName();
		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder()
			.append("SELECT VALUE FROM ")
			.append(PROPERTY)
			.append(WHERECLAUSE);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, c);
			stmt.setString(2, prop);

			results = stmt.executeQuery();
			String propertyValue = EMPTY;
			while(results.next()){
				propertyValue = results.getString(1);
				LOG.debug("Property value: " + propertyValue + " for key: " + prop);
			}

			// Only a non-empty stored value is decrypted; empty or missing values get the same 400
			// as the plain lookup.
			if(!propertyValue.equals(EMPTY)){
				String decrypted = this.decrypt(propertyValue, in.getEncryptionKey());
				if(decrypted == null){
					handler.handleError(400, "Could not decrypt property " + prop);
					return;
				}
				handler.handleResponse(decrypted);
			} else {
				handler.handleError(400, "Property: " + prop + " has no property value set");
			}
		} catch (Exception e) {
			handler.handleError(500, e.getMessage());
		} finally {
			closeAll(conn, stmt, results);
		}
	}


	/**
	 * Encrypts each value with the request's key and then stores it through updateProperty. The
	 * caller's property objects are changed in place, with the plain value replaced by the
	 * ciphertext. A null value makes encrypt fail, which gives a 400 and stops the loop, leaving
	 * earlier properties already stored.
	 */
	public void updateEncryptedProperties(Configuration.CoreProperties in,
			TypedResponseHandler<VoidHolder> handler) {
		String context = in.getContext();
		/* check if context */
		if(!checkContext(context, handler)){
			return;
		}

		int c = getContextId(context);
		if(c == 0){
			c = insertContext(context);
		}
		String key = in.getEncryptionKey();

		for(Configuration.CoreProperty i : in.getProperties()){
			String encrypted = this.encrypt(i.getPropValue(), key);
			if(encrypted == null){
				handler.handleError(400, "Could not encrypt property " + i.getPropName());
				return;
			}
			i.setPropValue(encrypted);
			if(!updateProperty(i, c, handler)){
				return;
			}
		}

		handler.handleResponse(new VoidHolder());

	}

	/**
	 * The plaintext bytes use the platform default charset. With PKCS5 padding, a 5-byte value
	 * becomes 16 cipher bytes and 24 Base64 characters, and a 16-byte value becomes 32 bytes and
	 * 44 characters. The MIME encoder inserts CRLF line breaks after every 76 characters. Any
	 * failure is logged and null is returned.
	 */
	private String encrypt(String data,String encryptionKey) {
		try {
			Key key = generateKey(encryptionKey);
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] encVal = c.doFinal(data.getBytes());
			return Base64.getMimeEncoder().encodeToString(encVal);
		} catch (Exception e) {
			LOG.warn("Could not encrypt data");
		}
		return null;
	}

	/**
	 * The MIME decoder skips the line separators that encrypt may add. The decrypted bytes become
	 * a String in the platform default charset, so the text matches the original only when both
	 * calls run with the same default.
	 */
	private String decrypt(String encryptedData, String encryptionKey) {
		try {
			Key key = generateKey(encryptionKey);
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decodedValue = Base64.getMimeDecoder().decode(encryptedData);
			byte[] decValue = c.doFinal(decodedValue);
			return new String(decValue);
		} catch (Exception e) {
			LOG.warn("Could not decrypt data for: " + encryptedData);
		}
		return null;
	}

	/**
	 * The seed's UTF-8 bytes are hashed with SHA-256 into 32 bytes, and the first 16 form an
	 * AES-128 key, so the same seed always yields the same key. A null seed throws here, and
	 * encrypt or decrypt turn that into a null result.
	 */
	private Key generateKey(String seed) throws Exception {
		byte[] keyValue = seed.getBytes(Charset.forName("UTF-8"));
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		keyValue = sha.digest(keyValue);
		keyValue = Arrays.copyOf(keyValue, 16); // use only first 128 bit        

		return new SecretKeySpec(keyValue, ALGO);
	}


	/**
	 * Always reports healthy without touching the database or the pool.
	 */
	@Override
	public void healthCheck(VoidHolder request,
			TypedResponseHandler<HealthStatus> handler) {
		final HealthStatus health = new HealthStatus(true);
		health.setDescription("Service implementation of health check");
		handler.handleResponse(health);
	}

}

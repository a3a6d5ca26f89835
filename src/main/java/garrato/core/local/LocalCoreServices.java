/*
 * Starts the locator and admin services in one JVM, then seeds their database through the admin
 * proxy. main picks either a local JSON file or the shared database by host name, gives the same
 * database to both services and starts them. It then runs four steps in order: the core realm, the
 * core user, three core service locations, and a default web proxy configuration that names the
 * first two services. The realm, user and web configuration steps first check what is already
 * stored and do nothing if it is there; the service locations are rewritten on every start.
 */
package garrato.core.local;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import garrato.core.GarraToConstants;
import garrato.core.GarraToPropertiesLoader;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.Result;
import garrato.core.StringHolder;
import garrato.core.VoidHolder;
import garrato.core.web.WebProxyConfig;
import garrato.services.core.GarraToAdminProxy;
import garrato.services.core.Realm;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfo;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.impl.GarraToAdminServiceImpl;
import garrato.services.core.impl.LocatorServiceImpl;
import garrato.services.core.impl.ServiceInfoDBImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to run all the core GarraTo services in a single JVM. It
 * is also used to populate the default database with core services information.
 */
public class LocalCoreServices {
	private static final Logger LOG = LoggerFactory.getLogger(LocalCoreServices.class);

	public static void main(String[] args) throws Exception {
		InetAddress iAddress = InetAddress.getLocalHost();
		String hostName = iAddress.getHostName();
		String canonicalHostName = iAddress.getCanonicalHostName();
		String garratoHostNames = GarraToPropertiesLoader.getInstance().getProperty("garrato.hostNames");
		// This uses the same rule as MonitorServiceImpl.init: the shared database is used only
		// when garrato.hostNames contains this host's canonical or short name, compared ignoring
		// case as a substring.
		boolean useLocalFile = false;

		if (garratoHostNames == null || garratoHostNames.equals("")) {
			useLocalFile = true;
		} else {
			if (!garratoHostNames.toUpperCase().contains(canonicalHostName.toUpperCase()) && 
					!garratoHostNames.toUpperCase().contains(hostName.toUpperCase())) {
				useLocalFile = true;
			}
		}

		LocatorServiceImpl locator = new LocatorServiceImpl();
		GarraToAdminServiceImpl admin = new GarraToAdminServiceImpl();

		if (useLocalFile) {
			LOG.debug("Using local file system for DB");
			ServiceInfoDB db = new LocalServiceInfoDBImpl();
			db.setDbFile(System.getProperty("java.io.tmpdir") + File.separator + "GarraTo-Service-Info.json");
			// Both services get the same database object, so realms and locations written through
			// admin are the ones the locator reads.
			locator.setDb(db);
			admin.setDb(db);
		} else {
			ServiceInfoDB db = new ServiceInfoDBImpl();
			locator.setDb(db);
			admin.setDb(db);
		}
		GarraToServiceGroup.initServices(new GarraToServiceBase[] { locator, admin });

		GarraToAdminProxy p = new GarraToAdminProxy();
		addCoreRealm(p);
		addCoreUser(p);
		// addCoreServices returns the locations in a fixed order, which addDefaultWebConfiguration
		// relies on by index.
		addDefaultWebConfiguration(p, addCoreServices(p, Realm.parse(GarraToConstants.CORE_SERVICE_LOCATION)));
	}

	private static void addCoreRealm(GarraToAdminProxy p) throws URISyntaxException, Result.ResultException {
		// The existing realm is matched by display name ignoring case, not by location, so any
		// realm named "core services" counts as already present.
		Realm coreRealm = Realm.parse(GarraToConstants.CORE_SERVICE_LOCATION);
		coreRealm.setName("Core Services");
		Result<Realm[]> result = new Result<>();
		p.getAllRealms(null, result);
		Realm[] realms = result.get();
		for (Realm r : realms) {
			if (r.getName().equalsIgnoreCase(coreRealm.getName())) {
				return;
			}
		}
		Result<VoidHolder> anotherResult = new Result<>();
		p.addRealm(coreRealm, anotherResult);
		// get() is called after each write so that a failure raises Result.ResultException out of
		// main before the next step.
		anotherResult.get();
	}

	private static void addCoreUser(GarraToAdminProxy p) throws Result.ResultException {
		String coreServiceUser = "coresvcs";
		Result<String[]> result = new Result<>();
		p.getAllUsers(null, result);
		String[] users = result.get();

		for (String user : users) {
			if (user.equalsIgnoreCase(coreServiceUser)) {
				return;
			}
		}
		Result<VoidHolder> anotherResult = new Result<>();
		p.addUser(StringHolder.valueOf(coreServiceUser), anotherResult);
		anotherResult.get();
	}

	/**
	 * Each location gets its own Result, and get() is checked before the next write. The array
	 * order is Locator, GarraToAdmin, CoreWebProxy.
	 */
	private static ServiceInfo[] addCoreServices(GarraToAdminProxy p, Realm coreRealm) throws Result.ResultException {
		coreRealm.setName("Core Services");
		Result<VoidHolder> result = new Result<>();
		final ServiceLocation l1 = new ServiceLocation();
		l1.setServiceName("Locator");
		l1.setServiceVersion(1);
		l1.setRealm(coreRealm);
		p.updateServiceLocation(l1, result);
		result.get();

		result = new Result<>();
		final ServiceLocation l2 = new ServiceLocation();
		l2.setServiceName("GarraToAdmin");
		l2.setServiceVersion(1);
		l2.setRealm(coreRealm);
		p.updateServiceLocation(l2, result);
		result.get();

		result = new Result<>();
		final ServiceLocation l3 = new ServiceLocation();
		l3.setServiceName("CoreWebProxy");
		l3.setServiceVersion(1);
		l3.setRealm(coreRealm);
		p.updateServiceLocation(l3, result);
		result.get();
		return new ServiceInfo[] { l1, l2, l3 };
	}

	private static void addDefaultWebConfiguration(GarraToAdminProxy p, ServiceInfo[] coreServices) throws Result.ResultException, JsonProcessingException {
		ServiceConfig webProxyConfig = new ServiceConfig();
		webProxyConfig.setServiceName(coreServices[2].getServiceName());
		webProxyConfig.setServiceVersion(coreServices[2].getServiceVersion());

		Result<ServiceConfig> result = new Result<>();
		p.getServiceConfig(webProxyConfig, result);
		ServiceConfig storedConfig = result.get();

		// A configuration that is already stored is left untouched, even if it differs from the
		// defaults built below.
		if (storedConfig != null && storedConfig.getServiceConfig() != null) {
			return;
		}
		WebProxyConfig config = new WebProxyConfig();
		// When jetty.port is set it must be numeric, because a non-numeric value throws
		// NumberFormatException out of main; a missing or empty value gives 8080.
		String port = GarraToPropertiesLoader.getInstance().getProperty("jetty.port");

		if (port != null && !port.equals("")) {
			config.setPort(Integer.parseInt(port));
		} else {
			config.setPort(8080);
		}
		ServiceInfo sl1 = new ServiceInfo();
		sl1.setServiceName(coreServices[0].getServiceName());
		sl1.setServiceVersion(coreServices[0].getServiceVersion());
		ServiceInfo sl2 = new ServiceInfo();
		sl2.setServiceName(coreServices[1].getServiceName());
		sl2.setServiceVersion(coreServices[1].getServiceVersion());
		// Only the Locator and GarraToAdmin services are listed as proxied; the web proxy is not
		// in its own list.
		config.setProxiedServices(new ServiceInfo[] { sl1, sl2 });

		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The configuration is stored as pretty-printed JSON text inside the ServiceConfig.
		webProxyConfig.setServiceConfig(mapper.writeValueAsString(config));
		Result<VoidHolder> anotherResult = new Result<>();
		p.setServiceConfig(webProxyConfig, anotherResult);
		anotherResult.get();
	}

}

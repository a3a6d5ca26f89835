/*
 * Tracks which service instances are alive by listening for JSON ping broadcasts on a JMS topic,
 * and answers status queries from that record. main must run first. init picks the service-info
 * database and the broker credentials, then the broker URL is resolved and the service is started.
 * lookupServices loads realms once, and only then does registerListener connect. Listener
 * callbacks feed ping, which fills the shared serviceInstances map; lookupServiceStatus reads that
 * map, drops instances that have been silent for over 20 seconds, and reports each service as UP
 * or DOWN together with its realm from serviceRealm.
 */
package garrato.core.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import garrato.core.GarraToPropertiesLoader;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.local.LocalServiceInfoDBImpl;
import garrato.core.test.MonitorService;
import garrato.services.core.Realm;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;
import garrato.services.core.ServiceStatus;
import garrato.services.core.impl.ServiceInfoDBImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServiceImpl extends MonitorService {
	
	private static final Logger LOG = LoggerFactory.getLogger(MonitorServiceImpl.class);
	
	/**
	 * Set by init to either a local JSON-file database or the default implementation; only
	 * lookupServices reads it.
	 */
	private static ServiceInfoDB db;
	/**
	 * The key is serviceName|serviceVersion as sent in the ping, and the value maps each instance
	 * id to its latest ping. The listener writes it and lookupServiceStatus prunes it, so both
	 * levels are concurrent maps. Service keys are never removed, so a service that has been seen
	 * once keeps being reported.
	 */
	private static final Map<String, Map<String, ServicePing>> serviceInstances = new ConcurrentHashMap<>();
	/**
	 * The key is the lower-cased serviceName|serviceVersion. It is filled once at startup, and
	 * services with no realm in the database get no entry, so their realm is null.
	 */
	private static final Map<String, Realm> serviceRealm  = new ConcurrentHashMap<>();
	
	private static final String TOPIC_NAME = "locator.1.broadcast";
	private static String userID;
	private static String password;
	private static String brokerUrl;

	public MonitorServiceImpl() {
		super("Monitor");
	}
	
	public static void main(String[] argv) throws Exception {
		init();
		
		// The garrato.url property sets the broker, and exactly one command-line argument
		// overrides it.
		String url = GarraToPropertiesLoader.getInstance().getProperty("garrato.url");
		if (url != null && !url.equals("")) {
			brokerUrl = url;
		}

		if (argv.length == 1) {
			brokerUrl = argv[0];
		}
		LOG.info("Monitor - Using broker: " + brokerUrl);
	
		GarraToServiceGroup.initServices(new GarraToServiceBase[] { new MonitorServiceImpl() });
		Thread.sleep(5000);
		lookupServices();
		registerListener();
	}
	
	@Override
	public void lookupServiceStatus(VoidHolder request, TypedResponseHandler<ServiceStatus[]> response) {
		try{
			List<ServiceStatus> serviceStatusList = new ArrayList<ServiceStatus>();
			long now = System.currentTimeMillis();
			for (Entry<String, Map<String, ServicePing>> serviceInstance : serviceInstances.entrySet()) {
				ServiceStatus s = new ServiceStatus();
				ServiceLocation loc = new ServiceLocation();
				loc.setServiceName(serviceInstance.getKey().substring(0, serviceInstance.getKey().indexOf('|')));
				loc.setServiceVersion(Integer.parseInt(serviceInstance.getKey().substring(serviceInstance.getKey().indexOf('|')+1)));
				loc.setRealm(serviceRealm.get(serviceInstance.getKey().toLowerCase()));
				s.setLocation(loc);
				Iterator <Entry<String, ServicePing>> j =  serviceInstance.getValue().entrySet().iterator();
				List<ServicePing> ps = new ArrayList<ServicePing>();
				while (j.hasNext()) {
					Entry<String, ServicePing> ping = j.next();
					// Ping times are the monitor's own receive times, set in ping, so both sides
					// of this 20000 ms test use one clock. An instance last heard 20.5 seconds ago
					// is removed from the shared map, not only left out of this reply.
					if ((now - ping.getValue().getPingTime()) > 20000) {
						LOG.warn("Down service " + ping.getValue().getServiceName() + 
									" " + ping.getValue().getServiceVersion() +" instance "+ping.getValue().getId());
						j.remove();
					} else {
						ps.add(ping.getValue());
					}
				}
				s.setInstances(ps.toArray(new ServicePing[ps.size()]));
				//If there are no more instances for this service, it is down.
				if (serviceInstance.getValue().size() == 0) {
					LOG.info("Service " + serviceInstance.getKey() + " is dead");
					s.setStatus(ServiceStatus.Status.DOWN);
				}else {
					LOG.info("Service " + serviceInstance.getKey() + " is alive");
					s.setStatus(ServiceStatus.Status.UP);
				}
				serviceStatusList.add(s);
			}
			response.handleResponse(serviceStatusList.toArray(new ServiceStatus[serviceStatusList.size()]));
		} catch (Exception e) {
			LOG.error("",e);
			response.handleError(500, e.getMessage());
		}	
	}
	
	
	private static void lookupServices() throws Exception {
		// Passing null lists every registered service; locations without a realm are skipped.
		for (ServiceRegistry serviceRegistry : db.lookupService(null)) {
			if (serviceRegistry.getLocation().getRealm() != null) {
				serviceRealm.put(serviceRegistry.getLocation().getServiceName().toLowerCase()+'|'+
							serviceRegistry.getLocation().getServiceVersion(), serviceRegistry.getLocation().getRealm());
			}
		}
	}
	
	private static void registerListener() throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(getConnectionURL());
		factory.setUserName(userID);
		factory.setPassword(password);
		Connection c = factory.createConnection();
		c.start();
		Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = session.createTopic(TOPIC_NAME);
		MessageConsumer consumer = session.createConsumer(t);
		// Runs once per delivered message. Any error is logged and the message is dropped, so one
		// bad message does not stop later ones from being handled.
		MessageListener listener  = (message) -> {
			try {
				if (!(message instanceof BytesMessage)) {
					LOG.error("Error while parsing Ping message");
					throw new Exception();
				}
					
				// Reads the whole body, decodes it with the platform default charset, and parses
				// it as a JSON array of pings.
				byte[] b = new byte[(int) ((BytesMessage) message).getBodyLength()];
				((BytesMessage) message).readBytes(b);
				ObjectMapper mapper = new ObjectMapper();
				ping(mapper.readValue(new String(b), ServicePing[].class));
			}catch (Exception e) {
				LOG.error("Error during registerListener",e);
			}
		};	
		consumer.setMessageListener(listener);
	}
	
	private static String getConnectionURL() throws Exception {
		URI r = new URI(brokerUrl);
		String authority = r.getAuthority();
		String[] address = authority.split(";");
		String transport = GarraToPropertiesLoader.getInstance().getProperty("garrato.sslOrTcp");
		if (transport == null || transport.equals("")) {
			transport = "tcp";
		}
		StringBuilder builder = new StringBuilder("failover:("+transport+"://");
		String url;
		if (address.length > 1)
		{
			for (int i = 0; i < address.length; i++) {
			builder.append(address[i]).append(":61616");
			if (i == address.length - 1) {
				continue;
			}
			builder.append(",").append(transport+"://");
			}
			builder.append(")?randomize=false");
			url = builder.toString();
		} else {
			url = transport+"://"+address[0]+":61616";
		}
		LOG.info("Registering Listener connection url: " + url);
		return url;
	}
	
	/**
	 * Stamps each ping with the local time and stores it under its instance id, so a repeat ping
	 * from the same instance replaces the earlier one instead of adding another instance.
	 */
	private static void ping(ServicePing[] pings) {
		for (ServicePing ping : pings) {
			ping.setPingTime(System.currentTimeMillis());
			//Key has the form serviceName|serviceVersion.
			serviceInstances.computeIfAbsent(ping.getServiceName() + '|' + ping.getServiceVersion(),
					k -> new ConcurrentHashMap<> ()).put(ping.getId(), ping);
		}	
	}
	
	/**
	 * The shared ServiceInfoDBImpl is chosen only when garrato.hostNames contains this host's
	 * canonical or short name, compared ignoring case as a substring. A missing or empty list, or
	 * no match, selects the JSON file in the temp directory.
	 */
	private static void init() throws Exception {
		InetAddress iAddress = InetAddress.getLocalHost();
		String hostName = iAddress.getHostName();
		String canonicalHostName = iAddress.getCanonicalHostName();
		String garratoHostNames = GarraToPropertiesLoader.getInstance().getProperty("garrato.hostNames");
		boolean useLocalFile = false;
		
		if (garratoHostNames == null || garratoHostNames.equals("")) {
			useLocalFile = true;
		} else {
			if (!garratoHostNames.toUpperCase().contains(canonicalHostName.toUpperCase()) &&
					!garratoHostNames.toUpperCase().contains(hostName.toUpperCase())){
				useLocalFile = true;
			}
		}
		
		if (useLocalFile) {
			LOG.debug("Using local file system for DB");
			db = new LocalServiceInfoDBImpl();
			db.setDbFile(System.getProperty("java.io.tmpdir")+File.separator+"GarraTo-Service-Info.json");
		} else {
			db = new ServiceInfoDBImpl();	
		}
		
		// These come from JVM system properties, not the GarraTo properties file, and either may
		// be null.
		userID = System.getProperty("garrato.user");
		password = System.getProperty("garrato.password");
	
	}
}

/*
 * Starts a set of services on an ActiveMQ broker. initServices opens one connection, gives each
 * service its own consumer session on its queue and its broadcast topic, then starts the
 * connection and a daemon thread that pings the locator topic every 5 seconds. Each received
 * message is handed to the service's dispatch, whose answer or error is sent back through reply.
 * Answers and pings share one session and producer, used from listener threads and the ping
 * thread, so every send holds the producer's lock.
 */
package garrato.core;

import garrato.core.messaging.MessagingException;
import garrato.services.core.ServicePing;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs services on the broker: each consumes the queue "name.version" for request/response and
 * one-way calls and the topic "name.version.broadcast" for broadcasts, and the group pings the
 * Locator every 5 s with one ServicePing per service.
 */
public final class GarraToServiceGroup {
    private static final Logger LOG = LoggerFactory.getLogger(GarraToServiceGroup.class);
    private static final long PING_SECONDS = 5;
    static final String BROADCAST = ".broadcast";

    private final Session session;
    private final MessageProducer producer;

    /**
     * The producer has no fixed destination, so each send names its own, either a reply queue or
     * the locator topic.
     */
    private GarraToServiceGroup(Session session) throws JMSException {
        this.session = session;
        this.producer = session.createProducer(null);
    }

    /**
     * Connects, starts one consumer per destination of each service and returns; the connection
     * keeps the JVM alive.
     */
    public static void initServices(GarraToServiceBase[] services) throws GarraToException, MessagingException,
            ClassNotFoundException, InstantiationException, IllegalAccessException, URISyntaxException {
        try {
            Connection connection = connect();
            // This session only sends; each service gets a separate consumer session, so one
            // service's deliveries run on its own session thread instead of waiting behind another
            // service's.
            GarraToServiceGroup group = new GarraToServiceGroup(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
            ServicePing[] pings = new ServicePing[services.length];
            for (int i = 0; i < services.length; i++) {
                GarraToServiceBase service = services[i];
                // For example, name "Configuration" and version 2 give queue "configuration.2" and
                // topic "configuration.2.broadcast".
                String name = destination(service.getServiceName(), service.getServiceVersion());
                Session consumers = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                group.listen(service, consumers, consumers.createQueue(name));
                group.listen(service, consumers, consumers.createTopic(name + BROADCAST));
                // Each service keeps one ServicePing with a random id for the life of the group;
                // only its ping time changes between rounds.
                pings[i] = new ServicePing();
                pings[i].setId(UUID.randomUUID().toString());
                pings[i].setServiceName(service.getServiceName());
                pings[i].setServiceVersion(service.getServiceVersion());
                LOG.info("Service " + service.getServiceName() + " listens on " + name);
            }
            // Started only after every listener is set, since a connection delivers nothing before
            // start.
            connection.start();
            // Resolves to the topic "locator.1.broadcast".
            Destination locator = group.session.createTopic(destination("Locator", 1) + BROADCAST);
            ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "garrato-ping");
                // Daemon, so the ping thread alone does not keep the JVM running.
                t.setDaemon(true);
                return t;
            });
            // The first ping goes out at once, then every PING_SECONDS.
            pinger.scheduleAtFixedRate(() -> group.ping(locator, pings), 0, PING_SECONDS, TimeUnit.SECONDS);
        } catch (JMSException e) {
            throw new MessagingException(e);
        }
    }

    /**
     * The destination of a service: its name in lower case and its version.
     */
    static String destination(String serviceName, int version) {
        return serviceName.toLowerCase() + "." + version;
    }

    /**
     * A connection to the brokers that garrato.url names, on port 61616 over garrato.sslOrTcp.
     */
    static Connection connect() throws JMSException, URISyntaxException {
        GarraToPropertiesLoader settings = GarraToPropertiesLoader.getInstance();
        String transport = settings.getProperty("garrato.sslOrTcp");
        // An unset or empty garrato.sslOrTcp falls back to plain tcp.
        if (transport == null || transport.equals("")) {
            transport = "tcp";
        }
        String[] hosts = new URI(settings.getProperty("garrato.url")).getAuthority().split(";");
        StringBuilder url = new StringBuilder();
        for (String host : hosts) {
            url.append(url.length() > 0 ? "," : "").append(transport).append("://").append(host).append(":61616");
        }
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
                hosts.length > 1 ? "failover:(" + url + ")?randomize=false" : url.toString());
        // Credentials are read only from system properties, not from the file, and are null when
        // unset.
        factory.setUserName(System.getProperty("garrato.user"));
        factory.setPassword(System.getProperty("garrato.password"));
        return factory.createConnection();
    }

    /**
     * The body of a BytesMessage, as every request and answer is.
     */
    static byte[] body(Message message) throws JMSException {
        BytesMessage bytes = (BytesMessage) message;
        // The whole body is read in one call into an array of its exact length.
        byte[] body = new byte[(int) bytes.getBodyLength()];
        bytes.readBytes(body);
        return body;
    }

    private void listen(GarraToServiceBase service, Session consumers, Destination from) throws JMSException {
        consumers.createConsumer(from).setMessageListener(message -> {
            try {
                byte[] body = body(message);
                // Null for one-way and broadcast calls; reply then drops the answer, and
                // handleError logs it so the error is not lost.
                Destination replyTo = message.getJMSReplyTo();
                String id = message.getJMSCorrelationID();
                String api = message.getStringProperty("api");
                // The handler keeps replyTo, the correlation id and api, so the answer can be sent
                // whenever the service calls it.
                service.dispatch(api, body, new TypedResponseHandler<Object>() {
                    public void handleResponse(Object response) {
                        try {
                            reply(replyTo, id, 200, TypeSerializer.serialize(response));
                        } catch (IOException e) {
                            // A response that cannot be encoded is reported to the caller as a 500
                            // error instead.
                            handleError(500, "Response of " + api + " does not encode: " + e.getMessage());
                        }
                    }

                    public void handleError(int statusCode, String text) {
                        if (replyTo == null) {
                            LOG.warn(service.getServiceName() + "." + api + ": " + statusCode + " " + text);
                        }
                        // Error text goes back as UTF-8 bytes; String.valueOf turns a null text
                        // into "null".
                        reply(replyTo, id, statusCode, String.valueOf(text).getBytes(StandardCharsets.UTF_8));
                    }
                });
            } catch (JMSException e) {
                LOG.error("Cannot read a request of " + service.getServiceName(), e);
            }
        });
    }

    private void reply(Destination replyTo, String id, int status, byte[] body) {
        if (replyTo == null) {
            return;
        }
        try {
            synchronized (producer) {
                BytesMessage answer = session.createBytesMessage();
                answer.writeBytes(body);
                // Copying the correlation id lets the proxy match the answer to its pending call.
                answer.setJMSCorrelationID(id);
                // The proxy reads this property: 200 means the body is the encoded response,
                // anything else means it is error text.
                answer.setIntProperty("status", status);
                producer.send(replyTo, answer);
            }
        } catch (JMSException e) {
            LOG.warn("Cannot answer " + id, e);
        }
    }

    private void ping(Destination locator, ServicePing[] pings) {
        try {
            long now = System.currentTimeMillis();
            // The same objects are updated in place, so every ping of one round carries the same
            // time.
            for (ServicePing ping : pings) {
                ping.setPingTime(now);
            }
            synchronized (producer) {
                BytesMessage message = session.createBytesMessage();
                message.writeBytes(TypeSerializer.serialize(pings));
                // dispatch reads the api property to choose the handler, so the pings arrive at
                // the ping api.
                message.setStringProperty("api", "ping");
                producer.send(locator, message);
            }
        } catch (JMSException | IOException e) {
            // Failures are only logged; an exception escaping the task would cancel every later
            // ping of scheduleAtFixedRate.
            LOG.warn("Cannot ping the locator", e);
        }
    }
}

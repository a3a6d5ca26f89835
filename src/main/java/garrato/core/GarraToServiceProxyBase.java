/*
 * Client side of one service. Every proxy in the JVM shares a single connection, created and
 * started on first use. Each proxy has its own session, producer and temporary reply queue. A
 * request/response call registers a Pending entry under a random correlation id. The first of
 * three events removes that entry and completes the handler: the answer on the reply queue, a send
 * failure, or the timeout task. Removal from the concurrent map is atomic, so each handler is
 * called at most once.
 */
package garrato.core;

import garrato.core.messaging.MessagingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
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
import javax.jms.TemporaryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of a service, found by its name and version: sends request/response, one-way and
 * broadcast calls, and hands each answer to the handler of its call.
 */
public class GarraToServiceProxyBase {
    private static final Logger LOG = LoggerFactory.getLogger(GarraToServiceProxyBase.class);
    /**
     * One daemon thread runs the timeouts of every proxy; a timeout whose call already finished
     * finds no entry and does nothing.
     */
    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "garrato-timeouts");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by all proxies and created only inside the synchronized connection().
     */
    private static Connection connection;

    private final String destination;
    private final Session session;
    private final MessageProducer producer;
    private final Destination queue;
    private final Destination topic;
    private final TemporaryQueue replies;
    private final Map<String, Pending<?>> pending = new ConcurrentHashMap<>();

    /**
     * done is counted down once, when the call completes, which releases a caller waiting with
     * sync.
     */
    private record Pending<T>(TypedResponseHandler<T> handler, Class<T> responseType, CountDownLatch done) {
    }

    public GarraToServiceProxyBase(String serviceName, TypeSerializer.EncodingType encoding, int version)
            throws MessagingException, URISyntaxException {
        destination = GarraToServiceGroup.destination(serviceName, version);
        try {
            Connection c = connection();
            session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(null);
            queue = session.createQueue(destination);
            topic = session.createTopic(destination + GarraToServiceGroup.BROADCAST);
            replies = session.createTemporaryQueue();
            // Answers are consumed on a separate session, so answer runs on that session's
            // delivery thread.
            c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(replies).setMessageListener(this::answer);
        } catch (JMSException e) {
            throw new MessagingException(e);
        }
    }

    /**
     * Synchronized so that proxies built at the same time still share one connection; it is
     * started at once because proxies only listen for replies.
     */
    private static synchronized Connection connection() throws JMSException, URISyntaxException {
        if (connection == null) {
            connection = GarraToServiceGroup.connect();
            connection.start();
        }
        return connection;
    }

    /**
     * Sends the request; the first answer, or the timeout error 408, goes to the handler. With
     * sync the call waits for it.
     */
    public <T> void invokeRR(String api, Object request, long timeoutMillis, TypedResponseHandler<T> handler,
                             Class<T> responseType, boolean sync) {
        String id = UUID.randomUUID().toString();
        Pending<T> call = new Pending<>(handler, responseType, new CountDownLatch(1));
        // Registered before the timeout and the send, so a quick answer or a send failure always
        // finds the entry.
        pending.put(id, call);
        // With timeoutMillis 10000, the handler gets 408 after 10 s unless an answer came first.
        TIMEOUTS.schedule(() -> fail(id, 408, "No answer from " + destination + " " + api + " in " + timeoutMillis + " ms"),
                timeoutMillis, TimeUnit.MILLISECONDS);
        try {
            send(queue, api, request, id);
        } catch (JMSException | IOException e) {
            // A send failure completes the call with 500 at once; the later timeout then finds
            // nothing to do.
            fail(id, 500, "Cannot send " + api + " to " + destination + ": " + e);
        }
        if (sync) {
            try {
                // The wait has no limit of its own; the scheduled timeout bounds it. If
                // interrupted, it returns early, restores the flag, and the handler may still be
                // called later.
                call.done().await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void invokeOneway(String api, Object request) {
        sendWithoutAnswer(queue, api, request);
    }

    public void invokeBroadcast(String api, Object request) {
        sendWithoutAnswer(topic, api, request);
    }

    public void healthCheck(VoidHolder request, TypedResponseHandler<HealthStatus> handler) {
        invokeRR("healthCheck", request, 10000, handler, HealthStatus.class, false);
    }

    private void sendWithoutAnswer(Destination to, String api, Object request) {
        try {
            // No correlation id means no JMSReplyTo, so the service's answer goes nowhere.
            send(to, api, request, null);
        } catch (JMSException | IOException e) {
            LOG.error("Cannot send " + api + " to " + destination, e);
        }
    }

    private void send(Destination to, String api, Object request, String id) throws JMSException, IOException {
        // Encoded before taking the lock, so a slow encoding does not block other sends of this
        // proxy.
        byte[] body = TypeSerializer.serialize(request);
        synchronized (producer) {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(body);
            message.setStringProperty("api", api);
            if (id != null) {
                message.setJMSReplyTo(replies);
                message.setJMSCorrelationID(id);
            }
            producer.send(to, message);
        }
    }

    private void answer(Message message) {
        try {
            String id = message.getJMSCorrelationID();
            int status = message.getIntProperty("status");
            byte[] body = GarraToServiceGroup.body(message);
            Pending<?> call = pending.get(id);
            // Errors go to fail whether or not the call is known; fail ignores ids it does not
            // hold.
            if (status != 200) {
                fail(id, status, new String(body, StandardCharsets.UTF_8));
            } else if (call != null) {
                respond(id, call, body);
            }
        } catch (JMSException e) {
            LOG.error("Cannot read an answer from " + destination, e);
        }
    }

    private <T> void respond(String id, Pending<T> call, byte[] body) {
        T response;
        try {
            response = TypeSerializer.deserialize(body, call.responseType());
        } catch (IOException e) {
            fail(id, 500, "Answer from " + destination + " does not decode: " + e.getMessage());
            return;
        }
        // The atomic remove decides between this answer and a concurrent timeout or error; only
        // the winner calls the handler.
        if (pending.remove(id) != null) {
            call.handler().handleResponse(response);
            call.done().countDown();
        }
    }

    private void fail(String id, int statusCode, String text) {
        Pending<?> call = pending.remove(id);
        if (call != null) {
            call.handler().handleError(statusCode, text);
            call.done().countDown();
        }
    }
}

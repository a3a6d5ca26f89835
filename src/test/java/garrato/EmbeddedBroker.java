package garrato;

import org.apache.activemq.broker.BrokerService;

/**
 * The broker of a test class, where garrato.url points: tcp://localhost:61616.
 */
public final class EmbeddedBroker {
    private EmbeddedBroker() {
    }

    public static void start() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();
    }
}

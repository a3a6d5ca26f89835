/*
 * Exercises the sample services over the embedded broker, both through their proxy classes and
 * through GarraToServiceProxyBase built by name. Demo and Experior start as anonymous subclasses.
 * Their one-way and broadcast handlers push a tag into the shared REACHED queue, so tests can wait
 * for calls that send no reply. Request-reply calls go through call(), which turns a Result into a
 * value or a thrown ResultException. The error test checks the status codes for bad input, an
 * unknown API, a server failure and a timeout.
 */
package garrato.core.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.HealthStatus;
import garrato.core.Result;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.VoidHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SampleServicesTest {
    /**
     * poll(5, SECONDS) lets a test wait for a handler to add its tag instead of checking at once.
     */
    private static final BlockingQueue<String> REACHED = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startServices() throws Exception {
        EmbeddedBroker.start();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {new HelloWorldServiceImpl(),
            new DemoServiceImpl("Demo") {
                // Overrides the service's handler so that the call only records that it arrived
                // and what message it carried.
                public void chatter(Greeting request) {
                    REACHED.add("chatter " + request.getMessage());
                }

                public void persistToDb(Greeting request) {
                    REACHED.add("persistToDb " + request.getMessage());
                }
            },
            new ExperiorServiceImpl() {
                public void oneWayConnect(String str) {
                    REACHED.add("oneWayConnect " + str);
                }

                public void broadcastMessage(String broadcast) {
                    REACHED.add("broadcast " + broadcast);
                }
            }});
    }

    /**
     * Passes the invocation an empty Result and returns get(), which either gives the value or
     * throws ResultException with the status code.
     */
    private static <T> T call(Consumer<Result<T>> invocation) throws Result.ResultException {
        Result<T> result = new Result<>();
        invocation.accept(result);
        return result.get();
    }

    private static Greeting greeting(String message) {
        Greeting g = new Greeting();
        g.setMessage(message);
        return g;
    }

    @Test
    void helloWorldAnswersThroughItsProxy() throws Exception {
        HelloWorldProxy proxy = new HelloWorldProxy();
        long before = System.currentTimeMillis();
        // The reply is a millisecond timestamp as text, so it can be no earlier than the time read
        // before the call.
        String time = call(r -> proxy.getMessage("Some Message", r));
        assertTrue(Long.parseLong(time) >= before);
        StringHolder hello = call(r -> proxy.sayHelloToWebClient(greeting("Hey"), r));
        assertEquals("Hello World Service returned Hey", hello.getValue());
    }

    @Test
    void demoAnswersAndTakesOnewayAndBroadcastCalls() throws Exception {
        DemoProxy proxy = new DemoProxy();
        // The explicit Result<StringHolder> type on the lambda lets call() infer T. Both replies
        // need only be all digits; their values are not checked.
        assertTrue(call((Result<StringHolder> r) -> proxy.sayWhat(greeting("Meeting"), r)).getValue().matches("\\d+"));
        assertTrue(call((Result<StringHolder> r) -> proxy.tokenize(greeting("Meeting"), r)).getValue().matches("\\d+"));
        proxy.chatter(greeting("all"));
        proxy.persistToDb(greeting("one"));
        Set<String> reached = new HashSet<>();
        // The two one-way calls may be handled in either order, so their tags go into a set. A
        // poll that times out adds null, and the set then fails to match.
        reached.add(REACHED.poll(5, TimeUnit.SECONDS));
        reached.add(REACHED.poll(5, TimeUnit.SECONDS));
        assertEquals(Set.of("chatter all", "persistToDb one"), reached);
    }

    @Test
    void experiorAnswersEachTypeThroughItsProxy() throws Exception {
        ExperiorProxy proxy = new ExperiorProxy();
        VoidHolder none = new VoidHolder();
        // Raw types such as Result<List> match the proxy signatures. The expected values are the
        // fixed replies of the Experior sample.
        assertEquals(List.of("First line", "Second line"), call((Result<List> r) -> proxy.getReturnList("in", r)));
        assertEquals(Map.of("First", "ValueFirst", "Second", "ValueSecond"), call((Result<Map> r) -> proxy.getReturnMap("in", r)));
        assertEquals(Set.of("First", "Second"), call((Result<Set> r) -> proxy.getReturnSet(none, r)));
        assertEquals(2, call((Result<Integer> r) -> proxy.getReturnInt(1, r)));
        assertEquals("test", call((Result<Experior.InnerClass> r) -> proxy.getReturnCustomObject(none, r)).getS());
        assertEquals(4.0, call((Result<Double> r) -> proxy.getReturnDouble(2.0, r)));
        assertEquals('x', call((Result<Character> r) -> proxy.getReturnCharacter('x', r)));
        assertEquals(true, call((Result<Boolean> r) -> proxy.getParameterSet(Set.of("a"), r)));
        assertEquals(false, call((Result<Boolean> r) -> proxy.getParameterHashMap(new HashMap<>(), r)));
        // From input a,b the returned queue holds b then nextvalue, so the head was taken off and
        // one value added. List.copyOf lets the order be compared.
        assertEquals(List.of("b", "nextvalue"),
                List.copyOf(call((Result<Queue> r) -> proxy.getParameterQueue(new ArrayDeque<>(List.of("a", "b")), r))));
        assertEquals(List.of("a", "another"), List.copyOf(call((Result<Collection> r) -> proxy.getParameterCollection(new ArrayList<>(List.of("a")), r))));
        assertEquals(new Vector<>(List.of("a", "nextstring")), call((Result<Vector> r) -> proxy.getParameterVector(new Vector<>(List.of("a")), r)));
        // Reading the reply as Void fails with 500, while the same call read as VoidHolder
        // succeeds.
        assertEquals(500, assertThrows(Result.ResultException.class,
                () -> call((Result<Void> r) -> proxy.getReturnVoid(2.0, r))).getStatusCode());
        assertTrue(call((Result<VoidHolder> r) -> proxy.getReturnVoidHolder(2.0, r)) instanceof VoidHolder);

        proxy.oneWayConnect("Test one way");
        proxy.broadcastMessage("Test broadcast");
        Set<String> reached = new HashSet<>(Arrays.asList(REACHED.poll(5, TimeUnit.SECONDS), REACHED.poll(5, TimeUnit.SECONDS)));
        assertEquals(Set.of("oneWayConnect Test one way", "broadcast Test broadcast"), reached);
    }

    @Test
    void healthCheckThroughAProxyBuiltByName() throws Exception {
        GarraToServiceProxyBase proxy = new GarraToServiceProxyBase("helloworld", TypeSerializer.EncodingType.JSON, 1);
        HealthStatus health = call(r -> proxy.healthCheck(new VoidHolder(), r));
        assertTrue(health.isHealthy());
    }

    @Test
    void errorsAnswerTheirCodes() throws Exception {
        HelloWorldProxy hello = new HelloWorldProxy();
        // A Greeting with no message is refused with 400, and the error text names the message
        // field.
        Result.ResultException nullMessage = assertThrows(Result.ResultException.class,
                () -> call((Result<StringHolder> r) -> hello.sayHelloToWebClient(new Greeting(), r)));
        assertEquals(400, nullMessage.getStatusCode());
        assertTrue(nullMessage.getMessage().contains("message"));

        GarraToServiceProxyBase experior = new GarraToServiceProxyBase("experior", TypeSerializer.EncodingType.JSON, 1);
        // Given the same experior proxy, an unknown API gives 404, a string where an int is
        // expected gives 400, and a null argument to getReturnDouble gives 500.
        assertEquals(404, assertThrows(Result.ResultException.class,
                () -> call((Result<String> r) -> experior.invokeRR("noSuchApi", "x", 5000, r, String.class, false))).getStatusCode());
        assertEquals(400, assertThrows(Result.ResultException.class,
                () -> call((Result<Integer> r) -> experior.invokeRR("getReturnInt", "not a number", 5000, r, Integer.class, false))).getStatusCode());
        assertEquals(500, assertThrows(Result.ResultException.class,
                () -> call((Result<Double> r) -> experior.invokeRR("getReturnDouble", null, 5000, r, Double.class, false))).getStatusCode());

        // No service answers on notRunning, so the call waits out its 300 ms timeout and reports
        // 408. The elapsed-time check shows that it waited rather than failing at once.
        GarraToServiceProxyBase absent = new GarraToServiceProxyBase("notRunning", TypeSerializer.EncodingType.JSON, 1);
        long start = System.currentTimeMillis();
        assertEquals(408, assertThrows(Result.ResultException.class,
                () -> call((Result<String> r) -> absent.invokeRR("any", "x", 300, r, String.class, false))).getStatusCode());
        assertTrue(System.currentTimeMillis() - start >= 300);
    }
}

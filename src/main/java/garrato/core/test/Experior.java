/*
 * Declares a service contract that exercises how requests and replies of many types travel: lists,
 * maps, sets, queues, vectors, collections, boxed numbers and characters, void and a custom nested
 * class. ExperiorProxy sends these calls by name, and ExperiorService dispatches them to a
 * subclass's implementations. Each request-response annotation names the reply class and a
 * timeout, and the proxy repeats both literally.
 */
package garrato.core.test;

import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_Broadcast;
import garrato.core.annotations.GarraToServiceAPI_Oneway;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

@GarraToService(version = 1)
@GarraToWebInfo(path = "experior")
public interface Experior {

    /**
     * The first five request-response calls use a 10000 ms timeout; the remaining ones use 5000
     * ms.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = List.class)
    void getReturnList(final String request,
                       final TypedResponseHandler<List> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Map.class)
    void getReturnMap(final String request,
                      final TypedResponseHandler<Map> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Set.class)
    void getReturnSet(final VoidHolder request,
                      final TypedResponseHandler<Set> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = Integer.class)
    void getReturnInt(final Integer request,
                      final TypedResponseHandler<Integer> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = InnerClass.class)
    void getReturnCustomObject(final VoidHolder request,
                               final TypedResponseHandler<InnerClass> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Double.class)
    void getReturnDouble(final Double request,
                         final TypedResponseHandler<Double> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Character.class)
    void getReturnCharacter(final Character request,
            final TypedResponseHandler<Character> handler);

    /**
     * The getParameter calls take a collection type as the request: the Queue, Collection and
     * Vector calls reply with the same type they take, while the Set and Map calls reply with a
     * Boolean.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Boolean.class)
    void getParameterSet(final Set request,
                         final TypedResponseHandler<Boolean> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Boolean.class)
    void getParameterHashMap(final Map request,
                             final TypedResponseHandler<Boolean> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Queue.class)
    void getParameterQueue(final Queue request,
                           final TypedResponseHandler<Queue> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Collection.class)
    void getParameterCollection(final Collection request,
                                final TypedResponseHandler<Collection> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Vector.class)
    void getParameterVector(final Vector request,
                            final TypedResponseHandler<Vector> handler);

    /**
     * getReturnVoid declares java.lang.Void as its reply type, while getReturnVoidHolder uses the
     * VoidHolder wrapper; both take a Double.
     */
    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = Void.class)
    void getReturnVoid(final Double request,
                       final TypedResponseHandler<Void> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 5000, responseType = VoidHolder.class)
    void getReturnVoidHolder(final Double request,
                       final TypedResponseHandler<VoidHolder> handler);


    /**
     * One-way and broadcast calls take no handler, so these methods give the caller no way to
     * receive a reply.
     */
    @GarraToServiceAPI_Oneway
    void oneWayConnect(final String request);

    @GarraToServiceAPI_Broadcast
    void broadcastMessage(final String request);

    /**
     * Nested in an interface, so it is implicitly public and static; it is the reply type of
     * getReturnCustomObject. A new instance holds s = test, l = [1], m = {Key1=Value1} and an
     * empty set se, so a reply carries a string, a list, a map and a set of its own type.
     */
    class InnerClass {
        public InnerClass() {
            this.l.add(1);
            this.m.put("Key1", "Value1");
        }

        /**
         * Only s has a getter and setter; l, m and se are package-private fields with no
         * accessors.
         */
        String s = "test";
        List<Integer> l = new ArrayList<Integer>();
        Map<String, String> m = new HashMap<String, String>();
        Set<InnerClass> se = new HashSet<InnerClass>();

        public String getS() {
            return this.s;
        }

        public void setS(String s) {
            this.s = s;
        }
    }
}

/*
 * Client side of Experior: each request-response method passes the base class the API name as a
 * string, the request, a timeout, the caller's handler and the reply class. The name strings must
 * equal the keys registered in ExperiorService, and the timeouts and classes repeat the Experior
 * annotations, so an edit on one side must be mirrored on the other. One-way and broadcast calls
 * pass only the name and the request.
 */
package garrato.core.test;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

public final class ExperiorProxy extends GarraToServiceProxyBase implements Experior {

    public ExperiorProxy() throws Exception {
        this("experior", TypeSerializer.EncodingType.JSON, 1);
    }

    public ExperiorProxy(final String serviceName) throws Exception {
        this(serviceName, TypeSerializer.EncodingType.JSON, 1);
    }

    /**
     * Both shorter constructors end here, and any failure in the base constructor propagates as
     * Exception.
     */
    public ExperiorProxy(final String serviceName, final TypeSerializer.EncodingType enc, final int version) throws Exception {
        super(serviceName, enc, version);
    }


    /**
     * Uses a 10000 ms timeout and InnerClass.class as the reply type, matching
     * getReturnCustomObject in Experior.
     */
    public void getReturnCustomObject(final VoidHolder request, final TypedResponseHandler<InnerClass> handler) {
        invokeRR("getReturnCustomObject", request, 10000, handler, InnerClass.class, false);
    }

    /**
     * From here on the calls use 5000 ms, except getReturnList, getReturnMap, getReturnSet and
     * getReturnInt, which keep 10000 ms.
     */
    public void getReturnCharacter(final Character request, final TypedResponseHandler<Character> handler) {
        invokeRR("getReturnCharacter", request, 5000, handler, Character.class, false);
    }

    public void getParameterHashMap(final Map request, final TypedResponseHandler<Boolean> handler) {
        invokeRR("getParameterHashMap", request, 5000, handler, Boolean.class, false);
    }

    public void getParameterQueue(final Queue request, final TypedResponseHandler<Queue> handler) {
        invokeRR("getParameterQueue", request, 5000, handler, Queue.class, false);
    }

    public void getParameterCollection(final Collection request, final TypedResponseHandler<Collection> handler) {
        invokeRR("getParameterCollection", request, 5000, handler, Collection.class, false);
    }

    public void getParameterVector(final Vector request, final TypedResponseHandler<Vector> handler) {
        invokeRR("getParameterVector", request, 5000, handler, Vector.class, false);
    }

    public void getReturnVoidHolder(final Double request, final TypedResponseHandler<VoidHolder> handler) {
        invokeRR("getReturnVoidHolder", request, 5000, handler, VoidHolder.class, false);
    }

    public void getReturnList(final String request, final TypedResponseHandler<List> handler) {
        invokeRR("getReturnList", request, 10000, handler, List.class, false);
    }

    public void getReturnMap(final String request, final TypedResponseHandler<Map> handler) {
        invokeRR("getReturnMap", request, 10000, handler, Map.class, false);
    }

    public void getReturnSet(final VoidHolder request, final TypedResponseHandler<Set> handler) {
        invokeRR("getReturnSet", request, 10000, handler, Set.class, false);
    }

    public void getReturnInt(final Integer request, final TypedResponseHandler<Integer> handler) {
        invokeRR("getReturnInt", request, 10000, handler, Integer.class, false);
    }

    public void getReturnDouble(final Double request, final TypedResponseHandler<Double> handler) {
        invokeRR("getReturnDouble", request, 5000, handler, Double.class, false);
    }

    public void getParameterSet(final Set request, final TypedResponseHandler<Boolean> handler) {
        invokeRR("getParameterSet", request, 5000, handler, Boolean.class, false);
    }

    /**
     * Requests a Void reply; because Void has no instances, a TypedResponseHandler<Void> can only
     * ever receive null as its value.
     */
    public void getReturnVoid(final Double request, final TypedResponseHandler<Void> handler) {
        invokeRR("getReturnVoid", request, 5000, handler, Void.class, false);
    }

    public void oneWayConnect(final String request) {
        invokeOneway("oneWayConnect", request);
    }

    /**
     * Broadcast rather than one-way; the only difference visible here is which base method is
     * called.
     */
    public void broadcastMessage(final String request) {
        invokeBroadcast("broadcastMessage", request);
    }
}

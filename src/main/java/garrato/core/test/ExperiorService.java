/*
 * Server side of Experior: the constructor builds a map from API name to a handler object. Each
 * handler casts the incoming request and reply handler to the types of one interface method and
 * calls that method on this instance. A subclass supplies the method bodies, and the map goes to
 * the base class once all sixteen entries exist. Adding an API means adding a method to Experior,
 * a forwarding method to ExperiorProxy and an entry here under the same name.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

public abstract class ExperiorService extends GarraToServiceBase implements Experior {

    /**
     * Keys are the exact name strings ExperiorProxy sends. The second argument of each handler
     * repeats the key, and the third is the class the request is expected to arrive as.
     */
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();

    public ExperiorService(String serviceName) {
        super(serviceName);


        // Each processRequest downcasts r to the typed handler the interface method wants. Because
        // of generic erasure this cast is unchecked at run time, so it never fails on this line.
        handlers.put("getReturnCustomObject", new ServiceApiHandler<VoidHolder>(this, "getReturnCustomObject", VoidHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnCustomObject((VoidHolder)request, (TypedResponseHandler<InnerClass>)r);
            }
        });

        handlers.put("getReturnCharacter", new ServiceApiHandler<Character>(this, "getReturnCharacter", Character.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnCharacter((Character)request, (TypedResponseHandler<Character>)r);
            }
        });

        handlers.put("getParameterHashMap", new ServiceApiHandler<Map>(this, "getParameterHashMap", Map.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getParameterHashMap((HashMap)request, (TypedResponseHandler<Boolean>)r);
            }
        });

        handlers.put("getParameterQueue", new ServiceApiHandler<Queue>(this, "getParameterQueue", Queue.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getParameterQueue((Queue)request, (TypedResponseHandler<Queue>)r);
            }
        });

        handlers.put("getParameterCollection", new ServiceApiHandler<Collection>(this, "getParameterCollection", Collection.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getParameterCollection((Collection)request, (TypedResponseHandler<Collection>)r);
            }
        });

        handlers.put("getParameterVector", new ServiceApiHandler<Vector>(this, "getParameterVector", Vector.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getParameterVector((Vector)request, (TypedResponseHandler<Vector>)r);
            }
        });

        // getReturnVoidHolder and getReturnVoid both register Double.class to match their Double
        // request parameters; they differ only in the handler cast and the method called.
        handlers.put("getReturnVoidHolder", new ServiceApiHandler<Double>(this, "getReturnVoidHolder", Double.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnVoidHolder((Double)request, (TypedResponseHandler<VoidHolder>)r);
            }
        });

        // getReturnList and getReturnMap both take a String request, so their entries differ only
        // in the name, the handler cast and the method called.
        handlers.put("getReturnList", new ServiceApiHandler<String>(this, "getReturnList", String.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnList((String)request, (TypedResponseHandler<List>)r);
            }
        });

        handlers.put("getReturnMap", new ServiceApiHandler<String>(this, "getReturnMap", String.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnMap((String)request, (TypedResponseHandler<Map>)r);
            }
        });

        handlers.put("getReturnSet", new ServiceApiHandler<VoidHolder>(this, "getReturnSet", VoidHolder.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnSet((VoidHolder)request, (TypedResponseHandler<Set>)r);
            }
        });

        // The Integer request and reply are boxed, so the interface method receives the wrapper
        // object rather than an int.
        handlers.put("getReturnInt", new ServiceApiHandler<Integer>(this, "getReturnInt", Integer.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnInt((Integer)request, (TypedResponseHandler<Integer>)r);
            }
        });

        handlers.put("getReturnDouble", new ServiceApiHandler<Double>(this, "getReturnDouble", Double.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnDouble((Double)request, (TypedResponseHandler<Double>)r);
            }
        });

        // Registered with the raw Set interface as its request type; the request is cast to Set
        // and the reply handler to Boolean.
        handlers.put("getParameterSet", new ServiceApiHandler<Set>(this, "getParameterSet", Set.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getParameterSet((Set)request, (TypedResponseHandler<Boolean>)r);
            }
        });

        handlers.put("getReturnVoid", new ServiceApiHandler<Double>(this, "getReturnVoid", Double.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.getReturnVoid((Double)request, (TypedResponseHandler<Void>)r);
            }
        });

        // The one-way and broadcast entries drop r, because oneWayConnect and broadcastMessage
        // take only the String request.
        handlers.put("oneWayConnect", new ServiceApiHandler<String>(this, "oneWayConnect", String.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.oneWayConnect((String)request);
            }
        });

        handlers.put("broadcastMessage", new ServiceApiHandler<String>(this, "broadcastMessage", String.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                ExperiorService.this.broadcastMessage((String)request);
            }
        });

        // Runs only after every put, so the base class receives the full table.
        setProcessors(handlers);
    }
}

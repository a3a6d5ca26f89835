/*
 * Server side of Demo: the constructor maps each API name to a handler that casts the decoded
 * request and calls the matching abstract method. A subclass such as DemoServiceImpl supplies
 * those methods.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class DemoService extends GarraToServiceBase implements Demo {

    /**
     * Keys must equal the name strings the proxy sends, for example sayWhat; each handler also
     * receives Greeting.class as its request type.
     */
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();

    public DemoService(String serviceName) {
        super(serviceName);


        handlers.put("sayWhat", new ServiceApiHandler<Greeting>(this, "sayWhat", Greeting.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                DemoService.this.sayWhat((Greeting)request, (TypedResponseHandler<StringHolder>)r);
            }
        });

        handlers.put("tokenize", new ServiceApiHandler<Greeting>(this, "tokenize", Greeting.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                DemoService.this.tokenize((Greeting)request, (TypedResponseHandler<StringHolder>)r);
            }
        });

        // The broadcast and one-way entries ignore the handler argument r, because their methods
        // take no handler.
        handlers.put("chatter", new ServiceApiHandler<Greeting>(this, "chatter", Greeting.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                DemoService.this.chatter((Greeting)request);
            }
        });

        handlers.put("persistToDb", new ServiceApiHandler<Greeting>(this, "persistToDb", Greeting.class) {
            protected void processRequest(final Object request, TypedResponseHandler<?> r) {
                DemoService.this.persistToDb((Greeting)request);
            }
        });

        // Called only after all four entries are in place.
        setProcessors(handlers);
    }
}

/*
 * Concrete demo service: sayWhat and tokenize log the greeting at debug level and answer with the
 * current System.currentTimeMillis value as decimal text. chatter and persistToDb accept requests
 * and do nothing. main starts one instance named Demo through GarraToServiceGroup.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoServiceImpl extends DemoService {
    private static final Logger LOG = LoggerFactory
            .getLogger(DemoServiceImpl.class);

    public DemoServiceImpl(String serviceName) {
        super(serviceName);
    }

    @Override
    public void sayWhat(final Greeting request,
                        final TypedResponseHandler<StringHolder> handler) {
        LOG.debug("Says " + request.getMessage());
        // The reply does not depend on the request; only the clock value goes back, through the
        // handler passed in.
        handler.handleResponse(StringHolder.valueOf(System.currentTimeMillis() + ""));
    }

    @Override
    public void tokenize(final Greeting request,
                         final TypedResponseHandler<StringHolder> handler) {
        LOG.debug("Says Secure " + request.getMessage());
        handler.handleResponse(StringHolder.valueOf(System.currentTimeMillis() + ""));
    }

    /**
     * Empty bodies: broadcast and one-way requests are received and discarded.
     */
    @Override
    public void chatter(final Greeting request) {
    }

    @Override
    public void persistToDb(final Greeting request) {
    }

    public static void main(String args[]) throws Exception {
        // The array holds a single service, and its name string goes to the base constructor.
        GarraToServiceGroup.initServices(new GarraToServiceBase[] { new DemoServiceImpl("Demo") });
    }
}

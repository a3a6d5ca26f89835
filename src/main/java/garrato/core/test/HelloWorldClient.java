/*
 * Client that sends two requests through a HelloWorldProxy: getMessage with a plain string and
 * sayHelloToWebClient with a Greeting. Each request passes a handler that logs the response or the
 * error. main returns right after issuing both calls and does not wait on its own.
 */
package garrato.core.test;

import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloWorldClient
{
    private static final Logger LOG = LoggerFactory.getLogger(HelloWorldClient.class);

    public static void main(String[] args) throws Exception
    {
        HelloWorldProxy proxy = new HelloWorldProxy();
        proxy.getMessage("Some Message", new TypedResponseHandler<String>()
        {
            public void handleResponse(String e)
            {
                LOG.debug("Got response " + e);
            }

            public void handleError(int statusCode, String text)
            {
                LOG.error("Got Error " + statusCode + " " + text);
            }
        });

        Greeting g = new Greeting();
        // Set because Greeting's message field carries the not-null annotation.
        g.setMessage("Hey");
        proxy.sayHelloToWebClient(g, new TypedResponseHandler<StringHolder>()
        {
            public void handleResponse(StringHolder e)
            {
                // The service wraps its reply text in a StringHolder, so the text is read through
                // getValue.
                LOG.debug("Got response " + e.getValue());
            }

            public void handleError(int statusCode, String text)
            {
                LOG.error("Got Error " + statusCode + " " + text);
            }
        });
    }
}

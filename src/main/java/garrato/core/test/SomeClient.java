/*
 * Client that sends a Greeting with the message "Meeting" to sayWhat through a DemoProxy. It logs
 * the returned StringHolder value on success, or the status code and text on error.
 */
package garrato.core.test;

import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SomeClient
{
    private static final Logger LOG = LoggerFactory.getLogger(SomeClient.class);

    public static void main(String args[]) throws Exception
    {
        DemoProxy p = new DemoProxy();
        Greeting g = new Greeting();
        g.setMessage("Meeting");
        p.sayWhat(g, new TypedResponseHandler<StringHolder>()
        {
            @Override
            public void handleResponse(StringHolder e)
            {
                LOG.info(e.getValue());
            }

            @Override
            public void handleError(int statusCode, String text)
            {
                LOG.error(statusCode + " " + text);
            }
        });
    }
}

/*
 * Concrete HelloWorld service, started by main as one instance through GarraToServiceGroup.
 * getMessage logs its input and replies with the current time in milliseconds as text.
 * sayHelloToWebClient echoes the greeting inside a StringHolder.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloWorldServiceImpl extends HelloWorldService
{
  private static final Logger LOG = LoggerFactory.getLogger(HelloWorldServiceImpl.class);

  public HelloWorldServiceImpl() {
    // Registers under the service name "HelloWorld".
    super("HelloWorld");
  }

  public void getMessage(String input, TypedResponseHandler<String> response)
  {
    LOG.debug("Got this from the caller : " + input);
    response.handleResponse(System.currentTimeMillis() + "");
  }

  public void sayHelloToWebClient(Greeting request, TypedResponseHandler<StringHolder> handler)
  {
    LOG.debug("Hello Web Client " + request.getMessage());
    // A greeting message of "Hey" yields "Hello World Service returned Hey".
    handler.handleResponse(StringHolder.valueOf("Hello World Service returned " + request.getMessage()));
  }

  public static void main(String[] argv) throws Exception
  {
    GarraToServiceGroup.initServices(new GarraToServiceBase[]{new HelloWorldServiceImpl()});
  }
}

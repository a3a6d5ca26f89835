/*
 * Server-side dispatch base for HelloWorld. The constructor fills a map from method name to a
 * ServiceApiHandler that casts the decoded request and handler to their declared types and calls
 * the abstract method, then passes the map to setProcessors. Subclasses such as
 * HelloWorldServiceImpl supply the method bodies.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class HelloWorldService
  extends GarraToServiceBase
  implements HelloWorld
{
  private Map<String, GarraToServiceBase.ServiceApiHandler<?>> handlers = new HashMap();

  public HelloWorldService(String serviceName)
  {
    super(serviceName);
    // Keys must equal the method names the proxy passes to invokeRR.
    this.handlers.put("getMessage", new GarraToServiceBase.ServiceApiHandler(this, "getMessage", String.class)
    {
      protected void processRequest(Object request, TypedResponseHandler<?> r)
      {
        HelloWorldService.this.getMessage((String)request, (TypedResponseHandler<String>)r);
      }
    });
    this.handlers.put("sayHelloToWebClient", new GarraToServiceBase.ServiceApiHandler(this, "sayHelloToWebClient", Greeting.class)
    {
      protected void processRequest(Object request, TypedResponseHandler<?> r)
      {
        HelloWorldService.this.sayHelloToWebClient((Greeting)request, (TypedResponseHandler<StringHolder>)r);
      }
    });
    // Passed on only after every entry has been added.
    setProcessors(this.handlers);
  }
}

/*
 * Client stub for HelloWorld. Its constructors default to the service name "helloworld", JSON
 * encoding and version 1, and each method forwards to invokeRR with its method name, the request,
 * a 10000 ms timeout, the handler and the expected response class.
 */
package garrato.core.test;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;

public final class HelloWorldProxy
  extends GarraToServiceProxyBase
  implements HelloWorld
{
  public HelloWorldProxy()
    throws Exception
  {
    this("helloworld", TypeSerializer.EncodingType.JSON, 1);
  }

  public HelloWorldProxy(String serviceName)
    throws Exception
  {
    this(serviceName, TypeSerializer.EncodingType.JSON, 1);
  }

  public HelloWorldProxy(String serviceName, TypeSerializer.EncodingType enc, int version)
    throws Exception
  {
    super(serviceName, enc, version);
  }

  public final void getMessage(String request, TypedResponseHandler<String> handler)
  {
    // The name string must match the key that HelloWorldService registers, and the timeout mirrors
    // the interface annotation.
    invokeRR("getMessage", request, 10000, handler, String.class, false);
  }

  public final void sayHelloToWebClient(Greeting request, TypedResponseHandler<StringHolder> handler)
  {
    invokeRR("sayHelloToWebClient", request, 10000, handler, StringHolder.class, false);
  }
}

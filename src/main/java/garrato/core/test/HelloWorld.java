/*
 * Declares version 1 of the helloworld service contract. Both methods are request-response with
 * 10-second timeouts, and HelloWorldProxy and HelloWorldService implement it on the client and
 * server sides.
 */
package garrato.core.test;

import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

@GarraToService(version = 1)
@GarraToWebInfo(path = "helloworld")
public interface HelloWorld
{
    @GarraToServiceAPI_RR(responseType = String.class, timeoutMillis = 10000)
    public void getMessage(String msg, TypedResponseHandler<String> response);

    /**
     * Also published at its own web path with a description, and it answers in a StringHolder
     * rather than a bare String.
     */
    @GarraToServiceAPI_RR(responseType = StringHolder.class, timeoutMillis = 10000)
    @GarraToWebInfo(path = "/sayHelloToWebClient")
    @Description("Send a greeting and get some response back")
    public void sayHelloToWebClient(Greeting request, TypedResponseHandler<StringHolder> handler);
}

/*
 * Declares the demo service contract that DemoProxy sends and DemoService dispatches, with
 * annotations giving version 1, web path sample, a description and the kind of each call. sayWhat
 * and tokenize are request-response calls with a 10000 ms timeout that return a StringHolder
 * through the handler. chatter is a broadcast and persistToDb a one-way call, so neither takes a
 * handler.
 */
package garrato.core.test;

import garrato.core.StringHolder;
import garrato.core.TypedResponseHandler;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_Broadcast;
import garrato.core.annotations.GarraToServiceAPI_Oneway;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

@GarraToService(version = 1)
@GarraToWebInfo(path = "sample")
@Description("A demo service to demonstrate the capabilites & features of the platform")
public interface Demo {

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = StringHolder.class)
    @GarraToWebInfo
    @Description("Send a greeting and get some response back")
    void sayWhat(final Greeting request, final TypedResponseHandler<StringHolder> handler);

    @GarraToServiceAPI_RR(timeoutMillis = 10000, responseType = StringHolder.class)
    @GarraToWebInfo
    @Description("Send a greeting and get some response back")
    void tokenize(final Greeting request, final TypedResponseHandler<StringHolder> handler);

    @GarraToServiceAPI_Broadcast
    @GarraToWebInfo
    @Description("Sends a lot of chatter")
    void chatter(final Greeting request);

    @GarraToServiceAPI_Oneway
    @GarraToWebInfo
    @Description("Sends a lot of chatter to one of the service instances")
    void persistToDb(final Greeting request);
}

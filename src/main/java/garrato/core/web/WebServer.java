/*
 * An HTTP gateway on Jetty. It maps the first path segment, in lower case, to a proxy built at
 * startup from the config, and forwards the JSON body as a request/response call with a 10 s
 * timeout. The handler thread then blocks on a Result and writes either the JSON answer or the
 * error's status code and text.
 */
package garrato.core.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import garrato.core.GarraToServiceProxyBase;
import garrato.core.Result;
import garrato.core.TypeSerializer;
import garrato.services.core.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The HTTP gateway: POST /<service>/<api> with the request as JSON calls the api of a proxied
 * service and answers its JSON response, or the error code of the call as HTTP status.
 */
public class WebServer extends AbstractHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long TIMEOUT_MILLIS = 10000;

    private final Map<String, GarraToServiceProxyBase> proxies = new HashMap<>();

    public WebServer(WebProxyConfig config) throws Exception {
        for (ServiceInfo s : config.getProxiedServices()) {
            proxies.put(s.getServiceName().toLowerCase(),
                    new GarraToServiceProxyBase(s.getServiceName(), TypeSerializer.EncodingType.JSON, s.getServiceVersion()));
        }
    }

    /**
     * Serves the gateway that the WebProxyConfig JSON file argv[0] describes.
     */
    public static void main(String[] argv) throws Exception {
        WebProxyConfig config = MAPPER.readValue(new File(argv[0]), WebProxyConfig.class);
        Server server = new Server(config.getPort());
        server.setHandler(new WebServer(config));
        server.start();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Marked handled at once, so Jetty runs no other handler for any request, including
        // refused ones.
        baseRequest.setHandled(true);
        // "/configuration/getProperties" splits into "", "configuration" and "getProperties",
        // which is three parts; any other shape gets 404.
        String[] path = target.split("/");
        GarraToServiceProxyBase proxy = path.length == 3 ? proxies.get(path[1].toLowerCase()) : null;
        if (proxy == null) {
            response.sendError(404, "No service at " + target);
            return;
        }
        byte[] body = request.getInputStream().readAllBytes();
        // An empty body is sent as JSON null, and the service then receives a null request.
        JsonNode call = body.length == 0 ? null : MAPPER.readTree(body);
        Result<JsonNode> result = new Result<>();
        // JsonNode as the response type passes any answer through without knowing its class.
        proxy.invokeRR(path[2], call, TIMEOUT_MILLIS, result, JsonNode.class, false);
        try {
            JsonNode answer = result.get();
            response.setContentType("application/json");
            MAPPER.writeValue(response.getOutputStream(), answer);
        } catch (Result.ResultException e) {
            // The call's code becomes the HTTP status, e.g. 404 for an unknown api or 408 for a
            // timeout.
            response.setStatus(e.getStatusCode());
            response.setContentType("text/plain");
            response.getWriter().print(e.getMessage());
        }
    }
}

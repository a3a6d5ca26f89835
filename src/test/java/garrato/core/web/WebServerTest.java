/*
 * Starts HelloWorld and the web server from a JSON config file, then sends HTTP POSTs to see how
 * paths map onto service APIs. The path is /service/api, the JSON body is the request, and the
 * reply comes back wrapped as {"value": ...}. An empty body object gives 400. An unknown API, or a
 * service that is neither proxied nor running, gives 404.
 */
package garrato.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.test.HelloWorldServiceImpl;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WebServerTest {

    @Test
    void mapsHttpOntoTheServices() throws Exception {
        EmbeddedBroker.start();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {new HelloWorldServiceImpl()});
        int port;
        // Port 0 makes the OS choose a free port. The socket is closed right away so the web
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path config = Files.createTempFile("web", ".json");
        // Only HelloWorld version 1 is listed, and the request paths below reach it through the
        // lowercase segment helloworld.
        Files.writeString(config, "{\"port\":" + port + ",\"proxiedServices\":[{\"serviceName\":\"HelloWorld\",\"serviceVersion\":1}]}");
        WebServer.main(new String[] {config.toString()});

        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> hello = client.send(post(port, "/helloworld/sayHelloToWebClient", "{\"message\":\"Hey\"}"),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, hello.statusCode());
        assertEquals("{\"value\":\"Hello World Service returned Hey\"}", hello.body());
        assertEquals(400, client.send(post(port, "/helloworld/sayHelloToWebClient", "{}"), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(404, client.send(post(port, "/helloworld/noSuchApi", ""), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(404, client.send(post(port, "/demo/sayWhat", "{\"message\":\"Hey\"}"), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static HttpRequest post(int port, String path, String body) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }
}

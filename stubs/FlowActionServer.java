// A stand-in for the API server, which can't be had here: it listens on 127.0.0.1 at the port given
// on its command line, prints each flow action posted to /flow-action and answers 200.
// Start it with `java stubs/FlowActionServer.java 8080`, and point APIHelper.baseUrl at it.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FlowActionServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/flow-action", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Flow action server on http://127.0.0.1:" + args[0]);
    }
}

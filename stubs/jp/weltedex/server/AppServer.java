/*
 * Stand-in for the app's own server, JDK only, on this machine. It answers a POST with a body on
 * /billing/finish and /billing/report with 200 and a short JSON, one with an empty body with 400,
 * anything else with 404, and prints each request. Run it alone with
 * `java stubs/jp/weltedex/server/AppServer.java [port]` (18177, the port of Config's URLs, by default).
 */
package jp.weltedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AppServer {

    public static final int PORT = 18177;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        int status = 200;
        String answer = "{\"status\":\"ok\",\"path\":\"" + path + "\"}";
        if (!"POST".equals(exchange.getRequestMethod())
                || !("/billing/finish".equals(path) || "/billing/report".equals(path))) {
            status = 404;
            answer = "{\"status\":\"not found\"}";
        } else if (body.isEmpty()) {
            status = 400;
            answer = "{\"status\":\"empty body\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("AppServer listening on localhost:" + port);
    }
}

/*
 * Stand-in for the app's own location server (the server itself can't be had here), for tests and tries.
 * It keeps every JSON array of locations POSTed to it and answers a GET with all it has kept, in one array.
 * Start: java stubs/LocationServer.java 8080   (listens on this machine's loopback address only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocationServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> kept = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            synchronized (kept) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (body.startsWith("[") && body.endsWith("]")) {
                        String locations = body.substring(1, body.length() - 1).trim();
                        if (!locations.isEmpty()) {
                            kept.add(locations);
                        }
                        answer = "{\"kept\":" + kept.size() + "}";
                    } else {
                        status = 400;
                        answer = "the body is no JSON array";
                    }
                } else {
                    answer = "[" + String.join(",", kept) + "]";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("LocationServer listening on 127.0.0.1:" + port);
    }
}

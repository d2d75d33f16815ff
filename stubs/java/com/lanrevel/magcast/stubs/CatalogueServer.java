package com.lanrevel.magcast.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the magazine's catalogue server, on localhost at the port of Constants' URLs.
 * With a=validate in the query it answers status "success" for a validationCode listed in
 * validation-codes.txt and "invalid" for any other; at any other address it answers
 * {"status":"success","result":...} with catalogue.json as the result. Both files are in
 * stubs/data. Run it with: java -cp target/classes com.lanrevel.magcast.stubs.CatalogueServer
 */
public class CatalogueServer {

    public static final int PORT = 18089;

    public static void main(String[] args) throws IOException {
        start(PORT);
    }

    public static HttpServer start(int port) throws IOException {

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", CatalogueServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {

        String query = exchange.getRequestURI().getQuery();
        String reply;

        if (query != null && Arrays.asList(query.split("&")).contains("a=validate")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> codes = Arrays.asList(read("validation-codes.txt").split("\\s+"));
            boolean valid = false;
            for (String field : form.split("&")) {
                valid |= field.startsWith("validationCode=")
                        && codes.contains(URLDecoder.decode(field.substring(15), StandardCharsets.UTF_8));
            }
            reply = "{\"status\":\"" + (valid ? "success" : "invalid") + "\"}";
        } else {
            reply = "{\"status\":\"success\",\"result\":" + read("catalogue.json") + "}";
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(String name) throws IOException {
        try (InputStream in = CatalogueServer.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}

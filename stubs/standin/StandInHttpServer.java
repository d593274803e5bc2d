/*
 * Stand-in for the app's own HTTP services: one small JDK HTTP server on loopback that hands each
 * request to the endpoint registered for its path.
 * It parses query strings and application/x-www-form-urlencoded bodies (UTF-8) into parameters,
 * and endpoints answer JSON (built with gson) or raw bytes.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StandInHttpServer {

    /** Answers the requests of one path. */
    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    /** A parsed request: method, path, headers, raw body and the query and form parameters. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;
        private final Map<String, String> params;
        private final HttpExchange exchange;

        Request(HttpExchange exchange, byte[] body, Map<String, String> params) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.body = body;
            this.params = params;
        }

        /** A query or form parameter (the form wins), or null when absent. */
        public String param(String name) {
            return params.get(name);
        }

        /** A parameter with surrounding blanks removed; empty when absent. */
        public String trimmedParam(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        public Map<String, String> params() {
            return Collections.unmodifiableMap(params);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer: status, content type, body and any other headers. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JsonElement json) {
            return json(200, json);
        }

        public static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"result":1}. */
        public static Reply ok() {
            JsonObject json = new JsonObject();
            json.addProperty("result", 1);
            return json(json);
        }

        /** {"result":0,"error":error}. */
        public static Reply fail(String error) {
            JsonObject json = new JsonObject();
            json.addProperty("result", 0);
            json.addProperty("error", error);
            return json(json);
        }
    }

    private final Map<String, Endpoint> exact = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Registers the endpoint for exactly this path; a path ending in "/" also takes the paths
     * under it, and "path?q=name" the requests to path whose parameter q is name.
     */
    public void route(String path, Endpoint endpoint) {
        exact.put(path, endpoint);
    }

    /**
     * The endpoint of "path?q=<q>" (one call of a JSON API answered on one path), else of the
     * path, else of the longest registered path ending in "/" that the path starts with.
     */
    private Endpoint route(Request request) {
        Endpoint endpoint = exact.get(request.path + "?q=" + request.param("q"));
        if (endpoint == null) {
            endpoint = exact.get(request.path);
        }
        String longest = "";
        for (String path : exact.keySet()) {
            if (endpoint == null && path.endsWith("/") && request.path.startsWith(path) && path.length() > longest.length()) {
                longest = path;
            }
        }
        return endpoint != null ? endpoint : exact.get(longest);
    }

    /** Starts listening on loopback; port 0 picks a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "standin-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            Request request = new Request(exchange, body, params);
            Endpoint endpoint = route(request);
            if (endpoint == null) {
                reply = Reply.json(404, error("no endpoint for " + request.path));
            } else {
                reply = endpoint.handle(request);
            }
        } catch (Exception e) {
            reply = Reply.json(500, error(String.valueOf(e)));
        }
        try {
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head || reply.body == null || reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("result", 0);
        json.addProperty("error", message);
        return json;
    }

    /** Adds the pairs of a raw (percent-encoded, UTF-8) query or form body to params. */
    static void parseForm(String raw, Map<String, String> params) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

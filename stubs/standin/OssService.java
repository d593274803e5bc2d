/*
 * Stand-in for the OSS object store that the chat's attachments go through (OSSUploadFile,
 * OSSDownloadFile and the avatar upload, with the served OSS SDK): one bucket on its own small JDK
 * HTTP server on loopback, addressed as a custom domain (http://localhost:<port>/<object key>). It
 * answers HEAD, GET and PUT of objects and the multipart upload (initiate, upload part, complete,
 * list parts, abort), with OSS's ETags (the content's MD5) and XML. Requests are not signed-checked.
 * Objects are kept in memory.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class OssService {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id -> part number -> bytes. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private HttpServer server;

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The endpoint for the OSS client, e.g. "http://localhost:8026". */
    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The stored object, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        if ("POST".equals(method) && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new TreeMap<Integer, byte[]>());
            xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>bucket</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null && !uploads.containsKey(uploadId)) {
            error(exchange, 404, "NoSuchUpload");
        } else if ("PUT".equals(method) && uploadId != null) {
            byte[] part = read(exchange.getRequestBody());
            uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), part);
            exchange.getResponseHeaders().set("ETag", etag(part));
            empty(exchange, 200);
        } else if ("POST".equals(method) && uploadId != null) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : uploads.remove(uploadId).values()) {
                whole.write(part);
            }
            objects.put(key, whole.toByteArray());
            xml(exchange, 200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + key
                    + "</Location><Bucket>bucket</Bucket><Key>" + key + "</Key><ETag>" + etag(whole.toByteArray())
                    + "</ETag></CompleteMultipartUploadResult>");
        } else if ("GET".equals(method) && uploadId != null) {
            StringBuilder parts = new StringBuilder();
            for (Map.Entry<Integer, byte[]> part : uploads.get(uploadId).entrySet()) {
                parts.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>")
                        .append(etag(part.getValue())).append("</ETag><Size>").append(part.getValue().length)
                        .append("</Size></Part>");
            }
            xml(exchange, 200, "<ListPartsResult><Bucket>bucket</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
                    + "</UploadId><IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
        } else if ("DELETE".equals(method) && uploadId != null) {
            uploads.remove(uploadId);
            empty(exchange, 204);
        } else if ("PUT".equals(method)) {
            byte[] content = read(exchange.getRequestBody());
            objects.put(key, content);
            exchange.getResponseHeaders().set("ETag", etag(content));
            empty(exchange, 200);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            byte[] content = objects.get(key);
            if (content == null) {
                error(exchange, 404, "NoSuchKey");
                return;
            }
            Headers headers = exchange.getResponseHeaders();
            headers.set("ETag", etag(content));
            headers.set("Content-Type", "application/octet-stream");
            headers.set("x-oss-request-id", UUID.randomUUID().toString());
            if ("HEAD".equals(method)) {
                headers.set("Content-Length", String.valueOf(content.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, content.length);
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            }
        } else {
            error(exchange, 405, "MethodNotAllowed");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>localhost</HostId></Error>");
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void empty(HttpExchange exchange, int status) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, -1);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in for the OSS object store that the chat's attachments go through (OSSUploadFile,
 * OSSDownloadFile and the avatar upload, with the served OSS SDK): one bucket on its own small HTTP
 * server on loopback (http://localhost:<port>/<object key>). It answers HEAD, GET and PUT of objects
 * and the multipart upload (initiate, upload part, complete, list parts, abort), with OSS's ETags
 * (the content's MD5) and XML. The thumbnail of an image or an avatar, "image/<md5>_small" or
 * "avatar/<md5>_small", which the chat rows and the avatars ask for, is made from the picture on
 * request: at most 200 pixels a side. Requests are not checked for signatures. Objects are kept in memory.
 * It reads HTTP/1.1 itself, one request a connection, as the SDK may ask for paths such as
 * "//image/<md5>" that the JDK's HTTP server refuses.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public final class OssService {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id -> part number -> bytes. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private ServerSocket server;
    private ExecutorService executor;

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "standin-oss");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket connection = server.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(connection);
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
    }

    void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** The endpoint for the OSS client, e.g. "http://localhost:8026". */
    public String endpoint() {
        return "http://localhost:" + server.getLocalPort();
    }

    /** The stored object, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    private void serve(Socket connection) {
        try (Socket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? chunked(in)
                    : read(in, headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0);
            String target = requestLine[1];
            int q = target.indexOf('?');
            String key = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", ""), "UTF-8");
            Map<String, String> query = new TreeMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
            Reply reply = handle(requestLine[0], key, query, body);
            OutputStream out = socket.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(" OSS\r\n");
            reply.headers.put("x-oss-request-id", UUID.randomUUID().toString());
            reply.headers.put("Content-Length", String.valueOf(reply.body.length));
            reply.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(requestLine[0])) {
                out.write(reply.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what this server does not read
        }
    }

    private Reply handle(String method, String key, Map<String, String> query, byte[] body) throws IOException {
        String uploadId = query.get("uploadId");
        if ("POST".equals(method) && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new TreeMap<Integer, byte[]>());
            return xml(200, "<InitiateMultipartUploadResult><Bucket>bucket</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (uploadId != null && !uploads.containsKey(uploadId)) {
            return error(404, "NoSuchUpload");
        }
        if (uploadId != null) {
            TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
            switch (method) {
                case "PUT":
                    // Any part number is stored, and parts of any size are kept. OSS takes part
                    // numbers 1 to 10000 only, and when the upload is completed it refuses any
                    // part but the last that is under 100 KB.
                    parts.put(Integer.parseInt(query.get("partNumber")), body);
                    return new Reply(200, new byte[0]).header("ETag", etag(body));
                case "POST":
                    // The request body is ignored here: every stored part is joined in part-number
                    // order. OSS completes from the part list (numbers and ETags) sent in the body
                    // and fails on a part that does not match. The ETag returned is the MD5 of the
                    // joined content, which for a multipart object on OSS it is not.
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    for (byte[] part : uploads.remove(uploadId).values()) {
                        whole.write(part);
                    }
                    objects.put(key, whole.toByteArray());
                    return xml(200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + key
                            + "</Location><Bucket>bucket</Bucket><Key>" + key + "</Key><ETag>"
                            + etag(whole.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
                case "GET":
                    StringBuilder list = new StringBuilder();
                    for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
                        list.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>")
                                .append(etag(part.getValue())).append("</ETag><Size>").append(part.getValue().length)
                                .append("</Size></Part>");
                    }
                    // All parts come in one reply with IsTruncated false, whereas OSS pages this
                    // list at max-parts.
                    return xml(200, "<ListPartsResult><Bucket>bucket</Bucket><Key>" + key + "</Key><UploadId>"
                            + uploadId + "</UploadId><IsTruncated>false</IsTruncated>" + list + "</ListPartsResult>");
                case "DELETE":
                    uploads.remove(uploadId);
                    return new Reply(204, new byte[0]);
                default:
                    return error(405, "MethodNotAllowed");
            }
        }
        switch (method) {
            case "PUT":
                // The body is stored as sent. A Content-MD5 header is not checked, as OSS checks
                // it, and the Content-Type and other object headers are dropped.
                objects.put(key, body);
                return new Reply(200, new byte[0]).header("ETag", etag(body));
            case "GET":
            case "HEAD":
                byte[] content = objects.get(key);
                if (content == null && key.endsWith("_small")) {
                    content = thumbnail(objects.get(key.substring(0, key.length() - "_small".length())));
                }
                if (content == null) {
                    return error(404, "NoSuchKey");
                }
                // Every object is served whole as application/octet-stream, with no Range handling
                // and no Last-Modified. OSS answers a Range request with 206 and returns the
                // content type stored with the object.
                return new Reply(200, content).header("ETag", etag(content))
                        .header("Content-Type", "application/octet-stream");
            default:
                return error(405, "MethodNotAllowed");
        }
    }

    /** A copy of the picture scaled to at most 200 pixels a side, as PNG; null when it is none. */
    private static byte[] thumbnail(byte[] picture) throws IOException {
        BufferedImage image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) {
            return null;
        }
        double scale = Math.min(1, 200.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = small.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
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

    private static Reply error(int status, String code) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>localhost</HostId></Error>");
    }

    private static Reply xml(int status, String body) {
        return new Reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8))
                .header("Content-Type", "application/xml");
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; ) {
            int read = in.read(bytes, n, length - n);
            if (read == -1) {
                throw new IOException("body cut short");
            }
            n += read;
        }
        return bytes;
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
             size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            body.write(read(in, size));
            line(in);
        }
        line(in);
        return body.toByteArray();
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}

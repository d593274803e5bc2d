/*
 * Sends real HTTP requests from BasicProtocol.asynchronousRequestByType to a
 * com.sun.net.httpserver server on the loopback address and checks both sides. The server's
 * handler stores the method, raw query, body and Authorization header of each request in volatile
 * fields, and replies "ok" with 200, or "boom" with 500 for paths under /fail. RecordingCallBack
 * records what the protocol delivers, and its await() runs the Robolectric main looper until a
 * callback fires. Type 0 is expected to send a GET with the parameters in the query and type 1 a
 * POST with a form body; both carry the token in an oauth header, and an error status must reach
 * onError on the main thread.
 */
package net.cynefen.ares.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicProtocolTest {

    private HttpServer server;
    private String baseUrl;

    // What the server saw of the last request.
    private volatile String seenMethod;
    /**
     * Volatile because the handler writes these on the server's own thread while the test thread
     * reads them after await().
     */
    private volatile String seenQuery;
    private volatile String seenBody;
    private volatile String seenAuthorization;

    /**
     * An empty anonymous subclass; the tests use only the inherited request method.
     */
    private final BasicProtocol protocol = new BasicProtocol() {
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenQuery = exchange.getRequestURI().getRawQuery();
            // The body is read in full before replying so POST form data is captured.
            seenBody = readAll(exchange.getRequestBody());
            seenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the path prefix picks the failure reply; the query plays no part.
            boolean fail = exchange.getRequestURI().getPath().startsWith("/fail");
            byte[] reply = (fail ? "boom" : "ok").getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact byte count of the reply, so the client knows where
            // the body ends.
            exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The real port is known only once the server is bound, so the URL is built after start().
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, and each test's @Before starts a new server.
        server.stop(0);
    }

    @Test
    public void getSendsParamsInQueryAndToken() {
        RecordingCallBack callBack = new RecordingCallBack();
        Map<String, String> params = new HashMap<>();
        params.put("keyword", "li wei");
        // The space in "li wei" tests encoding: the query must decode back to the same value.
        protocol.asynchronousRequestByType(0, "tok123", baseUrl + "/api/search", 10011, params, callBack);
        callBack.await();

        assertNull(callBack.error);
        assertEquals("ok", callBack.result);
        assertEquals(10011, callBack.id);
        assertEquals("GET", seenMethod);
        assertEquals("li wei", decode(seenQuery).get("keyword"));
        // The token appears quoted inside the exact header text oauth oauth_token="…".
        assertEquals("oauth oauth_token=\"tok123\"", seenAuthorization);
    }

    @Test
    public void postSendsFormParamsAndToken() {
        RecordingCallBack callBack = new RecordingCallBack();
        Map<String, String> params = new HashMap<>();
        params.put("username", "a@b.example");
        params.put("grant_type", "password");
        // Type 1 moves the parameters from the query into the form body.
        protocol.asynchronousRequestByType(1, "t0", baseUrl + "/api/token", 10001, params, callBack);
        callBack.await();

        assertNull(callBack.error);
        assertEquals("POST", seenMethod);
        Map<String, String> form = decode(seenBody);
        assertEquals("a@b.example", form.get("username"));
        assertEquals("password", form.get("grant_type"));
        assertEquals("oauth oauth_token=\"t0\"", seenAuthorization);
    }

    @Test
    public void errorStatusGoesToOnError() {
        RecordingCallBack callBack = new RecordingCallBack();
        // Parameters may be null for a GET; the /fail path makes the server answer 500.
        protocol.asynchronousRequestByType(0, "tok", baseUrl + "/fail", 10005, null, callBack);
        callBack.await();

        assertNotNull(callBack.error);
        // The error's message is expected to include the status code.
        assertTrue(callBack.error.getMessage().contains("500"));
        assertEquals(10005, callBack.id);
        // The error must reach the callback on the main looper, the same as a success.
        assertTrue(callBack.onMainThread);
        assertNull(callBack.result);
    }

    /**
     * Splits on '&' and each pair at its first '=', URL-decoding both halves as UTF-8:
     * "keyword=li+wei" gives keyword to "li wei". Every pair must contain '=', and the input must
     * not be null.
     */
    private static Map<String, String> decode(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this branch is treated as a test failure.
                throw new AssertionError(e);
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until read() returns -1, so the whole body is captured whatever its size.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static class RecordingCallBack extends VmailCallBack<String> {
        /**
         * Volatile so await()'s polling loop sees the write.
         */
        volatile boolean done;
        boolean onMainThread;
        String result;
        Exception error;
        /**
         * Starts at -1 so a callback that never set the id fails the id checks.
         */
        int id = -1;

        @Override
        public String parseNetworkResponse(Response response, int id) throws Exception {
            // The string built here is what onResponse receives, which is how "ok" ends up in
            // result.
            return response.body().string();
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            error = e;
            this.id = id;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        @Override
        public void onResponse(String response, int id) {
            result = response;
            this.id = id;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        /** Idles the main looper until a callback ran, for at most 10 seconds. */
        void await() {
            // Each pass runs the queued main-looper tasks, then sleeps 10 ms. An interrupt
            // restores the flag and returns at once, skipping the final assertion.
            long deadline = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            assertTrue("no callback within 10 s", done);
        }
    }
}

/*
 * Stand-in for the app's upgrade server (net.cynefen.ares.upgrade.UpgradeApi): /app/upgrade
 * answers a client's check with the latest published release when its version is newer than the
 * client's ({"result":1, version, description, url, md5, force, approach}), else {"result":0}: a
 * package served at /app/upgrade/<version>.apk is got inside the app (approach INNER), or from a web
 * page (THIRD_PART_PAGE, "url", served at /app/upgrade/<version>.html) whose download links match
 * "url_remark_1". Releases are kept in memory; tests publish them.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class AppUpgradeService {

    private static final String PATH = "/app/upgrade";

    private String version;
    private String description;
    private byte[] apk;
    private boolean force;
    /** Whether the package is got from the release's web page. */
    private boolean page;

    void register(StandInHttpServer http) {
        http.route(PATH, new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return check(request);
            }
        });
        http.route(PATH + "/", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return download(request);
            }
        });
    }

    /** Makes this the latest release, whose package is apk; a forced one must be installed. */
    public synchronized void publish(String version, String description, byte[] apk, boolean force) {
        this.version = version;
        this.description = description;
        this.apk = apk;
        this.force = force;
        this.page = false;
    }

    /** Makes this the latest release, whose package apk is got from the release's web page. */
    public synchronized void publishPage(String version, String description, byte[] apk, boolean force) {
        publish(version, description, apk, force);
        this.page = true;
    }

    private synchronized Reply check(Request request) {
        JsonObject answer = new JsonObject();
        if (version == null || compare(version, request.trimmedParam("version")) <= 0) {
            answer.addProperty("result", 0);
            return Reply.json(answer);
        }
        answer.addProperty("result", 1);
        answer.addProperty("version", version);
        answer.addProperty("description", description);
        answer.addProperty("force", force ? 1 : 0);
        answer.addProperty("md5", md5(apk));
        String release = "http://" + request.header("Host") + PATH + "/" + version;
        if (page) {
            answer.addProperty("url", release + ".html");
            answer.addProperty("url_remark_1", ".*\\.apk");
            answer.addProperty("approach", "THIRD_PART_PAGE");
            return Reply.json(answer);
        }
        answer.addProperty("url", release + ".apk");
        answer.addProperty("approach", "INNER");
        return Reply.json(answer);
    }

    private synchronized Reply download(Request request) {
        if (page && request.path.equals(PATH + "/" + version + ".html")) {
            return new Reply(200, "text/html; charset=utf-8",
                    ("<a href=\"" + version + ".apk\">Version " + version + "</a>").getBytes(StandardCharsets.UTF_8));
        }
        if (apk == null || !request.path.equals(PATH + "/" + version + ".apk")) {
            return Reply.json(404, new JsonObject());
        }
        return new Reply(200, "application/vnd.android.package-archive", apk);
    }

    /** Compares dotted version names number by number ("1.0.13" before "1.1"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = number(x, i) - number(y, i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package net.cynefen.ares.upgrade;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the upgrade server of a mail domain (https://&lt;domain&gt;, or the URL that the setting
 * net.cynefen.upgrade.url names) whether a newer version of the app is out.
 */
public class UpgradeApi {

    /** The setting (a system property) that points the check at another server. */
    public static final String UPGRADE_URL_PROPERTY = "net.cynefen.upgrade.url";
    private static final String CHECK_PATH = "/app/upgrade";

    /**
     * Shared with UpgradeDownloader, so checks and downloads use the same timeouts and connection
     * pool.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * The server's answer for this client; null when the server can't be reached or answers no
     * JSON. Runs on the caller's thread.
     */
    public static UpgradeInfo fetchUpgradeInfo(String channel, String versionName, String locale,
                                               String versionCode, String apiLevel, String accounts, String domain) {
        try {
            // HttpUrl.get throws on a malformed base; the catch below turns that into null.
            HttpUrl url = HttpUrl.get(System.getProperty(UPGRADE_URL_PROPERTY, "https://" + domain) + CHECK_PATH)
                    .newBuilder()
                    .addQueryParameter("channel", channel)
                    .addQueryParameter("version", versionName)
                    .addQueryParameter("locale", locale)
                    .addQueryParameter("version_code", versionCode)
                    .addQueryParameter("api_level", apiLevel)
                    .addQueryParameter("accounts", accounts)
                    .addQueryParameter("domain", domain)
                    .build();
            Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // A non-2xx answer gives null. An answer whose result is not 1 still gives an
                // UpgradeInfo, and its ismResultOk tells the caller.
                if (!response.isSuccessful()) {
                    return null;
                }
                // A body that is not a JSON object throws JSONException, which is also caught
                // below.
                return new UpgradeInfo(new JSONObject(response.body().string()));
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}

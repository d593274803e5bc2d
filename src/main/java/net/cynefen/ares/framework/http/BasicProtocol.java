/*
 * Sends one asynchronous OkHttpUtils request for API clients. It builds the Authorization header
 * from the token, picks GET or form POST, and uses the request id as both tag and id. Subclasses
 * implement requestDataFromServer to map an API id to a URL and parameters and then call
 * asynchronousRequestByType. The base requestDataFromServer always throws.
 */
package net.cynefen.ares.framework.http;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.account.Account;

/**
 * Base of the server API clients: sends a GET or form POST carrying the OAuth token and hands the
 * answer to a {@link VmailCallBack}.
 */
public abstract class BasicProtocol {

    /**
     * Only these two values are accepted by asynchronousRequestByType.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    /**
     * Sends one asynchronous request.
     *
     * @param method   {@link #METHOD_GET} (params go into the query) or {@link #METHOD_POST}
     *                 (params go into the form body)
     * @param token    OAuth token sent as {@code Authorization: oauth oauth_token="..."}; no header
     *                 when empty
     * @param url      request URL
     * @param id       request id, handed back to the callback; also the tag for
     *                 {@link OkHttpUtils#cancelTag(Object)}
     * @param params   request parameters, may be null
     * @param callback receives the result on the main thread
     */
    protected void asynchronousRequestByType(int method, String token, String url, int id,
                                             Map<String, String> params, VmailCallBack callback) {
        // A fresh map for each call, so headers never carry over between requests.
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(token)) {
            // For token "abc" the header value is oauth oauth_token="abc".
            headers.put("Authorization", "oauth oauth_token=\"" + token + "\"");
        }
        switch (method) {
            case METHOD_GET:
                // tag(id) lets OkHttpUtils.cancelTag(id) cancel the request, and id(id) hands the
                // same number back to the callback so one callback can tell requests apart.
                OkHttpUtils.get().url(url).tag(id).id(id).headers(headers).params(params)
                        .build().execute(callback);
                break;
            case METHOD_POST:
                OkHttpUtils.post().url(url).tag(id).id(id).headers(headers).params(params)
                        .build().execute(callback);
                break;
            default:
                // Any other method value throws before a request is built or sent.
                throw new IllegalArgumentException("unknown request method " + method);
        }
    }

    /**
     * Sends the API request {@code methodId} for the account. Protocols that map ids to URLs
     * override this; the base class knows no URLs.
     */
    public void requestDataFromServer(Account account, int methodId,
                                      Map<String, String> params, VmailCallBack callBack) {
        // Reached whenever a subclass does not override; the message names the concrete class and
        // the unserved id.
        throw new UnsupportedOperationException(getClass().getName()
                + " does not serve request " + methodId);
    }
}

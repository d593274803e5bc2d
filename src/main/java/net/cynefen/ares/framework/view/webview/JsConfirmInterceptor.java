/*
 * Lets a caller claim a JavaScript confirm: validate decides, exec completes the result.
 */
package net.cynefen.ares.framework.view.webview;

import android.webkit.JsResult;

public interface JsConfirmInterceptor {

    boolean validate(String url, String message, JsResult result);

    void exec(String url, String message, JsResult result);
}

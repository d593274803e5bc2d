/*
 * Lets a caller claim a JavaScript prompt: validate decides, exec answers through JsPromptResult.
 */
package net.cynefen.ares.framework.view.webview;

import android.webkit.JsPromptResult;

public interface JsPromptInterceptor {

    boolean validate(String url, String message, String defaultValue, JsPromptResult result);

    void exec(String url, String message, String defaultValue, JsPromptResult result);
}

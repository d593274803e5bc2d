/*
 * Checks a URL about to load: validate claims it, exec handles it instead.
 */
package net.cynefen.ares.framework.view.webview;

import android.net.Uri;

public interface LoadingInterceptor {

    boolean validate(Uri loadingUri);

    void exec(Uri loadingUri);
}

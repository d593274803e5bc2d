/*
 * Callbacks for a web view load: start with favicon, error with code and failing URL, finish, and
 * progress updates.
 */
package net.cynefen.ares.framework.view.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewStateListener
{
    void onStartLoading( String url, Bitmap icon );

    void onError( int errorCode, String description, String failingUrl );

    void onFinishLoaded( WebView webView, String url );

    void onProgressChanged( WebView webView, int progress );
}

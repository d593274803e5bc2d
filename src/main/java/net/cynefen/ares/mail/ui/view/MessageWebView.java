/*
 * WebView subclass whose only addition is configure(), which sets scrollbars, zoom and content
 * settings in one pass on getSettings(). The constructors do nothing beyond the base class, so a
 * view that is never configured keeps the WebView defaults.
 */
package net.cynefen.ares.mail.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView that shows a mail body. A mail body is untrusted content, so {@link #configure()} turns
 * scripts and local file access off and blocks network loads; a caller that wants remote images
 * turns network loads back on afterwards.
 */
public class MessageWebView extends WebView {

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets up scrolling, zoom and the safe defaults for showing a mail body. Call it once after
     * the view is created and before content is loaded.
     */
    public void configure() {
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = getSettings();
        // This encoding is used for pages that declare no charset of their own.
        webSettings.setDefaultTextEncodingName("utf-8");
        // Wide pages are fitted to the screen and can be pinch-zoomed, without the zoom buttons.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // These four lines run last and set every flag outright, so a later configure() call turns
        // network loads back off even after a caller has re-enabled them.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setBlockNetworkLoads(true);
    }
}

/*
 * Web view for the upgrade page that enables JavaScript, uses a default font size of 20, and
 * routes followed links through its owning UpgradeWebViewActivity. URLs that the activity accepts
 * as downloads are handed to its download service instead of being loaded.
 */
package net.cynefen.ares.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UpgradeWebView extends WebView {

    private UpgradeWebViewActivity mUpgradeWebViewActivity;

    public UpgradeWebView(Context context) {
        super(context);
        init();
    }

    public UpgradeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpgradeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        settings.setJavaScriptEnabled(true);
        settings.setDefaultFontSize(20);

        setWebViewClient(new UpgradeWebViewClient());
    }

    public class UpgradeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The activity must be set before any link is followed, since it is used without a
            // null check; returning true stops the web view from loading the download URL itself.
            if (mUpgradeWebViewActivity.validUrl(url)) {
                mUpgradeWebViewActivity.startDownloadService(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public UpgradeWebViewActivity getmUpgradeWebViewActivity() {
        return mUpgradeWebViewActivity;
    }

    public void setmUpgradeWebViewActivity(UpgradeWebViewActivity mUpgradeWebViewActivity) {
        this.mUpgradeWebViewActivity = mUpgradeWebViewActivity;
    }
}

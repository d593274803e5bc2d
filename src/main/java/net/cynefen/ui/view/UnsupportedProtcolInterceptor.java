/*
 * Tells the web view's loader which URIs to take over. validate accepts any URI whose scheme is
 * outside the five the web view handles itself, and exec opens it with an ACTION_VIEW intent.
 */
package net.cynefen.ui.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.view.webview.LoadingInterceptor;

/**
 * Hands a link whose scheme the web view can't load (mailto:, tel:, market: ...) to the app that
 * the system has for it.
 */
public class UnsupportedProtcolInterceptor implements LoadingInterceptor {

    private final Activity mActivity;

    public UnsupportedProtcolInterceptor(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean validate(Uri loadingUri) {
        String scheme = loadingUri.getScheme();
        // A URI without a scheme is left to the web view. The comparison is case-sensitive, so
        // "HTTP" counts as unsupported.
        return scheme != null && !scheme.equals("http") && !scheme.equals("https")
                && !scheme.equals("file") && !scheme.equals("about") && !scheme.equals("javascript");
    }

    @Override
    public void exec(Uri loadingUri) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, loadingUri));
        } catch (ActivityNotFoundException e) {
            MLog.d("UnsupportedProtcolInterceptor", "no app for " + loadingUri);
        }
    }
}

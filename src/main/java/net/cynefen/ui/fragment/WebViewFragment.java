/*
 * Shows a URL from its arguments in a WebViewContainerView and reflects load progress in the
 * host's title through an optional FragmentListener. initData needs mWebView from initView and
 * mUrl from decodeArguments. It then picks the default account, adds an interceptor and loads the
 * page. setListener maps start, error and finish events to titles. On resume, chat notifications
 * are reset for the current account. reload lets callers change both the account and the page
 * later.
 */
package net.cynefen.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatNotificationManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.view.webview.WebViewContainerView;
import net.cynefen.ares.framework.view.webview.WebViewStateListener;
import net.cynefen.ui.view.UnsupportedProtcolInterceptor;
import net.cynefen.uitools.ToastUtil;

public class WebViewFragment extends BaseFragment {
    protected String TAG = "WebViewFragment";
    /**
     * The listener is optional, and every title update checks it for null, so without one the page
     * still loads but no title is shown.
     */
    protected FragmentListener mFragmentListener;
    protected WebViewContainerView mWebView;
    /**
     * Only the starting URL; navigation inside the page does not update it.
     */
    protected String mUrl;
    protected Account mAccount;

    /**
     * Argument key that decodeArguments reads the starting URL from.
     */
    public static String URL = "url";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workspace;
    }

    @Override
    public void decodeArguments() {

        // Without arguments or this key, mUrl stays null and initData loads nothing until reload
        // is called.
        Bundle bundle = getArguments();
        if (null != bundle) {
            mUrl = bundle.getString(URL);
        }
    }

    @Override
    public void initView(View view) {
        mWebView = (WebViewContainerView) view.findViewById(R.id.webView);
    }

    @Override
    public void initData() {
        mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
        // The interceptor is added before the first loadUrl, so it is in place for the starting
        // URL.
        mWebView.addInterceptor(new UnsupportedProtcolInterceptor(mActivity));
        if (mUrl != null) {
            reload(mAccount, mUrl);
        }
    }

    @Override
    public void setListener() {
        // Start and error set fixed titles, finish sets the page's own title, and every title
        // carries the "more" string as its third argument.
        mWebView.addOnWebViewStateListener(new WebViewStateListener() {
            @Override
            public void onStartLoading(String url, Bitmap favicon) {
                MLog.d("LogCollector", ">>>webView onStartLoading...");
                if (mFragmentListener != null) {
                    mFragmentListener.setTitle(mActivity.getString(R.string.webview_loading), null, mActivity.getString(R.string.more));
                }
            }

            @Override
            public void onError(int errorCode, String description, String failingUrl) {
                MLog.d("LogCollector", ">>>webView onError...");
                MLog.d("LogCollector", ">>>webView onError> failingUrl > " + failingUrl);
                MLog.d("LogCollector", ">>>webView onError> errorCode > " + errorCode);
                MLog.d("LogCollector", ">>>webView onError> description > " + description);
                if (mFragmentListener != null) {
                    mFragmentListener.setTitle(mActivity.getString(R.string.webview_error_title), null, mActivity.getString(R.string.more));
                }
            }

            @Override
            public void onFinishLoaded(WebView view, String url) {
                MLog.d("LogCollector", ">>>webView onFinishLoaded...");
                // The progress bar is hidden only here, so a load that ends in an error without
                // reaching finish leaves it as it was.
                mWebView.setShowViewProgressBar(false);
                if (mFragmentListener != null) {
                    // A page with no title shows its URL instead, so the title is never blank
                    // after a finished load.
                    if (TextUtils.isEmpty(view.getTitle())) {
                        mFragmentListener.setTitle(url, null, mActivity.getString(R.string.more));
                    } else {
                        mFragmentListener.setTitle(view.getTitle(), null, mActivity.getString(R.string.more));
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                MLog.d("LogCollector", ">>>webView onProgressChanged..." + newProgress);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the loading view retries only when the network is active; offline it shows
            // a toast and does nothing else.
            case R.id.layout_loading:
                if (!NetUtil.isActive(getActivity())) {
                    ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
                } else {
                    mWebView.reload();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no account there is nothing to reset, so this returns early.
        if (mAccount == null) {
            return;
        }
        // The account is the default from initData, or the one passed to the latest reload.
        ChatNotificationManager.getInstance(mActivity).reset(new ChatAccount(mActivity, mAccount));
    }

    /* Deletes the files under a cache directory that were last modified before the given time.
    * @param dir            -- The cache directory for this application
    * @param numDays        -- Cutoff time in milliseconds; entries modified before it are removed
    * @return the number of deleted entries
    */
    private int clearCacheFolder(File dir, long numDays) {

        // A null or non-directory argument returns 0 without touching the disk.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // Example with cutoff T: a subfolder holding one file older than T and one newer
                // gives 1, because the older file is deleted and counted, while the folder stays
                // since it is not empty.
                for (File child : dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < numDays) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deletedFiles;
    }


    public FragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    /**
     * Returns the WebView's current URL, which can differ from mUrl after navigation, and requires
     * initView to have run.
     */
    public String getUrl() {
        return mWebView.getUrl();
    }

    /**
     * The account is stored before loading, so the next onResume resets notifications for this
     * account.
     */
    public void reload(Account account, String url) {
        mAccount = account;
        mWebView.loadUrl(url);
    }

}

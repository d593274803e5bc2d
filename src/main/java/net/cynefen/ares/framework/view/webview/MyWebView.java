/*
 * Extends WebView so that browser settings come from XML attributes, URL loads pass through
 * pluggable interceptors first, and page loading is reported to registered listeners through a
 * small state machine (STOP, LOADING, ERROR). The inner view client moves that state on page
 * start, error and finish. The chrome client forwards progress only while LOADING, lets optional
 * interceptors take over JavaScript alert, confirm and prompt dialogs, asks the user before
 * granting geolocation, and opens file pickers whose callbacks are kept in static fields of the
 * application class. Downloads are confirmed in a dialog and queued with the system
 * DownloadManager. Dialogs, pickers and downloads cast the context to Activity, so those features
 * need an Activity context.
 */
package net.cynefen.ares.framework.view.webview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fsck.k9.mail.internet.MimeUtility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Both initialize variants install the same view and chrome clients, so state tracking and
 * interception work however the view is created. Only the XML path also applies attribute-driven
 * settings and the download listener.
 */
public class MyWebView extends WebView {

    private static final String TAG = MyWebView.class.getSimpleName();

    /**
     * Listeners are notified in the order they were added, and nothing removes them. The same
     * listener added twice receives every event twice.
     */
    private List<WebViewStateListener> webViewStateListeners =
            new ArrayList<WebViewStateListener>();

    /**
     * Starts at STOP. Only onPageStarted moves it to LOADING, and only from STOP. An error sets
     * ERROR, and onPageFinished resets it to STOP.
     */
    private WebViewState state = WebViewState.STOP;

    /**
     * The list is checked in insertion order. The first interceptor whose validate returns true
     * handles the URI, and later ones are not consulted.
     */
    private List<LoadingInterceptor> interceptors = new ArrayList<LoadingInterceptor>();

    /**
     * Kept as passed to the constructor rather than read from getContext(), so the Activity casts
     * below depend on the caller passing an Activity.
     */
    private Context mContext;

    public void addOnWebViewStateListener(WebViewStateListener listener) {
        webViewStateListeners.add(listener);
    }

    // 只会在直接new WebView的时候执行
    public MyWebView(Context context) {
        super(context);
        mContext = context;
        // This path applies no attribute-driven settings, scale or download listener, so
        // WebSettings keep platform defaults and downloads are not handled here.
        initialize();
    }

    // 只会在Layout中创建的时候执行
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The attribute set drives every WebSettings value. Attributes that are absent fall back
        // to the defaults written in setupWebSettings.
        initialize(attrs);
    }

    // 只会在Layout中创建的时候执行
    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initialize(attrs);
    }

    private void initialize() {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebServiceViewClient());
        setWebChromeClient(new WebServiceChromeClient());
    }

    private void initialize(final AttributeSet attrs) {
        // The TypedArray must be recycled after use, which is why settings are read inside this
        // window and recycle follows immediately.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.webview);
        setupWebSettings(a);
        a.recycle();

        // Passes the density-based percentage from getInitialScale. For example, an XHIGH screen
        // gives 80 and an XXHIGH screen gives 120.
        setInitialScale(getInitialScale());
        requestFocus();

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebServiceViewClient());
        setWebChromeClient(new WebServiceChromeClient());
        setDownloadListener(new WebServiceDownloadListener());
    }

    /**
     * Maps the screen's densityDpi to a fixed percentage. LOW gives -50, XHIGH gives 80, XXHIGH
     * gives 120, and every other density, including unlisted ones, gives 0.
     */
    public int getInitialScale() {

        final int density = getResources().getDisplayMetrics().densityDpi;
        final int percent;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                percent = -50;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                percent = 0;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                percent = 0;
                break;
            case DisplayMetrics.DENSITY_TV:
                percent = 0;
                break;
            case DisplayMetrics.DENSITY_400:
                percent = 0;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                percent = 80;
                break;
            case DisplayMetrics.DENSITY_200:
                percent = 0;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                percent = 120;
                break;
            default:
                percent = 0;
                break;
        }

        return percent;
    }

    /**
     * Each setting reads its XML attribute with an explicit default, then applies all of them in
     * one pass. Subclasses may override this to change how settings are derived. It runs only from
     * the attribute-based constructors.
     */
    protected void setupWebSettings(TypedArray a) {

        // constants
        final boolean allowContentAccess =
                a.getBoolean(R.styleable.webview_allow_content_access, true);
        final boolean allowFileAccess =
                a.getBoolean(R.styleable.webview_allow_file_access, true);
        final boolean allowFileAccessFromFileUrls =
                a.getBoolean(R.styleable.webview_allow_file_access_from_file_urls, true);
        final boolean allowUniversalAccessFromFileUrls =
                a.getBoolean(R.styleable.webview_allow_universal_access_from_file_urls, false);
        final boolean appCacheEnabled =
                a.getBoolean(R.styleable.webview_app_cache_enabled, false);
        final boolean blockNetworkImage =
                a.getBoolean(R.styleable.webview_block_network_image, false);
        final boolean blockNetworkLoads =
                a.getBoolean(R.styleable.webview_block_network_loads, false);
        final boolean builtInZoomControls =
                a.getBoolean(R.styleable.webview_built_in_zoom_controls, false);
        final int cacheMode =
                a.getInt(R.styleable.webview_cache_mode, WebSettings.LOAD_DEFAULT);
        final boolean databaseEnabled =
                a.getBoolean(R.styleable.webview_database_enabled, false);
        final boolean displayZoomControls =
                a.getBoolean(R.styleable.webview_display_zoom_controls, false);
        final boolean domStorageEnabled =
                a.getBoolean(R.styleable.webview_dom_storage_enabled, false);
        final boolean geolocationEnabled =
                a.getBoolean(R.styleable.webview_geolocation_enabled, true);
        final boolean javaScriptCanOpenWindowsAutomatically =
                a.getBoolean(R.styleable.webview_java_script_can_open_windows_automatically, false);
        final boolean javaScriptEnabled =
                a.getBoolean(R.styleable.webview_java_script_enabled, false);
        final boolean loadWithOverviewMode =
                a.getBoolean(R.styleable.webview_load_with_overview_mode, false);
        final boolean loadsImagesAutomatically =
                a.getBoolean(R.styleable.webview_loads_images_automatically, true);
        final boolean needInitialFocus =
                a.getBoolean(R.styleable.webview_need_initial_focus, false);
        final boolean saveFormData =
                a.getBoolean(R.styleable.webview_save_form_data, true);
        final boolean supportMultipleWindows =
                a.getBoolean(R.styleable.webview_support_multiple_windows, false);
        final boolean supportZoom =
                a.getBoolean(R.styleable.webview_support_zoom, true);
        final boolean useWideViewPort =
                a.getBoolean(R.styleable.webview_use_wide_view_port, true);

        // construct web settings
        final WebSettings settings = getSettings();
        // The layout algorithm is fixed to NORMAL whatever the XML says, because no attribute
        // feeds it.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // apply XML attributes
        settings.setAllowContentAccess(allowContentAccess);
        settings.setAllowFileAccess(allowFileAccess);
        settings.setAllowFileAccessFromFileURLs(allowFileAccessFromFileUrls);
        settings.setAllowUniversalAccessFromFileURLs(allowUniversalAccessFromFileUrls);
        settings.setAppCacheEnabled(appCacheEnabled);
        settings.setBlockNetworkImage(blockNetworkImage);
        settings.setBlockNetworkLoads(blockNetworkLoads);
        settings.setBuiltInZoomControls(builtInZoomControls);
        settings.setCacheMode(cacheMode);
        settings.setDatabaseEnabled(databaseEnabled);
        // setDisplayZoomControls exists only from API 11. Older devices instead get a
        // ZoomButtonsController whose zoom controls are set to GONE.
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(displayZoomControls);
        } else {
            ZoomButtonsController zoomController = new ZoomButtonsController(this);
            zoomController.getZoomControls().setVisibility(View.GONE);
        }
        settings.setDomStorageEnabled(domStorageEnabled);
        settings.setGeolocationEnabled(geolocationEnabled);
        settings.setJavaScriptCanOpenWindowsAutomatically(javaScriptCanOpenWindowsAutomatically);
        settings.setJavaScriptEnabled(javaScriptEnabled);
        settings.setLoadWithOverviewMode(loadWithOverviewMode);
        settings.setLoadsImagesAutomatically(loadsImagesAutomatically);
        settings.setNeedInitialFocus(needInitialFocus);
        settings.setSaveFormData(saveFormData);
        settings.setSupportMultipleWindows(supportMultipleWindows);
        settings.setSupportZoom(supportZoom);
        settings.setUseWideViewPort(useWideViewPort);
        // 设置默认字号大小
        settings.setDefaultFontSize(20);

        // for 4.3 and below
        if (Build.VERSION.SDK_INT <= 18) {
            // setSavePassword is only called on API 18 and below.
            settings.setSavePassword(false);
        }
    }

    public void addInterceptor(LoadingInterceptor interceptor) {
        this.interceptors.add(interceptor);
    }

    /**
     * Adds an Accept-Language header holding only the language code of the default locale, for
     * example "en" or "zh", without the country. It then routes through the two-argument overload
     * so interception still applies.
     */
    @Override
    public void loadUrl(String url) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
        loadUrl(url, extraHeaders);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The URL is parsed and offered to the interceptors before WebView sees it. A match stops
        // the load entirely, and the interceptor's exec does the work instead.
        Uri uri = Uri.parse(url);
        if (intercept(uri)) {
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Returns true as soon as one interceptor validates and executes. With an empty list it
     * returns false and the load proceeds normally.
     */
    private boolean intercept(Uri uri) {
        for (LoadingInterceptor interceptor : this.interceptors) {
            if (interceptor.validate(uri)) {
                interceptor.exec(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Optional. When null, or when validate rejects the alert, the default WebChromeClient
     * handling runs.
     */
    private JsAlertIntercepter jsAlertInterceptor;

    public JsAlertIntercepter getJsAlertInterceptor() {
        return jsAlertInterceptor;
    }

    public void setJsAlertInterceptor(JsAlertIntercepter interceptor) {
        this.jsAlertInterceptor = interceptor;
    }

    private JsConfirmInterceptor jsConfirmInterceptor;

    public JsConfirmInterceptor getJsConfirmInterceptor() {
        return jsConfirmInterceptor;
    }

    public void setJsConfirmInterceptor(JsConfirmInterceptor interceptor) {
        this.jsConfirmInterceptor = interceptor;
    }

    private JsPromptInterceptor jsPromptInterceptor;

    public JsPromptInterceptor getJsPromptInterceptor() {
        return jsPromptInterceptor;
    }

    public void setJsPromptInterceptor(JsPromptInterceptor interceptor) {
        this.jsPromptInterceptor = interceptor;
    }

    /**
     * Translates WebView page callbacks into state changes and listener events. It also applies
     * the URL interceptors to navigations started inside the page.
     */
    private class WebServiceViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // The STOP check means redirects or nested starts during a load do not fire
            // onStartLoading again. After an error the state stays ERROR until onPageFinished
            // resets it, so no start event fires in between.
            if (state == WebViewState.STOP) {
                state = WebViewState.LOADING;
                for (WebViewStateListener listener : webViewStateListeners) {
                    listener.onStartLoading(url, favicon);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Setting ERROR also silences progress forwarding in the chrome client, because that
            // checks for LOADING.
            state = WebViewState.ERROR;
            for (WebViewStateListener listener : webViewStateListeners) {
                listener.onError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            // The newer callback also fires for subresources such as images. Only main-frame
            // failures are turned into the legacy-style call, so a broken image does not mark the
            // whole page as failed.
            if (!request.isForMainFrame()) {
                return;
            }
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 指定的地址同样不忽略证书错误
            if (error != null && (isUnderBaseUrl(error.getUrl(), GlobalConstants.EMAIL_BASE_URL)
                    || "https://mail.hosting.example/guide/".equals(error.getUrl())
                    || isUnderBaseUrl(error.getUrl(), "https://company.example"))) {
                // cancel aborts the load for the listed hosts. Every other SSL error goes to the
                // default handler.
                handler.cancel();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        private boolean isUnderBaseUrl(String url, String baseUrl) {
            if (url == null || baseUrl == null || !url.startsWith(baseUrl)) {
                return false;
            }
            String baseHost = Uri.parse(baseUrl).getHost();
            return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The single page-finished listener is called on every finish, whatever the current
            // state, unlike the state listeners below.
            if (mPageFinishedListener != null) {
                mPageFinishedListener.onFinished(view, url);
            }

            // Listeners get progress 100 and then finish, but only if loading had actually
            // started. An error earlier in the load leaves the state at ERROR, so no finish event
            // follows it.
            if (state == WebViewState.LOADING) {
                for (WebViewStateListener listener : webViewStateListeners) {
                    listener.onProgressChanged(view, 100);
                    listener.onFinishLoaded(view, url);
                }
            }
            // Reset unconditionally so the next onPageStarted can move to LOADING again.
            state = WebViewState.STOP;

        }

        /**
         * Returning true tells WebView the navigation was handled. This happens only when an
         * interceptor took the URI, otherwise WebView loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || interceptors == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            return intercept(uri);
        }
    }

    /**
     * Handles browser-chrome events: permission prompts, JavaScript dialogs, progress and file
     * choosing.
     */
    private class WebServiceChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // The user's choice is passed to the callback with retain set to false, so the
            // decision is not remembered for later requests from this origin.
            DialogHelper.getInstance().showDialog((Activity) mContext,
                    mContext.getString(R.string.dialog_tips),
                    mContext.getString(R.string.dialog_location_hint, origin),
                    mContext.getString(R.string.sure),
                    mContext.getString(R.string.dialog_cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            callback.invoke(origin, true, false);
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            callback.invoke(origin, false, false);
                        }
                    });
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true means the interceptor now owns the JsResult and must confirm or
            // cancel it. Otherwise the page's script stays blocked waiting for an answer.
            if (jsAlertInterceptor != null && jsAlertInterceptor.validate(url, message, result)) {
                jsAlertInterceptor.exec(url, message, result);
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Same contract as alerts: once validate accepts, exec is responsible for resolving
            // the JsResult.
            if (getJsConfirmInterceptor() != null && getJsConfirmInterceptor()
                    .validate(url, message, result)) {
                getJsConfirmInterceptor().exec(url, message, result);
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            // The interceptor receives the prompt's default value and must complete the
            // JsPromptResult itself.
            if (getJsPromptInterceptor() != null && getJsPromptInterceptor()
                    .validate(url, message, defaultValue, result)) {
                getJsPromptInterceptor().exec(url, message, defaultValue, result);
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress is forwarded only during LOADING, so values that arrive after an error or
            // after the finish reset are dropped.
            if (state != WebViewState.LOADING) {
                return;
            }
            for (WebViewStateListener listener : webViewStateListeners) {
                listener.onProgressChanged(view, newProgress);
            }
        }

        //android < 3.0
        protected void openFileChooser(ValueCallback uploadMsg,
                String acceptType) {
            // The upload callback is stored in a static field on the application class before the
            // picker opens, so it outlives this client.
            MailChatApplication.uploadUri = uploadMsg;
            actionSystemFilePicker();
        }

        // for 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier chooser is answered with null and cleared
            // first, so the page is not left waiting on two outstanding requests.
            if (MailChatApplication.uploadUris != null) {
                MailChatApplication.uploadUris.onReceiveValue(null);
                MailChatApplication.uploadUris = null;
            }
            MailChatApplication.uploadUris = filePathCallback;
            // The intent is built from the page's chooser parameters, such as accepted types. It
            // is started with the application's request code.
            Intent intent = fileChooserParams.createIntent();
            try {
                ((Activity) mContext).startActivityForResult(intent, MailChatApplication.REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the intent, the stored callback is cleared and false
                // is returned, which tells WebView the chooser was not shown.
                MailChatApplication.uploadUris = null;
                Log.e(TAG, "ActivityNotFoundException", e);
                return false;
            }
            return true;
        }

        // for 3.0+
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                String acceptType, String capture) {
            // This overload and the others with the same name share one static slot, so opening a
            // second picker replaces any earlier single-Uri callback.
            MailChatApplication.uploadUri = uploadMsg;
            actionSystemFilePicker();
        }

        /*
         * These functions extend the WebChromeClient to support file uploads.
         * The code below is for webview before Android 4.1.
         */
        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            MailChatApplication.uploadUri = uploadMsg;
            actionSystemFilePicker();
        }

        /**
         * Opens a system chooser over any openable content type. It uses a fixed request code that
         * differs from the one used by onShowFileChooser.
         */
        private void actionSystemFilePicker() {
            Intent intentFileChooser = new Intent(Intent.ACTION_GET_CONTENT);
            intentFileChooser.setType("*/*");
            intentFileChooser.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                ((Activity) mContext).startActivityForResult(Intent.createChooser(
                        intentFileChooser, null), 192);
            } catch (ActivityNotFoundException e) {
                // On failure only the single-Uri slot is cleared. The stored callback is dropped
                // rather than answered.
                MailChatApplication.uploadUri = null;
                Log.e(TAG, "ActivityNotFoundException", e);
            }
        }
    }

    /**
     * Asks the user to confirm before queueing a download, and shows the file name and formatted
     * size in the dialog.
     */
    private class WebServiceDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimeType, long contentLength) {
            String filename = MimeUtility
                    .getHeaderParameter(contentDisposition, "file");
            if (StringUtils.isBlank(filename)) {
                filename = url.substring(url.lastIndexOf("/") + 1);
            }
            Activity activity = (Activity) mContext;
            // No dialog is shown while the activity is finishing, and the download is silently
            // skipped.
            if (activity.isFinishing()) {
                return;
            }

            // Copied into a final local so the anonymous dialog callback can capture it.
            final String finalFilename = filename;
            DialogHelper.getInstance().showDialog(activity,
                    mContext.getString(R.string.dialog_tips),
                    mContext.getString(R.string.dialog_download_hint, finalFilename,
                            FileUtil.getFormatSize(contentLength)),
                    mContext.getString(R.string.sure),
                    mContext.getString(R.string.dialog_cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            try {
                                DownloadManager downloadManager = (DownloadManager) mContext
                                        .getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(
                                        Uri.parse(url));
                                // The system notification stays visible during the download and
                                // after it completes.
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The MIME type is derived from the file name's extension, not
                                // from the mimeType the server passed in.
                                request.setMimeType(MimeUtility.getMimeTypeByExtension(finalFilename));
                                // Saves into the public Downloads directory under the chosen file
                                // name.
                                request.setDestinationInExternalPublicDir(
                                        Environment.DIRECTORY_DOWNLOADS, finalFilename);
                                downloadManager.enqueue(request);

                                MobclickAgent.onEvent(mContext, "webview_download_confirm");
                            } catch (Exception exception) {
                                // Any failure while building or enqueueing the request, for
                                // example a malformed URL, ends in a toast instead of a crash. The
                                // analytics event is then not sent.
                                ToastUtil.toast(R.string.dialog_download_error);
                            }

                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {

                            // Cancelling only records an analytics event and queues nothing.
                            MobclickAgent.onEvent(mContext, "webview_download_cancel");
                        }
                    });
        }
    }

    /**
     * Holds at most one listener; each call to the setter replaces the previous one.
     */
    private PageFinishedListener mPageFinishedListener;

    public void setOnPageFinishedListener(PageFinishedListener pageFinishedListener) {
        mPageFinishedListener = pageFinishedListener;
    }

    /**
     * A callback for finished page loads, invoked from onPageFinished before the state listeners.
     */
    public interface PageFinishedListener {
        void onFinished(WebView webView, String url);
    }
}

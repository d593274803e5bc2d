/*
 * Wraps a web view in a layout with a progress bar and a loading/error panel, and switches their
 * visibility as the page loads. Each constructor inflates the children and registers one state
 * listener on the web view; those taking attributes then pass the styled attributes to the web
 * view's settings. When isShowViewProgressBar is set, a loading page stays hidden behind the
 * loading panel until progress passes 40 or loading finishes. Errors for URLs other than ones
 * ending in ".png" replace the page with an error panel, and tapping the panel reloads. Most
 * public methods forward to the inner web view.
 */
package net.cynefen.ares.framework.view.webview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Map;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.view.MyLoadingLayout;

public class WebViewContainerView extends RelativeLayout
{
    private static final String TAG = WebViewContainerView.class.getSimpleName( );

    private MyWebView mMyWebView;
    private ProgressBar progressBar;
    protected MyLoadingLayout mLoadingLayout;
    /**
     * Static, so every container shares one fade from fully opaque to transparent; each
     * construction sets its duration to 1000 ms again.
     */
    private static final Animation animation = new AlphaAnimation( 1.0f, 0.0f );

    /**
     * Read only when a load starts, so changing it mid-load affects the next load, not the current
     * one.
     */
    private boolean isShowViewProgressBar = false;

    public WebViewContainerView( Context context )
    {
        super( context );
        initialize( );
    }

    public WebViewContainerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initialize( );
        // Must follow initialize, because the settings go to mMyWebView, which bindViews assigns;
        // the one-argument constructor applies no attribute settings.
        setupWebSettings( attrs );
    }

    public WebViewContainerView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initialize( );
        setupWebSettings( attrs );
    }

    private void setupWebSettings( AttributeSet attrs )
    {
        TypedArray array = getContext( ).obtainStyledAttributes( attrs, R.styleable.webview );
        mMyWebView.setupWebSettings( array );
        // The TypedArray is recycled right after use, so nothing may keep it past this call.
        array.recycle( );
    }

    private void initialize( )
    {
        // Order matters: bindWebViewState adds its listener to mMyWebView, which is null until
        // bindViews has looked it up.
        bindViews( );
        bindWebViewState( );
        animation.setDuration( 1000 );
    }

    private void bindWebViewState( )
    {
        mMyWebView.addOnWebViewStateListener( new WebViewStateListener( )
        {
            @Override
            public void onStartLoading( String url, Bitmap favicon )
            {
                // Drops any fade left running from the previous finish, so the bar starts again
                // from zero and shows at once.
                progressBar.clearAnimation( );
                progressBar.setProgress( 0 );
                progressBar.setVisibility( View.VISIBLE );
                if ( isShowViewProgressBar )
                {
                    mMyWebView.setVisibility( View.GONE );
                    // TYPE_LOADING goes with a hidden page and TYPE_HIDE with a visible one; TYPE_ERROR
                    // is the error view.
                    mLoadingLayout.setLoadingType( MyLoadingLayout.TYPE_LOADING );
                }
                else
                {
                    mMyWebView.setVisibility( View.VISIBLE );
                    mLoadingLayout.setLoadingType( MyLoadingLayout.TYPE_HIDE );
                }
            }

            @Override
            public void onError( int errorCode, String description, String failingUrl )
            {
                // failed image loads do not replace the page with the error view
                if ( failingUrl != null && failingUrl.endsWith( ".png" ) )
                    return;
                // Reached for every other failure, including a null URL or an upper-case ".PNG",
                // since endsWith is case-sensitive.
                progressBar.setVisibility( View.GONE );
				mMyWebView.setVisibility(View.GONE);
                mLoadingLayout.setLoadingType( MyLoadingLayout.TYPE_ERROR );
                mLoadingLayout.setTextViewMessage( R.string.webview_error_description );
            }

            @Override
            public void onFinishLoaded( WebView view, String url )
            {
                // The fade is started and the bar is then marked GONE in the same call.
                progressBar.startAnimation( animation );
                progressBar.setVisibility( View.GONE );
                mLoadingLayout.setLoadingType( MyLoadingLayout.TYPE_HIDE );
				mMyWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged( WebView view, int newProgress )
            {
                // Only a hidden page is revealed, and only once progress exceeds 40: with the page
                // hidden at start, 40 keeps it hidden and 41 shows it. The bar value is updated on
                // every call.
                if ( mMyWebView.getVisibility()!=View.VISIBLE && newProgress > 40 )
                {
	                mLoadingLayout.setLoadingType( MyLoadingLayout.TYPE_HIDE );
					mMyWebView.setVisibility( View.VISIBLE );
                }
				progressBar.setProgress( newProgress );
            }
        } );
    }

    private void bindViews( )
    {
        // Passing this as the root attaches the inflated children to this container, so the
        // findViewById calls below find them.
        inflate( getContext( ), R.layout.webview_container, this );
        mMyWebView = findViewById( R.id.web_view );
        progressBar = findViewById( R.id.progress_bar );
        mLoadingLayout = findViewById( R.id.layout_loading );

        // The click reloads in any panel state, so a tap on the error panel retries the failed
        // page.
        mLoadingLayout.setOnLayoutClickListener( new OnClickListener( )
        {
            @Override
            public void onClick( View view )
            {
                reload( );
            }
        } );
    }

    public void reload( )
    {
        if ( mMyWebView != null )
            mMyWebView.reload( );
    }

    public void addOnWebViewStateListener( WebViewStateListener listener )
    {
        mMyWebView.addOnWebViewStateListener( listener );
    }

    public void addInterceptor( LoadingInterceptor interceptor )
    {
        mMyWebView.addInterceptor( interceptor );
    }

    public void loadUrl( String url )
    {
        if ( mMyWebView != null && url != null )
        {
            if ( !url.startsWith( "http" ) && !url.contains("mailchatBridge"))
                url = url.replace( " ", "" );
            mMyWebView.loadUrl( url );
        }
    }

    public void loadUrlWithNoHttp( String url )
    {
        // Loads the URL exactly as given, with no space stripping and no null check.
        mMyWebView.loadUrl( url );
    }

    public void loadUrl( String url, Map<String, String> additionalHttpHeaders )
    {
        mMyWebView.loadUrl( url, additionalHttpHeaders );
    }

    public boolean canGoBack( )
    {
        return mMyWebView.canGoBack( );
    }

    public void goBack( )
    {
        mMyWebView.goBack( );
    }

    public String getTitle( )
    {
        return mMyWebView.getTitle( );
    }

    public String getUrl( )
    {
        return mMyWebView.getUrl( );
    }


    public String getUserAgentString()
    {
        return mMyWebView.getSettings().getUserAgentString();
    }

    public void setUserAgentString(String userAgent)
    {
         mMyWebView.getSettings().setUserAgentString(userAgent);
    }

    public boolean isShowViewProgressBar( )
    {
        return isShowViewProgressBar;
    }

    public void setShowViewProgressBar( boolean showViewProgressBar )
    {
        // Takes effect at the next load start, as only onStartLoading reads it.
        this.isShowViewProgressBar = showViewProgressBar;
    }

    public WebSettings getSettings( )
    {
        return mMyWebView.getSettings( );
    }

    public void setJsAlertInterceptor( JsAlertIntercepter intercepter )
    {
        mMyWebView.setJsAlertInterceptor( intercepter );
    }

    public void removeJsAlertInterceptor( )
    {
        // Passing null removes the current alert interceptor from the web view.
        mMyWebView.setJsAlertInterceptor( null );
    }

    public void setJsConfirmInterceptor( JsConfirmInterceptor interceptor )
    {
        mMyWebView.setJsConfirmInterceptor( interceptor );
    }

    public void removeJsConfirmInterceptor( )
    {
        mMyWebView.setJsConfirmInterceptor( null );
    }

    public void setJsPromptInterceptor( JsPromptInterceptor interceptor )
    {
        mMyWebView.setJsPromptInterceptor( interceptor );
    }

    public void removeJsPromptInterceptor( )
    {
        mMyWebView.setJsPromptInterceptor( null );
    }

    public MyWebView getMyWebView( )
    {
        return mMyWebView;
    }

}

/*
 * A screen that shows a campaign page in a WebView container and offers a static check of campaign
 * status. actionTrafficActivity starts it with an email extra; initData reads that extra and loads
 * the start URL with device, password and email as query parameters. isGetTraffic wraps the
 * CampaignProtocol check and calls onSuccess only when the JSON field result equals 1. Back
 * presses step through web history before leaving.
 */
package net.cynefen.ares.chat.campaign.traffic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zhy.http.okhttp.callback.StringCallback;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.campaign.CampaignProtocol;
import net.cynefen.ares.chat.campaign.callback.JoinTrafficCallback;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.view.webview.MyWebView;
import net.cynefen.ares.framework.view.webview.WebViewContainerView;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficActivity extends BaseActivity {
	private WebViewContainerView mWebView;

	private String mEmail;

	public static void actionTrafficActivity(Context context, String email) {
		Intent intent = new Intent(context, TrafficActivity.class);
		// NEW_TASK allows starting this screen from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("email", email);
		context.startActivity(intent);
	}

	@Override
	protected int getContentViewLayoutId(Bundle savedInstanceState) {
		return R.layout.activity_traffic_campaign;
	}

	@Override
	public void initView() {
		setToolBarTitle("流量活动");
		mWebView = (WebViewContainerView) findViewById(R.id.webView);
		mWebView.getMyWebView().setOnPageFinishedListener(new MyWebView.PageFinishedListener() {
			@Override
			public void onFinished(WebView view, String url) {
				url.endsWith("event_info#eventshare");
			}
		});
	}

	@Override
	public void setListener() {

	}

	@Override
	public void initData() {
		mEmail = getIntent().getStringExtra("email");
		// Builds the same d, p and e parameters that CampaignProtocol posts, but as a GET query
		// string on the start URL.
		String url = CampaignProtocol.EVENT_START_URL + "?d=" + GlobalPreferences.getUserDevice()
		+ "&p=" + GlobalPreferences.getUserDevicePwd() + "&e=" + mEmail;
		mWebView.loadUrl(url);
	}
	
	public static void isGetTraffic(String email, final JoinTrafficCallback callback){
		CampaignProtocol.getInstance().isGetTraffic(email, new StringCallback(){
			@Override
			public void onError(Call call, Exception exception, int id) {
				MLog.d("qxian",">>>finish isGetTraffic .Exception>>> " + exception.toString());
			}

			@Override
			public void onResponse(String result, int id) {
				MLog.d("qxian",">>>finish isGetTraffic .>>> " + result);
				try {
					JSONObject obj = new JSONObject(result);
					// optInt yields 0 when result is missing or not numeric; for example
					// {"result":1} triggers onSuccess, while {"result":0} or a response without
					// the field triggers no callback.
					int status = obj.optInt("result");
					if (status == 1 ) {
						callback.onSuccess();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Lets the back key step back through pages loaded in the WebView before the screen
		// closes.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

}

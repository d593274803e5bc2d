/*
 * A lazily created singleton that posts form requests to campaign endpoints built on a shared base
 * URL. isGetTraffic refills a shared parameter map with the stored device and password values plus
 * the email, then posts it to the event-check URL and passes the response to the caller's
 * StringCallback. EVENT_START_URL is read by TrafficActivity to build its page address.
 */
package net.cynefen.ares.chat.campaign;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

public class CampaignProtocol {
	
	public static CampaignProtocol instance ;
	
	public static String EVENT_CHECK_URL = GlobalConstants.VMAIL_BASE_URL + "/app/event_check";
	public static String EVENT_START_URL = GlobalConstants.VMAIL_BASE_URL + "/app/event_start";
	public static String EVENT_INFO = GlobalConstants.VMAIL_BASE_URL + "/app/event_info";
	
	private Map<String, String> params = new ConcurrentHashMap<>();
	
	public static CampaignProtocol getInstance(){
		if(instance == null)
			instance = new CampaignProtocol();
		return instance;
	}

	private CampaignProtocol(){
	}
	
	
	/**
	 * Clears first so keys from an earlier request do not carry over into this one.
	 */
	private void prepareParams(){
		params.clear();
		params.put("d", GlobalPreferences.getUserDevice());
		params.put("p", GlobalPreferences.getUserDevicePwd());
	}
	
	public void isGetTraffic(String email, final StringCallback callback){
		prepareParams() ;
		params.put("e", email);
		PostFormBuilder mPostFormBuilder = OkHttpUtils.post()
		.url(EVENT_CHECK_URL);
		RequestCall mRequestCall  = mPostFormBuilder.params(params).build() ;
		mRequestCall.execute(callback);
	}

}

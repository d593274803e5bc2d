/*
 * Builds the HTTP requests to the push server and sends them through OkHttpUtils, which delivers
 * each result asynchronously to the caller's callback. Every request method first checks
 * GlobalConstants.BASE_PUSH_URL. When it is null the method returns without touching the callback,
 * so the caller hears nothing in that case. The bind, unbind and state calls post JSON bodies, and
 * the configuration calls post form parameters. The constructor resolves the base URL once, which
 * fills that global when the default account has a push API.
 */
package eyou.net.push.http;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import eyou.net.push.RomTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

import okhttp3.MediaType;

public class PushProtocol {

	private Context mContext;

	/**
	 * Created lazily on first use; the first context passed is the one kept.
	 */
	public static PushProtocol instance;

	public static PushProtocol getInstance(Context context) {
		if (instance == null)
			instance = new PushProtocol(context);
		return instance;
	}

	private PushProtocol(Context context) {
		this.mContext = context;
		// the push server of the default account, which each request below needs
		PushHttpUrlUtil.getBase_Url();
	}

	/**
	 * Clears any existing entries, then puts the stored device id and password under the keys d
	 * and p.
	 */
	private void setUserPrepareParams(Map<String, String> params) {
		params.clear();
		params.put("d", GlobalPreferences.getUserDevice());
		params.put("p", GlobalPreferences.getUserDevicePwd());
	}

	public void addPush(String email, String pushToken, Callback callback) {
		if(GlobalConstants.BASE_PUSH_URL == null){
			return ;
		}
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_ADD);
		RomTools.check();
		String devOs = RomTools.getName();
		String pushType = String.valueOf(RomTools.pushType());
		String token = pushToken;
		// A null token falls back to the stored push token; an empty string is sent unchanged.
		if(token == null){
			token = GlobalPreferences.getPushToken();
		}

		Map map = new HashMap();

		// The device name reported to the server is the Bluetooth adapter's name.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String name = bluetoothAdapter.getName();


		map.put("devOs", devOs);
		map.put("devName", name);
		map.put("devType", android.os.Build.DISPLAY);
		map.put("devOsVersion", android.os.Build.VERSION.RELEASE);
		map.put("devUserEmail", email);
		map.put("devToken", token);
		map.put("devOsType", pushType);
		// By default fastjson leaves out map entries whose value is null, so an absent value is
		// omitted from the body rather than sent as null.
		String jsonStr = JSON.toJSONString(map);
		OkHttpUtils.postString().url(url).content(jsonStr).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(callback);
	}

	public void deletePush(String emailAdds, Callback callback) {
		if(GlobalConstants.BASE_PUSH_URL == null){
			return ;
		}
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_DEL);
		Map map = new HashMap();
		map.put("email", emailAdds);
		// The token comes from preferences rather than a parameter, so the request removes this
		// device's current stored token for that address.
		map.put("token", GlobalPreferences.getPushToken());
		String jsonStr = JSON.toJSONString(map);
		OkHttpUtils.postString().url(url).content(jsonStr).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(callback);
	}

	/**
	 * 推送状态上报
     */
	public void pushStatuse(String username,String stateCode, Callback callback){
		if(GlobalConstants.BASE_PUSH_URL == null){
			return ;
		}
		// Reports the app state code as devAppState for the given user.
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_STATE);
		Map map = new HashMap();
		map.put("devUserEmail", username);
		map.put("devAppState", stateCode);
		String jsonStr = JSON.toJSONString(map);
		OkHttpUtils.postString().url(url).content(jsonStr).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(callback);
	}

	/**
	 * 单个邮局推送设置
     */
	public void setPushConfig(String emailadds, String type, String pushToken,
			boolean disabledWhenPcOnline, boolean detail, boolean chat,
			boolean email, boolean importance, Callback callback) {
		if (GlobalConstants.BASE_PUSH_URL == null) {
			return;
		}
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_CONF_SET);
		// Sent as form fields. The detail, chat and email flags are encoded as the strings 1 for
		// true and 0 for false.
		Map<String, String> params = new HashMap();
		params.put("type", type);
		params.put("token", pushToken);
		params.put("email_addresses", emailadds);
		params.put("disabled_when_pc_online", disabledWhenPcOnline ? "0" : "1");
		params.put("detail", detail ? "1" : "0");
		params.put("chat", chat ? "1" : "0");
		params.put("email", email ? "1" : "0");
		OkHttpUtils.post().url(url).params(params).build().execute(callback);
	}

	/**
	 * 多个邮局推送设置
	 */
	public void setEmailMultiplePush(String emailadds, Map<String, String> tokenJson,
			boolean disabledWhenPcOnline, boolean detail, boolean chat, boolean email,
			Callback callback) {
		if (GlobalConstants.BASE_PUSH_URL == null) {
			return;
		}
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_CONF_MUTP_SET);
		Map<String, String> params = new HashMap<>();
		StringBuilder configs = new StringBuilder();

		// configs is one string of key:value pairs joined by commas. For example, all four
		// arguments false give disabled_when_pc_online:1,detail:0,chat:0,email:0.
		configs.append("disabled_when_pc_online:" + (disabledWhenPcOnline ? "0" : "1")).append(",");
		configs.append("detail:" + (detail ? "1" : "0")).append(",");
		configs.append("chat:" + (chat ? "1" : "0")).append(",");
		configs.append("email:" + (email ? "1" : "0"));

		StringBuilder tokens = new StringBuilder();
		Set set = tokenJson.entrySet();
		Iterator i = set.iterator();
		// Each entry becomes its key and value joined by a space, with entries separated by
		// commas. For example, entries a=t1 and b=t2 give "a t1,b t2", in the order tokenJson
		// iterates.
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();

			tokens.append(me.getKey() + " " + me.getValue());
			tokens.append(",");
		}
		// drop the trailing separator
		if (tokens.length() > 0) {
			tokens.deleteCharAt(tokens.length() - 1);
		}

		// An empty tokenJson makes pushes an empty string.
		params.put("pushes", tokens.toString());
		params.put("email_addresses", emailadds);
		params.put("configs", configs.toString());
		OkHttpUtils.post().url(url).params(params).build().execute(callback);
	}

	/**
	 * 获取推送配置
	 */
	public void getPushConfig(String type, String pushToken, Callback callback) {
		if (GlobalConstants.BASE_PUSH_URL == null) {
			return;
		}
		// Asks for the stored configuration of one token; the reply reaches only the callback.
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_CONF_GET);
		Map<String, String> params = new HashMap();
		params.put("type", type);
		params.put("token", pushToken);
		OkHttpUtils.post().url(url).params(params).build().execute(callback);
	}

	/**
	 * 清除旧服务器指定的旧的推送
	 */
	public void clearOldPush(String type, String to, StringCallback callback) {
		if (GlobalConstants.BASE_PUSH_URL == null) {
			return;
		}
		// Both type and to are passed through exactly as given.
		String url = PushHttpUrlUtil.getUrl(PushCommand.PUSH_OLD_CANCEL);
		Map<String, String> params = new HashMap();
		params.put("type", type);
		params.put("to", to);
		OkHttpUtils.post().url(url).params(params).build().execute(callback);
	}
}

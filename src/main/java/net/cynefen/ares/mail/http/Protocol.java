/*
 * Sends form-encoded POST requests to a remote account service and returns the parsed JSON reply.
 * Every public call builds its parameters with prepareParams and adds its own fields. It picks the
 * path through getUrl and then decodes the body as UTF-8 JSON. Any failure, from the network to a
 * body that is not JSON, is printed and yields null, so callers must check for null. Requests use
 * execute(), which blocks the calling thread until the reply arrives. The base URL is resolved
 * once and kept in GlobalConstants.VMAIL_BASE_URL.
 */
package net.cynefen.ares.mail.http;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Protocol
{
    private static Protocol instance;

    /**
     * These ints only select a path in getUrl. They must stay distinct, because getUrl tests them
     * in order and the first match wins.
     */
    private static int MAIL_SETTING_URL = 0;
    private static int ADD_MAIL_URL = 1;
    private static int DEL_MAIL_URL = 2;
    private static int LOGIN_REPORT = 3;
    private static int SEND_SMS = 4;

    /**
     * Synchronized lazy creation gives all callers one instance. The instance carries no state of
     * its own.
     */
    public static synchronized Protocol getInstance()
    {
        if (instance == null)
            instance = new Protocol();
        return instance;
    }

    private Protocol()
    {

    }

    /**
     * A fresh map is built per request, pre-filled with the two device values stored in
     * GlobalPreferences. Each caller can then add or overwrite keys without affecting other calls.
     */
    private HashMap<String, String> prepareParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("d", GlobalPreferences.getUserDevice());
        params.put("p", GlobalPreferences.getUserDevicePwd());
        return params;
    }


    public JSONObject mailSetting(String email)
    {
        JSONObject jsonObject = null;
        HashMap<String, String> params = prepareParams();
        params.put("email", email);

        try {
            Response response = OkHttpUtils.post().url(getUrl(MAIL_SETTING_URL)).params(params).build().execute();
            // The body is read in full and decoded as UTF-8. If it is not valid JSON, the parser
            // throws, the catch below handles it, and the method returns null.
            String result = new String(response.body().bytes(), "utf-8");
            jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONObject addMail(String account, String password)
    {
        JSONObject jsonObject = null;
        HashMap<String, String> params = prepareParams();
        params.put("ae", account);
        params.put("ap", password);
        params.put("ev", "0");

        try {
            Response response = OkHttpUtils.post().url(getUrl(ADD_MAIL_URL)).params(params).build().execute();
            String result = new String(response.body().bytes(), "utf-8");
            jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONObject delMail(String mail)
    {
        JSONObject jsonObject = null;
        HashMap<String, String> params = prepareParams();
        params.put("de", mail);
        params.put("d", GlobalPreferences.getUserDevice());

        try {
            Response response = OkHttpUtils.post().url(getUrl(DEL_MAIL_URL)).params(params).build().execute();
            String result = new String(response.body().bytes(), "utf-8");
            jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONObject loginReport(String email, boolean isSuccess, String info, String code, String ver)
    {
        JSONObject jsonObject = null;
        HashMap<String, String> params = prepareParams();
        // Trim, then truncate, caps each free-text field at 100 characters. For example, a
        // 150-character message with surrounding spaces is sent as its first 100 characters. With
        // Commons Lang both calls return null for a null input, so a null value stays null.
        params.put("email", StringUtils.truncate(StringUtils.trim(email), 100));
        // The outcome is encoded as the text "1" or "0".
        params.put("ok", isSuccess ? "1" : "0");
        params.put("client", "android");
        params.put("info", StringUtils.truncate(StringUtils.trim(info), 100));
        params.put("code", StringUtils.truncate(StringUtils.trim(code), 100));
        params.put("ver", ver);

        try {
            Response response = OkHttpUtils.post().url(getUrl(LOGIN_REPORT)).params(params).build().execute();
            String result = new String(response.body().bytes(), "utf-8");
            jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // 发送短信
    public JSONObject sendSms(String email, String telephone)
    {
        JSONObject jsonObject = null;
        HashMap<String, String> params = prepareParams();
        params.put("e", email);
        params.put("type", "1");
        params.put("no", telephone);

        try {
            Response response = OkHttpUtils.post().url(getUrl(SEND_SMS)).params(params).build().execute();
            String result = new String(response.body().bytes(), "utf-8");
            jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Appends the path for the given selector to the base URL. An unknown selector appends
     * nothing, so the request would go to the bare base URL.
     */
    private String getUrl(int type)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBase_Url());
        if (type == MAIL_SETTING_URL)
            sb.append("/mail/mailsetting");
        else if (type == ADD_MAIL_URL)
            sb.append("/user/add_mailr");
        else if (type == DEL_MAIL_URL)
            sb.append("/user/del_mail");
        else if (type == LOGIN_REPORT)
            sb.append("/app/report");
        else if (type == SEND_SMS)
            sb.append("/user/send_sms");

        return sb.toString();
    }

    public static String getBase_Url()
    {
        // Resolved only on first use: the default account's vmailapi host if one is configured,
        // otherwise the built-in host. This code never clears the static, so later changes to the
        // account's configuration are not picked up here.
        if (GlobalConstants.VMAIL_BASE_URL == null)
        {
            AccountManager accountManager = AccountManager.getInstance(MailChatApplication.getInstance());
            Account account = accountManager.getDefaultAccount();
            if (account.getConfig() != null && account.getConfig().getVmailapi() != null)
            {
                GlobalConstants.VMAIL_BASE_URL = account.getConfig().getVmailapi().getHost();
            } else {
                GlobalConstants.VMAIL_BASE_URL = "https://www.service-host.example";
            }
        }

        return GlobalConstants.VMAIL_BASE_URL;
    }
}

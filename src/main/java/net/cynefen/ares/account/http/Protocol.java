/*
 * Builds endpoint URLs from a lazily resolved base host and sends the account profile requests as
 * form POSTs through OkHttpUtils. Each request method gets its URL from getUrl and fills a fresh
 * map with the device id and password from setUserPrepareParams. It then adds its own fields and
 * passes the caller's callback to execute, so results arrive asynchronously. The base host is
 * cached in GlobalConstants.VMAIL_BASE_URL the first time a URL is built, taken from the default
 * account's config or else a fixed fallback. Later config changes are seen only if that field is
 * reset to null.
 */
package net.cynefen.ares.account.http;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

/**
 * VMail接口
 */
public class Protocol
{

    /**
     * Created lazily by getInstance; the class has no instance fields, so every instance behaves
     * the same.
     */
    public static Protocol instance;

    // 获取实例
    public static Protocol getInstance()
    {
        if (instance == null) {
            instance = new Protocol();
        }
        return instance;
    }

    /**
     * 获取url
     *
     * @param command 指令名称
     * @return
     */
    public static String getUrl(Command command)
    {
        // Passes an empty cmdnum; the two-argument overload does not use cmdnum when building the
        // URL.
        return getUrl(command, "");
    }

    /**
     * 获取url
     *
     * @param command 指令名称
     * @param cmdnum  指令号
     * @return
     */
    public static String getUrl(Command command, String cmdnum)
    {
        StringBuilder url = new StringBuilder(getBase_Url());
        String cmd = "";
        switch (command) {
            //获取用户信息
            case GET_USER_INFO:
                cmd = "/user/get_user";
                break;
            //设置用户信息
            case SET_USER_INFO:
                cmd = "/user/set_profile";
                break;
            //设置用户头像
            case SET_USER_AVATAR:
                cmd = "/user/set_avatar";
                break;
            // No constant reaches here today; a new constant without a case would yield the bare
            // base URL.
            default:
                break;
        }
        return url.append(cmd).toString();
    }

    /**
     * 重用的参数
     *
     * @param params
     */
    private void setUserPrepareParams(Map<String, String> params)
    {
        // Cleared first so earlier entries are dropped and every request starts with the device id
        // "d" and password "p".
        params.clear();
        params.put("d", GlobalPreferences.getUserDevice());
        params.put("p", GlobalPreferences.getUserDevicePwd());
    }

    /**
     * 获取用户信息(d,p,email)
     *
     * @param email
     * @param callback
     */
    public void getUserInfo(String email, StringCallback callback)
    {
        String url = getUrl(Command.GET_USER_INFO);
        Map<String, String> params = new HashMap<String, String>();
        setUserPrepareParams(params);
        params.put("email", email);
        // Returns at once; the response or error is delivered later to callback.
        OkHttpUtils.post().url(url).params(params).build().execute(callback);
    }


    /**
     * 设置用户信息(d,p,e,na,co,de,ti,av)
     *
     * @param email
     * @param avatarfile
     * @param userName
     * @param company
     * @param description
     * @param title
     * @param callback
     */
    public void setUserInfo(String email, File avatarfile, String userName, String company, String description, String title, Callback callback)
    {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = new HashMap<String, String>();
        setUserPrepareParams(params);
        // Nulls become empty strings so every text field is always sent, even when the caller has
        // no value for it.
        params.put("e", email == null ? "" : email);
        params.put("na", userName == null ? "" : userName);
        params.put("co", company == null ? "" : company);
        params.put("de", description == null ? "" : description);
        params.put("ti", title == null ? "" : title);

        PostFormBuilder formBuilder = OkHttpUtils.post();
        // The avatar goes as multipart file part "av" only when a file is given; otherwise only
        // the text fields are posted.
        if (avatarfile != null) {
            formBuilder.addFile("av", avatarfile.getName(), avatarfile);
        }
        formBuilder.url(url).params(params).build().execute(callback);

    }

    /**
     * 设置用户名(d,p,e,na)
     *
     * @param email
     * @param userName
     * @param callback
     */
    public void setUserName(String email, String userName, Callback callback)
    {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = new HashMap<String, String>();
        setUserPrepareParams(params);
        params.put("e", email);
        params.put("na", userName);
        OkHttpUtils.post().url(url).params(params).build().execute(callback);
    }

    /**
     * 设置用户头像(d,p,e,av)
     *
     * @param email
     * @param avatarFile
     * @param callback
     */
    public void setUserAvatar(String email, File avatarFile, Callback callback)
    {
        // Posts to the SET_USER_INFO URL with only the email and the avatar file; avatarFile must
        // be non-null because getName is called on it directly.
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = new HashMap<String, String>();
        setUserPrepareParams(params);
        params.put("e", email);

        PostFormBuilder formBuilder = OkHttpUtils.post();
        formBuilder.addFile("av", avatarFile.getName(), avatarFile);
        formBuilder.url(url).params(params).build().execute(callback);
    }

    /**
     * 上传用户信息
     *
     * @param email
     * @param av
     * @param callback
     */
    public void uploadUserInfo(String email, String av, StringCallback callback)
    {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = new HashMap<String, String>();
        setUserPrepareParams(params);
        params.put("e", email);
        // Here "av" is sent as a plain text value rather than as a file part.
        params.put("av", av);
        OkHttpUtils.post().url(url).params(params).build().execute(callback);
    }

    /**
     * 获取url
     *
     * @return 基础url
     */
    public static String getBase_Url()
    {
        // Resolved once and cached in a global field; every later call returns the cached host
        // without consulting the account again.
        if (GlobalConstants.VMAIL_BASE_URL == null) {
            Account account = AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount();
            // A default account must exist, since it is dereferenced unchecked; only its config
            // and API entry may be null, which selects the fallback host.
            if (account.getConfig() != null && account.getConfig().getVmailapi() != null) {
                GlobalConstants.VMAIL_BASE_URL = account.getConfig().getVmailapi().getHost();
            } else {
                GlobalConstants.VMAIL_BASE_URL = "https://www.mailhost.example";
            }
        }

        return GlobalConstants.VMAIL_BASE_URL;
    }
}

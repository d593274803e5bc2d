/*
 * Sends an account's contact and directory requests to the server through OkHttp in two styles. A
 * few methods make a blocking call and return the parsed JSON object, and most failures are
 * printed and give a null result. The rest fill a parameter map and pass it, with a code from
 * HttpUrls, to requestDataFromServer. That method adds paging values and starts an asynchronous
 * call through the inherited asynchronousRequestByType, and results and errors go to the
 * VmailCallBack. A single shared instance comes from getInstance.
 */
package com.net.eyou.contactdata.util.network;

import android.content.Context;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.http.BasicProtocol;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Protocol extends BasicProtocol {

    /**
     * Created on first use by getInstance and shared by every caller after that.
     */
    private static Protocol instance;

    /**
     * The host of the fixed-URL calls below, which build their URLs from it when they are made,
     * so that reassigning it points them at another host.
     */
    public static String BASE_URL = "https://mail.company.example";

    /**
     * Synchronized so two threads that call it for the first time at once can't each create an
     * instance.
     */
    public static synchronized Protocol getInstance() {
        if (instance == null) {
            instance = new Protocol();
        }

        return instance;
    }

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private Protocol() {
    }

    /**
     * Returns a new map for each request, holding the device id under d and the device password
     * under p, and the caller adds its own fields to it. The preferences are read on every call,
     * so a changed device credential applies to the next request.
     */
    private HashMap<String, String> prepareParams(){
        HashMap<String, String> params = new HashMap<>();
        String d = GlobalPreferences.getUserDevice();
        String p = GlobalPreferences.getUserDevicePwd();
        params.put("d", d);
        params.put("p", p);

        return params;
    }

    /** 联系人更新或同步 */
    public JSONObject contacts(String ver, List<String> contacts){
        // The contact list is serialized to a JSON string and sent as the single data field next
        // to the device credentials.
        String param = JsonCreater.createSyncContactsParam(contacts).toString();
        HashMap<String, String> params = prepareParams();
        params.put("data", param);

        PostFormBuilder builder = OkHttpUtils.post().url(BASE_URL + "/user/contacts");
        JSONObject result = null;
        try {
            // execute() blocks, so this has to run off the Android main thread. The body is
            // decoded as UTF-8, and any failure, including a body that is not JSON, is printed and
            // leaves the result null.
            Response response = builder.params(params).build().execute();
            result = new JSONObject(new String(response.body().bytes(),"utf-8"));
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public void request() {
        new Request.Builder().url("http://publicobject.com/helloworld.txt").build();
    }

    /** 获取企业信息列表 */
    public JSONObject fetch35EIS(Account account, Context context, String params) throws Exception{
        // The whole call is timed and its duration in milliseconds is logged under the tag xxx.
        long reqStartTime = System.currentTimeMillis();
        HashMap<String, String> p = this.prepareParams();
        PostFormBuilder builder = OkHttpUtils.post().url(BASE_URL + "/plugin/user/group/");
        // This runs outside the try, so a network failure reaches the caller as an exception. A
        // read or parse failure below is printed and returns null instead.
        Response response = builder.params(p).build().execute();
        InputStream istream = response.body().byteStream();
        ByteArrayOutputStream bos = null;
        JSONObject result = null;
        try {
            bos = new ByteArrayOutputStream();

            StringBuilder sb = new StringBuilder();
            // Reads with the platform default charset and joins lines with no separator. JSON
            // parsing tolerates this because line breaks between tokens are only whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String line = null;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = new JSONObject(sb.toString());
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs even when parsing fails. closeQuietly ignores a null stream and any error from
            // close.
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(istream);
        }
        long reqEndTime = System.currentTimeMillis();
        Log.d("xxx", "eis http request duration = " + (reqEndTime - reqStartTime));
        return result;
    }

    /**
     * Parses the body of a response the caller has already executed, joining lines the same way as
     * fetch35EIS. A read or parse error is printed and gives null.
     */
    public JSONObject fetchEyouEIS(Response response) throws Exception{
        InputStream istream = response.body().byteStream();
        JSONObject result = null;
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String line = null;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = new JSONObject(sb.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 91企业给35地址本发送验证请求 */
    public JSONObject check35(String email){
        // Posts to the same group path as fetch35EIS, with the email added to the device
        // credentials.
        HashMap<String, String> p = this.prepareParams();
        p.put("email", email);
        PostFormBuilder builder = OkHttpUtils.post().url(BASE_URL + "/plugin/user/group/");
        JSONObject result = null;
        try {
            Response response = builder.params(p).build().execute();
            result = new JSONObject(new String(response.body().bytes(),"utf-8"));
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 发送注册邀请邮件 */
    public JSONObject sendInvitationEmail(String e, String invites, String lang){
        // Adds the sender e, the invites string and the language to the device credentials. The
        // catch variable is named e1 because the parameter already uses e.
        HashMap<String, String> p = this.prepareParams();
        p.put("e", e);
        p.put("invites", invites);
        p.put("lang", lang);
        PostFormBuilder builder = OkHttpUtils.post().url(BASE_URL + "/chat/invite");
        JSONObject result = null;
        try {
            Response response = builder.params(p).build().execute();
            result = new JSONObject(new String(response.body().bytes(),"utf-8"));
        } catch (Exception e1){
            e1.printStackTrace();
        }
        return result;
    }


    // ###############################################以下是映射服务器的接口##################################################
    /**
     * 请求新的登陆密钥
     *
     * @param account
     *            用户帐户的信息
     * @param callback
     *            回调函数
     */
    public void requestToken(Account account, VmailCallBack callback) {
        // Password-grant token request built from the account's stored email and password.
        // requestDataFromServer adds nothing for GET_AUTH_TOKEN, so these four fields are all that
        // is sent.
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("grant_type", "password");
        map.put("client", "vmail");
        map.put("username", account.getEmail());
        map.put("password", account.getPassword());


        requestDataFromServer(account, HttpUrls.GET_AUTH_TOKEN, map, callback);
    }
    public void requestTokenforpassword(String username,String password, VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("grant_type", "password");
        map.put("client", "vmail");
        map.put("username", username);
        map.put("password", password);


        // With no account, the URL comes from the cached base URL. This works only after an
        // earlier call with an account has filled that cache. Otherwise the URL lookup throws, and
        // the callback's onError receives the error.
        requestDataFromServer(null, HttpUrls.GET_AUTH_TOKEN, map, callback);
    }
    /**
     * 请求延续登陆密钥的时间
     *
     * @param account
     *            用户帐户的信息
     * @param callback
     *            回调函数
     */
    public void extendToken(Account account, VmailCallBack callback) {
        // Has no fields of its own; the ping request carries only the account's stored token.
        requestDataFromServer(account, HttpUrls.GET_HEART_BEAT,
                new HashMap<String, String>(), callback);
    }

    /**
     * 获取应用程序的相应信息
     *
     * @param account
     *            用户帐户的信息
     * @param callback
     *            回调函数
     */
    public void getAppSetting(Account account, VmailCallBack callback) {
        // Passing null is allowed here because requestDataFromServer replaces a null map with an
        // empty one.
        requestDataFromServer(account, HttpUrls.GET_APP_SETTING, null, callback);
    }

    /**
     * 获取支持的域名的相关信息
     *
     * @param account
     *            用户帐户的信息
     * @param callback
     *            回调函数
     */
    public void getDomainList(Account account, VmailCallBack callback) {
        requestDataFromServer(account, HttpUrls.GET_DOMAIN_LIST, null, callback);
    }

    /**
     * 获取域名的企业信息列表
     *
     * @param account
     *            用户帐户的信息
     * @param domainKey
     *            设置的域名信息
     */
    public void getEisList(Account account, String domainKey,
                           VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("domain", domainKey);

        // For this code requestDataFromServer also sets pid to 0 and adds limit and offset, so
        // only the domain comes from here.
        requestDataFromServer(account, HttpUrls.GET_EIS_LIST, map, callback);
    }

    /**
     * 获取对应企业信息的群组列表
     *
     * @param account
     *            用户帐户信息
     * @param gid
     *            设置群组的企业ID
     * @param callback
     *            回调函数
     */
    public void getGroupList(Account account, String gid, VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("pid", gid);

        // gid is sent as pid to the same group endpoint as getEisList, but here pid is the
        // caller's id instead of 0.
        requestDataFromServer(account, HttpUrls.GET_GROUP_LIST, map, callback);
    }

    /**
     * 获取对应群组的用户列表
     *
     * @param account
     *            用户帐户信息
     * @param gid
     *            设置群组的企业ID
     * @param callback
     *            回调函数
     */
    public void getUserList(Account account, String gid, VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("pid", gid);

        // limit 1000 and offset 0 are added for this code, so only the first page of up to 1000
        // users is asked for.
        requestDataFromServer(account, HttpUrls.GET_USER_LIST, map, callback);
    }

    /**
     * 获取用户的自身信息
     *
     * @param account
     *            用户帐户的信息
     * @param callback
     *            回调函数
     */
    public void getSelfInfo(Account account, VmailCallBack callback) {
        requestDataFromServer(account, HttpUrls.GET_PERSONAL_INFO, null,
                callback);
    }

    /**
     * 获取用户列表信息
     *
     * @param account
     *            用户帐户信息
     * @param emailKey
     *            搜索的邮箱地址
     * @param callback
     *            回调函数
     */
    public void getUserInfo(Account account, String emailKey,
                            VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<>();

        // 设置相应的字段信息
        map.put("email", emailKey);

        // The email goes in the form map. getUser makes the same get_user query as a blocking
        // call, with the email in the URL.
        requestDataFromServer(account, HttpUrls.GET_USER_NIFO, map, callback);
    }


    /**
     * 获取联系人列表的信息
     *
     * @param account
     *            用户账户的信息
     * @param callback
     *            回调函数
     */
    public void getContactData(Account account, VmailCallBack callback) {
        requestDataFromServer(account, HttpUrls.GET_CONTACT_LIST, null,
                callback);
    }

    /**
     * 查询相应的群组信息
     *
     * @param account
     *            用户账户的信息
     * @param keyword
     *            搜索的关键字
     * @param callback
     *            回调函数
     */
    public void searchGroupLIst(Account account, String keyword,
                                VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("keyword", keyword);

        // Only the keyword is sent, because requestDataFromServer adds no paging values for this
        // code.
        requestDataFromServer(account, HttpUrls.SEARCH_GROUP_LIST, map, callback);
    }

    /**
     * 搜索用户信息
     *
     * @param account
     *            用户账户的信息
     * @param keyword
     *            搜索的关键字
     * @param type
     *            1: 按账号所在域名搜索, 2: 使用pid -1 搜索
     * @param callback
     *            回调函数
     */
    public void searchUserLIst(Account account, String keyword, int type,
                               VmailCallBack callback) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("keyword", keyword);

        switch (type) {
            case 1:
                // Type 1 sends the text after the first @ of the account email as the domain, for
                // example "name@host" gives "host". An email with no @ makes strArray[1] throw
                // here, before the try in requestDataFromServer, so the exception goes to the
                // caller and not to the callback.
                String[] strArray = account.getEmail().split("@");
                map.put("domain", strArray[1]);
                break;
            case 2:
                // Type 2 searches with pid -1 in place of a domain. Any other type sends the
                // keyword alone.
                map.put("pid", "-1");
                break;
            default:
                break;
        }

        requestDataFromServer(account, HttpUrls.SEARCH_USER_LIST, map,
                callback);
    }

    /**
     * 获取整个企业结构树
     *
     * @param account
     *            用户账户的信息
     * @param callback
     *            回调函数
     */
    public void getStructLIst(Account account, VmailCallBack callback) {
        requestDataFromServer(account, HttpUrls.GET_STRUCT_LIST, null, callback);
    }

    /**
     * 根据请求的序列码来发送相应的信息
     *
     * @param account
     *            发送请求的账号信息，里面包含了相应的服务器信息
     * @param methodId
     *            具体的http请求所对应的符号
     * @param params
     *            请求所对应的具体属性
     * @param callBack
     *            回调函数
     */
    @Override
    public void requestDataFromServer(Account account, int methodId,
                                      Map<String, String> params, VmailCallBack callBack) {
        // Callers may pass null for requests with no fields. A non-null map is changed in place by
        // the puts below.
        if (params == null) {
            params = new HashMap<String, String>();
        }

        // 统一处理分页操作
        switch (methodId) {
            // Contact list and heartbeat get no paging. Group, user and domain lists ask for up to
            // 1000 entries starting at offset 0.
            case HttpUrls.GET_CONTACT_LIST:
                break;
            case HttpUrls.GET_GROUP_LIST:
                params.put("limit", "1000");
                params.put("offset", "0");
                break;

            case HttpUrls.GET_EIS_LIST:
                // The enterprise list is the group endpoint at the top level, pid 0. This
                // overwrites any pid the caller had put in.
                params.put("pid", "0");
                params.put("limit", "1000");
                params.put("offset", "0");
                break;
            case HttpUrls.GET_USER_LIST:
                params.put("limit", "1000");
                params.put("offset", "0");
                break;
            case HttpUrls.GET_DOMAIN_LIST:
                params.put("limit", "1000");
                params.put("offset", "0");
                break;
            case HttpUrls.GET_HEART_BEAT:
                break;
            default:
                break;
        }

        try {

            // 请求类型 1 用于获取token, 0 用于带token的请求; 请求ID为 10000 + methodId
            if (methodId == HttpUrls.GET_AUTH_TOKEN) {
                // Example: the token request, code 0, goes out as type 1 with ID 10000 and the
                // string "0" in the place where other requests pass the stored token.
                asynchronousRequestByType(1, "0",
                        HttpUrls.getRequestUrl(methodId, account), 10000
                                + methodId, params, callBack);
            } else {
                // All other requests read the stored token from the account, so a null account
                // fails here, and the callback gets the error.
                asynchronousRequestByType(0, account
                                .getToken("token"),
                        HttpUrls.getRequestUrl(methodId, account), 10000
                                + methodId, params, callBack);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reports the same ID the request would have used, so the callback can tell which
            // request failed. The response argument is null because nothing was received.
            callBack.onError(null, ex, 10000 + methodId);
        }
    }
    /**
     * Blocking GET for one user. It reads the server URL from this account rather than from the
     * cached base, URL-encodes the email as UTF-8, and sends the static Account.token in an oauth
     * Authorization header. String.valueOf turns a null email into the text "null". Failures
     * inside the try are printed and return null.
     */
    public JSONObject getUser(String email,Account account){
        JSONObject jsonObject=null;
        String serverUrl = account.getmServerUrl();
        try{
            String url = serverUrl+ "/plugin/user/jsonapi/?q=get_user&email="+URLEncoder.encode(String.valueOf(email), "utf-8");
            GetBuilder builder = OkHttpUtils.get().url(url);
            Response response = builder.addHeader("Authorization", "oauth oauth_token=\"" + Account.token + "\"").build().execute();
            jsonObject = new JSONObject(new String(response.body().bytes(),"utf-8"));
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

}

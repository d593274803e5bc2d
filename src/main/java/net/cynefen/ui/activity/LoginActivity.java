/*
 * Logs a mail account in. login takes a host from the bundled raw config, or none, and
 * validateServerUrl probes candidate URLs on a worker thread before getTokenFromServer asks that
 * server for a token. With a token, the profile is fetched, then app settings, whose server map
 * feeds mailLogin. Without a token, defaultMailLogin uses locally looked-up IMAP/SMTP settings.
 * Every path ends in loginSuccess, which opens MainActivity and finishes, or in loginFail, which
 * can open a manual server-settings screen whose result re-enters validateServerUrl with mAccount
 * as the shared account in flight.
 */
package net.cynefen.ui.activity;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.net.eyou.contactdata.util.GsonUtils;
import com.net.eyou.contactdata.util.network.Protocol;
import com.umeng.analytics.MobclickAgent;

import eyou.net.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cynefen.AppHelper;
import net.cynefen.LoginHelper;
import net.cynefen.R;
import net.cynefen.RawJsonUtils;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.account.ui.activity.AccountLoginActivity;
import net.cynefen.ares.chat.util.TimeUtils;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAccountBean;
import net.cynefen.ares.mail.model.MailServerSetting;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AccountLoginActivity {
    /**
     * The account being logged in; login sets it, the probing threads and network callbacks change
     * it, and loginSuccess and onActivityResult read it again.
     */
    private Account mAccount;

    /**
     * Visible accounts loaded in initView; cleanUserInfo removes the switched-out account here and
     * picks the next default from what remains.
     */
    private List<Account> mAccounts = new ArrayList<>();

    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    private MaterialDialog mMaterialProgressDialog;
    /**
     * Set to MAIL_LOGIN each time login starts.
     */
    private int mLoginType;
    private PopupWindow popupWindow;

    /**
     * UUID of the default account when the activity opened in change-account mode; cleanUserInfo
     * compares it to choose the new default.
     */
    private String mDefaultAccountUuid;

    /**
     * Intent extra key; a true value puts the activity in change-account mode.
     */
    private static String ISSHOW_CHANGE = "change_account";
    /**
     * Request code for the server-settings screen, checked again in onActivityResult.
     */
    private static int REQUEST_CONDE_SERVER_SETTING = 1001;
    private MailManager mMailManager;


    private AccountManager mAccountManager;
    /**
     * Copied from the intent in initView; loginSuccess also uses it to choose which MainActivity
     * entry to open.
     */
    private Boolean isShowChange;

    /**
     * Loads the visible accounts and the current default. In change-account mode the toolbar is
     * hidden and the default account is removed up front through cleanUserInfo, so the user logs
     * in afresh; otherwise the toolbar stays visible.
     */
    @Override
    public void initView() {
        super.initView();
        this.mAccountManager = AccountManager.getInstance(getApplicationContext());
        mAccounts = mAccountManager.getShowAccounts();
        mAccount = AppHelper.isHaveDefalutAccount(this);
        isShowChange = getIntent().getBooleanExtra(ISSHOW_CHANGE, false);
        if (isShowChange) {
            mToolbar.setVisibility(View.GONE);
            if (mAccount != null) {
                // Recorded before cleanUserInfo runs. Because it equals mAccount's UUID at this
                // point, cleanUserInfo makes the first remaining account the default.
                mDefaultAccountUuid = mAccount.getUuid();
                cleanUserInfo();
            }

        } else {
            mToolbar.setVisibility(View.VISIBLE);
        }
        initTitleView();
        initSelectEmailAutoCompleteTvData();
    }

    /**
     * Builds the non-cancelable progress dialog that login and onActivityResult show and that
     * loginFail and onDestroy dismiss; it has to exist before login is called.
     */
    @Override
    public void initData() {
        super.initData();
        mMailManager = MailManager.getInstance(this);

        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(LoginActivity.this,
                getString(R.string.logining), true);
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
        mMaterialProgressDialog.setCancelable(false);
    }


    /**
     * Tears mAccount down in a fixed order: the mail connection, the push registration, the stored
     * account and the in-memory list entry, and then it reassigns the default account. Push is
     * deleted only when a push token exists and the account has new-mail notification turned on.
     */
    private void cleanUserInfo() {
        //1,断开连接
        MailManager.getInstance(getApplicationContext()).delMail(mAccount.getEmail());

        //2,删除推送
        if (!StringUtils.isEmpty(GlobalPreferences.getPushToken()) && mAccount.isReceiveNewNotify()) {
            PushManager.getInstance(getApplicationContext()).deletePush(mAccount.getEmail());
        }
        //3,删除本地邮箱账户
        mAccountManager.deleteAccount( mAccount);

        mAccounts.remove(mAccount);

        //4,设置默认账户
        if (mAccounts.size() > 0) {

            if(mDefaultAccountUuid.equals(mAccount.getUuid()))
            {
                mAccountManager.setDefaultAccount(mAccounts.get(0));
            }else{
                mAccountManager.setDefaultAccount(mDefaultAccountUuid);
            }

        } else {

            // With no accounts left, initHideAccount2Default is called instead of choosing a
            // default.
            mAccountManager.initHideAccount2Default();
        }

    }


    /**
     * Starts a login: it shows the progress dialog and reads the email_default_config raw JSON. An
     * mserver_url entry there is used as a fixed host; without one, validateServerUrl derives the
     * host from the account.
     */
    @Override
    public void login(Account account) {
        this.mAccount = account;
        String token = GlobalPreferences.getUserDevice();
        if (StringUtils.isEmpty(token)) {
        }
        mMaterialProgressDialog.show();
        mLoginType = MAIL_LOGIN;

        JsonObject jsonObject = RawJsonUtils.get(MailChatApplication.getInstance(), R.raw.email_default_config);
        if (jsonObject.has("mserver_url")) {
            validateServerUrl(mAccount, jsonObject.get("mserver_url").getAsString());

        } else {
            validateServerUrl(mAccount, null);

        }
    }

    /**
     * 探测服务器地址（先 https 后 http），设置到账户后请求 token；
     * 未指定 host 时依次尝试本地配置和由邮箱域名推出的地址。
     */
    private void validateServerUrl(final Account admount, String host) {

        // With a given host, only HTTPS is probed; if that check fails, HTTP is set without a
        // check, so getTokenFromServer always runs. Each branch probes on a new thread so that the
        // blocking checks stay off the caller's thread.
        if (host != null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    if (LoginHelper.fetchServerUrlActive("https://" + host)) {
                        admount.setmServerUrl("https://" + host);
                    } else {
                        admount.setmServerUrl("http://" + host);

                    }
                    getTokenFromServer(admount);
                }
            }.start();
        } else {
            // With no host, a locally known server setting for the account is tried first, and its
            // IMAP host is probed the same way.
            final MailServerSetting imapSetting = LoginHelper.fetchLocalServerSetting(admount);
            if (imapSetting != null) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (LoginHelper.fetchServerUrlActive("https://" + imapSetting.imap.host)) {
                            admount.setmServerUrl("https://" + imapSetting.imap.host);
                        } else {
                            admount.setmServerUrl("http://" + imapSetting.imap.host);

                        }
                        getTokenFromServer(admount);
                    }
                }.start();
            } else {
                final String domain = admount.getEmail().split("@")[1];
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (domain.contains("mail") && LoginHelper.fetchServerUrlActive("https://" + domain)) {
                            admount.setmServerUrl("https://" + domain);

                        } else if (domain.contains("mail") && LoginHelper.fetchServerUrlActive("http://" + domain)) {
                            admount.setmServerUrl("http://" + domain);

                        } else if (LoginHelper.fetchServerUrlActive("https://mail." + domain)) {
                            admount.setmServerUrl("https://mail." + domain);

                        } else if (LoginHelper.fetchServerUrlActive("http://mail." + domain)) {
                            admount.setmServerUrl("http://mail." + domain);

                        } else if (LoginHelper.fetchServerUrlActive("https://email." + domain)) {
                            admount.setmServerUrl("https://email." + domain);

                        } else if (LoginHelper.fetchServerUrlActive("http://email." + domain)) {
                            admount.setmServerUrl("http://email." + domain);

                        }
                        // Fails the login without any token request when no candidate answered and
                        // the account holds no server URL.
                        if (admount.getmServerUrl() != null) {
                            getTokenFromServer(admount);
                        } else {
                            MailAccountBean bean = new MailAccountBean(admount);
                            loginFail(bean);
                        }
                    }
                }.start();
            }

        }

    }

    /**
     * token请求，根据token判断是否本地登录或服务器登录
     *
     * @param account
     */
    private void getTokenFromServer(final Account account) {
        // Sets the probed URL as the global EMAIL_BASE_URL before the token request is sent.
        GlobalConstants.EMAIL_BASE_URL = account.getmServerUrl();
        Protocol.getInstance().requestToken(account, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                String result = new String(response.body().bytes(), "utf-8");
                JSONObject json = new JSONObject(result);
                // A body without a "token" key makes getString throw, which sends the flow to
                // defaultMailLogin with isToken false. With a token, the profile and struct-list
                // requests start side by side, and only the profile chain leads on to the mail
                // login.
                try {
                    String token = json.getString("token");
                    if(token!=null) {
                        account.setToken(token);
                        account.setIsToken(true);
                        getPersonalInfo(account);
                        getStructList(account);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    defaultMailLogin(account);
                    account.setIsToken(false);
                }
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // An error message containing 401 ends the attempt with a toast and no fallback;
                // any other failure falls back to defaultMailLogin.
                if(e.getMessage().contains("401"))
                {
                    mMaterialProgressDialog.dismiss();
                    ToastUtil.toast(R.string.toast_login_failed);
                }else{
                    defaultMailLogin(account);
                    account.setIsToken(false);
                }
            }

            // All the work happens in parseNetworkResponse, which returns null, so nothing is left
            // to do here.
            @Override
            public void onResponse(Object response, int id) {

            }
        });

    }

    /**
     * Reached after the profile request, whatever its outcome. The response's server_map becomes
     * ConfigItems, which are stored in ServerConfig and attached to the account. An IMAP port of
     * 993 makes the first mailLogin attempt retryable on port 143; a failed request logs in with
     * no retry.
     */
    private void getAppSetting(final Account account) {

        Protocol.getInstance().getAppSetting( account, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                String result = new String(response.body().bytes(), "utf-8");
                JSONObject json = new JSONObject(result);
                JSONObject serverMap = json.getJSONObject("server_map");
                MLog.i("ServerConfig>>>>>",serverMap.toString());
                ServerConfig s = ServerConfig.getInstance();
                s.SetServerConfig(convertResultToConfig(serverMap));
                account.setConfig(s);
                if(s.getImap().getPort()==993) {
                    mailLogin(account, true);
                }else{
                    mailLogin(account, false);

                }
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                    mailLogin(account, false);

            }

            @Override
            public void onResponse(Object response, int id) {

            }
        });


    }

    /**
     * Fetches the profile under "info" and copies the name and feature flags onto the account;
     * has_clouddisk is optional and defaults to "0". Success, a missing field and a network error
     * all continue to getAppSetting, so the login never stops here.
     */
    private void getPersonalInfo(final Account account)
    {

        Protocol.getInstance().getSelfInfo(account,new VmailCallBack<JSONObject>() {
            @Override
            public JSONObject parseNetworkResponse(Response response, int id) throws Exception {

                String result = new String(response.body().bytes(),"utf-8");
                JSONObject jsonRoot = new JSONObject(result);
                JSONObject jsonObject = jsonRoot.getJSONObject("info");

                return jsonObject;

            }


            @Override
            public void onResponse(JSONObject json, int id) {
                try {

                    account.setNickName(json.getString("real_name"));
                    account.setMailrecall(json.getString("has_mailrecall"));
                    account.setHas_carddav(json.getString("has_carddav"));
                    account.setHas_caldav(json.getString("has_caldav"));
                    if(json.has("has_clouddisk")){
                        account.setIsDiskModule(json.getString("has_clouddisk"));
                    }else{
                        account.setIsDiskModule("0");
                    }
                    MLog.i("getPersonalInfo>>>>>",json.toString());
                    getAppSetting(account);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getAppSetting(account);
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                getAppSetting(account);
            }
        });

    }

    /**
     * Runs alongside the profile chain and does not hold up the login. On success the list is
     * parsed with Gson, and each item's id is set to its position (three items get ids 0, 1 and 2)
     * before the list is stored on the account. Errors are ignored.
     */
    public void getStructList(final Account  account) {
        Protocol.getInstance().getStructLIst(account, new VmailCallBack<List<StructEvent>>() {
            @Override
            public List<StructEvent> parseNetworkResponse(Response response, int id) throws Exception {
                if (response.isSuccessful()) {
                    return GsonUtils.convertList(response.body().string(), new TypeToken<List<StructEvent>>() {
                    });
                } else {
                    return null;
                }
            }

            @Override
            public void onResponse(List<StructEvent> response, int id) {

                for (int i = 0; i < response.size(); i++) {
                    response.get(i).setId(i);
                }
                account.setItems(response);

            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }
        });

    }

    /**
     * [imap] => Array
     (
     [0] => ssl://imap.21cn.com:993/ssl
     [1] => imap.21cn.com:993/ssl
     [2] => imap.21cn.com:143
     )
     [smtp] => Array
     (
     [0] => ssl://smtp.21cn.com:465
     [1] => smtp.21cn.com:25
     )
     )
     */
    private Map<String, ConfigItem> convertResultToConfig(JSONObject json) {
        Map<String, ConfigItem> configItem = new HashMap<>();
        try {
            // Only the first URL in each key's array is used, and empty arrays add no entry. Any
            // exception stops the loop, and the entries built so far are returned.
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next().toString();
                JSONArray jsonArray = json.getJSONArray(key) ;
                JSONObject jsonValue = new JSONObject();
                if (jsonArray != null && jsonArray.length() > 0) {

                    String url = jsonArray.getString(0);
                    String[] params= null;
                    if(url!=null && url.contains("ssl"))
                    {
                        params = url.replace("ssl://", "").split("/")[0].split(":");
                        jsonValue.put("ssl",2);
                    }else if(url.contains("http")){
                        params = new String[]{url};
                        jsonValue.put("ssl",0);
                    }else if(url!=null){
                        params = url.split(":");
                        jsonValue.put("ssl",0);
                    }

                    // Split results of any other length add no host or port, but a ConfigItem
                    // holding only ssl is still stored.
                    switch(params.length) {
                        case 2:
                            jsonValue.put("host", params[0]);
                            jsonValue.put("port", params[1]);
                            break;
                        case 1:
                            jsonValue.put("host", params[0]);
                            jsonValue.put("port", "0");
                            break;
                    }
                    configItem.put(key, new ConfigItem(jsonValue));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
       return configItem;



    }

    /**
     * Fallback login without a server token. LoginHelper looks up the IMAP/SMTP settings only when
     * the account carries no config, so settings entered on the server-settings screen are kept.
     */
    private void defaultMailLogin(final Account account) {
        mMailManager.login(account, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccount) {
                if(account.getConfig() ==null) {
                    LoginHelper.fetchServerSetting(mailAccount);
                }
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccount) {
                loginSuccess(mailAccount);
            }

            @Override
            public void onLoginFail(MailAccount mailAccount) {
                loginFail(mailAccount);
            }
        });
    }

    /**
     * Logs in with the server-provided config, and looks the settings up locally when the token is
     * empty or no config exists. When isServerConfig is true, a failure retries once on the same
     * IMAP host with port 143 and security 0. The retry passes false, so a second failure reaches
     * loginFail.
     */
    private void mailLogin(final Account account,final boolean isServerConfig) {
        mMailManager.login(account, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccount) {
                if(StringUtils.isEmpty(account.getToken("token")) || account.getConfig() ==null) {
                    LoginHelper.fetchServerSetting(mailAccount);
                }
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccount) {
                loginSuccess(mailAccount);
            }

            @Override
            public void onLoginFail(MailAccount mailAccount) {

                if(isServerConfig)
                {
                    ConfigItem  imap = new ConfigItem(account.getConfig().getImap().getHost(),143,0);
                    ServerConfig s = ServerConfig.getInstance();
                    s.setImap(imap);
                    account.setConfig(s);
                    mailLogin(account,false);
                }else {
                    loginFail(mailAccount);

                }
            }
        });
    }

    /**
     * Copies the mail account's server URL back onto mAccount only when it contains "http", so any
     * other value leaves the probed URL in place. It then records the login through LoginHelper,
     * opens MainActivity through the change-account or add-account entry according to
     * isShowChange, and finishes this activity.
     */
    private void loginSuccess(MailAccount mailAccount) {
        List<MailAccountBean> accountList = new ArrayList<>();
        String url = mailAccount.getServerUrl();
        if(url!=null && url.contains("http"))
        mAccount.setmServerUrl(url);
        mAccount.setDataList(this);
        LoginHelper.accountLoginSuccess(mailAccount, mAccount);


        if (isShowChange) {
            MainActivity.actionMain(this, true);
        } else {
            MainActivity.actionMainforadd(this, true);
        }
        Log.i("MailChat","loginSuccessTime == > " + TimeUtils.DateFormatYMDHMSSSS.format(new Date(System.currentTimeMillis())));
        finish();
    }

    /**
     * Called from worker threads and network callbacks, so the dialog is built inside
     * runOnUiThread. It shows MailManager's current main tip and validation error. With a network
     * connection, the second button opens the server-settings screen for manual entry; without
     * one, it opens the system network settings.
     */
    private void loginFail(final MailAccount mailAccountLoginTemp)
    {
        mMaterialProgressDialog.dismiss();
        String emailstring = mailAccountLoginTemp.getEmail();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                View contentView = inflater.inflate(R.layout.dialog_login, null);
                TextView mainTipTv = (TextView) contentView.findViewById(R.id.main_tip_tv);
                TextView neteaseTipTv = (TextView) contentView.findViewById(R.id.netease_tip_tv);
                TextView errorLogTv = (TextView) contentView.findViewById(R.id.error_log_tv);
                mainTipTv.setText(mMailManager.getCurrentLoginMainTip());
                neteaseTipTv.setVisibility(View.GONE);
                errorLogTv.setText(mMailManager.getCurrentValidateError());

                MaterialDialog tempdiaolog;
                if (NetUtil.isActive(LoginActivity.this)) {
                    tempdiaolog = new MaterialDialog.Builder(LoginActivity.this)
                            .title(getString(R.string.dialog_login_failed_title))
                            .customView(contentView, true)
                            .positiveText(getString(R.string.sure))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getString(R.string.setting_server_setting))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    customServerSetting(mailAccountLoginTemp);
                                }
                            })
                            .build();

                } else {
                    tempdiaolog = new MaterialDialog.Builder(LoginActivity.this)
                            .title(getString(R.string.dialog_login_failed_title))
                            .customView(contentView, true)
                            .positiveText(getString(R.string.sure))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getString(R.string.item_net_err_button))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    NetUtil.showSystemSettingView(LoginActivity.this);
                                }
                            })
                            .build();

                }
                MaterialDialog dialog = tempdiaolog;
                dialog.setCancelable(true);
                dialog.show();
            }
        });
    }

    /**
     * Records a login_help analytics event, then passes the typed email to
     * LoginHelper.loginHelper.
     */
    public void  loginHelp()
    {
        MobclickAgent.onEvent(this,"login_help");
        LoginHelper.loginHelper(this, mEmailView.getText().toString());

    }
    /**
     * Prefills the mail account with the local default setting for its domain (the text after
     * '@'), when one exists. It then passes the email, user, password and the IMAP/SMTP host, port
     * and security to ServerSettingActivity; the result comes back to onActivityResult.
     */
    private void customServerSetting(MailAccount mailAccount) {
        Intent intent = new Intent(this, ServerSettingActivity.class);
        MailServerSetting imapSetting = LoginHelper.getLocalDefaultSetting(mailAccount.getEmail().split("@")[1]);
        if (imapSetting != null) {
            mailAccount.setImap(imapSetting.imap.host, mailAccount.getEmail(), imapSetting.imap.port, MailAccount.Security.parseValue(imapSetting.imap.security));
            mailAccount.setSmtp(imapSetting.smtp.host, mailAccount.getEmail(), imapSetting.smtp.port, MailAccount.Security.parseValue(imapSetting.smtp.security));
        }

        intent.setAction(ServerSettingActivity.INTENT_ACTION_LOGIN_SERVER_SETTING);
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_EMAIL, mailAccount.getEmail());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_ACCOUNT, mailAccount.getImapUser());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_PASSWORD, mailAccount.getPassword());

        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_HOST, mailAccount
                .getImapServer());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_PORT, mailAccount
                .getImapPort());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_SECURITY, mailAccount
                .getImapSecurity().getValue());

        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_HOST, mailAccount
                .getSmtpServer());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_PORT, mailAccount
                .getSmtpPort());
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_SECURITY, mailAccount
                .getSmtpSecurity().getValue());

        startActivityForResult(intent, REQUEST_CONDE_SERVER_SETTING);
    }

    /**
     * Restarts the login with the settings returned from ServerSettingActivity. Missing ports
     * default to 993 for IMAP and 465 for SMTP, with security 2 for both. The IMAP user name
     * becomes the account email. The new config is attached before validateServerUrl probes the
     * IMAP host and reruns the token flow; if that flow falls back to defaultMailLogin, the
     * non-null config keeps the entered settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CONDE_SERVER_SETTING) {

            if (data != null) {
                String imapServer = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_HOST);
                String imapUser = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_USERNAME);
                String imapPassword = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_PASSWORD);
                int imapPort = data.getIntExtra(
                        ServerSettingActivity.EXTRA_KEY_IMAP_PORT, 993);
                int imapSecurity = data.getIntExtra(
                        ServerSettingActivity.EXTRA_KEY_IMAP_SECURITY,
                        2);

                String smtpServer = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_HOST);
                String smtpUser = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_USERNAME);
                String smtpPassword = data
                        .getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_PASSWORD);
                int smtpPort = data.getIntExtra(
                        ServerSettingActivity.EXTRA_KEY_SMTP_PORT, 465);
                int smtpSecurity = data.getIntExtra(
                        ServerSettingActivity.EXTRA_KEY_SMTP_SECURITY,
                        2);

                mMaterialProgressDialog.show();
                //login
                mAccount.setEmail(imapUser);
                mAccount.setPassword(imapPassword);
                ConfigItem imap = new ConfigItem(imapServer,imapPort,imapSecurity);
                ConfigItem smtp = new ConfigItem(smtpServer,smtpPort,smtpSecurity);
                ServerConfig s = ServerConfig.getInstance();
                s.setImap(imap);
                s.setSmtp(smtp);
                mAccount.setConfig(s);
                validateServerUrl(mAccount, imapServer);
            }
        }
    }

    /**
     * Dismisses the progress dialog so it does not stay attached to a window that is being
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (mMaterialProgressDialog != null) {
            mMaterialProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

/*
 * Acts as the launch screen: it gets storage and phone-state permissions, cleans up stored account
 * data, then after a short delay sends the user to the main screen or to login. Control moves from
 * onStart, or from the permission and settings callbacks, into pendingToNext. That schedules
 * actionJoin on mMyHandler. If the default account uses a token, the token is extended first, and
 * then personal info is fetched before MainActivity opens. When extension fails, a password dialog
 * asks for a new token; cancelling it deletes the account's local data and returns to login.
 */
package net.cynefen.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.net.eyou.contactdata.util.GsonUtils;
import com.net.eyou.contactdata.util.network.Protocol;
import com.umeng.analytics.MobclickAgent;
import com.wenld.downloadutils.DownloadUtils;

import eyou.net.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.AppHelper;
import net.cynefen.LoginHelper;
import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.log.XlogApi;
import net.cynefen.ares.framework.permissions.PermissionsManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.InputDialog;
import net.cynefen.ares.framework.util.PermissionsUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ecloud.utils.OpenFileTypeUtil;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_PERMISSION = 100;

    protected ImageView mBgImageView;
    private AccountManager mAccountManager;
    /**
     * Used only to post the delayed start of actionJoin, so pending posts can be cleared in one
     * call.
     */
    private MyHandler mMyHandler = new MyHandler();
    /**
     * Passed to normalDelay, which multiplies it by 1000, so 1 means a 1000 ms wait.
     */
    private final int MIM_STAY_DURATION = 1;//单位：秒
    private List<Account> mAccounts;
    private String mDefaultAccountUuid;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private final long CHECK_USER_AUTH_DURATION = 24 * 60 * 60 * 1000;
    private final int HANDLER_ACTION_MAIN = 0;
    private final int HANDLER_ACTION_LOGIN = 1;
    private ChatController mChatController;
    private boolean isShowMyPermissionsDialog = false;

    private long recLen = 1;
    private Button timeBt;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, another activity of the task already
        // lies beneath it, so the screen closes at once instead of running the launch flow again.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // The window feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_welcome);
        initView();
        initData();
        setListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library can track when this screen
        // is visible.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runtime permission checks exist only from API 23. On older versions the permissions are
        // granted at install, so the flow goes straight on.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // Only missing permissions are requested. If none are missing, the flow continues
            // without a system prompt, and the answer arrives in onRequestPermissionsResult.
            if (permissions.size() > 0) {
                this.requestPermissions(permissions.toArray(new String[]{}), REQUEST_CODE_PERMISSION);
            } else {
                pendingToNext();
            }
        } else {
            pendingToNext();
        }
    }

    /**
     * Storage is the permission the flow cannot do without; phone-state access is not checked
     * here.
     */
    protected boolean isHaveSdcardPermissions() {
        PermissionsManager mPermissionsManager = PermissionsManager.getInstance();
        return mPermissionsManager.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The return from the system settings page; the flow only continues if
        // storage access is now granted, otherwise the screen stays put.
        if (requestCode == PermissionsUtil.REQUEST_APP_SETTINGS) {//通过系统设置页面申请成功
            if (isHaveSdcardPermissions()) {
                ToastUtil.showToast(this, getString(R.string.have_sdcard_permissions));
                pendingToNext();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds no message handling of its own; it exists to run posted Runnables on the thread that
     * created it.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public void initView() {
        mBgImageView = findViewById(R.id.welcome_bg);
        timeBt = findViewById(R.id.bt_time);
        // Alpha runs from 0 to 255, so 122 leaves the button background about half transparent.
        timeBt.getBackground().setAlpha(122);
    }

    public void initData() {
        // Clearing old pushes comes before the accounts are loaded, so it runs whichever path is
        // taken next.
        clearOldPush();
        AccountManager accountManager = AccountManager.getInstance(this);
        List<Account> allAccount = accountManager.getAccounts();
        if (allAccount!=null &&allAccount.size() > 0) {
            for (Account mAccount : allAccount) {
                String str = mAccount.getAvatar();
                if (str != null && str.startsWith("http")){
                    String strtemp = str.split("_")[0];
                    str = strtemp.substring(strtemp.lastIndexOf("/"), strtemp.length());
                    str = "avatar" + str;
                    mAccount.setAvatar(str);
                }
                str = mAccount.getAvatar();
                // Collapses each double slash to one, so a stored "avatar//abc" becomes
                // "avatar/abc".
                if (str != null && str.contains("//")){
                    str = str.replace("//", "/");
                    mAccount.setAvatar(str);
                }
            }
        }

        accountManager.loadAccounts();
        mAccountManager = AccountManager.getInstance(this);
        mAccounts = mAccountManager.getShowAccounts();
        // The default account is read only when at least one account is shown. With none,
        // mDefaultAccountUuid stays null.
        if (mAccounts.size() != 0) {
            Account defaultAccount = mAccountManager.getDefaultAccount();
            mDefaultAccountUuid = defaultAccount.getUuid();
        }
    }

    public void setListener() {
        timeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recLen = 0;
            }
        });
    }

    private void pendingToNext() {
        // The log system is started at most once, even when pendingToNext runs again on a later
        // onStart or after the settings page.
        if (!XlogApi.isStarted) {
            XlogApi.startXlog(this, false);
        }
         normalDelay(MIM_STAY_DURATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {

            // Every answer must be granted for the request to count as fully successful.
            boolean isPermissionOk = true;
            //判断各项权限是否被授权
            for (int item : grantResults) {
                if (item != PackageManager.PERMISSION_GRANTED) {
                    isPermissionOk = false;
                    break;
                }
            }
            if (isPermissionOk) {
                pendingToNext();
            } else {
                // If only phone state was denied but storage is held, the flow still continues.
                // Without storage, a dialog points the user to system settings, and
                // onActivityResult handles the return.
                if (isHaveSdcardPermissions()) {
                    pendingToNext();
                } else {
                    PermissionsUtil.showAskSdcardPermissionsDialog(this, null, true);
                }
            }
        }
    }

        private void normalDelay(int duration) {
            // Any earlier scheduled start is removed first. Repeated calls from onStart or the
            // permission callbacks therefore leave only one pending actionJoin.
            mMyHandler.removeCallbacksAndMessages(null);
            mMyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionJoin();
                }
            }, duration * 1000);
        }

        private void actionJoin() {
        // A null result means no default account exists, so the user goes to login with a fixed
        // domain string and this screen closes.
        Account mMailAccount = AppHelper.isHaveDefalutAccount(this);
        if (mMailAccount != null) {
            // Token-based accounts must have their token extended before the main screen opens;
            // other accounts go straight there.
            boolean is_token = mMailAccount.getIsToken();
            if (is_token) {
                getToken(mMailAccount);
            } else {
                actionMain();
            }
        } else {
            LoginHelper.actionLogin(WelcomeActivity.this, "enterprise.com", true);
            finish();
        }
    }

    private void getPersonalInfo(final Account mAccount) {
        Protocol.getInstance().getSelfInfo(mAccount, new VmailCallBack<JSONObject>() {
            @Override
            public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
                // The body is read as UTF-8, and only the nested "info" object is handed to
                // onResponse.
                String data = new String(response.body().bytes(), "utf-8");
                JSONObject jsonObject = new JSONObject(data);
                jsonObject = jsonObject.getJSONObject("info");
                return jsonObject;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed info request still continues to the main screen, keeping the account's
                // existing values.
                actionMain();
            }

            @Override
            public void onResponse(JSONObject jsonObject, int id) {
                try {
                    mAccount.setNickName(jsonObject.getString("real_name"));
                    mAccount.setMailrecall(jsonObject.getString("has_mailrecall"));
                    mAccount.setHas_carddav(jsonObject.getString("has_carddav"));
                    mAccount.setHas_caldav(jsonObject.getString("has_caldav"));
                    // When has_clouddisk is missing, the disk module flag defaults to "0"; the
                    // other keys are read with getString and must be present.
                    if (jsonObject.has("has_clouddisk"))
                        mAccount.setIsDiskModule(jsonObject.getString("has_clouddisk"));
                    else mAccount.setIsDiskModule("0");
                    MLog.i("getPersonalInfo>>>>>", jsonObject.toString());
                    actionMain();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getStructList(final Account mAccount) {
        Protocol.getInstance().getStructLIst(mAccount, new VmailCallBack<List<StructEvent>>() {

            @Override
            public List<StructEvent> parseNetworkResponse(Response response, int id) throws Exception {
                // A non-successful HTTP status yields null instead of a parsed list.
                if (response.isSuccessful()) {
                    return GsonUtils.convertList(response.body().string(), new TypeToken<List<StructEvent>>() {
                    });
                }
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(List<StructEvent> events, int id) {
                //按顺序构造id
                for (int i = 0; i < events.size(); i++) {
                    events.get(i).setId(i);
                }
                mAccount.setItems(events);
            }
        });
    }

    private void actionMain() {
        // The launch screen is finished after starting MainActivity, so Back does not return to
        // it.
        MainActivity.actionMain(WelcomeActivity.this, false);
        finish();
    }

    private void getToken(final Account mAccount) {
        Protocol.getInstance().extendToken(mAccount, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                // The response body is read and discarded. Success here only means the extension
                // call completed.
                new String(response.body().bytes(),
                        "utf-8");
                Log.v("result", "token延时");
                return null;
            }

            @Override
            public void onResponse(Object response, int id) {
                // Both requests start without waiting for each other. The main screen opens when
                // the personal-info request finishes, whether or not the structure list has
                // arrived.
                getStructList(mAccount);
                getPersonalInfo(mAccount);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // The dialog is built inside runOnUiThread, so UI work happens on the main thread
                // wherever the callback runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled by the user and does not close by itself.
                        // It stays open until confirm leads to a request or cancel is pressed.
                        InputDialog.Builder ibuilder = (InputDialog.Builder) new InputDialog.Builder(WelcomeActivity.this)
                                .setTitle("登录有效期已过")
                                .setcont("请输入" + mAccount.getEmail() + "账号的密码以重新登录")
                                .setHint("请输入密码")
                                .setType("pass")
                                .setConfirm(getString(R.string.disk_sure))
                                .setCancel(getString(R.string.disk_cancel))
                                .setAutoDismiss(false)
                                .setCancelable(false);
                        ibuilder.setListener(new InputDialog.OnListener() {

                            @Override
                            public void onConfirm(Dialog dialog, String content) {
                                // An empty entry only shows a toast and keeps the dialog open for
                                // another try.
                                if ("".equals(content) || content == null) {
                                    ToastUtil.showToast(WelcomeActivity.this, "密码不能为空");
                                } else {
                                    getuserToken(mAccount.getEmail(), content, dialog,mAccount);//身份校验
                                }
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                                // Cancelling gives up on this account: its local data is removed
                                // and the login screen opens.
                                cleaninfo(mAccount);
                            }

                        }).show();

                    }
                });

            }
        });
    }

    private void cleaninfo(Account mAccount) {
        // The email is read before deleteAccount runs, because every cleanup step below is keyed
        // by it.
        Context mContext = WelcomeActivity.this;
        //清理邮件信息
        MailManager.getInstance(mContext).delMail(mAccount.getEmail());
        //清除推送信息
        if (!StringUtils.isEmpty(GlobalPreferences.getPushToken()) && mAccount.isReceiveNewNotify()) {
            PushManager.getInstance(mContext).deletePush(mAccount.getEmail());//退出清空
        }
        //清除下载文件
        if (new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mAccount.getEmail()).exists()) {
            OpenFileTypeUtil.delete(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mAccount.getEmail(), mContext);
        }
        DownloadUtils.deleteAll();
        //清除缓存
        mAccountManager.deleteAccount(mAccount);
        mAccounts.remove(mAccount);
        LoginHelper.actionLogin(WelcomeActivity.this, "enterprise.com", true);
        finish();
    }

    private void getuserToken(final String username, final String password, final Dialog dialog, final Account mAccount) {

        Protocol.getInstance().requestTokenforpassword(username, password, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                String data = new String(response.body().bytes(), "utf-8");
                JSONObject mjsonObject = new JSONObject(data);
                String token = mjsonObject.getString("token");
                Log.v("result", "token获取");
                // The new token is stored on the account only if it is non-empty; an empty one
                // leaves the old value.
                if (!(TextUtils.isEmpty(token))) {
                    mAccount.setToken(token);
                }
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                dialog.dismiss();
                // On failure the extension is tried again, which shows the password dialog again
                // if it still fails.
                getToken(mAccount);
            }

            @Override
            public void onResponse(Object response, int id) {
                dialog.dismiss();
                // After a new token arrives, the flow goes straight to personal info and then to
                // the main screen.
                getPersonalInfo(mAccount);
            }
        });

    }
    /**
     * 清除旧版本推送消息
     */
    private void clearOldPush() {
        int versionCode = SystemTool.getAppVersionCode(this);
        // Runs only on version codes above the fixed threshold, and only until the preference
        // records a successful clear.
        if (versionCode > 30315 && !GlobalPreferences.isClearOldPushSuccess()) {
            ChatController.getInstance(this).clearOldPush();
        }
    }
}

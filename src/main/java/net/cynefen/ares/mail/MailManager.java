/*
 * Coordinates all mail work for the app as a lazily created singleton. UI requests are validated,
 * usually handed to a cached thread pool, and served by combining the local cache (mDbApi), the
 * mail server (mK9Api) and the MA service (mMaApi). Reads answer from the cache first through
 * onRefresh, then query the server, write results back and end with onSuccess or onFailure ("400"
 * for bad arguments, "500" for failed calls). Flag, move and delete change the cache and notify
 * MailListener objects at once, then repeat the change on the server. Shared state holds the
 * current selections, the last login validation error and per-mail send progress.
 */
package net.cynefen.ares.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ProgressCallback;
import com.fsck.k9.mail.internet.MimeUtility;
import com.tencent.mars.xlog.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.mail.BaseMailManager;
import net.cynefen.ares.framework.mail.MainActivityAbilityForMail;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.api.ExternalApi;
import net.cynefen.ares.mail.api.K9Api;
import net.cynefen.ares.mail.api.MaApi;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.core.MailListener;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.db.MailDbApi;
import net.cynefen.ares.mail.db.MailTempDir;
import net.cynefen.ares.mail.http.Protocol;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAccountBean;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAddressBean;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailAttachmentBean;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailFolderBean;
import net.cynefen.ares.mail.model.MailServerSetting;
import net.cynefen.ares.mail.ui.activity.CalendarActivity;
import net.cynefen.ares.mail.ui.fragment.FolderListFragment;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * 邮件管理类。
 */
public class MailManager extends BaseMailManager implements MailListener {

    private static final String TAG = MailManager.class.getSimpleName();

    /**
     * Failure text for rejected arguments. It is joined after the method name in onFailure
     * messages sent with code "400", and used alone as the message of a thrown MailChatException.
     * ERROR_INVOKE_FAILED plays the same role for "500" failures of the underlying call.
     */
    private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";

    private static final String ERROR_INVOKE_FAILED = "invoke failed";

    /**
     * Single shared manager, assigned once under the class lock in getInstance and never reset in
     * this class.
     */
    private static MailManager sInstance;

    /**
     * 上下文。
     */
    private Context mContext;

    /**
     * 邮件帐号缓存，key为邮箱地址。
     */
    private HashMap<String, MailAccount> mMailAccountMap;

    /**
     * 线程池。
     */
    private ExecutorService mThreadPool;

    /**
     * K9接口实例。
     */

    private K9Api mK9Api;

    /**
     * MA接口实例。
     */
    private MaApi mMaApi;

    /**
     * 邮件缓存实例。
     */
    private MailDbApi mDbApi;

    /**
     * 外部接口。
     */
    private ExternalApi mExternalApi;

    /**
     * MailListener列表。
     */
    private List<MailListener> mMailListeners;

    /**
     * 当前发送邮件进度记录集合。
     * key为邮件uid，value为进度。
     */
    private HashMap<Long, Integer> mSendMailProgressMap;

    /**
     * 主活动。
     */
    private MainActivityAbilityForMail mMainActivity;

    // 当前帐号对象
    private MailAccount mCurrentMailAccount;

    // 当前邮件文件夹对象
    private MailFolder mCurrentMailFolder;

    // 当前邮件对象
    private Mail mCurrentMail;

    // 当前附件对象
    private MailAttachment mCurrentMailAttachment;

    // 当前验证错误原因
    private String mCurrentValidateError;

    // 当前验证错误类型
    private String mCurrentValidateErrorClass;

    /**
     * The class-level lock makes first creation happen once even under concurrent calls. Only the
     * first caller's context is kept and later contexts are ignored. The new instance is handed to
     * the base class through setInstance before it is returned.
     */
    public synchronized static MailManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailManager(context);
            setInstance(sInstance);
        }
        return sInstance;
    }

    /**
     * 邮件分发interface
     */
    private BridgeInterface sBridgeInterface;

    /**
     * Guarded by the instance monitor, like the setter, so a value set on one thread is seen by
     * readers on another. It is null until setBridgeInterface is called.
     */
    public synchronized BridgeInterface getBridgeInterface() {
        return sBridgeInterface;
    }

    public synchronized void setBridgeInterface(BridgeInterface bridgeInterface) {
        sBridgeInterface = bridgeInterface;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance. The listener list is wrapped
     * with Collections.synchronizedList because UI code appends to it while pool threads read it.
     * The progress map is a plain HashMap because only synchronized methods touch it. mExternalApi
     * and mMainActivity stay null until their setters run.
     */
    private MailManager(Context context) {
        mContext = context;
        mMailAccountMap = new HashMap<String, MailAccount>();
        // A cached pool creates threads on demand and reuses idle ones, so an async request here
        // does not wait in a queue behind a long download or send.
        mThreadPool = Executors.newCachedThreadPool();
        mK9Api = K9Api.getInstance(mContext);
        mMaApi = MaApi.getInstance(mContext);
        mDbApi = MailDbApi.getInstance(mContext);
        mExternalApi = null;
        mMailListeners = Collections.synchronizedList(new ArrayList<MailListener>());
        mSendMailProgressMap = new HashMap<Long, Integer>();
        mMainActivity = null;

    }

    /**
     * Runs on the caller's thread while holding the manager lock. The pair is stored as the
     * current selection before any listener is told, so a listener that reads getCurrentAccount or
     * getCurrentFolder already sees the new values. Because the lock is held during the loop,
     * other synchronized members such as getCurrentFolder wait until every listener returns. Both
     * arguments must be non-null, since the log line dereferences them.
     */
    @Override
    public synchronized void onSwitch(MailAccount account, MailFolder folder) {
        Log.i(TAG, "切换帐号到【%s】的【%s】", account.getEmail(),  folder.getPath());
        Log.i(TAG, "IMAP配置【%s】", account.getImapServer() +
                ":" + account.getImapPort() + " " + account.getImapSecurity());
        Log.i(TAG, "SMTP配置【%s】", account.getSmtpServer() +
                ":" + account.getSmtpPort() + " " + account.getSmtpSecurity());
        setCurrentAccount(account);
        setCurrentFolder(folder);
        for (MailListener mailListener : mMailListeners) {
            mailListener.onSwitch(getCurrentAccount(), getCurrentFolder());
        }
    }

    /**
     * A failure to remove the MA side account is only logged, so listeners are still told about
     * the deletion even when the remote call throws.
     */
    @Override
    public void onDelete(MailAccount account) {
        Log.i(TAG, "删除帐号【%s】", account.getEmail());
        try {
            mMaApi.deleteMaAccount(account);
        } catch (Exception e) {
            android.util.Log.e(TAG, "删除MA帐号失败", e);
        }
        for (MailListener mailListener : mMailListeners) {
            mailListener.onDelete(account);
        }
    }

    /**
     * Relays to listeners and is called from setMailsFlag and saveMail after the cache write.
     * mails must be non-null because its size is logged.
     */
    @Override
    public void onUpdate(MailAccount account, MailFolder folder, List<Mail> mails) {
        Log.i(TAG, "帐号【%s】的【%s】文件夹更新【%d】封邮件", account.getEmail(), folder.getPath(), mails.size());
        for (MailListener mailListener : mMailListeners) {
            mailListener.onUpdate(account, folder, mails);
        }
    }

    /**
     * Relay used by moveMails right after the cache change and before the server move, so
     * listeners see the move even if the later server call fails.
     */
    @Override
    public void onMove(MailAccount account, MailFolder sourceFolder, List<Mail> mails, MailFolder targetFolder) {
        Log.i(TAG, "帐号【%s】的【%s】文件夹移动【%d】封邮件到【%s】文件夹", account.getEmail(), sourceFolder.getPath(), mails.size(), targetFolder.getPath());
        for (MailListener mailListener : mMailListeners) {
            mailListener.onMove(account, sourceFolder, mails, targetFolder);
        }
    }

    /**
     * Relay used by deleteMails with the same timing as onMove: the cache is already updated and
     * the server deletion has not started yet.
     */
    @Override
    public void onDelete(MailAccount account, MailFolder folder, List<Mail> mails) {
        Log.i(TAG, "帐号【%s】的【%s】文件夹删除【%d】封邮件", account.getEmail(), folder.getPath(), mails.size());
        for (MailListener mailListener : mMailListeners) {
            mailListener.onDelete(account, folder, mails);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice. Each removal drops
     * one occurrence.
     */
    public synchronized void addMailListener(MailListener mailListener) {
        mMailListeners.add(mailListener);
    }

    public synchronized void removeMailListener(MailListener mailListener) {
        mMailListeners.remove(mailListener);
    }

    public ExternalApi getExternalApi() {
        return mExternalApi;
    }

    public void setExternalApi(ExternalApi externalApi) {
        this.mExternalApi = externalApi;
    }

    /**
     * Reports, through the callback, the size of the list that the async loadMails delivers for
     * the outbox, requested with a page size of 1. The outbox is found through the static
     * FolderListFragment instance. When that fragment is gone or has no outbox, 0 is reported at
     * once on the caller's thread. Only onSuccess is handled, so a failed load never invokes the
     * callback.
     */
    @Override
    public void getSendFailMailCount(final String email, final GetSendFailMailCountCallback getSendFailMailCountCallback) {
        FolderListFragment folderListFragment = FolderListFragment.sInstance;
        if (folderListFragment != null) {
            MailFolder mailFolder = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
            Account account = AccountManager.getInstance(MailChatApplication.getInstance()).getAccountByEmail(email);
            MailAccount mailAccount = new MailAccountBean(account);
            if (mailFolder != null) {
                loadMails(mailAccount, mailFolder, 1, new MailUpdateCallback<List<Mail>>() {
                    @Override
                    public void onRefresh(List<Mail> data) {

                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {

                    }

                    @Override
                    public void onSuccess(List<Mail> mails) {
                        // For the outbox, the list loadMails delivers holds only local mails,
                        // because loadMails drops every non-local outbox entry.
                        getSendFailMailCountCallback.onGetSendFailMailCount(mails.size());
                    }

                    @Override
                    public void onUpdate(int count) {

                    }
                });
            } else {
                getSendFailMailCountCallback.onGetSendFailMailCount(0);
            }
        } else {
            getSendFailMailCountCallback.onGetSendFailMailCount(0);
        }
    }

    /**
     * Goes through onSwitch rather than setCurrentFolder so listeners hear about the change. It
     * does nothing when the fragment or its outbox folder is unavailable.
     */
    @Override
    public void switchToOutbox() {
        FolderListFragment folderListFragment = FolderListFragment.sInstance;
        if (folderListFragment != null) {
            MailFolder mailFolder = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
            if (mailFolder != null) {
                onSwitch(getCurrentAccount(), mailFolder);
            }
        }
    }

    /**
     * 异步登录并验证帐号。
     */
    public void login(final Account account, final boolean needCheckTransport, final LoginProcessController loginProcessController) {
        // Builds a fresh MailAccountBean. When a server config exists, IMAP and SMTP both use the
        // account's email address as user name. Host and port come from the config, and the
        // Security value is parsed from its ssl setting. Without a config, the bean keeps whatever
        // MailAccountBean derives from the Account.
        final MailAccount mailAccount = new MailAccountBean(account);
        ServerConfig serverConfig = account.getConfig();
        if (serverConfig != null) {
            mailAccount.setImap(serverConfig.getImap().getHost(), mailAccount.getEmail(), serverConfig
                    .getImap().getPort(), MailAccount.Security.parseValue(
                    serverConfig.getImap().getSsl()));
            mailAccount.setSmtp(serverConfig.getSmtp().getHost(), mailAccount.getEmail(), serverConfig
                    .getSmtp().getPort(), MailAccount.Security.parseValue(
                    serverConfig.getSmtp().getSsl()));
        }
        // The server URL is copied only when set, so a null here leaves the bean's own value
        // untouched.
        if (account.getmServerUrl() != null) {
            mailAccount.setServerUrl(account.getmServerUrl());
        }
        // Validation moves off the caller's thread. goOnValidateK9 then calls validateK9Account,
        // which queues a second pool task, so the controller's callbacks arrive on pool threads.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                MailManager.this.goOnValidateK9(mailAccount, needCheckTransport, loginProcessController);
            }
        });
    }

    /**
     * 异步登录并验证帐号。
     */
    public void login(final Account account, final LoginProcessController loginProcessController) {
        // Overload that validates without checking the sending server (needCheckTransport is
        // false).
        login(account, false, loginProcessController);
    }

    /**
     * setImapSmtpSetting runs before the server is contacted, so the controller gets the prepared
     * settings even when login then fails. The controller receives only the account. The failure
     * reason stays in the validation-error fields set inside validateK9Account and is read back
     * through getCurrentLoginMainTip.
     */
    private void goOnValidateK9(final MailAccount mailAccount, boolean needCheckTransport, final LoginProcessController loginProcessController) {
        loginProcessController.setImapSmtpSetting(mailAccount);
        validateK9Account(mailAccount, needCheckTransport, new MailActionCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                loginProcessController.onLoginSuccess(mailAccount);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                loginProcessController.onLoginFail(mailAccount);
            }
        });
    }

    /**
     *
     * @param email         邮箱帐号
     * @param success       是否登录成功
     * @param errorInfo     登录失败原因
     * @param requestId     客户端Id
     */
    private void loginReport(final String email, final boolean success, final String errorInfo, final String requestId) {
        // Fire-and-forget report of a login attempt together with the app version code. Every
        // exception, including network failures, is swallowed, so the report cannot affect the
        // login flow.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    android.util.Log.d("MailProtocol", "loginReport==> " + Protocol.getInstance().loginReport(email, success, errorInfo, requestId, getVersionCode()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Sends through Protocol on a pool thread and only logs the outcome. Success means a JSON
     * reply whose result field is 1; a null reply or any other value is logged as failure.
     */
    public void sendNotifySms(final String account, final String to) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject data = Protocol.getInstance().sendSms(account, to);
                if (data != null && data.optInt("result") == 1) {
                    android.util.Log.d("xxx", "send notify sms success,result = " + data.toString());
                } else {
                    android.util.Log.d("xxx", "send notify sms fail,result = " + data);
                }
            }
        });
    }

    /**
     * Reads versionCode of this package and turns it into a decimal string, e.g. 57 becomes "57".
     * If the package manager cannot find the package, "0" is returned instead.
     */
    public String getVersionCode() {
        String versionCode;
        try {
            PackageInfo info = MailChatApplication.getInstance().getPackageManager().getPackageInfo(MailChatApplication.getInstance().getPackageName(), 0);
            versionCode = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "0";
        }
        return versionCode;
    }

    /**
     * Wraps the Account in a new MailAccountBean and copies into it. That bean is not kept after
     * its save call.
     */
    public void saveMailServerSetting(MailAccount mailAccount, Account account) {
        saveMailServerSetting(mailAccount, new MailAccountBean(account));
    }

    /**
     * Copies folder names, IMAP and SMTP settings, password and server URL from mailAccount onto
     * customMailAccount, which is the only object changed. save runs once after all setters, so a
     * single write persists the full set.
     */
    public void saveMailServerSetting(MailAccount mailAccount, MailAccount customMailAccount) {
        customMailAccount.setFolders(mailAccount.getInboxFolder(), mailAccount.getOutboxFolder(),
                mailAccount.getSentFolder(), mailAccount.getDraftFolder(),
                mailAccount.getTrashFolder(), mailAccount.getSpamFolder());
        customMailAccount.setImap(mailAccount.getImapServer(),
                mailAccount.getImapUser(), mailAccount.getImapPort(),
                mailAccount.getImapSecurity());
        customMailAccount.setSmtp(mailAccount.getSmtpServer(),
                mailAccount.getSmtpUser(), mailAccount.getSmtpPort(),
                mailAccount.getSmtpSecurity());
        customMailAccount.setPassword(mailAccount.getPassword());
        customMailAccount.setServerUrl(mailAccount.getServerUrl());
        customMailAccount.save();

    }

    /**
     * 验证MA帐号。
     *
     * @param mailAccount 邮件帐号
     * @param mailCallback      回调监听器
     */
    public void validateMaAccount(final MailAccount mailAccount, final MailActionCallback<Void> mailCallback) {
        // A null account is rejected synchronously on the caller's thread with "400". Every other
        // outcome is delivered from a pool thread.
        if (mailAccount == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "validateMaAccount() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                // First attempt. A failure is logged and retried exactly once below, so at most
                // two calls reach the MA service.
                try {
                    mMaApi.validateAccount(mailAccount);
                    success = true;
                } catch (Exception e) {
                    // 重试一次
                    android.util.Log.e(TAG, "MaApi.validateAccount() failed", e);
                }
                // Second and final try. If it also throws, "500" is reported and onSuccess is
                // skipped. Success passes null because the result type is Void.
                if (!success) {
                    try {
                        mMaApi.validateAccount(mailAccount);
                        success = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.validateAccount() failed again", e);
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "validateAccount() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                }
                if (mailCallback != null) {
                    mailCallback.onSuccess(null);
                }
            }
        });
    }

    /**
     * 验证K9帐号。
     *
     * @param mailAccount 邮件帐号
     * @param needCheckTransport 是否检查发送服务器
     * @param mailCallback      回调监听器
     */
    public void validateK9Account(final MailAccount mailAccount, final boolean needCheckTransport, final MailActionCallback<JSONObject> mailCallback) {
        // Same split as validateMaAccount: "400" synchronously for a null account, everything else
        // on a pool thread. There is no retry.
        if (mailAccount == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "validateK9Account() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // On failure the configuration is logged, then the exception's cause chain is
                // followed to its innermost throwable. That throwable's message and simple class
                // name become the current validation error. Example: a wrapper whose root cause is
                // a ConnectException leaves "ConnectException" here, which
                // setCurrentValidateErrorClass turns into the connect-failure text. A later
                // successful validation does not clear these fields.
                try {
                    mK9Api.validateAccount(mailAccount, needCheckTransport);
                } catch (Exception e) {
                    Throwable throwable = e;

                    android.util.Log.d("LogCollector", "【Email】" + mailAccount.getEmail());
                    android.util.Log.d("LogCollector", "【IMAP】" + mailAccount.getImapServer() +
                            ":" + mailAccount.getImapPort() + " " + mailAccount.getImapSecurity());
                    android.util.Log.d("LogCollector", "【SMTP】" + mailAccount.getSmtpServer() +
                            ":" + mailAccount.getSmtpPort() + " " + mailAccount.getSmtpSecurity());
                    android.util.Log.e(TAG, "K9Api.validateAccount() failed", e);
                    Log.i(TAG, "帐号【%s】认证失败", mailAccount.getEmail());
                    Log.i(TAG, "IMAP配置【%s】", mailAccount.getImapServer() +
                            ":" + mailAccount.getImapPort() + " " + mailAccount.getImapSecurity());
                    Log.i(TAG, "SMTP配置【%s】", mailAccount.getSmtpServer() +
                            ":" + mailAccount.getSmtpPort() + " " + mailAccount.getSmtpSecurity());
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    while (throwable.getCause() != null) {
                        throwable = throwable.getCause();
                    }
                    setCurrentValidateError(throwable.getMessage());
                    setCurrentValidateErrorClass(throwable.getClass().getSimpleName());
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "validateK9Account() " + ERROR_INVOKE_FAILED);
                    }
                    return;
                }
                // onSuccess gets null even though the callback is typed for JSONObject.
                // goOnValidateK9 uses only the fact that it was called.
                if (mailCallback != null) {
                    mailCallback.onSuccess(null);
                }
            }
        });
    }

    /**
     * 加载文件夹列表。
     *
     * @param mailAccount    邮件帐号
     * @param loadMailRemote 是否远程加载
     * @param mailCallback         回调监听器
     */
    public void loadFolders(final MailAccount mailAccount, final boolean loadMailRemote, final MailUpdateCallback<List<MailFolder>> mailCallback) {
        // Cache-first folder listing. When remote loading is off and the cache holds at least one
        // folder, that list goes to onSuccess and the server is never contacted. Otherwise the
        // cached list, possibly null or empty, goes to onRefresh, the server list is fetched,
        // stored through setFolders and delivered via onSuccess. Only a server failure yields
        // "500"; a failing cache read merely skips onRefresh.
        if (mailAccount == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadFolderList() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "【%s】加载帐号【%s】的文件夹列表", loadMailRemote ? "远程" : "本地", mailAccount.getEmail());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                List<MailFolder> mailFolderList = null;
                try {
                    mailFolderList = mDbApi.getFolders(mailAccount);
                    if (!loadMailRemote && mailFolderList != null && mailFolderList.size() > 0) {
                        if (mailCallback != null) {
                            mailCallback.onSuccess(mailFolderList);
                        }
                        return;
                    }
                    if (mailCallback != null) {
                        mailCallback.onRefresh(mailFolderList);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getFolders() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                try {
                    // success is set as soon as the server answers. A later setFolders failure
                    // therefore still delivers the server list, just without the cache's version
                    // of it.
                    mailFolderList = mK9Api.getFolders(mailAccount);
                    success = true;
                    try {
                        // The list is replaced with what setFolders returns, so callers receive
                        // the cached form of the folders whenever the write works.
                        mailFolderList = mDbApi.setFolders(mailAccount, mailFolderList, true);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setFolders() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getFolders() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                if (success) {
                    if (mailCallback != null) {
                        mailCallback.onSuccess(mailFolderList);
                    }
                }
                else {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "loadFolders() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 获取文件夹状态。
     *
     * @param mailAccount 邮件帐号
     * @param folderList  文件夹列表
     * @param mailCallback      回调监听器
     */
    public void loadFoldersStatus(final MailAccount mailAccount, final List<MailFolder> folderList, final MailActionCallback<List<MailFolder>> mailCallback) {
        // folderList must be non-null even though only the account is checked, because its size is
        // logged before the task is queued.
        if (mailAccount == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadFoldersStatus() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "获取帐号【%s】的【%s】个文件夹状态", mailAccount.getEmail(),
                folderList.size());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // 仅在35云服务且开启文件夹未读数时通过MA接口获取
                boolean useMaApi = GlobalPreferences.is35CloudService() && GlobalPreferences.is35FolderUnreadCount();
                // The return value of getFoldersStatus is not used; folderList itself is what
                // onSuccess receives, and a failure gets one retry. Without the MA path nothing is
                // queried and success is immediate, with the folders passed on exactly as given.
                if (useMaApi) {
                    try {
                        mMaApi.getFoldersStatus(mailAccount, folderList);
                        success = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.getFoldersStatus() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        try {
                            mMaApi.getFoldersStatus(mailAccount, folderList);
                            success = true;
                        } catch (Exception e1) {
                            android.util.Log.e(TAG, "MaApi.getFoldersStatus() failed again", e1);
                            Log.printErrStackTrace(TAG, e1, "\r\n");
                        }
                    }
                } else {
                    success = true;
                }
                if (success) {
                    if (mailCallback != null) {
                        mailCallback.onSuccess(folderList);
                    }
                }
                else {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "loadFoldersStatus() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 同步获取一封邮件所在的文件夹。
     *
     * @param mailAccount 邮件帐号
     * @param mail        邮件
     * @return 文件夹
     */
    public MailFolder getFolder(MailAccount mailAccount, Mail mail) throws MailChatException {
        // Synchronous cache lookup on the caller's thread. Null arguments raise
        // ERROR_ILLEGAL_PARAMETER. Any cache exception is logged and converted into
        // MailChatException with ERROR_INVOKE_FAILED.
        if (mailAccount == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        MailFolder mailFolder;
        try {
            mailFolder = mDbApi.getFolder(mailAccount, mail);
            return mailFolder;
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getFolder() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        throw new MailChatException(ERROR_INVOKE_FAILED);
    }

    /**
     * 同步加载邮件列表。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mailList    邮件列表
     * @throws MailChatException
     */
    public void getMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mailList) throws MailChatException {
        // Fills the given Mail objects in place, working only on mails that are neither partial
        // nor downloaded. The cache is tried first, then the server for the ones still missing.
        // Success requires every one to end up downloaded, after which they are written to the
        // cache. Example: of 5 mails 2 are downloaded, so 3 are pending; the cache fills 1, the
        // server fills the other 2, and those 2 are stored.
        if (mailAccount == null || mailFolder == null || mailList == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        Log.i(TAG, "同步加载帐号【%s】的【%s】文件夹【%d】封指定邮件", mailAccount.getEmail(), mailFolder.getPath(), mailList.size());
        List<Mail> remoteMailList = collectRemoteMails(mailList);
        if (remoteMailList.size() == 0) {
            return;
        }
        boolean success = false;
        try {
            mDbApi.getMails(mailAccount, mailFolder, remoteMailList);
            // Collecting again after the cache read shows which mails the cache filled. If none
            // remain pending, the method returns without touching the server or rewriting the
            // cache.
            remoteMailList = collectRemoteMails(remoteMailList);
            if (remoteMailList.size() == 0) {
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        // If the cache read threw, remoteMailList still holds the original pending set. All of it
        // then goes to the server and all of it is written back on success.
        List<Mail> remoteMailListInner = collectRemoteMails(remoteMailList);
        if (remoteMailListInner.size() > 0) {
            try {
                mK9Api.getMails(mailAccount, mailFolder, remoteMailListInner, null);
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        // A server failure is only logged. Success is judged solely by whether every requested
        // mail now reports itself downloaded.
        success = collectRemoteMails(remoteMailListInner).size() == 0;
        if (success) {
            try {
                mDbApi.setMails(mailAccount, mailFolder, remoteMailList);
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
                success = false;
            }
        }
        if (!success) {
            throw new MailChatException(ERROR_INVOKE_FAILED);
        }
    }

    /**
     * 同步加载邮件详情。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mail        邮件
     * @throws MailChatException
     */
    public void getMail(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MailChatException {
        // Single-mail counterpart of getMails. An already downloaded mail returns at once, and a
        // mail filled by the cache returns without being rewritten. Otherwise the server call must
        // fill the object in place and the cache write must succeed, or MailChatException is
        // thrown.
        if (mailAccount == null || mailFolder == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        Log.i(TAG, "同步加载帐号【%s】的【%s】文件夹的指定邮件详情【%d】", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid());
        if (mail.isDownloaded()) {
            return;
        }
        boolean success = false;
        try {
            mDbApi.getMail(mailAccount, mailFolder, mail);
            if (mail.isDownloaded()) {
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMail() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        if (!mail.isDownloaded()) {
            try {
                mK9Api.getMail(mailAccount, mailFolder, mail);
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getMail() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        if (mail.isDownloaded()) {
            try {
                mDbApi.setMail(mailAccount, mailFolder, mail);
                success = true;
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        if (!success) {
            throw new MailChatException(ERROR_INVOKE_FAILED);
        }
    }

    /**
     * 从数据库同步加载邮件列表。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param pageSize 数量
     * @return 邮件列表
     */
    public List<Mail> loadMails(MailAccount mailAccount, MailFolder mailFolder, int pageSize) {
        // No argument checks and no exception. A failing cache read is logged and an empty list is
        // returned, so callers cannot tell an empty folder from an error.
        List<Mail> mailList = new ArrayList<Mail>();
        try {
            mailList = mDbApi.getMails(mailAccount, mailFolder, pageSize);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        return mailList;
    }

    /**
     * 异步加载邮件列表。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param pageSize 数量
     * @param mailCallback         回调监听器
     */
    public void loadMails(final MailAccount mailAccount, final MailFolder mailFolder, final int pageSize, final MailUpdateCallback<List<Mail>> mailCallback) {
        // Invalid input (null account or folder, or pageSize below 1) is reported synchronously
        // with "400". The rest runs on a pool thread and may call onRefresh several times as the
        // page evolves. The run ends with onSuccess, or with onFailure from the step that aborts
        // it. The outbox is never queried on the server, and its load is not logged.
        if (mailAccount == null || mailFolder == null || pageSize < 1) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadMails() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        if (mailFolder.getType() != MailFolder.Type.OUTBOX) {
            Log.i(TAG, "异步加载帐号【%s】的【%s】文件夹的最新【%d】封邮件列表", mailAccount.getEmail(), mailFolder.getPath(), pageSize);
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // refreshMailListInner is the cached page shown to the user, including local-only
                // mails. snapshotList is the cached page without local mails, and it is what gets
                // compared with the server.
                List<Mail> refreshMailListInner = new ArrayList<Mail>();
                List<Mail> snapshotList = new ArrayList<Mail>();
                try {
                    refreshMailListInner = mDbApi.getMails(mailAccount, mailFolder, pageSize);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                try {
                    snapshotList = mDbApi.getMailsExcludeLocal(mailAccount, mailFolder, pageSize);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                // Non-local entries of the page are swapped for the snapshot object with the same
                // uid, so changes made later to snapshot objects show up in the page. An entry
                // with no match becomes null, which the check after the server sync turns into a
                // "500" failure.
                for (int i = 0; i < refreshMailListInner.size(); i++) {
                    Mail refreshMail = refreshMailListInner.get(i);
                    if (!refreshMail.isLocal()) {
                        Mail snapshotMail = getMailFromMails(snapshotList, refreshMail.getUid());

                        refreshMailListInner.set(i, snapshotMail);
                    }
                }
                // First paint, from the cache only, before any network work.
                if (mailCallback != null) {
                    mailCallback.onRefresh(refreshMailListInner);
                }
                // 同步目录
                List<Mail> mailsIdList = new ArrayList<Mail>();
                // For the outbox the server id list is always empty. For other folders the server
                // returns up to pageSize Mail objects whose uids are compared below.
                try {
                    if (mailFolder.getType() == MailFolder.Type.OUTBOX) {
                        mailsIdList = new ArrayList<Mail>();
                    } else {
                        mailsIdList = mK9Api.getMailsId(mailAccount, mailFolder, pageSize);
                    }
                } catch (Exception e) {
                    // Errors reach the caller through their innermost cause. An
                    // AuthenticationFailedException marks the account unauthenticated and is
                    // reported as "401" with its own message; anything else is reported as "500".
                    // Both happen only when a callback was given.
                    Throwable throwable = e;

                    android.util.Log.e(TAG, "K9Api.getMailsId() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    while (throwable.getCause() != null) {
                        throwable = throwable.getCause();
                    }
                    if (mailCallback != null) {
                        if (throwable instanceof AuthenticationFailedException) {
                            mailAccount.setAuthenticated(false);
                            mailCallback.onFailure("401", throwable.getMessage());
                        } else {
                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                        }
                    }
                    return;
                }
                // mailsId keeps the complete server list for the pruning step further down.
                // mailsIdList is reduced below to the mails the cache does not hold yet.
                List<Mail> mailsId = new ArrayList<Mail>();
                mailsId.addAll(mailsIdList);
                List<Mail> localMailList = new ArrayList<Mail>();
                int j = 0;
                // Each cached mail the server still lists is removed from mailsIdList; each one
                // the server no longer lists becomes a deletion candidate. j records how many
                // candidates existed at the latest match.
                for (Mail mail : snapshotList) {
                    Mail remoteMail = getMailFromMails(mailsIdList, mail.getUid());
                    if (remoteMail != null) {
                        mailsIdList.remove(remoteMail);
                        j = localMailList.size();
                    } else {
                        localMailList.add(mail);
                    }
                }
                // When the server returned a full page, cached mails after the last match may
                // simply lie beyond that page, so only candidates found before it are deleted.
                // Example: pageSize 3, server uids 10, 9, 8 and snapshot 10, 7, 9, 6 make 7 and 6
                // candidates; j is 1 after uid 9, so only 7 is deleted. In the outbox the server
                // list is empty, so every non-local cached mail is deleted.
                if (mailsId.size() == pageSize) {
                    localMailList = localMailList.subList(0, j);
                }
                if (localMailList.size() > 0) {
                    try {
                        // Removes the vanished mails from the cache, re-reads the page and
                        // repaints. A failure here is only logged and the run continues.
                        mDbApi.deleteMails(mailAccount, mailFolder, localMailList, true);
                        refreshMailListInner = mDbApi.getMails(mailAccount, mailFolder, pageSize);
                        if (mailCallback != null) {
                            mailCallback.onRefresh(refreshMailListInner);
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.deleteMails() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                }
                // Whatever is left in mailsIdList is new on the server and is downloaded. The
                // download callback's onRefresh stores that same list object and repaints from the
                // cache, so mails appear as they arrive; its other callbacks are ignored. A
                // download exception ends the run with "500".
                if (mailsIdList.size() > 0) {
                    try {
                        final List<Mail> finalMailsIdList = mailsIdList;
                        mK9Api.getMails(mailAccount, mailFolder, mailsIdList, new MailUpdateCallback<List<Mail>>() {
                            @Override
                            public void onRefresh(List<Mail> data) {
                                if (mailCallback != null) {
                                    try {
                                        mDbApi.setMails(mailAccount, mailFolder, finalMailsIdList);
                                        List<Mail> refreshMailList = mDbApi.getMails(mailAccount, mailFolder, pageSize);
                                        if (mailCallback != null) {
                                            mailCallback.onRefresh(refreshMailList);
                                        }
                                    } catch (Exception e) {
                                        android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                                        Log.printErrStackTrace(TAG, e, "\r\n");
                                        if (mailCallback != null) {
                                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMessage) {

                            }

                            @Override
                            public void onSuccess(List<Mail> mails) {

                            }

                            @Override
                            public void onUpdate(int count) {

                            }
                        });
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.getMails() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    // Contacts are harvested from the new mails in every folder except spam.
                    if (mailFolder.getType() != MailFolder.Type.SPAM) {
                        collectContactsFromMails(mailsIdList, mailAccount.getEmail());
                    }
                    // The completed download is stored and the page is re-read, so later steps
                    // work on cached objects that include the new mails. A failure here ends the
                    // run with "500".
                    try {
                        mDbApi.setMails(mailAccount, mailFolder, mailsIdList);
                        refreshMailListInner = mDbApi.getMails(mailAccount, mailFolder, pageSize);
                        if (mailCallback != null) {
                            mailCallback.onRefresh(refreshMailListInner);
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                }
                // Drops non-local entries that the server no longer lists or that are marked
                // deleted; local mails are always kept. i is stepped back after a removal so the
                // element shifted into slot i is not skipped. A null slot aborts the run with
                // "500".
                for (int i = 0; i < refreshMailListInner.size(); i++) {
                    Mail refreshMail = refreshMailListInner.get(i);
                    if (refreshMail == null) {
                        android.util.Log.e(TAG, "loadMails() got empty mail");
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    if (!refreshMail.isLocal()) {
                        if (refreshMail.isDeleted() ||
                                getMailFromMails(mailsId, refreshMail.getUid()) == null) {
                            refreshMailListInner.remove(refreshMail);
                            i--;
                        }
                    }
                }
                // Picks the non-local mails whose flags may be stale: those not just downloaded
                // or, in the sent folder, every non-local mail. These objects are shared with the
                // page, and the code reads isChanged on them after getMailsFlag, so flag changes
                // are marked on them in place and show in the repaint.
                List<Mail> localMailList2 = new ArrayList<Mail>();
                for (Mail mail : refreshMailListInner) {
                    if (!mail.isLocal()) {
                        if (mailFolder.getType() == MailFolder.Type.SENT ||
                                getMailFromMails(mailsIdList, mail.getUid()) == null) {
                            localMailList2.add(mail);
                        }
                    }
                }
                if (localMailList2.size() > 0) {
                    try {
                        mK9Api.getMailsFlag(mailAccount, mailFolder, localMailList2);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.getMailsFlag() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    if (mailCallback != null) {
                        mailCallback.onRefresh(refreshMailListInner);
                    }
                    List<Mail> localMailListInner = new ArrayList<Mail>();
                    // Only mails marked as changed are written back. The mark is cleared after a
                    // successful write so the next refresh does not store them again.
                    for (Mail mail : localMailList2) {
                        if (mail.isChanged()) {
                            localMailListInner.add(mail);
                        }
                    }
                    if (localMailListInner.size() > 0) {
                        try {
                            mDbApi.setMails(mailAccount, mailFolder, localMailListInner);
                            for (Mail mail : localMailListInner) {
                                mail.setChanged(false);
                            }
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                            if (mailCallback != null) {
                                mailCallback.onFailure("500", "loadMails() " + ERROR_INVOKE_FAILED);
                            }
                            return;
                        }
                    }
                }
                // The refresh time is stamped before the optional sent-mail upload, so it is set
                // even when that upload fails.
                mailFolder.setLastRefreshTime(System.currentTimeMillis());
                // With the upload preference on, local mails in the sent folder are appended to
                // the server and stored again. Errors here are only logged and do not prevent
                // onSuccess.
                if (GlobalPreferences.isUploadSentMail() &&
                        mailFolder.getType() == MailFolder.Type.SENT) {
                    List<Mail> localMailListInner = new ArrayList<Mail>();
                    for (Mail mail : refreshMailListInner) {
                        if (mail.isLocal()) {
                            localMailListInner.add(mail);
                        }
                    }
                    if (localMailListInner.size() > 0) {
                        try {
                            mK9Api.appendMails(mailAccount, mailFolder, localMailListInner);
                            mDbApi.setMails(mailAccount, mailFolder, localMailListInner);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "K9Api.appendMails() or MailDbApi.setMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                }
                if (mailCallback != null) {
                    mailCallback.onSuccess(refreshMailListInner);
                }
            }
        });
    }

    /**
     * 异步搜索往来邮件。
     *
     * @param mailAccount   邮件帐号
     * @param otherEmail    对方邮箱地址
     * @param mailCallback  回调监听器
     */
    public void searchMails(final MailAccount mailAccount, final String otherEmail, final MailActionCallback<List<Mail>> mailCallback) {
        // Only the account is checked. A null otherEmail throws inside the task when compared and
        // ends as "500". The account's own address selects searchMailToSelf and any other address
        // uses searchMail; both query the cache only.
        if (mailAccount == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "searchMails() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "搜索帐号【%s】与帐号【%s】的往来邮件", mailAccount.getEmail(),  otherEmail);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<Mail> mailList = null;
                boolean success = false;
                try {
                    if (otherEmail.equals(mailAccount.getEmail())) {
                        mailList = mDbApi.searchMailToSelf(mailAccount, otherEmail);
                    } else {
                        mailList = mDbApi.searchMail(mailAccount, otherEmail);
                    }
                    success = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.searchMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                if (success) {
                    if (mailCallback != null) {
                        mailCallback.onSuccess(mailList);
                    }
                } else {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "searchMails() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 异步搜索邮件。
     *
     * @param mailAccount   邮件帐号
     * @param mailFolder    邮件文件夹
     * @param searchRange   搜索范围
     * @param keyword       关键字
     * @param searchRemote  是否远程搜索
     * @param mailCallback  回调监听器
     */
    public void searchMails(final MailAccount mailAccount, final MailFolder mailFolder, final Mail.SearchRange searchRange, final String keyword, final boolean searchRemote, final MailActionCallback<List<Mail>> mailCallback) {
        // A blank or null keyword completes with an empty list and no lookup. Otherwise the
        // trimmed keyword is searched on the server through searchMailsId or in the cache, as
        // searchRemote selects.
        if (mailAccount == null || mailFolder == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "searchMails() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "以【%s】关键字【%s】搜索帐号【%s】的【%s】文件夹", keyword, searchRemote ? "远程" : "本地", mailAccount.getEmail(), mailFolder.getPath());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<Mail> mailList = null;
                boolean success = false;
                if (StringUtils.isBlank(keyword)) {
                    mailList = new ArrayList<Mail>();
                    success = true;
                }
                else {
                    String keywordInner = keyword.trim();
                    if (searchRemote) {
                        try {
                            mailList = mK9Api.searchMailsId(mailAccount, mailFolder, searchRange, keywordInner);
                            success = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "K9Api.searchMailsId() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    } else {
                        try {
                            mailList = mDbApi.searchMails(mailAccount, mailFolder, searchRange, keywordInner);
                            success = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MailDbApi.searchMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                }
                if (success) {
                    if (mailCallback != null) {
                        mailCallback.onSuccess(mailList);
                    }
                } else {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "searchMails() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 同步设置邮件状态。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mailList    邮件列表
     * @param mailFlag    邮件状态
     * @param value       是否设置
     * @throws MailChatException
     */
    private void setMailsFlagSync(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mailList, Mail.Flag mailFlag, boolean value) throws MailChatException {
        // Bad input, including any flag other than ANSWERED, UNREAD or FLAGGED, throws "400" with
        // true as the second argument. A server failure throws "500", whose second argument is the
        // MessagingException's isPermanentFailure, or false for any other exception type.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1 || (mailFlag != Mail.Flag.ANSWERED && mailFlag != Mail.Flag.UNREAD && mailFlag != Mail.Flag.FLAGGED)) {
            throw new MailChatException("400", true);
        }
        boolean success = false;
        Exception exception = null;
        List<Mail> mailListInner = new ArrayList<Mail>();
        // Local mails never reach the server. When every mail is local, the method succeeds
        // without a call.
        for (Mail mail : mailList) {
            if (!mail.isLocal()) {
                mailListInner.add(mail);
            }
        }
        if (mailListInner.size() > 0) {
            try {
                mK9Api.setMailsFlag(mailAccount, mailFolder, mailListInner, mailFlag, value);
                success = true;
            } catch (Exception e) {
                exception = e;
                android.util.Log.e(TAG, "K9Api.setMailsFlag() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        else {
            success = true;
        }
        if (!success) {
            throw new MailChatException("500", exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure(), exception);
        }
    }

    /**
     * 异步设置邮件状态。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mailList    邮件列表
     * @param mailFlag    邮件状态
     * @param value       是否设置
     * @param mailCallback      回调监听器
     */
    public void setMailsFlag(final MailAccount mailAccount, final MailFolder mailFolder, final List<Mail> mailList, final Mail.Flag mailFlag, final boolean value, final MailActionCallback<Void> mailCallback) {
        // Local-first flag change, all on the caller's thread: the new value is set on each Mail
        // object, the whole list is written to the cache (a failure is only logged), onSuccess
        // fires and listeners get onUpdate. The server change then runs on a pool thread. If it
        // fails, onFailure follows the earlier onSuccess, so callbacks must tolerate receiving
        // both.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1 || (mailFlag != Mail.Flag.ANSWERED && mailFlag != Mail.Flag.UNREAD && mailFlag != Mail.Flag.FLAGGED)) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "setMailsFlag() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "设置帐号【%s】的【%s】文件夹【%d】封邮件的状态", mailAccount.getEmail(), mailFolder.getPath(), mailList.size());
        try {
            // Flagging a mail raises its first sender's contact weight by 1. Any error, such as a
            // mail without a sender, is ignored so the flag change still proceeds.
            if (mailFlag == Mail.Flag.FLAGGED && value) {
                for (Mail needUpgradeMail: mailList) {
                    String email = needUpgradeMail.getFrom().get(0).getAddress();
                    BaseContactManager.getInstance().upgradeContactWeight(email, 1, mailAccount.getEmail());
                }
            }
        } catch (Exception e){

        }
        // The background task gets its own copy of the list, so a caller that changes its list
        // afterwards does not change which mails are synced.
        final List<Mail> mailListInner = new ArrayList<Mail>();
        for (Mail mail : mailList) {
            mailListInner.add(mail);
            switch (mailFlag) {
                case ANSWERED:
                    mail.setAnswered(value);
                    break;
                case UNREAD:
                    mail.setUnread(value);
                    break;
                case FLAGGED:
                    mail.setFlagged(value);
                    break;
            }
        }
        try {
            mDbApi.setMails(mailAccount, mailFolder, mailList);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.setMailsFlag() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        if (mailCallback != null) {
            mailCallback.onSuccess(null);
        }
        // Listeners receive the caller's list, whose mails already carry the new flag value.
        onUpdate(mailAccount, mailFolder, mailList);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MailManager.this.setMailsFlagSync(mailAccount, mailFolder, mailListInner, mailFlag, value);
                } catch (MailChatException e) {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "setMailsFlag() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 同步移动邮件。
     *
     * @param mailAccount       邮件帐号
     * @param mailFolder        邮件文件夹
     * @param mailList          邮件列表
     * @param destinationFolder 目标文件夹
     * @throws MailChatException
     */
    private void moveMailsSync(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mailList, MailFolder destinationFolder) throws MailChatException {
        // Only non-local mails are moved on the server, and an all-local list succeeds without a
        // call. Error codes and the second exception argument follow setMailsFlagSync.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1 || destinationFolder == null) {
            throw new MailChatException("400", true);
        }
        boolean success = false;
        Exception exception = null;
        List<Mail> mailListInner = new ArrayList<Mail>();
        List<Mail> localMailList = new ArrayList<Mail>();
        for (Mail mail : mailList) {
            if (mail.isLocal()) {
                localMailList.add(mail);
            }
            else {
                mailListInner.add(mail);
            }
        }
        if (mailListInner.size() > 0) {
            try {
                mK9Api.moveMails(mailAccount, mailFolder, mailListInner, destinationFolder);
                success = true;
            } catch (Exception e) {
                exception = e;
                android.util.Log.e(TAG, "K9Api.moveMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        else {
            success = true;
        }
        if (!success) {
            throw new MailChatException("500", exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure(), exception);
        }
    }

    /**
     * 异步移动邮件列表。
     *
     * @param mailAccount       邮件帐号
     * @param mailFolder        邮件文件夹
     * @param mailList          邮件列表
     * @param destinationFolder 目标文件夹
     * @param mailCallback            回调监听器
     */
    public void moveMails(final MailAccount mailAccount, final MailFolder mailFolder, final List<Mail> mailList, final MailFolder destinationFolder, final MailActionCallback<Void> mailCallback) {
        // Cache first: non-local mails are removed from the source folder's cache and local mails
        // are moved to the destination in the cache. onSuccess and onMove then fire on the
        // caller's thread. The server move of the non-local mails runs in the background and
        // reports "500" after the earlier onSuccess if it fails.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1
                || destinationFolder == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "moveMails() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "移动帐号【%s】的【%s】文件夹中【%d】封邮件到【%s】文件夹", mailAccount.getEmail(), mailFolder.getPath(), mailList.size(), destinationFolder.getPath());
        List<Mail> remoteMailList = new ArrayList<Mail>();
        List<Mail> localMailList = new ArrayList<Mail>();
        final List<Mail> mailListInner = new ArrayList<Mail>();
        for (Mail mail : mailList) {
            if (mail.isLocal()) {
                localMailList.add(mail);
            }
            else {
                remoteMailList.add(mail);
            }
            mailListInner.add(mail);
        }
        try {
            // The first cache exception skips the remaining cache step and is only logged.
            if (remoteMailList.size() > 0) {
                // Non-local mails only leave the source folder's cache here; nothing is added to
                // the destination folder's cache for them.
                mDbApi.deleteMails(mailAccount, mailFolder, remoteMailList, true);
            }
            if (localMailList.size() > 0) {
                mDbApi.moveMails(mailAccount, mailFolder, localMailList, destinationFolder);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.moveMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        if (mailCallback != null) {
            mailCallback.onSuccess(null);
        }
        onMove(mailAccount, mailFolder, mailList, destinationFolder);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MailManager.this.moveMailsSync(mailAccount, mailFolder, mailListInner, destinationFolder);
                } catch (MailChatException e) {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "moveMails() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 同步删除邮件。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mailList       邮件列表
     * @param removePhysical 是否物理删除
     * @throws MailChatException
     */
    private void deleteMailsSync(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mailList, boolean removePhysical) throws MailChatException {
        // Same structure as moveMailsSync: removePhysical is passed to the server for non-local
        // mails only, and an all-local list needs no server call.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1) {
            throw new MailChatException("400", true);
        }
        boolean success = false;
        Exception exception = null;
        List<Mail> mailListInner = new ArrayList<Mail>();
        List<Mail> localMailList = new ArrayList<Mail>();
        for (Mail mail : mailList) {
            if (mail.isLocal()) {
                localMailList.add(mail);
            }
            else {
                mailListInner.add(mail);
            }
        }
        if (mailListInner.size() > 0) {
            try {
                mK9Api.deleteMails(mailAccount, mailFolder, mailListInner, removePhysical);
                success = true;
            } catch (Exception e) {
                exception = e;
                android.util.Log.e(TAG, "K9Api.deleteMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }
        else {
            success = true;
        }
        if (!success) {
            throw new MailChatException("500", exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure(), exception);
        }
    }

    /**
     * 异步删除邮件列表。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mailList       邮件列表
     * @param removePhysical 是否物理删除
     * @param mailCallback         回调监听器
     */
    public void deleteMails(final MailAccount mailAccount, final MailFolder mailFolder, final List<Mail> mailList, final boolean removePhysical, final MailActionCallback<Void> mailCallback) {
        // Cache entries of non-local mails are always removed with true, whatever removePhysical
        // says; local mails use removePhysical. Callbacks, listener notification and the
        // background server deletion follow the pattern of moveMails.
        if (mailAccount == null || mailFolder == null || mailList == null || mailList.size() < 1) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "deleteMailList() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "删除帐号【%s】的【%s】文件夹中【%d】封邮件", mailAccount.getEmail(), mailFolder.getPath(), mailList.size());
        List<Mail> remoteMailList = new ArrayList<Mail>();
        List<Mail> localMailList = new ArrayList<Mail>();
        final List<Mail> mailListInner = new ArrayList<Mail>();
        for (Mail mail : mailList) {
            if (mail.isLocal()) {
                localMailList.add(mail);
            }
            else {
                remoteMailList.add(mail);
            }
            mailListInner.add(mail);
        }
        try {
            if (remoteMailList.size() > 0) {
                mDbApi.deleteMails(mailAccount, mailFolder, remoteMailList, true);
            }
            if (localMailList.size() > 0) {
                mDbApi.deleteMails(mailAccount, mailFolder, localMailList, removePhysical);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.deleteMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        if (mailCallback != null) {
            mailCallback.onSuccess(null);
        }
        onDelete(mailAccount, mailFolder, mailList);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MailManager.this.deleteMailsSync(mailAccount, mailFolder, mailListInner, removePhysical);
                } catch (MailChatException e) {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "deleteMails() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 异步加载邮件详情。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mail           邮件
     * @param loadMailRemote 是否远程加载
     * @param mailCallback         回调监听器
     */
    public void loadMail(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final boolean loadMailRemote, final MailUpdateCallback<Mail> mailCallback) {
        // An already downloaded mail completes at once unless remote loading is forced. Otherwise
        // the cache copy is tried, shown through onRefresh, fetched from the server, stored and
        // delivered. Forcing remote clears the downloaded flag so the server fetch always happens.
        // Success also harvests contacts outside the spam folder. A failed cache write gives one
        // more onRefresh and then "500".
        if (mailAccount == null || mailFolder == null || mail == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadMail() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "从【%s】异步加载帐号【%s】的【%s】文件夹的指定邮件详情【%d】", loadMailRemote ? "远程" : "本地", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Mail refreshMail = mail;
                if (refreshMail.isDownloaded() && !loadMailRemote) {
                    if (mailCallback != null) {
                        mailCallback.onSuccess(refreshMail);
                    }
                    return;
                }
                try {
                    refreshMail = mDbApi.getMail(mailAccount, mailFolder, mail);
                    if (refreshMail.isDownloaded() && !loadMailRemote) {
                        if (mailCallback != null) {
                            mailCallback.onSuccess(refreshMail);
                        }
                        return;
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getMail() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                if (mailCallback != null) {
                    mailCallback.onRefresh(refreshMail);
                }
                if (loadMailRemote) {
                    refreshMail.setDownloaded(false);
                }
                if (!refreshMail.isDownloaded()) {
                    try {
                        // The server is asked for the original mail argument, not the cached copy.
                        // If the call throws, refreshMail stays the earlier object and its
                        // downloaded flag decides the outcome.
                        refreshMail = mK9Api.getMail(mailAccount, mailFolder, mail);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.getMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                }
                if (refreshMail.isDownloaded()) {
                    try {
                        mDbApi.setMail(mailAccount, mailFolder, refreshMail);
                        if (mailCallback != null) {
                            mailCallback.onSuccess(refreshMail);
                        }
                        if (mailFolder.getType() != MailFolder.Type.SPAM) {
                            collectContactsFromMails(Collections.singletonList(refreshMail), mailAccount.getEmail());
                        }
                        return;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        if (mailCallback != null) {
                            mailCallback.onRefresh(refreshMail);
                        }
                    }
                }
                if (mailCallback != null) {
                    mailCallback.onFailure("500", "loadMail() " + ERROR_INVOKE_FAILED);
                }
            }
        });
    }

    /**
     * 异步加载邮件EML文本。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mail        邮件
     * @param mailCallback      回调监听器
     */
    public void loadEml(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final MailActionCallback<Void> mailCallback) {
        // Server-only fetch of the raw message. Nothing is read from or written to the cache here,
        // and onSuccess carries no data.
        if (mailAccount == null || mailFolder == null || mail == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadEml() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "异步加载帐号【%s】的【%s】文件夹的指定邮件EML【%d】", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mK9Api.getEml(mailAccount, mailFolder, mail);
                    if (mailCallback != null) {
                        mailCallback.onSuccess(null);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getEml() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "loadEml() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 获取邮件附件目录。
     *
     * @param mailAccount 邮件帐号
     * @return 邮件附件目录
     */
    public File getAttachmentPath(MailAccount mailAccount) throws MailChatException {
        return mDbApi.getAttachmentPath(mailAccount);
    }

    /**
     * 清理缓存数据。
     *
     * @param mailAccount     邮件帐号
     * @param attachmentsOnly 是否仅删除邮件附件
     */
    public void clean(MailAccount mailAccount, boolean attachmentsOnly) throws MailChatException {
        // mailAccount must be non-null, because it is dereferenced for logging. Cache errors
        // propagate as MailChatException.
        Log.i(TAG, "清除帐号【%s】的缓存【%s】", mailAccount.getEmail(), attachmentsOnly ? "附件" : "数据");
        mDbApi.clean(mailAccount, attachmentsOnly);
    }

    /**
     * 加载附件内容。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mail           邮件
     * @param mailAttachment 附件
     * @param mailCallback        回调监听器
     * @return 邮件附件
     */
    public MailAttachment getAttachment(MailAccount mailAccount, MailFolder mailFolder, Mail mail, MailAttachment mailAttachment, MailProgressCallback<MailAttachment> mailCallback) {
        // Synchronous download that runs on the caller's thread and is used by both loadAttachment
        // and sendMail. It returns the attachment to use, or null on failure. A caller without a
        // callback learns the result only from the return value or the attachment's downloaded
        // flag.
        if (mailAccount == null || mailFolder == null || mail == null || mailAttachment == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "getAttachment() " + ERROR_ILLEGAL_PARAMETER);
            }
            return null;
        }
        boolean success = false;
        Log.i(TAG, "加载帐号【%s】的【%s】文件夹的邮件【%d】的附件【%s】", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid(), mailAttachment.getName());
        // 多线程下载加同步锁
        synchronized (mailAttachment) {
            // 存在则直接获取
            String attachmentPath = mailAttachment.getPath();
            // Locking on the attachment object serialises concurrent downloads of it. A second
            // caller waits, then finds the flag set and the file on disk, and returns without
            // downloading again. All three conditions are needed: a downloaded flag without an
            // existing file triggers a new download.
            if (mailAttachment.isDownloaded() && attachmentPath != null && attachmentPath.length() > 0 && new File(attachmentPath).exists()) {
                if (mailCallback != null) {
                    mailCallback.onSuccess(mailAttachment);
                }
                return mailAttachment;
            }
            MailAttachment mailAttachmentInner = null;
            // 附件目录
            File attachmentsPath = null;
            try {
                // A failure to resolve the attachment directory is tolerated; null is then passed
                // as the target directory to the server download.
                attachmentsPath = mDbApi.getAttachmentPath(mailAccount);
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.getAttachmentPath() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
            // 没有附件sectionId先获取邮件结构
            if (mailAttachment.getSectionId() == null) {
                // A structure failure ends with "500" and a null return. A failure to cache the
                // updated mail is only logged.
                try {
                    mK9Api.getMailStructure(mailAccount, mailFolder, mail);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getMailStructure() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "getAttachment() " + ERROR_INVOKE_FAILED);
                    }
                    return null;
                }
                try {
                    mDbApi.setMail(mailAccount, mailFolder, mail);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
            }
            // 网络获取附件内容
            try {
                // success is set only when the call returns normally.
                mailAttachmentInner = mK9Api.getAttachment(mailAccount, mailFolder, mail, mailAttachment, attachmentsPath, mailCallback);
                success = true;
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getAttachment() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
            // A null result counts as failure too. In both failure cases mailAttachmentInner is
            // null, so null is returned.
            if (!success || mailAttachmentInner == null) {
                if (mailCallback != null) {
                    mailCallback.onFailure("500", "getAttachment() " + ERROR_INVOKE_FAILED);
                }
                return mailAttachmentInner;
            }
            // 写数据库
            try {
                // The original mailAttachment object is written to the cache, while callers
                // receive the object returned by the download. A cache failure is only logged.
                mDbApi.setAttachment(mailAccount, mailFolder, mail, mailAttachment);
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.setAttachment() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
            if (mailCallback != null) {
                mailCallback.onSuccess(mailAttachmentInner);
            }
            return mailAttachmentInner;
        }
    }

    /**
     * 异步加载附件。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mail           邮件
     * @param mailAttachment 附件
     * @param mailCallback         回调监听器
     */
    public void loadAttachment(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final MailAttachment mailAttachment, final MailProgressCallback<MailAttachment> mailCallback) {
        if (mailAccount == null || mailFolder == null || mail == null || mailAttachment == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "getAttachment() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        // The cancel flag is cleared before queuing, so a cancel from an earlier attempt with the
        // same callback does not abort this one.
        if (mailCallback != null) {
            mailCallback.setCanceled(false);
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getAttachment(mailAccount, mailFolder, mail, mailAttachment, mailCallback);
            }
        });
    }

    /**
     * 异步打开附件。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mail           邮件
     * @param mailAttachment 附件
     * @param mailCallback         回调监听器
     */
    public void openAttachment(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final MailAttachment mailAttachment, final MailActionCallback<Void> mailCallback) {
        if (mailAccount == null || mailFolder == null || mail == null || mailAttachment == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "openAttachment() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "打开帐号【%s】的【%s】文件夹的邮件【%d】的附件【%s】", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid(), mailAttachment.getName());
        final String attachmentPath = mailAttachment.getPath();
        // Opening works only on a downloaded attachment whose file exists. Anything else is
        // answered synchronously with "400".
        if (mailAttachment.isDownloaded() && attachmentPath != null && attachmentPath.length() != 0 && new File(attachmentPath).exists()) {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    File tempFile = null;
                    try {
                        // The file is copied to a temp file named after the attachment, so the
                        // extension tested below and used for the MIME type comes from the
                        // attachment name. Any copy error ends with "500".
                        tempFile = MailTempDir.getFileForWriting(mContext, mailAttachment.getName());
                        FileInputStream fileInputStream = new FileInputStream(attachmentPath);
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        try {
                            IOUtils.copy(fileInputStream, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            // Output is closed before input in the finally block, so both streams
                            // are released even when the copy throws.
                            fileOutputStream.close();
                            fileInputStream.close();
                        }
                    } catch (Exception e) {
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "openAttachment() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    if (tempFile == null || !tempFile.exists()) {
                        if (mailCallback != null) {
                            mailCallback.onFailure("500", "openAttachment() " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    // Calendar files go to CalendarActivity first. If starting it throws, the code
                    // falls through to the generic viewer below.
                    if (tempFile.getName().endsWith(".ics")) {
                        try {
                            CalendarActivity.actionStart(mContext, tempFile);
                            if (mailCallback != null) {
                                mailCallback.onSuccess(null);
                            }
                            return;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "CalendarActivity.actionStart() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Below API level 24 a file Uri is used. From 24 on the platform rejects file
                    // Uris handed to other apps, so a FileProvider content Uri is built instead.
                    Uri uri =
                            Build.VERSION.SDK_INT < 24 ? Uri.fromFile(tempFile) : FileProvider.getUriForFile(mContext, "net.cynefen.file.provider", tempFile);
                    intent.setDataAndType(uri, MimeUtility.getMimeTypeByExtension(tempFile.getName()));
                    // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity.
                    // The read grant lets the viewing app open the content Uri.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        mContext.startActivity(intent);
                        if (mailCallback != null) {
                            mailCallback.onSuccess(null);
                        }
                        return;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Context.startActivity() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                        // When no app can handle the type, a toast is shown and "500" is still
                        // reported.
                        ToastUtil.toast(R.string.mc_error_no_viewer);
                    }
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "openAttachment() " + ERROR_INVOKE_FAILED);
                    }
                }
            });
        } else {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "openAttachment() " + ERROR_ILLEGAL_PARAMETER);
            }
        }
    }

    /**
     * 异步加载附件预览。
     *
     * @param mailAccount    邮件帐号
     * @param mailFolder     邮件文件夹
     * @param mail           邮件
     * @param mailAttachment 附件
     * @param mailCallback         回调监听器
     */
    public void loadAttachmentPreview(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final MailAttachment mailAttachment, final MailActionCallback<String> mailCallback) {
        if (mailAccount == null || mailFolder == null || mail == null || mailAttachment == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "loadAttachmentPreview() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        Log.i(TAG, "加载帐号【%s】的【%s】文件夹的邮件【%d】的附件【%s】预览", mailAccount.getEmail(), mailFolder.getPath(), mail.getUid(), mailAttachment.getName());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mailCallback != null) {
                    mailCallback.onFailure("500", "loadAttachmentPreview() " + ERROR_INVOKE_FAILED);
                }
            }
        });
    }

    /**
     * 同步保存邮件到指定文件夹。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mail        邮件
     */
    public void saveMail(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MailChatException {
        // Writes on the caller's thread and stores the id returned by the cache, so a new mail
        // learns its database id; listeners then receive onUpdate. Cache exceptions propagate.
        if (mailAccount == null || mailFolder == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        Log.i(TAG, "保存帐号【%s】的【%s】文件夹的邮件【%s】", mailAccount.getEmail(), mailFolder.getPath(), mail.getSubject());
        mail.setId(mDbApi.setMail(mailAccount, mailFolder, mail));
        onUpdate(mailAccount, mailFolder, Collections.singletonList(mail));
    }

    /**
     * 创建新邮件。
     *
     * @param id        ID
     * @param mailAccount  邮件帐号
     * @param toList          邮件收件人列表
     * @param ccList          邮件抄送列表
     * @param bccList         邮件密送列表
     * @param subject         邮件主题
     * @param textPart        邮件文本正文
     * @param htmlPart        HTML邮件正文
     * @param attachmentList  附件File列表
     * @param mailAttachmentList 附件对象列表
     * @param extra 其他
     * @return 邮件
     */
    public Mail createMail(long id, MailAccount mailAccount, List<MailAddress> toList, List<MailAddress> ccList, List<MailAddress> bccList, String subject, String textPart, String htmlPart, List<File> attachmentList, List<MailAttachment> mailAttachmentList, String extra) throws MailChatException {
        // Builds a local, downloaded, read mail with the account's name and address as sender.
        // Every file is checked for existence before any copy starts, so a missing file fails
        // before anything is copied. Each file is then copied under a random UUID name into the
        // account's attachment directory. Any copy error raises ERROR_ILLEGAL_PARAMETER.
        if (mailAccount == null || toList == null || ccList == null || bccList == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        List<MailAddress> fromList = new ArrayList<MailAddress>();
        fromList.add(new MailAddressBean(mailAccount.getName(), mailAccount.getEmail()));
        Mail mail = new MailBean(subject, textPart, htmlPart, fromList, toList, ccList, bccList);
        // The id is set before attachments are built because each new attachment records
        // mail.getId() as its owner. sendMail later skips attachments whose owner id equals this
        // mail's id.
        mail.setId(id);
        List<MailAttachment> mailAttachments = new ArrayList<MailAttachment>();
        if (attachmentList != null && attachmentList.size() > 0) {
            for (File attachemntFile : attachmentList) {
                if (!attachemntFile.exists()) {
                    throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
                }
            }
            File attachmentPath = mDbApi.getAttachmentPath(mailAccount);
            for (File file : attachmentList) {
                File tempFile;
                try {
                    tempFile = new File(attachmentPath, UUID.randomUUID().toString());
                    FileInputStream fileInputStream = new FileInputStream(file);
                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                    try {
                        IOUtils.copy(fileInputStream, fileOutputStream);
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                    throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
                }
                // The name comes from the original file, while the size and path come from the
                // copy. The mail therefore no longer depends on the caller's file.
                MailAttachment mailAttachmentInner = new MailAttachmentBean(-1L, mail.getId(), MailAttachment.DEFAULT_SECTION_ID, MailAttachment.DEFAULT_MA_ID,
                        file.getName(), tempFile.length(), MailAttachment.DEFAULT_CID, tempFile.getPath(),
                        "base64", 0L);
                mailAttachmentInner.setIsDownloaded(true);
                mailAttachments.add(mailAttachmentInner);
            }
        }
        // Existing attachment objects are appended unchanged and keep their own owner id.
        if (mailAttachmentList != null && mailAttachmentList.size() > 0) {
            for (MailAttachment mailAttachment : mailAttachmentList) {
                mailAttachments.add(mailAttachment);
            }
        }
        mail.setAttachments(mailAttachments);
        // Inline parts are excluded from the count. Example: three attachments of which one is
        // inline give a count of 2.
        int attachmentCount = 0;
        for (MailAttachment mailAttachment : mailAttachments) {
            if (!mailAttachment.isInline()) {
                attachmentCount++;
            }
        }
        mail.setAttachmentCount(attachmentCount);
        mail.setExtra(extra);
        mail.setLocal(true);
        mail.setDownloaded(true);
        mail.setUnread(false);
        return mail;
    }

    /**
     * 异步添加邮件附件。
     *
     * @param mailAccount 邮件帐号
     * @param mailFolder  邮件文件夹
     * @param mail        邮件
     * @param file        附件文件
     * @param name        附件名
     * @param cid         附件CID
     * @param mailCallback      回调监听器
     */
    public void addMailAttachment(final MailAccount mailAccount, final MailFolder mailFolder, final Mail mail, final File file, final String name, final String cid, final MailActionCallback<Void> mailCallback) {
        // The cache does all the work on a pool thread, and any exception becomes "500".
        if (mailAccount == null || mailFolder == null || mail == null || file == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", "addMailAttachment() " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mDbApi.addAttachment(mailAccount, mailFolder, mail, file, name, cid);
                    if (mailCallback != null) {
                        mailCallback.onSuccess(null);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "addMailAttachment() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", "addMailAttachment() " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 异步发送邮件。
     *
     * @param mailAccount 邮件帐号
     * @param mail        邮件
     * @param mailCallback      回调监听器
     */
    public void sendMail(final Mail.Type type, final MailAccount mailAccount, final Mail mail, final Mail quotedMail, final MailProgressCallback<Void> mailCallback) {
        // Argument errors carry a localized message rather than the method name. Everything else
        // runs on a pool thread. Attachments not yet downloaded are fetched first from quotedMail,
        // then the mail is sent with progress and cancel bridged to the callback. On success the
        // mail is moved from the outbox to the sent folder.
        if (mailAccount == null || mail == null) {
            if (mailCallback != null) {
                mailCallback.onFailure("400", mContext.getString(R.string.mc_error_illegal_parameter));
            }
            return;
        }
        Log.i(TAG, "帐号【%s】发送邮件【%s】", mailAccount.getEmail(), mail.getSubject());
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<MailAttachment> downloadMailAttachmentList = new ArrayList<MailAttachment>();
                List<MailAttachment> mailAttachmentList = mail.getAttachments();
                boolean success = true;
                if (mailAttachmentList != null && mailAttachmentList.size() > 0) {
                    // Each missing attachment is downloaded from quotedMail's folder, falling back
                    // to the current folder when that lookup fails. The first attachment still not
                    // downloaded afterwards stops the send with the prepare-attachments message.
                    for (MailAttachment mailAttachment : mailAttachmentList) {
                        if (!mailAttachment.isDownloaded()) {
                            MailFolder refreshedQuotedFolder = getCurrentFolder();
                            try {
                                refreshedQuotedFolder = getFolder(mailAccount, quotedMail);
                            } catch (MailChatException e) {
                                android.util.Log.e(TAG, "MailManager.getFolder() failed", e);
                                Log.printErrStackTrace(TAG, e, "\r\n");
                            }
                            getAttachment(mailAccount, refreshedQuotedFolder, quotedMail, mailAttachment, null);
                            if (!mailAttachment.isDownloaded()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                if (!success) {
                    if (mailCallback != null) {
                        mailCallback.onFailure("500", mContext.getString(R.string.mc_error_send_mail_prepare_attachments));
                    }
                    return;
                }
                if (downloadMailAttachmentList.size() > 0) {
                    for (MailAttachment mailAttachment : downloadMailAttachmentList) {
                        if (!mailAttachment.isDownloaded()) {
                            MailFolder refreshedQuotedFolder = getCurrentFolder();
                            try {
                                refreshedQuotedFolder = getFolder(mailAccount, quotedMail);
                            } catch (MailChatException e) {
                                android.util.Log.e(TAG, "MailManager.getFolder() failed", e);
                                Log.printErrStackTrace(TAG, e, "\r\n");
                            }
                            getAttachment(mailAccount, refreshedQuotedFolder, quotedMail, mailAttachment, null);
                            if (!mailAttachment.isDownloaded()) {
                                if (mailCallback != null) {
                                    mailCallback.onFailure("500", mContext.getString(R.string.mc_error_send_mail_prepare_attachments));
                                }
                                return;
                            }
                        }
                    }
                }
                Throwable throwable = null;
                try {
                    // The ProgressCallback forwards progress and both cancel methods to
                    // mailCallback. Without a callback, the send is never reported as canceled.
                    mK9Api.sendMail(mailAccount, mail, new ProgressCallback() {
                        @Override
                        public void onProgress(int progress) {
                            if (mailCallback != null) {
                                mailCallback.onProgress(progress);
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            if (mailCallback != null) {
                                return mailCallback.isCanceled();
                            }
                            return false;
                        }

                        @Override
                        public void setCanceled(boolean canceled) {
                            if (mailCallback != null) {
                                mailCallback.setCanceled(canceled);
                            }
                        }
                    });
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.sendMail() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    throwable = e;
                    success = false;
                }
                if (success) {
                    // New OUTBOX and SENT folder beans are built from the account settings rather
                    // than taken from the UI, so the move does not depend on which folder is
                    // selected.
                    MailFolder outbox = getDefaultFolder(mailAccount, MailFolder.Type.OUTBOX);
                    MailFolder sentbox = getDefaultFolder(mailAccount, MailFolder.Type.SENT);
                    mail.setExtra(Mail.DEFAULT_EXTRA);
                    List<MailAttachment> newMailAttachmentList = new ArrayList<MailAttachment>();
                    // Attachments owned by another mail, with an owner id that is neither -1 nor
                    // this mail's id, are added to this mail's outbox record before the move.
                    // Attachments made by createMail carry this mail's id and are skipped.
                    for (MailAttachment mailAttachment : mail.getAttachments()) {
                        if (mailAttachment.getMailId() == -1L || mailAttachment.getMailId() == mail.getId()) {
                            continue;
                        }
                        newMailAttachmentList.add(mailAttachment);

                    }
                    for (MailAttachment mailAttachment : newMailAttachmentList) {
                        try {
                            mDbApi.addAttachment(mailAccount, outbox, mail, new File(mailAttachment.getPath()), mailAttachment.getName(), mailAttachment.getCid());
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "DbApi.addAttachment() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                    // moveMails runs with a null callback, so its result is not checked. For a
                    // local mail it is a cache move, and its background server step has nothing to
                    // send.
                    moveMails(mailAccount, outbox, Collections.singletonList(mail), sentbox, null);
                    MobclickAgent.onEvent(mContext, "save_sent_mail");
                    // Replies mark the quoted mail as answered in the currently selected folder,
                    // not in the folder looked up for quotedMail above.
                    if ((type == Mail.Type.REPLY || type == Mail.Type.REPLY_ALL)
                            && quotedMail != null) {
                        setMailsFlag(mailAccount, getCurrentFolder(), Collections.singletonList(quotedMail), Mail.Flag.ANSWERED, true, null);
                    }
                    if (mailCallback != null) {
                        mailCallback.onSuccess(null);
                    }
                } else {
                    if (mailCallback != null) {
                        // The failure text is the innermost cause's message when an exception was
                        // caught. Otherwise the generic invoke-failed text is used.
                        Throwable newThrowable = throwable;
                        if (newThrowable != null) {
                            while (newThrowable.getCause() != null) {
                                newThrowable = newThrowable.getCause();
                            }
                            mailCallback.onFailure("500", newThrowable.getMessage());
                        } else {
                            mailCallback.onFailure("500", "sendMail() " + ERROR_INVOKE_FAILED);
                        }
                    }
                }
            }
        });
    }

    /**
     * 将消息推送中的邮件内容插入邮件数据库。
     *
     * @param mailContent 推送的邮件内容及邮件元数据
     */
    public Mail insertPushMail(JSONObject mailContent) throws MailChatException {
        // Turns a push payload into an unread inbox mail. A missing nested object under key "b"
        // raises ERROR_ILLEGAL_PARAMETER. Missing inner fields fall back to JSONObject's opt
        // defaults, 0 or the empty string.
        if (mailContent == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        Mail resultMail = null;
        long uid;
        String maId;
        long timestamp;
        String from;
        String to;
        String directory;
        String subject;
        String bodyPreview;
        int attachmentCount;
        try {
            // Only getJSONObject can throw in this block; each opt getter returns a default
            // instead.
            JSONObject parseObject = mailContent.getJSONObject("b");
            uid = parseObject.optLong("i");
            maId = parseObject.optString("id");
            timestamp = parseObject.optLong("t");
            from = parseObject.optString("f");
            to = parseObject.optString("u");
            directory = parseObject.optString("d");
            subject = parseObject.optString("s");
            bodyPreview = parseObject.optString("m");
            attachmentCount = parseObject.optInt("a");
        } catch (Exception e) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER, e);
        }
        // The recipient string is used both to find the account and as the To list. The mail is
        // accepted only for an existing, authenticated account and a directory equal to INBOX
        // ignoring case, so pushes for other folders throw.
        Account account = AccountManager.getInstance(mContext).getAccountByEmail(to);
        if (account == null || !account.isAuthenticated() || !"INBOX".equalsIgnoreCase(directory)) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        // getAccount returns the cached MailAccount for this address, so the saved mail refers to
        // the same account object as other callers of getAccount.
        MailAccount mailAccount = getAccount(account);
        MailFolder inbox = getDefaultFolder(mailAccount, MailFolder.Type.INBOX);
        Mail mail = new MailBean();
        mail.setUid(uid);
        mail.setMaId(maId);
        // Date takes milliseconds, so a missing timestamp of 0 gives the epoch.
        mail.setDate(new Date(timestamp));
        mail.setFrom(MailBean.parseAddressString(from));
        mail.setTo(MailBean.parseAddressString(to));
        mail.setCc(new ArrayList<MailAddress>());
        mail.setBcc(new ArrayList<MailAddress>());
        mail.setSubject(subject);
        // The pushed preview text is used both to build the preview and as the plain body.
        mail.setPreview(MailBean.parsePreview(null, bodyPreview, null));
        mail.setPlain(bodyPreview);
        mail.setAttachmentCount(attachmentCount);
        mail.setAttachments(new ArrayList<MailAttachment>());
        mail.setUnread(true);
        // A mail the cache already holds is rejected by throwing, so a repeated push ends in the
        // same exception as bad input.
        if (mDbApi.isMailExist(mailAccount, inbox, mail)) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }
        // saveMail assigns the database id and notifies listeners with onUpdate. Senders are then
        // added as contacts only if they are not known yet.
        saveMail(mailAccount, inbox, mail);
        resultMail = mail;

        if (resultMail != null) {
            if (resultMail.getFrom() != null && resultMail.getFrom().size() > 0){
                for (MailAddress address: resultMail.getFrom()){
                    BaseContactManager.getInstance().addContactIfNotExist(address.getAddress(),address.getName(),mailAccount.getEmail());
                }
            }
        }

        return resultMail;
    }

    /**
     * Returns null when the request or the parsing throws, so callers must handle a missing
     * setting.
     */
    public MailServerSetting fetchMailServerSetting(String account) {
        MailServerSetting mailServerSetting = null;
        try {
            mailServerSetting = MailServerSetting.fromJson(Protocol.getInstance().mailSetting(account));
        } catch (Exception e) {
        }
        return mailServerSetting;
    }

    /**
     * Fire-and-forget registration through Protocol. The result is only logged and errors are
     * swallowed.
     */
    public void addMail(final String mail, final String password) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    android.util.Log.d("MailProtocol", "addMail==> " + Protocol.getInstance().addMail(mail, password));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Counterpart of addMail. Errors are printed and otherwise ignored.
     */
    public void delMail(final String mail) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    android.util.Log.d("MailProtocol", "delMail==> " + Protocol.getInstance().delMail(mail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取邮件帐号。
     *
     * @param account 帐号
     * @return 邮件帐号
     */
    public synchronized MailAccount getAccount(Account account) {
        // Cache keyed by email address and guarded by the manager lock. The first call builds a
        // MailAccountBean, and later calls return that same object even if the Account has changed
        // since.
        MailAccount mailAccount = mMailAccountMap.get(account.getEmail());
        if (mailAccount == null) {
            mailAccount = new MailAccountBean(account);
            mMailAccountMap.put(mailAccount.getEmail(), mailAccount);
        }
        return mailAccount;
    }

    /**
     * 获取邮件发送进度。
     *
     * @param uid uid
     */
    public synchronized int getSendMailProgress(long uid) {
        // -1 means no progress is tracked for that uid, including after setSendMailProgress
        // cleared the map.
        Integer value = mSendMailProgressMap.get(uid);
        if (value != null) {
            return value;
        }
        return -1;
    }

    /**
     * 设置邮件发送进度。
     *
     * @param uid     uid
     * @param percent 进度百分比
     */
    public synchronized void setSendMailProgress(long uid, int percent) {
        // The progress of every tracked send is averaged with integer division: 100 and 50 give
        // 75, and 100 and 99 give 99. Only an average of exactly 100 clears the map and hides the
        // bar. The map is never empty at the division because the new value is stored first.
        System.out.println(percent);
        mSendMailProgressMap.put(uid, percent);
        int sum = 0;
        for (Long key : mSendMailProgressMap.keySet()) {
            sum += mSendMailProgressMap.get(key);
        }
        int avg = sum / mSendMailProgressMap.size();
        if (avg == 100) {
            mSendMailProgressMap.clear();
        }
        if (mMainActivity != null) {
            if (avg == 100) {
                mMainActivity.hideSendMailProgress();
            } else {
                mMainActivity.setSendMailProgress(avg);
            }
        }
    }

    /**
     * 设置主活动。
     *
     * @param mainActivity 主活动
     */
    public synchronized void setMainActivity(MainActivityAbilityForMail mainActivity) {
        // The bar is shown if any send is still tracked and hidden otherwise, so an activity
        // attached mid-send picks up the bar. Passing null detaches it, and later progress then
        // only updates the map.
        mMainActivity = mainActivity;
        if (mMainActivity != null) {
            if (mSendMailProgressMap.isEmpty()) {
                mMainActivity.hideSendMailProgress();
            } else {
                mMainActivity.showSendMailProgress();
            }
        }
    }

    /**
     * 获取当前邮件帐号对象。
     */
    public synchronized MailAccount getCurrentAccount() {
        // Also read by background code: sendMail falls back to the current folder for attachment
        // downloads and flags replied mails there.
        return mCurrentMailAccount;
    }

    /**
     * 设置当前帐号对象。
     */
    public synchronized void setCurrentAccount(MailAccount mailAccount) {
        mCurrentMailAccount = mailAccount;
    }

    /**
     * 获取当前邮件文件夹对象。
     */
    public synchronized MailFolder getCurrentFolder() {
        return mCurrentMailFolder;
    }

    /**
     * 设置当前文件夹对象。
     */
    public synchronized void setCurrentFolder(MailFolder mailFolder) {
        // Plain assignment. Unlike onSwitch, listeners are not told.
        mCurrentMailFolder = mailFolder;
    }

    /**
     * 获取当前邮件对象。
     */
    public synchronized Mail getCurrentMail() {
        return mCurrentMail;
    }

    /**
     * 设置当前邮件对象。
     */
    public synchronized void setCurrentMail(Mail mail) {
        mCurrentMail = mail;
    }

    /**
     * 获取当前邮件附件对象。
     */
    public synchronized MailAttachment getCurrentAttachment() {
        return mCurrentMailAttachment;
    }

    /**
     * 设置当前邮件附件对象。
     */
    public synchronized void setCurrentAttachment(MailAttachment mailAttachment) {
        mCurrentMailAttachment = mailAttachment;
    }

    /**
     * A null error becomes "network is unavailable" and is stored. getCurrentLoginMainTip then
     * maps the case with no recorded error to the network-unavailable tip.
     */
    public String getCurrentValidateError() {
        if (mCurrentValidateError == null) {
            mCurrentValidateError = "network is unavailable";
        }
        return mCurrentValidateError;
    }

    /**
     * 设置当前验证错误原因。
     *
     * @param mCurrentValidateError 当前验证错误原因
     */
    public void setCurrentValidateError(String mCurrentValidateError) {
        // The text's characters are turned back into bytes with ISO-8859-1, one byte per
        // character, and decoded as GBK. A message whose GBK bytes were read one byte per
        // character thus becomes readable again, and ASCII text comes out unchanged. null is
        // stored as the empty string, which the getter then returns as is.
        if (mCurrentValidateError != null) {
            try {
                this.mCurrentValidateError = new String(mCurrentValidateError.getBytes("ISO-8859-1"), "GBK");
            } catch (UnsupportedEncodingException e) {
                this.mCurrentValidateError = mCurrentValidateError;
            }
        } else {
            this.mCurrentValidateError = "";
        }
    }

    /**
     * 获取当前验证错误类型。
     */
    public String getCurrentValidateErrorClass() {
        return mCurrentValidateErrorClass;
    }

    /**
     * 设置当前验证错误类型。
     *
     * @param mCurrentValidateErrorClass 当前验证错误类型
     */
    public void setCurrentValidateErrorClass(String mCurrentValidateErrorClass) {
        // Stores a localized reason, not the class name passed in. The four listed simple names
        // each have their own string, and every other name, including null, gets the default login
        // error.
        String errorReason = mContext.getString(R.string.mc_error_login_default);
        if ("GaiException".equals(mCurrentValidateErrorClass)) {
            errorReason = mContext.getString(R.string.mc_error_login_dns);
        } else if ("AuthenticationFailedException"
                .equals(mCurrentValidateErrorClass)) {
            errorReason = mContext.getString(R.string.mc_error_login_auth);
        } else if ("SSLHandshakeException".equals(mCurrentValidateErrorClass)) {
            errorReason = mContext.getString(R.string.mc_error_login_ssl);
        } else if ("ConnectException".equals(mCurrentValidateErrorClass)) {
            errorReason = mContext.getString(R.string.mc_error_login_connect);
        }
        this.mCurrentValidateErrorClass = errorReason;
    }

    /**
     * Matches the lowercased error text against known server and network phrases in a fixed order
     * and returns the first matching tip, so earlier checks win when several phrases occur.
     * Example: "Failed to connect to the server after 10000ms" matches the timeout pattern. When
     * nothing matches, the class-based reason is returned, which is null if no validation has
     * failed yet.
     */
    public String getCurrentLoginMainTip() {
        String errorDetail = getCurrentValidateError();
        errorDetail = errorDetail.toLowerCase();
        if (StringUtils.containsAny(errorDetail, "limited area", "invalid ip or city")) {
            return mContext.getString(R.string.login_fail_tip_ip_location_limit);
        }
        if (StringUtils.contains(errorDetail, "invalid username or password")) {
            return mContext.getString(R.string.login_fail_tip_username_password_error);
        }
        if (StringUtils.contains(errorDetail, "user locked")) {
            return mContext.getString(R.string.login_fail_tip_user_locked);
        }
        if (isConnectTimeOutError(errorDetail)) {
            return mContext.getString(R.string.login_fail_tip_connect_timeout);
        }
        if (StringUtils.contains(errorDetail, "password is incorrect or service is not open")) {
            return mContext.getString(R.string.login_fail_tip_pwd_error_or_server_not_open);
        }
        if (StringUtils.contains(errorDetail, "user name or password error")) {
            return mContext.getString(R.string.login_fail_tip_username_password_error);
        }
        if (StringUtils.contains(errorDetail, "a stable connection to the server could not be established")) {
            return mContext.getString(R.string.login_fail_tip_cannot_connect_server);
        }
        if (StringUtils.contains(errorDetail, "user suspended")) {
            return mContext.getString(R.string.login_fail_tip_user_suspended);
        }
        if (StringUtils.containsAny(errorDetail, "please using authorized code to login. more information", "请使用授权码登录")) {
            return mContext.getString(R.string.login_fail_tip_qq_authcode_as_pwd);
        }
        if (StringUtils.contains(errorDetail, "user name or password is wrong")) {
            return mContext.getString(R.string.login_fail_tip_username_password_error);
        }
        if (StringUtils.contains(errorDetail, "connection refused")) {
            return mContext.getString(R.string.login_fail_tip_cannot_connect_server);
        }
        if (StringUtils.contains(errorDetail, "read timed out")) {
            return mContext.getString(R.string.login_fail_tip_connect_timeout);
        }
        if (StringUtils.contains(errorDetail, "no address associated with hostname")) {
            return mContext.getString(R.string.mc_error_login_default);
        }
        if (StringUtils.contains(errorDetail, "please using weixin token to login")) {
            return mContext.getString(R.string.login_fail_tip_weixin_token);
        }
        if (StringUtils.contains(errorDetail, "network is unavailable")) {
            return mContext.getString(R.string.login_fail_net_unavailable);
        }
        return getCurrentValidateErrorClass();
    }

    /**
     * String.matches requires the whole text to fit the pattern, so the text must end in ms. "...
     * after 5000ms" matches, while "... after 5000ms (timeout)" does not.
     */
    private boolean isConnectTimeOutError(String errorDetail) {
        if (StringUtils.isEmpty(errorDetail)) {
            return false;
        }
        return errorDetail.matches("(.*)failed to connect(.*)after(.*)ms");
    }

    /**
     * 从邮件列表中获取指定UID对应的邮件。
     *
     * @param mailList 邮件列表
     * @param uid      UID
     * @return 邮件
     */
    private static Mail getMailFromMails(List<Mail> mailList, long uid) {
        // Linear scan returning the first mail with the uid. -1 never matches, so mails without a
        // uid are never paired.
        for (Mail mail : mailList) {
            if (uid != -1 && uid == mail.getUid()) {
                return mail;
            }
        }
        return null;
    }

    /**
     * 从邮件列表收集联系人。
     *
     * @param mailList 邮件列表
     */
    private void collectContactsFromMails(List<Mail> mailList, String account) {
        // Collects From, To and Cc addresses, but not Bcc, into parallel address and name lists.
        // They are inserted in one batch per mail, ignoring conflicts with existing contacts.
        BaseContactManager contactsModel = BaseContactManager.getInstance();
        for (Mail mail : mailList) {
            List<String> emailList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();
            List<MailAddress> addressList = mail.getFrom();
            if (addressList != null && addressList.size() > 0) {
                for (MailAddress address : addressList) {
                    emailList.add(address.getAddress());
                    nameList.add(address.getName());
                }
            }
            addressList = mail.getTo();
            if (addressList != null && addressList.size() > 0) {
                for (MailAddress address : addressList) {
                    emailList.add(address.getAddress());
                    nameList.add(address.getName());
                }
            }
            addressList = mail.getCc();
            if (addressList != null && addressList.size() > 0) {
                for (MailAddress address : addressList) {
                    emailList.add(address.getAddress());
                    nameList.add(address.getName());
                }
            }
            contactsModel.batchInsertContactIgnoreConflict(emailList, nameList, account);
        }
    }

    /**
     * 从邮件列表选择远端邮件。
     *
     * @param mailList 邮件列表
     * @return 远端邮件列表
     */
    private List<Mail> collectRemoteMails(List<Mail> mailList) {
        // Returns a new list of the mails that are neither partial nor downloaded. The input list
        // is not modified.
        List<Mail> mailListInner = new ArrayList<Mail>();
        for (Mail mail : mailList) {

            if (!mail.isPartial() && !mail.isDownloaded()) {
                mailListInner.add(mail);
            }
        }
        return mailListInner;
    }

    /**
     * 获取K9文件夹。
     *
     * @param k9FolderList K9文件夹列表
     * @param k9FolderName 文件夹名（忽略大小写）
     * @return K9文件夹
     */
    private static Folder getK9FolderFromK9Folders(List<Folder> k9FolderList, String k9FolderName) {
        // Case-insensitive match returning the first server folder found. Callers take that
        // folder's own name, so the server's spelling is kept.
        for (Folder folder : k9FolderList) {
            if (k9FolderName.equalsIgnoreCase(folder.getName())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * 获取默认邮件文件夹。
     *
     * @param mailAccount 邮件帐号
     * @param folderType  文件夹类型
     * @return 默认文件夹
     */
    public MailFolder getDefaultFolder(MailAccount mailAccount, MailFolder.Type folderType) {
        // Builds a new folder bean on each call, using the type's value as id and the path stored
        // on the account. TRASH, SPAM and any other type return null.
        switch (folderType) {
            case INBOX:
                return new MailFolderBean(MailFolder.Type.INBOX.getValue(), MailFolder.Type.INBOX,
                        mContext.getString(R.string.mc_inbox_folder_name), mailAccount.getInboxFolder(),
                        MailFolder.DEFAULT_MA_ID, 0);
            case OUTBOX:
                return new MailFolderBean(MailFolder.Type.OUTBOX.getValue(), MailFolder.Type.OUTBOX,
                        mContext.getString(R.string.mc_outbox_folder_name), mailAccount.getOutboxFolder(),
                        MailFolder.DEFAULT_MA_ID, 0);
            case DRAFT:
                return new MailFolderBean(MailFolder.Type.DRAFT.getValue(), MailFolder.Type.DRAFT,
                        mContext.getString(R.string.mc_draft_folder_name), mailAccount.getDraftFolder(),
                        MailFolder.DEFAULT_MA_ID, 0);
            case SENT:
                return new MailFolderBean(MailFolder.Type.SENT.getValue(), MailFolder.Type.SENT,
                        mContext.getString(R.string.mc_sent_folder_name), mailAccount.getSentFolder(),
                        MailFolder.DEFAULT_MA_ID, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * 获取默认文件夹列表。
     *
     * @param context      上下文
     * @param mailAccount  邮件帐号
     * @param k9FolderList K9文件夹列表
     * @return 默认文件夹列表
     */
    public static List<MailFolder> getDefaultFolders(Context context, MailAccount mailAccount, List<Folder> k9FolderList) {
        // Resolves each default folder's path: a name stored on the account wins; otherwise fixed
        // candidate names are tried in order against the server list, ignoring case. A folder is
        // added only when a name is found, except the outbox, which is always added with a fixed
        // local path. Example: no stored names and server folders INBOX, Sent Messages and Junk
        // give inbox, outbox, sent and spam.
        List<MailFolder> mailFolderList = new ArrayList<MailFolder>();

        String inboxFolder = mailAccount.getInboxFolder();
        if (inboxFolder == null || inboxFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "INBOX");
            if (k9Folder != null) {
                inboxFolder = k9Folder.getName();
            }
        }
        if (inboxFolder == null || inboxFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "收件箱");
            if (k9Folder != null) {
                inboxFolder = k9Folder.getName();
            }
        }
        if (inboxFolder != null && inboxFolder.length() > 0) {
            mailFolderList.add(new MailFolderBean(0, MailFolder.Type.INBOX,
                    context.getString(R.string.mc_inbox_folder_name), inboxFolder, MailFolder.DEFAULT_MA_ID, 0));
        }
        // The outbox always exists and uses the same fixed path that is written back to the
        // account below.
        mailFolderList.add(new MailFolderBean(0, MailFolder.Type.OUTBOX,
                context.getString(R.string.mc_outbox_folder_name), "待发送", MailFolder.DEFAULT_MA_ID, 0));

        String sentFolder = mailAccount.getSentFolder();
        if (sentFolder == null || sentFolder.length() == 0) {
            // Candidates are tried in this order, so a server offering both INBOX.Sent and Sent
            // resolves to INBOX.Sent. The same first-found rule holds for drafts, trash and spam.
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "INBOX.Sent");
            if (k9Folder != null) {
                sentFolder = k9Folder.getName();
            }
        }
        if (sentFolder == null || sentFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Sent");
            if (k9Folder != null) {
                sentFolder = k9Folder.getName();
            }
        }
        if (sentFolder == null || sentFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Sent Messages");
            if (k9Folder != null) {
                sentFolder = k9Folder.getName();
            }
        }
        if (sentFolder == null || sentFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "已发送");
            if (k9Folder != null) {
                sentFolder = k9Folder.getName();
            }
        }
        if (sentFolder != null && sentFolder.length() > 0) {
            mailFolderList.add(new MailFolderBean(0, MailFolder.Type.SENT,
                    context.getString(R.string.mc_sent_folder_name), sentFolder, MailFolder.DEFAULT_MA_ID, 0));
        }

        String draftFolder = mailAccount.getDraftFolder();
        if (draftFolder == null || draftFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "INBOX.Draft");
            if (k9Folder != null) {
                draftFolder = k9Folder.getName();
            }
        }
        if (draftFolder == null || draftFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Drafts");
            if (k9Folder != null) {
                draftFolder = k9Folder.getName();
            }
        }
        if (draftFolder == null || draftFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Draft");
            if (k9Folder != null) {
                draftFolder = k9Folder.getName();
            }
        }
        if (draftFolder == null || draftFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "草稿箱");
            if (k9Folder != null) {
                draftFolder = k9Folder.getName();
            }
        }
        if (draftFolder != null && draftFolder.length() > 0) {
            mailFolderList.add(new MailFolderBean(0, MailFolder.Type.DRAFT,
                    context.getString(R.string.mc_draft_folder_name), draftFolder, MailFolder.DEFAULT_MA_ID, 0));
        }

        String trashFolder = mailAccount.getTrashFolder();
        if (trashFolder == null || trashFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "INBOX.Trash");
            if (k9Folder != null) {
                trashFolder = k9Folder.getName();
            }
        }
        if (trashFolder == null || trashFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Trash");
            if (k9Folder != null) {
                trashFolder = k9Folder.getName();
            }
        }
        if (trashFolder == null || trashFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Deleted Messages");
            if (k9Folder != null) {
                trashFolder = k9Folder.getName();
            }
        }
        if (trashFolder == null || trashFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "已删除");
            if (k9Folder != null) {
                trashFolder = k9Folder.getName();
            }
        }
        if (trashFolder != null && trashFolder.length() > 0) {
            mailFolderList.add(new MailFolderBean(0, MailFolder.Type.TRASH,
                    context.getString(R.string.mc_trash_folder_name), trashFolder, MailFolder.DEFAULT_MA_ID, 0));
        }

        String spamFolder = mailAccount.getSpamFolder();
        if (spamFolder == null || spamFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "INBOX.Spam");
            if (k9Folder != null) {
                spamFolder = k9Folder.getName();
            }
        }
        if (spamFolder == null || spamFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Junk");
            if (k9Folder != null) {
                spamFolder = k9Folder.getName();
            }
        }
        if (spamFolder == null || spamFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "Spam");
            if (k9Folder != null) {
                spamFolder = k9Folder.getName();
            }
        }
        if (spamFolder == null || spamFolder.length() == 0) {
            Folder k9Folder = getK9FolderFromK9Folders(k9FolderList, "垃圾箱");
            if (k9Folder != null) {
                spamFolder = k9Folder.getName();
            }
        }
        if (spamFolder != null && spamFolder.length() > 0) {
            mailFolderList.add(new MailFolderBean(0, MailFolder.Type.SPAM,
                    context.getString(R.string.mc_spam_folder_name), spamFolder, MailFolder.DEFAULT_MA_ID, 0));
        }

        // 更新邮件帐号对象默认文件夹属性并保存数据库
        mailAccount.setFolders(inboxFolder, "待发送", sentFolder,
                draftFolder, trashFolder, spamFolder);

        // Persists the resolved names, so later calls skip the lookups. A folder that stayed
        // unresolved keeps the empty or null value the account had.
        mailAccount.save();
        return mailFolderList;
    }

    /**
     * 获取邮件联系人列表。
     *
     * @param mailAccount       邮件帐号
     * @param mailAddressList 邮件地址列表
     * @return 邮件联系人列表
     */
    public String getContactString(MailAccount mailAccount, List<MailAddress> mailAddressList) {
        // Looks up contacts for all addresses in one call and joins their display names with the
        // localized separator. The order and count follow the returned contact list, not the
        // address list.
        BaseContactManager contactManager = BaseContactManager.getInstance();
        List<String> emailList = new ArrayList<String>();
        for (MailAddress mailAddress : mailAddressList) {
            emailList.add(mailAddress.getAddress());
        }
        StringBuffer contacts = new StringBuffer();
        List<BaseContact> contactList = contactManager.getContacts(emailList, mailAccount.getEmail());
        for (int i = 0; i < contactList.size(); i++) {
            BaseContact baseContact = contactList.get(i);
            if (i != 0) {
                contacts.append(mContext.getString(R.string.mc_mail_contact_separator));
            }
            contacts.append(baseContact.getDisplayName());
        }
        return contacts.toString();
    }

    /**
     * Login callbacks, invoked on a pool thread: setImapSmtpSetting first with the prepared
     * account, then onLoginSuccess or onLoginFail.
     */
    public interface LoginProcessController {
        public void setImapSmtpSetting(MailAccount account);

        public void onLoginSuccess(MailAccount account);

        public void onLoginFail(MailAccount mailAccount);
    }
}

/*
 * Static helpers that the login screens call: starting LoginActivity, probing a URL, resolving the
 * IMAP and SMTP servers of an address, storing a signed-in account and opening the manual server
 * settings. Resolving servers takes two steps: MailManager's server query for the address, then
 * the set kept in MMKV, which getLocalDefaultSetting only returns for the same domain. The network
 * calls block, so callers run fetchServerUrlActive and fetchServerSetting off the main thread.
 * accountLoginSuccess adds the account, stores its servers and only then makes it the default.
 */
package net.cynefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mmkv.MMKV;
import com.zhy.http.okhttp.OkHttpUtils;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.mMMKV;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAccountBean;
import net.cynefen.ares.mail.model.MailServerSetting;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.ui.activity.LoginActivity;

/**
 * What the login screens share: opening the login, probing a server address, finding the mail
 * servers of an address (from the server, or the ones this device keeps) and keeping an account
 * whose login has succeeded.
 */
public class LoginHelper {

    /** LoginActivity's request code for the server settings screen. */
    private static final int REQUEST_CODE_SERVER_SETTING = 1001;

    /**
     * Opens the login. changeAccount is LoginActivity's "change_account": the new login takes the
     * place of the default account (no toolbar) in a task of its own, replacing the old one, else
     * it adds an account. The label names the kind of login; the one login screen serves all.
     */
    public static void actionLogin(Context context, String loginLabel, boolean changeAccount) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("change_account", changeAccount);
        if (changeAccount) {
            // CLEAR_TASK only works together with NEW_TASK; the pair finishes every activity of
            // the target task, so Back cannot return to the old account's screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            // A Context that is not an Activity (the application, a service) has no task, and
            // startActivity then requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Whether a server answers at the URL (any HTTP answer). Blocks: not on the main thread. */
    public static boolean fetchServerUrlActive(String url) {
        try {
            // execute() runs the request on the calling thread; closing the response frees its
            // connection. Any HTTP status, even 404 or 500, counts as active; only an exception
            // (bad URL, no route, timeout) gives false.
            OkHttpUtils.get().url(url).build().execute().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The mail servers that this device keeps for the account's domain, or null. */
    public static MailServerSetting fetchLocalServerSetting(Account account) {
        return getLocalDefaultSetting(account.getEmail().split("@")[1]);
    }

    /**
     * Fills the mail account's IMAP and SMTP servers: the ones the server names for the address,
     * else the ones this device keeps for its domain. Blocks: not on the main thread.
     */
    public static void fetchServerSetting(MailAccount mailAccount) {
        // The server is asked first; a null answer falls back to the set this device keeps for the
        // same domain.
        MailServerSetting setting = MailManager.getInstance(MailChatApplication.getInstance())
                .fetchMailServerSetting(mailAccount.getEmail());
        if (setting == null) {
            setting = getLocalDefaultSetting(mailAccount.getEmail().split("@")[1]);
        }
        // With neither, the MailAccount keeps whatever servers it had before the call.
        if (setting != null) {
            // Both servers log in with the whole address as user name; the stored int security is
            // mapped by MailAccount.Security.parseValue.
            mailAccount.setImap(setting.imap.host, mailAccount.getEmail(), setting.imap.port,
                    MailAccount.Security.parseValue(setting.imap.security));
            mailAccount.setSmtp(setting.smtp.host, mailAccount.getEmail(), setting.smtp.port,
                    MailAccount.Security.parseValue(setting.smtp.security));
        }
    }

    /** Keeps the account that has signed in, with its mail servers, as the default account. */
    public static void accountLoginSuccess(MailAccount mailAccount, Account account) {
        AccountManager accountManager = AccountManager.getInstance(MailChatApplication.getInstance());
        // Order matters: the account is added and its servers stored before setDefaultAccount, so
        // anything following the default account finds both already in place.
        accountManager.addAccount(account);
        MailManager.getInstance(MailChatApplication.getInstance()).saveMailServerSetting(mailAccount, account);
        accountManager.setDefaultAccount(account);
    }

    /** Help with a login that fails: the address's mail servers set by hand, then the login again. */
    public static void loginHelper(Activity activity, String email) {
        Intent intent = new Intent(activity, ServerSettingActivity.class);
        intent.setAction(ServerSettingActivity.INTENT_ACTION_LOGIN_SERVER_SETTING);
        intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_EMAIL, email);
        // The result comes back to the calling activity's onActivityResult under request code
        // 1001.
        activity.startActivityForResult(intent, REQUEST_CODE_SERVER_SETTING);
    }

    /**
     * The mail servers that this device keeps (those of the last mail account saved here) when
     * their user is of this domain, else null.
     */
    public static MailServerSetting getLocalDefaultSetting(String domain) {
        MMKV store = mMMKV.getInstance();
        // The MMKV keys hold one account's servers at a time; an empty IMAP host means nothing has
        // been saved.
        String host = store.decodeString(MailAccountBean.KEY_IMAP_SERVER, "");
        if (host.isEmpty() || !store.decodeString(MailAccountBean.KEY_IMAP_USER, "").endsWith("@" + domain)) {
            return null;
        }
        MailServerSetting setting = new MailServerSetting();
        setting.imap = new MailServerSetting.Imap();
        setting.imap.host = host;
        // Absent numbers decode as 0, and the SMTP host may decode as "" even while the IMAP host
        // is set.
        setting.imap.port = store.decodeInt(MailAccountBean.KEY_IMAP_PORT, 0);
        setting.imap.security = store.decodeInt(MailAccountBean.KEY_IMAP_SECURITY, 0);
        setting.smtp = new MailServerSetting.Smtp();
        setting.smtp.host = store.decodeString(MailAccountBean.KEY_SMTP_SERVER, "");
        setting.smtp.port = store.decodeInt(MailAccountBean.KEY_SMTP_PORT, 0);
        setting.smtp.security = store.decodeInt(MailAccountBean.KEY_SMTP_SECURITY, 0);
        return setting;
    }
}

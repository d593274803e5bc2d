/*
 * Application subclass that wires the app's modules together when the process starts. onCreate
 * runs in a fixed order: the shared instance and the framework first, then crash handling, push,
 * upgrade and preferences, then the saved language is applied. Routing and the gesture lock start
 * next, and the contact, chat, action and mail modules receive the app-side objects they call back
 * into. Last it builds the OSS client and sets mInited, which initedComplete reports.
 */
package net.cynefen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.net.eyou.contactdata.business.ContactManager;

import eyou.net.push.PushManager;

import java.util.Locale;

import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.oss.OSSConstant;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.BridgeInterface;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.api.ExternalApi;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.upgrade.UpgradeManager;
import net.cynefen.ui.fragment.LanguageSettingFragment;
import net.cynefen.ui.upgrade.MailChatUpgradeHelper;

/**
 * The application that the manifest names. It assigns the shared instance before anything reads
 * it, opens MMKV through the framework's onCreate, then runs the set-ups of each part.
 */
public class MailChatApplication extends net.cynefen.ares.framework.MailChatApplication {

    /** The setting (a system property) that points the OSS client at another object store. */
    public static final String OSS_END_POINT_PROPERTY = "net.cynefen.oss.endpoint";

    /**
     * Read through initedComplete(); it is written only at the very end of onCreate, so an
     * exception in any set-up step leaves it false.
     */
    private boolean mInited;

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
        // Installed before the remaining set-ups, so whatever CrashHandler does is already active
        // while they run.
        CrashHandler.getInstance().init(this);
        PushManager.init(this);
        UpgradeManager.init(new MailChatUpgradeHelper());
        // Must come before the language code below, which both writes and reads GlobalPreferences.
        GlobalPreferences.init(this);
        // The device's language, which Auto takes, then the language chosen.
        GlobalPreferences.setLanguageAuto(getResources().getConfiguration().locale.getLanguage());
        // ENGLISH and CHINESE force their locale; any other stored choice uses the device language
        // that was just recorded, e.g. a device set to "fr" gives new Locale("fr").
        switch (LanguageSettingFragment.Language.parse(GlobalPreferences.getLanguage())) {
            case ENGLISH:
                LanguageSettingFragment.Language.switchLanguage(this, Locale.ENGLISH);
                break;
            case CHINESE:
                LanguageSettingFragment.Language.switchLanguage(this, Locale.CHINESE);
                break;
            default:
                LanguageSettingFragment.Language.switchLanguage(this, new Locale(GlobalPreferences.getLanguageAuto()));
                break;
        }
        ARouter.init(this);
        GesturePasswordManager.getInstance().startWatch(this);
        ContactManager.init(this);
        // Each call of the getter returns ContactManager's shared instance, which
        // ContactManager.init on the line above has prepared; code that only knows
        // BaseContactManager reaches the contacts module this way.
        BaseContactManager.setContactManagerGetter(new BaseContactManager.ContactManagerGetter() {
            @Override
            public BaseContactManager getContactManager() {
                return ContactManager.getInstance();
            }
        });
        // The application itself is the context that AppChatInterface keeps for the screens it
        // opens.
        ChatManager.getInstance().setChatInterface(new AppChatInterface(this));
        BaseActionManager.setInstance(new AppActionManager());
        // The mail module reaches the app's attachment forwarding and its web view only through
        // these two objects, each a direct call into AppHelper.
        MailManager.getInstance(this).setBridgeInterface(new BridgeInterface() {
            @Override
            public void actionForwardAttachment(Context context, MailAccount mailAccount, MailFolder mailFolder,
                                                Mail mail, MailAttachment attachment) {
                AppHelper.actionForwardAttachment(context, mailAccount, mailFolder, mail, attachment);
            }
        });
        MailManager.getInstance(this).setExternalApi(new ExternalApi() {
            @Override
            public void openUrl(Activity activity, String url) {
                AppHelper.actionWebViewFragment(activity, url);
            }
        });
        // getProperty returns OSSConstant.OSS_END_POINT when the system property is unset.
        String endPoint = System.getProperty(OSS_END_POINT_PROPERTY, OSSConstant.OSS_END_POINT);
        ClientConfiguration configuration = new ClientConfiguration();
        // the Host header of requests to an endpoint given by its address
        configuration.setIpWithHeader(Uri.parse(endPoint).getAuthority());
        // mOSSClient is held by the framework base class; ChatController's uploads and downloads
        // read it through MailChatApplication.getOSSClient(), so it exists only after onCreate has
        // reached this line.
        mOSSClient = new OSSClient(this, endPoint, new OSSPlainTextAKSKCredentialProvider(
                OSSConstant.OSS_ACCESS_KEY_ID, OSSConstant.OSS_ACCESS_KEY_SECRET), configuration);
        mInited = true;
    }

    @Override
    public boolean initedComplete() {
        return mInited;
    }
}

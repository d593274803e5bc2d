/*
 * Abstract contact manager that keeps a single process-wide instance and declares the contact
 * operations a concrete subclass supplies: lookup, search, local insertion, weight updates, picker
 * screens, invitations and the contact info page. The instance is created lazily through a
 * pluggable ContactManagerGetter. Callers first install a getter with setContactManagerGetter,
 * then call getInstance. The getter, the instance and the lazy creation are all guarded by the
 * ContactManagerLock class object. Each instance also relays mainPageShowMailTab to an optional
 * MainPage callback.
 */
package net.cynefen.ares.framework.contact;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

import net.cynefen.ares.framework.ContactResultListener;
import net.cynefen.ares.framework.contact.callback.LoadContactCallback;
import net.cynefen.ares.framework.contact.callback.LoadMemberContactCallback;
import net.cynefen.ares.framework.contact.callback.SearchContactCallback;
import net.cynefen.ares.framework.contact.callback.SendInvitationEmailCallback;

/**
 * 将(eyou-contact-android)通讯录模块的底层实现细节与上层业务逻辑进行分离，目的在于上层业务逻辑不需要关注底层通讯录模块如何去做的细节，
 * 此类主要用于管理联系人
 */

public abstract class BaseContactManager {
    //contact
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME = "arg_selected_contact_NAME";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE = "arg_selected_contact_TYPE";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME = "result_selected_contact_name";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";
    //group contact
    public static final String BUNLDE_KEY_ARG_SELECTED_GROUP = "arg_selected_group";

    /**
     * Factory used only while no instance exists; replacing it later does not replace an instance
     * already created.
     */
    private static ContactManagerGetter sContactManagerGetter;

    public static void setContactManagerGetter(ContactManagerGetter getter) {
        // Locks on ContactManagerLock.class, the same monitor as getInstance and setInstance, so a
        // getter installed here is seen by the next lazy creation.
        synchronized (ContactManagerLock.class) {
            sContactManagerGetter = getter;
        }
    }

    public static ContactManagerGetter getContactManagerGetter() {
        synchronized (ContactManagerLock.class) {
            return sContactManagerGetter;
        }
    }

    /**
     * 单例调用前需要先通过setContactManagerGetter(ContactManagerGetter getter)设置获取器
     */
    public static BaseContactManager getInstance() {
        synchronized (ContactManagerLock.class) {
            // The getter is consulted only while sInstance is null; a null getter at that point
            // makes this call throw NullPointerException.
            if (sInstance == null) {
                // Whatever the getter returns is stored, even null, in which case the next call
                // asks the getter again.
                BaseContactManager contactManager = sContactManagerGetter.getContactManager();
                sInstance = contactManager;
            }
            return sInstance;
        }
    }

    /**
     * Overrides the shared instance directly, bypassing the getter; passing null makes the next
     * getInstance create one through the getter.
     */
    public static BaseContactManager setInstance(BaseContactManager manager) {
        synchronized (ContactManagerLock.class) {
            sInstance = manager;
            return sInstance;
        }
    }

    /**
     * Protected, so subclasses can reach it without taking the lock the static accessors use.
     */
    protected static BaseContactManager sInstance;

    /**
     * 让子类显示Mail Tab页面
     */
    private MainPage mMainPage;

    /**
     * Stored per instance, not statically, so it is lost if setInstance swaps in another manager.
     */
    public void setMainPage(MainPage mainPage) {
        mMainPage = mainPage;
    }

    /**
     * Does nothing until a MainPage has been set.
     */
    public void mainPageShowMailTab() {
        if (mMainPage != null) {
            mMainPage.showMailTab();
        }
    }

    public abstract BaseContact getContact(String email, String emlAddrAlias);

    public abstract List<BaseContact> getContacts(List<String> emails, String emlAddrAlias);

    public abstract void loadContact(String email, LoadContactCallback callback, String emlAddrAlias);

    public abstract void loadGroupMemberContacts(List<String> groupIds, final LoadMemberContactCallback callback, String emlAddrAlias);

    public abstract List<BaseContact> loadLocalGroupMemberContacts(List<String> groupIds, String emlAddrAlias);

    public abstract List<BaseContact> searchContact(String s, String emlAddrAlias);

    public abstract void searchContact(String s, int limit, SearchContactCallback callback, String emlAddrAlias);

    public abstract List<BaseContact> searchContact(String s, String emlAddrAlias, ContactResultListener dataListener);

    public abstract List<BaseContact> searchContact(String s, int limit, String emlAddrAlias, ContactResultListener dataListener);

    public abstract BaseContact buildTempContact(String email, String name);

    public abstract BaseContact buildTempContact(String email);

    public abstract void addContactIfNotExist(String email, String displayName);

    public abstract void addContactIfNotExist(String email, String displayName, String addrType);

    public abstract void upgradeContactWeight(String email, int addWeight, String emlAddrAlias);

    public abstract void batchUpgradeContactsWeight(List<String> emails, int addWeight, String emlAddrAlias);

    public abstract void batchUpgradeContactsWeight(List<String> emails, List<Integer> inits, String emlAddrAlias);

    public abstract void batchInsertContactIgnoreConflict(List<String> emailItems, List<String> aliasEmails, String emlAddrAlias);

    public abstract void batchInsertEisContactIgnoreConflict(List<String> mailItems, List<String> nameItems, String emlAddrAlias);

    public abstract void updateContactAvatarHash(String email, String avatarHash, String emlAddrAlias);

    /* [select contact] */

    public abstract void actionPickContact(Activity act, int requestCode, String[] accountMails);

    public abstract void actionPickContact(Fragment frag, int requestCode, String[] accountMails);

    public abstract void actionPickContact(Activity act, int requestCode, String[] accountMails, String[] aliasEmail, boolean SelectorType);

    public abstract void actionPickContact(Fragment frag, int requestCode, String[] accountMails, String[] aliasEmail);

    public abstract void actionPickContact(Activity act, int requestCode, String[] accountMails, String[] aliasEmail, int SelectorType);

    public abstract void actionPickContactByCloud(Activity activity, int requestCode, String[] ocTitle, String[] ocLabels, boolean SelectorType);

    public abstract void actionPickContactByGroup(Activity activity, int requestCode, String[] groupIds, String[] groupNames, boolean SelectorType);

    /**************************发送邮箱信邮件邀请**************************************/
    public abstract void sendInvitationEmail(String email, SendInvitationEmailCallback callback);

    public abstract void actionContactInfoPage(Activity activity, String email);

    /**
     * Callback that mainPageShowMailTab invokes to bring up the mail tab.
     */
    public interface MainPage {
        void showMailTab();
    }

    /**
     * Factory that getInstance calls whenever sInstance is null.
     */
    public interface ContactManagerGetter {
        BaseContactManager getContactManager();
    }
}

/*
 * Manages contacts per account. It implements BaseContactManager on top of ContactRepository for
 * local storage and Protocol for server requests, and it opens the contact-picking and
 * contact-detail screens through intents. Most public operations queue work on a fixed pool of 20
 * threads and report through callbacks, while the methods ending in Sync run on the caller's
 * thread. init(Context) must run before getInstance(), because the constructor and every
 * repository lookup use the static context. Changes reach observers through two listener lists.
 * Single-contact adds, updates, deletes, avatar changes and importance changes call
 * notifyContactInfoUpdate. Batch server syncs call notifyOnNeedReloadContactsInfo, and EIS fetches
 * call notifyEISInfoUpdate. The constructor also follows the current account: it seeds a helper
 * contact and refetches EIS data when more than 12 hours have passed for that account.
 */
package com.net.eyou.contactdata.business;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;
import com.net.eyou.contactdata.business.callback.AddNewContactCallback;
import com.net.eyou.contactdata.business.callback.DeleteContactCallback;
import com.net.eyou.contactdata.business.callback.LoadEISContactCallbak;
import com.net.eyou.contactdata.business.callback.LoadImportantAndFrequentContactCallback;
import com.net.eyou.contactdata.business.callback.LoadPersonalContactCallback;
import com.net.eyou.contactdata.business.callback.LoadSameDomainContactCallback;
import com.net.eyou.contactdata.business.callback.SearchContactCallback;
import com.net.eyou.contactdata.business.callback.UpdateContactCallback;
import com.net.eyou.contactdata.business.listener.ContactInfoListener;
import com.net.eyou.contactdata.business.listener.EISInfoListener;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.database.ContactRepository;
import com.net.eyou.contactdata.model.ContactInfo;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.ContactRemarkInfo;
import com.net.eyou.contactdata.model.GroupEntity;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.model.eis.EISNode;
import com.net.eyou.contactdata.model.eis.EISTreeHelper;
import com.net.eyou.contactdata.ui.activity.ChooseContactActivity;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.activity.GroupedListActivity;
import com.net.eyou.contactdata.util.StringUtil;
import com.net.eyou.contactdata.util.network.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.framework.ContactResultListener;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.contact.ContactManagerLock;
import net.cynefen.ares.framework.contact.callback.LoadContactCallback;
import net.cynefen.ares.framework.contact.callback.LoadMemberContactCallback;
import net.cynefen.ares.framework.contact.callback.SendInvitationEmailCallback;
import net.cynefen.ares.framework.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton registered with BaseContactManager. Most methods take the account explicitly, but
 * mAccount, the current account, supplies the sender address in syncContactsInfoSync and
 * sendInvitationEmail.
 */
public class ContactManager extends BaseContactManager {

    public static final String TAG = ContactManager.class.getName();
    /**
     * Size of the shared worker pool. Every asynchronous method here submits to it, so up to 20
     * tasks run at once, and their callbacks and listener notifications arrive on pool threads,
     * not the main thread.
     */
    private static final int CONTACT_WORK_THREAD_COUNT = 20;
    private static final String SHAREDPREFERENCE_FILE_AUTO_REFRESH_EIS = "SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS";
    private static final String SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS = "SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS_";
    /**
     * 12 hours in milliseconds: 1000 × 60 × 60 × 12 = 43,200,000, which fits in an int before
     * widening to long. autoRefreshEisInfo refetches only when more than this has passed since the
     * stored timestamp.
     */
    private static final long AUTO_REFRESH_EIS_DURATION = 1000 * 60 * 60 * 12;
    /**
     * Address of the built-in helper contact that addMailChatHelperContact inserts whenever an
     * account becomes current.
     */
    public static final String MailchatHelperEmail = "helper@contacts.example";
    /**
     * Maximum number of emails per repository getContacts call. devidedEmails splits larger arrays
     * into chunks of at most this many, which bounds the size of each IN (...) argument list.
     */
    private static final int Sql_In_Arg_Group_Limit = 900;
    /**
     * Batch size for server lookups in syncContactsInfoSync. splitToLimit cuts the email list into
     * lists of at most this many, and each list becomes one request.
     */
    private static final int SYNCH_MAIL_LIST_LIMIT = 300;
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(
            CONTACT_WORK_THREAD_COUNT);
    /**
     * Set only by init(Context). getInstance, every ContactRepository.getInstance call, the
     * preferences read and isMainProcess all depend on it being set first.
     */
    private static Context sContext;
    /**
     * Copy-on-write lists let a listener register or remove itself while a notify loop is
     * iterating, without a ConcurrentModificationException. The add, remove and notify methods are
     * also synchronized on this instance.
     */
    private List<EISInfoListener> mEISInfoListeners = new CopyOnWriteArrayList<>();
    private List<ContactInfoListener> mContactInfoListeners = new CopyOnWriteArrayList<>();
    private AccountManager mAccountManager;
    /**
     * Holds the default account at construction and is replaced on each changeAccount callback.
     */
    private net.cynefen.ares.account.Account mAccount;
    private AccountManagerListener mAccountManagerListener;

    /*
     * 拉取 EIS 信息
     */
    public void fetchEisDataIfNeed(Account account) {
        // Only queues fetchEISInfo, which submits its own task, so the fetch runs two pool hops
        // later. This method makes no 12-hour check, unlike autoRefreshEisInfo.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                fetchEISInfo(account);
            }
        });
    }

    /*
     * 判断 EIS Contact 信息是否存在
     */
    public boolean existsEisData(Account account) {
        // Any exception, including one from ContactRepository.getInstance, is reported as false,
        // the same result as having no EIS data.
        try {
            return ContactRepository.getInstance(account, sContext).
                    existsEisData();
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * 彻底删除联系人
     */
    public void deleteContactReal(String contactEmail, Account account) {
        // Runs on the caller's thread and calls the repository's deleteContactReal rather than its
        // deleteContact. Failures are swallowed and no listener is notified.
        try {
            ContactRepository.getInstance(account, sContext).
                    deleteContactReal(contactEmail);
        } catch (Exception e) {
        }
    }

    /*
     * 删除联系人, 向前端返回删除的邮箱地址
     */
    public void deleteContact(final String contactEmail, final DeleteContactCallback callback, final Account account) {
        // The callback may be null. On success it fires before the DELETE notification goes to
        // listeners.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ContactRepository.getInstance(account, sContext).
                            deleteContact(contactEmail)) {
                        if (callback != null) {
                            callback.deleteSuccess(contactEmail);
                        }
                        ContactInfoWrapper contact2BeDelete = new ContactInfoWrapper();
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setEmail(contactEmail);
                        contact2BeDelete.contactInfo = contactInfo;
                        // Listeners receive only the address and the DELETE mode.
                        notifyContactInfoUpdate(contactEmail, ContactInfoListener.ContactInfoChangeMode.DELETE);
                    } else {
                        // The repository returned false without throwing, so deleteFail receives a
                        // null exception. The catch below passes the real exception instead.
                        if (callback != null) {
                            callback.deleteFail(contactEmail, null);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.deleteFail(contactEmail, e);
                    }
                }
            }

        });
    }

    /*
     * 加载 EIS Contact
     */
    public void loadEISContact(final LoadEISContactCallbak callbak, final Account account) {
        // callbak must be non-null. All of its methods are called on a pool thread.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<EISNode> eisNodes = getEISContact(account);
                    // getEISContact returns null instead of throwing on repository errors, so a
                    // read failure lands in the else branch, not in loadEISContactFail.
                    if (eisNodes != null && eisNodes.size() > 0) {
                        callbak.loadEISContactSuccess(eisNodes);
                    } else {
                        // For a null or empty list the callback gets loadEISContactNoLocalData,
                        // followed by loadEISContactSuccess with that same list, which may be
                        // null.
                        callbak.loadEISContactNoLocalData();
                        //为空的时候也给一次成功的回调
                        callbak.loadEISContactSuccess(eisNodes);
                    }
                } catch (Exception e) {
                    // getEISContact catches its own errors, so this branch is reached only when a
                    // callback method itself throws.
                    callbak.loadEISContactFail(e);
                }

            }
        });
    }

    /**
     * Reads every EIS node for the account and orders them with EISTreeHelper.sortEISNodes.
     * Returns null rather than an empty list on any error.
     */
    private List<EISNode> getEISContact(Account account) {
        try {
            return EISTreeHelper.sortEISNodes(
                    ContactRepository.getInstance(account, sContext)
                            .getEISNodes());
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * 加载个人联系人
     */
    public void loadPersonalContact(final LoadPersonalContactCallback callback, final Account account) {

        // The callback must be non-null. Repository errors go to loadPersonalContactFail on the
        // pool thread.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfoWrapper> personalContacts = ContactRepository.getInstance(account, sContext).
                            getPersonalContact();
                    callback.loadPersonalContactSuccess(personalContacts);
                } catch (Exception e) {
                    callback.loadPersonalContactFail(e);
                }
            }
        });
    }

    /*
     * 加载同域内的联系人
     */
    public void loadSameDomainContact(final LoadSameDomainContactCallback callback, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfoWrapper> sameDomainContacts = ContactRepository.getInstance(account,
                            sContext).getSameDomainContacts(getDomainSuffix(account.getEmail()));
                    callback.loadSameDomainContactSuccess(sameDomainContacts);
                } catch (Exception e) {
                    callback.loadSameDomainContactFail(e);
                }
            }
        });

    }

    //取邮箱地址中 "@" 及其后的域名部分
    private String getDomainSuffix(String accountEmail) {
        return "@" + accountEmail.split("@")[1];
    }

    /*
     * 加载重要和常用联系人
     */
    public void loadImportantAndFrequentContact(final LoadImportantAndFrequentContactCallback callback, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // One repository instance serves both reads. A failure in either read sends
                    // only loadImportantAndFrequentContactFail, so the callback never receives one
                    // list without the other.
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfoWrapper> importantContacts = contactRepository.
                            getImportantContact();
                    List<ContactInfoWrapper> frequentContacts = contactRepository.
                            getFrequentContact();
                    callback.loadImportantAndFrequentContactSuccess(importantContacts, frequentContacts);
                } catch (Exception e) {
                    callback.loadImportantAndFrequentContactFail(e);
                }

            }
        });
    }

    /*
     * 获取 ContactInfo 信息
     */
    public ContactInfo getContactInfo(String email, Account account) {
        // The address is normalised by the repository's filterEmailString before lookup. Returns
        // null both when no contact is stored and when anything throws.
        ContactInfo contactInfo = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactInfo = contactRepository.
                    getContactInfo(contactRepository.filterEmailString(email));
        } catch (Exception e) {
        }
        return contactInfo;
    }

    /**
     * 根据 email 获取 ContactInfoWrapper
     */
    public ContactInfoWrapper getContact(String email, Account account) {
        // Same as the three-argument overload with isGroup false.
        return getContact(email, false, account);
    }

    /**
     * 根据 email 获取 ContactInfoWrapper
     */
    public ContactInfoWrapper getContact(String email, boolean isGroup, Account account) {
        // Normalises the address with filterEmailString, then asks the repository for a contact or
        // group entry depending on isGroup. Returns null on a miss or an error.
        ContactInfoWrapper contactInfoWrapper = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactInfoWrapper = contactRepository.
                    getContact(contactRepository.filterEmailString(email), isGroup);
        } catch (Exception e) {
        }
        return contactInfoWrapper;
    }

    /*
     * email 集合获取 联系人集合
     */
    public List<ContactInfoWrapper> getContacts(String[] contacts, Account account) {
        // Never returns null. If a chunk query throws, the chunks already read stay in the result,
        // so the list can be partial. A null array throws inside the try and yields an empty list.
        List<ContactInfoWrapper> result = new ArrayList<>();
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            for (int i = 0; i < contacts.length; i++) {
                // The normalised address is written back into the caller's array, so the caller
                // sees the filtered values afterwards.
                contacts[i] = contactRepository.filterEmailString(contacts[i]);
            }
            List<String[]> devided = devidedEmails(contacts);
            for (String[] tempContacts : devided) {
                // One repository query per chunk. A null chunk result is skipped rather than
                // ending the loop.
                List<ContactInfoWrapper> temp = contactRepository.getContacts(tempContacts);
                if (temp != null) {
                    result.addAll(temp);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    //分隔 sql 的 in(参数) 语句的处理
    private List<String[]> devidedEmails(String[] contacts) {
        List<String[]> result = new ArrayList<>();
        // Arrays shorter than 900 are added as the same array object, uncopied, and an empty array
        // gives one empty chunk. Example: 2,000 emails first add [0,900), leaving cursor at 900.
        // The next pass adds [900,1800), leaving cursor at 1800. The last 200 are ≤ 900, so the
        // final pass adds [1800,2000) and the loop ends. Exactly 900 goes to the else branch and
        // comes back as one full copy.
        if (contacts.length < Sql_In_Arg_Group_Limit) {
            result.add(contacts);
        } else {
            int cursor = 0;
            while (cursor < contacts.length) {
                if (contacts.length - cursor <= Sql_In_Arg_Group_Limit) {
                    result.add(Arrays.copyOfRange(contacts, cursor, contacts.length));
                    cursor = contacts.length;
                } else {
                    result.add(Arrays.copyOfRange(contacts, cursor, cursor +
                            Sql_In_Arg_Group_Limit));
                    cursor += Sql_In_Arg_Group_Limit;
                }
            }
        }
        return result;
    }

    /*
     * email 集合获取 联系人集合
     */
    public List<ContactInfoWrapper> getContacts(List<String> contacts, Account account) {
        try {
            // toArray makes a fresh array, so the in-place filtering of the array overload does
            // not touch the caller's list. A null list throws here and returns null, whereas the
            // array overload returns an empty list.
            return getContacts(contacts.toArray(new String[0]), account);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * email 联系人是否存在
     */
    public boolean contactExists(String email, Account account) {
        // The address is passed as given, without filterEmailString, unlike getContact. Errors
        // yield false.
        boolean exist = false;
        try {
            exist = ContactRepository.getInstance(account, sContext).
                    contactExists(email);
        } catch (Exception e) {
        }
        return exist;
    }

    /*
     * 搜索联系人
     */
    public void searchContact(final String keyword, final int type, final SearchContactCallback callback, final Account account) {
        // type goes into the argument position that the framework search overloads fill with
        // maxCount. An exception is only logged, and this method makes no callback of its own in
        // that case.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactRepository.getInstance(account, sContext).
                            searchAllContactFromServer(keyword, account, type, callback, null, null);
                } catch (Exception e) {
                    Log.d("xx", "search false:" + e.toString());
                }
            }
        });
    }

    /*
     * 构造联系人，用来写入本地
     * 使用联系人是 ContactInfoWrapper 本地只写入 ContactInfo 和 ContactRemarkInfo
     */
    private void addNewContactSync(ContactInfoWrapper contactInfoWrapper, AddNewContactCallback addNewContactCallback, Account account) {
        // The address is read before the try, so a wrapper with a null contactInfo throws to the
        // caller instead of reaching addNewContactFail.
        String email = contactInfoWrapper.contactInfo.getEmail();
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            // An existing address stops here with contactExist, with no insert and no
            // notification. This is how repeated helper-contact additions and group-member
            // additions stay single.
            if (contactRepository.contactExists(email)) {
                if (addNewContactCallback != null) {
                    addNewContactCallback.contactExist(email);
                }
                return;
            }
            ContactInfoWrapper contactInfoWrapperToadd = contactInfoWrapper;
            // The wrapper is modified in place. A missing remarkInfo is created and attached, and
            // its email is set to the contact's, so both inserted records share the same address.
            ContactRemarkInfo contactRemrkInfo = contactInfoWrapperToadd.remarkInfo;
            if (contactRemrkInfo == null) {
                contactRemrkInfo = new ContactRemarkInfo();
                contactInfoWrapperToadd.remarkInfo = contactRemrkInfo;
            }
            contactRemrkInfo.setEmail(email);
            // On success the order is the callback, then the ADD notification, then
            // syncContactInfo. That last step queues a server request to fill in name, position
            // and other fields.
            if (contactRepository.insertContactAndRemark(contactInfoWrapperToadd)) {
                if (addNewContactCallback != null) {
                    addNewContactCallback.addNewContactSuccess(email);
                }
                notifyContactInfoUpdate(email, ContactInfoListener.ContactInfoChangeMode.ADD);
                syncContactInfo(contactInfoWrapper.getEmail(), account);
            } else {
                if (addNewContactCallback != null) {
                    addNewContactCallback.addNewContactFail(email);
                }
            }
        } catch (Exception e) {
            if (addNewContactCallback != null) {
                addNewContactCallback.addNewContactFail(email);
            }
        }
    }

    /**
     * Returns at once. addNewContactSync runs on a pool thread.
     */
    public void addNewContact(final ContactInfoWrapper contactInfoWrapper, final AddNewContactCallback addNewContactCallback, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                addNewContactSync(contactInfoWrapper, addNewContactCallback, account);
            }
        });
    }

    /**
     * getContact normalises the address, and it returns null both on a miss and on an error. When
     * the lookup returns nothing, deleteContactReal clears whatever the repository keeps for the
     * address before addNewContact queues the insert as a further pool task. addNewContactCallback
     * must be non-null for the exists branch.
     */
    public void addNewContactManual(final ContactInfoWrapper contactInfoWrapper, final AddNewContactCallback addNewContactCallback, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                ContactInfoWrapper contactInfoWrapperToadd = getContact(contactInfoWrapper.getEmail(), account);
                if (contactInfoWrapperToadd != null) {
                    addNewContactCallback.contactExist(contactInfoWrapper.getEmail());
                    return;
                } else {
                    deleteContactReal(contactInfoWrapper.getEmail(), account);
                    addNewContact(contactInfoWrapper, addNewContactCallback, account);
                }

            }
        });
    }

    /*
     * 向本地更新 ContactInfo
     */
    private void updateContactInfoSync(ContactInfo contactInfo, Account account) {
        // Errors are swallowed and no listener is notified here. The calling sync methods send
        // their own notifications.
        try {
            ContactRepository.getInstance(account, sContext).
                    updateContactInfo(contactInfo);
        } catch (Exception e) {
        }

    }

    /*
     * 向本地更新 ContactInfoWrapper
     */
    public void updateContactAndRemarkSync(ContactInfoWrapper contactInfoWrapper, final UpdateContactCallback updateContactCallback, Account account) {
        // The reverse of addNewContactSync: the contact must already exist. A missing contact, or
        // a repository result of false, gives updateContactFail with a null exception, and only a
        // thrown exception is passed through.
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            String email = contactInfoWrapper.contactInfo.getEmail();
            if (!contactRepository.contactExists(email)) {
                if (updateContactCallback != null) {
                    updateContactCallback.updateContactFail(contactInfoWrapper, null);
                }
                return;
            }
            ContactInfoWrapper contactInfoWrapperToupdate = contactInfoWrapper;
            // As in addNewContactSync, a missing remarkInfo is created on the caller's wrapper and
            // keyed to the contact's address.
            ContactRemarkInfo contactRemrkInfo = contactInfoWrapperToupdate.remarkInfo;
            if (contactRemrkInfo == null) {
                contactRemrkInfo = new ContactRemarkInfo();
                contactInfoWrapperToupdate.remarkInfo = contactRemrkInfo;
            }
            contactRemrkInfo.setEmail(email);
            // On success the callback fires before the UPDATE notification.
            if (contactRepository.updateContactAndRemark(contactInfoWrapperToupdate)) {
                if (updateContactCallback != null) {
                    updateContactCallback.updateContactSuccess(contactInfoWrapper);
                }
                notifyContactInfoUpdate(email, ContactInfoListener.ContactInfoChangeMode.UPDATE);
            } else {
                if (updateContactCallback != null) {
                    updateContactCallback.updateContactFail(contactInfoWrapper, null);
                }
            }
        } catch (Exception e) {
            if (updateContactCallback != null) {
                updateContactCallback.updateContactFail(contactInfoWrapper, e);
            }
        }
    }

    /**
     * Returns at once. updateContactAndRemarkSync runs on a pool thread.
     */
    public void updateContactAndRemark(final ContactInfoWrapper contactInfoWrapper, final UpdateContactCallback updateContactCallback, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                updateContactAndRemarkSync(contactInfoWrapper, updateContactCallback, account);
            }
        });
    }

    /*
     * 同步 ContactInfo 到本地
     */
    public void syncContactInfo(final String argEmail, final Account account) {
        // The address passes through StringUtils.replaceChinaChannelto35cn before both the server
        // request and the local lookup. Only contacts already stored locally are updated. A null
        // response or a missing local contact does nothing, and an exception ends the task with no
        // report, because submit keeps it in an unread Future.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                String email = StringUtils.replaceChinaChannelto35cn(argEmail);
                JSONObject res = Protocol.getInstance().getUser(email, account);
                if (res != null) {
                    ContactInfo contactInfo = getContactInfo(email, account);
                    if (contactInfo != null) {
                        // optString returns "" for absent keys, so any field missing from the
                        // response overwrites the stored value with an empty string. The mapping
                        // is real_name to name, role to position, org_name to department, dn to
                        // company, mobile to phone and work_num to work number.
                        contactInfo.setName(res.optString("real_name"));
                        contactInfo.setPosition(res.optString("role"));
                        contactInfo.setDepartment(res.optString("org_name"));
                        contactInfo.setCompany(res.optString("dn"));
                        contactInfo.setPhone(res.optString("mobile"));
                        contactInfo.setWork_num(res.optString("work_num"));
                        contactInfo.setUsedMailChat(true);
                        // The stored row is updated before listeners hear of the change, so a
                        // listener that reloads the contact sees the new values.
                        updateContactInfoSync(contactInfo, account);
                        notifyContactInfoUpdate(email, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                        // The avatar hash paired here is the locally stored one, because this
                        // response sets no hash. The one-element list lets any shown account with
                        // this address take that hash.
                        String[] strings = new String[2];
                        strings[0] = email;
                        strings[1] = contactInfo.getAvatarHash();
                        List<String[]> emailAvatars = new LinkedList<>();
                        emailAvatars.add(strings);
                        updateAccountAvatarIfSuit(emailAvatars);//同步 Account 头像
                    }
                }
            }
        });
    }

    //同步当前 Account 数据的头像
    private void updateAccountAvatarIfSuit(List<String[]> emailAvatars) {
        // For each shown account, the avatar is set from every pair whose first element equals the
        // account's address. The comparison uses commons-lang3's null-tolerant, case-sensitive
        // equals, and if several pairs match, the last one wins. Depends on mAccountManager, which
        // the constructor sets.
        if (emailAvatars == null || emailAvatars.size() <= 0) {
            return;
        }
        List<net.cynefen.ares.account.Account> accounts = mAccountManager.getShowAccounts();
        if (accounts == null || accounts.size() <= 0) {
            return;
        }
        for (net.cynefen.ares.account.Account account : accounts) {
            for (String[] emailAvatar : emailAvatars) {
                if (org.apache.commons.lang3.StringUtils.equals(account.getEmail(), emailAvatar[0])) {
                    account.setAvatar(emailAvatar[1]);
                }
            }
        }
    }

    /**
     * Returns at once. syncContactsInfoSync runs on a pool thread.
     */
    public void syncContactsInfo(final List<String> contactsEmails, final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                syncContactsInfoSync(contactsEmails, account);
            }
        });
    }

    /**
     * Runs on the caller's thread. Addresses are normalised and split into batches of 300, and
     * each batch is sent as one request under mAccount's address, while local reads and writes use
     * the account parameter. A null or empty list gives no batches and no request.
     */
    public void syncContactsInfoSync(List<String> contactsEmails, Account account) {
        try {
            List<String> dupEmails = new ArrayList<>();
            if (contactsEmails != null && contactsEmails.size() > 0) {
                for (String email : contactsEmails) {
                    String dup = StringUtils.replaceChinaChannelto35cn(email);
                    dupEmails.add(dup);
                }
            }
            List<List<String>> splited = splitToLimit(dupEmails);
            for (List<String> jsonEmails : splited) {
                JSONObject res = Protocol.getInstance().contacts(mAccount.getEmail(), jsonEmails);
                // A batch is applied only when the response has result 1. Any exception, in any
                // batch, jumps to the outer catch, so the remaining batches are not requested.
                if (res != null && res.optInt("result") == 1 && res.optString("data") != null) {
                    JSONArray jsonArray = new JSONArray(res.optString("data"));
                    List<String[]> emailAvatars = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        String email = json.optString("email");
                        ContactInfo contactInfo = getContactInfo(email, account);
                        if (contactInfo != null) {
                            // The field names differ from syncContactInfo's: name, title, dep and
                            // com. The avatar hash comes from the server's checksum here.
                            contactInfo.setName(json.optString("name"));
                            contactInfo.setPosition(json.optString("title"));
                            contactInfo.setDepartment(json.optString("dep"));
                            contactInfo.setCompany(json.optString("com"));
                            contactInfo.setAvatarHash(json.optString("checksum"));
                            contactInfo.setUsedMailChat(true);
                            updateContactInfoSync(contactInfo, account);
                            emailAvatars.add(new String[]{email, contactInfo.getAvatarHash()});
                        }
                    }
                    // One reload notification per applied batch, not one per contact. The account
                    // avatars are then updated from that batch's address and hash pairs.
                    notifyOnNeedReloadContactsInfo();
                    updateAccountAvatarIfSuit(emailAvatars);//同步 Account 头像
                }
            }
        } catch (Exception e) {

        }
    }

    //按 SYNCH_MAIL_LIST_LIMIT 分批
    private List<List<String>> splitToLimit(List<String> dupEmails) {
        // Example: 650 addresses fill two lists of 300, and the remaining 50 are added by the
        // isEmpty check, giving 300, 300, 50. Exactly 300 gives one list, with no empty trailing
        // list. A null or empty input returns an empty list.
        List<List<String>> result = new ArrayList<>();
        if (dupEmails == null || dupEmails.size() <= 0) {
            return result;
        }
        List<String> temp = new ArrayList<>();
        int cursor = 0;
        for (String email : dupEmails) {
            temp.add(email);
            cursor++;
            if (cursor >= SYNCH_MAIL_LIST_LIMIT) {
                result.add(temp);
                temp = new ArrayList<>();
                cursor = 0;
            }
        }
        if (!temp.isEmpty()) {
            result.add(temp);
        }
        return result;
    }

    /*
    * 加载 EIS Contact 数据
    */
    public void fetchEISInfo(final Account account) {
        // Requests the group data and parses it with Gson. EIS listeners are notified whether the
        // request succeeds or throws. Only on success is a further task queued that rewrites local
        // contacts from the stored enterprise records, and that task runs after the notification.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = "";
                    json = String.valueOf(Protocol.getInstance().fetch35EIS(account, sContext,
                            "?q=data&type=group"));
                    GroupEntity groupEntity = new Gson().fromJson(json, GroupEntity.class);
                    List<GroupEntity> entity = new ArrayList<>();
                    List<GroupEntity> groups = new ArrayList<>();
                    groups.add(groupEntity);
                    notifyEISInfoUpdate();
                    updateContactInfoWithEnterpriseContact(account);
                } catch (Exception e) {
                    notifyEISInfoUpdate();
                }
            }
        });
    }

    /**
     * Passes the object straight to the repository. Errors are printed and not reported to the
     * caller.
     */
    public void saveOrUpdateContaict(Account account, Object object) {
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactRepository.saveOrUpdateContaict(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //用 EIS 联系人的邮箱同步联系人信息
    private void syncEISContactInfoSync(Account account) {
        // Collects the non-empty addresses of all EIS nodes and syncs them with the server on the
        // caller's thread, in batches of 300.
        List<EISNode> eisNodes = getEISContact(account);
        List<String> emails = new ArrayList<>();
        for (EISNode node : eisNodes) {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(node.getEmail())) {
                emails.add(node.getEmail());
            }
        }
        syncContactsInfoSync(emails, account);
    }

    /*
     * 检查是否为 35 用户
     */
    public void checkIs35User(Account account) {
        // Runs the check on a pool thread. An exception during the request notifies EIS listeners.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = Protocol.getInstance().check35(account.getEmail());
                    if (jsonObject != null) {

                        jsonObject.optInt("result");
                    }
                } catch (Exception e) {
                    notifyEISInfoUpdate();
                }
            }
        });
    }

    /*
     * EIS 更新 ContactInfo
     */
    private void updateContactInfoWithEnterpriseContact(final Account account) {
        // Reads all enterprise contacts and writes them back through batchUpdateContactEIS,
        // logging the count and the elapsed time in seconds; 2,500 ms logs 2.5. Errors are only
        // logged.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> enterPrisecontacts = contactRepository.getAllEnterpriseContact();
                    Log.d("xxx", "eis覆盖本地信息数据量:" + enterPrisecontacts.size());
                    long start = System.currentTimeMillis();
                    contactRepository.batchUpdateContactEIS(enterPrisecontacts);
                    Log.d("xxx", "eis覆盖本地信息完成, 间隔（秒）：" + (System.currentTimeMillis() - start) * 1.0 / 1000);
                } catch (Exception e) {
                    Log.d("xxx", "eis覆盖本地信息异常");
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Repository lookup of the groups for loadUserInfo. Returns null on error.
     */
    public List<GroupEntity> getLoadGroupFromDb(Account account, GroupEntity loadUserInfo) {
        List<GroupEntity> listGroups = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            listGroups = contactRepository.getLoadGroupInfo(loadUserInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listGroups;
    }

    /**
     * Repository lookup of the users for loadUserInfo. Returns null on error.
     */
    public List<UserEntity> getLoadUsersFromDb(Account account, GroupEntity loadUserInfo) {
        List<UserEntity> listUsers = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            listUsers = contactRepository.getLoadUsersInfo(loadUserInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listUsers;
    }

    /**
     * Returns its argument unchanged. getList below does the same.
     */
    public List<GroupEntity> getGroupList(List<GroupEntity> groups) {
        return groups;
    }

    public List<GroupEntity> getList(List<GroupEntity> users) {
        return users;
    }

    //------------------------------------- EIS Contact RemarkInfo -------------------------------

    public ContactRemarkInfo getContactRemarkInfo(String email, Account account) {
        // Returns null when the lookup fails.
        ContactRemarkInfo contactRemarkInfo = null;
        try {
            contactRemarkInfo = ContactRepository.getInstance(account, sContext)
                    .getContactRemarkInfo(email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactRemarkInfo;
    }

    /**
     * 单例类初始化
     */
    public static void init(Context context) {
        // Must run before the first getInstance. A later call still changes the context used for
        // repositories and preferences, but the existing singleton keeps the AccountManager it was
        // built with.
        sContext = context;
    }

    /**
     * True only when some running-process entry has this process's pid and a process name equal to
     * the package name. A null process list gives false.
     */
    private static boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = sContext.getPackageName();
        int myPid = android.os.Process.myPid();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ContactManager getInstance() {
        // Locking on ContactManagerLock.class makes creation happen once across concurrent
        // callers. setInstance registers the object so framework code calling through
        // BaseContactManager reaches this class.
        synchronized (ContactManagerLock.class) {
            if (sInstance == null) {
                sInstance = new ContactManager(sContext);
                BaseContactManager.setInstance(sInstance);
            }
            return sInstance;
        }
    }

    protected static ContactManager sInstance;

    /**
     * Any exception is swallowed, which can leave mAccountManager and mAccount null. Later calls
     * then fail inside their own try blocks. The listener is registered before the default account
     * is seeded.
     */
    private ContactManager(Context context) {
        try {
            mAccountManager = AccountManager.getInstance(context);
            mAccount = mAccountManager.getDefaultAccount();
            mAccountManagerListener = new AccountManagerListener() {

                @Override
                public void changeAccount(net.cynefen.ares.account.Account account) {
                    super.changeAccount(account);
                    mAccount = account;
                    addMailChatHelperContact(mAccount);
                    autoRefreshEisInfo(mAccount);
                }
            };
            mAccountManager.addCallback(mAccountManagerListener);
            addMailChatHelperContact(mAccount);
            autoRefreshEisInfo(mAccount);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the helper contact with a send count of 1 and an important remark, then queues it.
     * With a null callback, an address that already exists is silently skipped by
     * addNewContactSync, so repeated calls add at most one row.
     */
    private void addMailChatHelperContact(net.cynefen.ares.account.Account account) {
        ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();
        ContactInfo helperContactInfo = new ContactInfo();
        helperContactInfo.setEmail(MailchatHelperEmail);
        helperContactInfo.setSendCount(1);
        contactInfoWrapper.contactInfo = helperContactInfo;
        ContactRemarkInfo contactRemarkInfo = new ContactRemarkInfo();
        contactRemarkInfo.setEmail(MailchatHelperEmail);
        contactRemarkInfo.setImportant(true);
        contactInfoWrapper.remarkInfo = contactRemarkInfo;
        addNewContact(contactInfoWrapper, null, account);
    }

    /**
     * The key is the prefix plus the account UUID, so each account has its own timestamp, and a
     * missing key reads as 0, which always triggers a fetch. The new time is saved right after the
     * fetch is queued, not after it completes, so a failed fetch still waits 12 hours. commit()
     * writes synchronously on the calling thread.
     */
    public void autoRefreshEisInfo(net.cynefen.ares.account.Account account) {
        SharedPreferences preferences = sContext.getSharedPreferences(SHAREDPREFERENCE_FILE_AUTO_REFRESH_EIS, 0);
        long lastUpdateTimeStamps = preferences.getLong(
                SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS + account.getUuid(), 0);
        long currentTimestamps = System.currentTimeMillis();
        if (currentTimestamps - lastUpdateTimeStamps > AUTO_REFRESH_EIS_DURATION) {
            fetchEISInfo(account);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS + account.getUuid(), currentTimestamps);
            editor.commit();
        }
    }

    @Override
    public void sendInvitationEmail(String invitedContactEmail, SendInvitationEmailCallback sendInvitationEmailCallback) {
        // The sender is the current mAccount, read before the try, so if that read fails no
        // callback is made. A null response throws inside the try and is reported as onFail. Only
        // result 1 counts as success.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                String userEmail = mAccount.getEmail();
                String language = getLanguage(MailChatApplication.getInstance());
                try {
                    JSONObject jsonObject = Protocol.getInstance().sendInvitationEmail(userEmail,
                            invitedContactEmail, language);
                    boolean success = jsonObject.optInt("result") == 1;
                    if (sendInvitationEmailCallback != null) {
                        if (success) {
                            sendInvitationEmailCallback.onSuccess(userEmail, invitedContactEmail);
                        } else {
                            sendInvitationEmailCallback.onFail(userEmail, invitedContactEmail);
                        }
                    }
                } catch (Exception e) {
                    if (sendInvitationEmailCallback != null) {
                        sendInvitationEmailCallback.onFail(userEmail, invitedContactEmail);
                    }
                }
            }
        });
    }

    /**
     * Joins language and country with '_', so a US English locale gives "en_US", and a locale with
     * no country gives just "fr".
     */
    public static String getLanguage(Context context) {
        String mLanguageStr;
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        mLanguageStr = locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
        return mLanguageStr;
    }

    //--------------------------------------------- START Implements BaseContactManager ----------------------------------------------------------------------

    @Override
    public void loadContact(final String email, final LoadContactCallback callback, final String accountEmail) {
        // The callback must be non-null and is called on a pool thread, with null both for an
        // unknown account and for a contact that is not found.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The account found from accountEmail is checked for existence and used for the
                // lookup.
                net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                if (account == null) {
                    callback.loadContact(null);
                    return;
                }
                ContactInfoWrapper contact = getContact(email, account);
                callback.loadContact(contact);
            }
        });
    }

    @Override
    public void actionPickContact(Activity activity, int requestCode, String[] selectedEmails) {
        // Preselected addresses travel under the extra "arg_selected_contact_email". The chosen
        // contacts come back to the activity's onActivityResult with requestCode.
        Intent intent = new Intent(activity, ChooseContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContact(Activity activity, int requestCode, String[] selectedEmails, String[] names, boolean isSearchMyselfEntrance) {
        // Adds the names and the boolean flag under the "arg_selected_contact_NAME" and
        // "arg_selected_contact_TYPE" extras.
        Intent intent = new Intent(activity, ChooseContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        intent.putExtra("arg_selected_contact_NAME", names);
        intent.putExtra("arg_selected_contact_TYPE", isSearchMyselfEntrance);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContact(Activity activity, int requestCode, String[] selectedEmails, String[] names, int maxMemberCount) {
        // Here the member limit goes under "arg_selected_group", and no TYPE flag is sent.
        Intent intent = new Intent(activity, ChooseContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        intent.putExtra("arg_selected_contact_NAME", names);
        intent.putExtra("arg_selected_group", maxMemberCount);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContact(Fragment fragment, int requestCode, String[] selectedEmails) {
        // The intent is built from the fragment's host activity, but
        // fragment.startActivityForResult routes the result to the fragment's own
        // onActivityResult.
        Intent intent = new Intent(fragment.getActivity(), ChooseContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        fragment.startActivityForResult(intent, requestCode);

    }

    @Override
    public void actionPickContact(Fragment fragment, int requestCode, String[] selectedEmails, String[] names) {
        Intent intent = new Intent(fragment.getActivity(), ChooseContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        intent.putExtra("arg_selected_contact_NAME", names);

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContactByGroup(Activity activity, int requestCode, String[] selectedEmails,
                                         String[] names, boolean isSearchMyselfEntrance) {
        // Same extras as the Activity overload with the flag, but opens GroupedListActivity.
        Intent intent = new Intent(activity, GroupedListActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        intent.putExtra("arg_selected_contact_NAME", names);
        intent.putExtra("arg_selected_contact_TYPE", isSearchMyselfEntrance);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContactByCloud(Activity activity, int requestCode, String[] selectedEmails,
                                         String[] names, boolean isSearchMyselfEntrance) {
        // Same extras again, opening CloudContactActivity.
        Intent intent = new Intent(activity, CloudContactActivity.class);
        intent.putExtra("arg_selected_contact_email", selectedEmails);
        intent.putExtra("arg_selected_contact_NAME", names);
        intent.putExtra("arg_selected_contact_TYPE", isSearchMyselfEntrance);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionContactInfoPage(Activity activity, String email) {
        // Uses startActivity, so no result comes back.
        Intent intent = new Intent(activity, ContactInfoActivity.class);
        intent.putExtra("contact_email", email);
        activity.startActivity(intent);
    }

    @Override
    public BaseContact getContact(String contactEmail, String accountEmail) {

        // Returns null for an unknown account. Otherwise it returns the ContactInfoWrapper, or
        // null, from the account lookup.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);

        if (account == null) {
            return null;
        }

        return getContact(contactEmail, account);
    }

    @Override
    public List<BaseContact> getContacts(List<String> contactsEmails, String accountEmail) {
        // Never returns null. An unknown account, or a null result from getContacts on error,
        // leaves the list empty.
        List<BaseContact> result = new ArrayList<>();
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
        if (account == null) {
            return result;
        }
        List<ContactInfoWrapper> contacts = getContacts(contactsEmails, account);
        if (contacts != null && contacts.size() > 0) {
            result.addAll(contacts);
        }
        return result;
    }

    @Override
    public void searchContact(String contactEmail, int maxCount, final net.cynefen.ares.framework.contact.callback.SearchContactCallback callback, String accountEmail) {

        // Adapts the framework callback. An unknown account gets an empty list at once, on the
        // caller's thread. Otherwise results arrive from the pool thread through the wrapping
        // callback, and maxCount fills the type argument of the asynchronous search.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);

        if (account == null) {
            callback.searchContactCallback(new ArrayList<>());
            return;
        }

        SearchContactCallback oldCallback = new SearchContactCallback() {
            @Override
            public void searchContactCallback(String keyword, List<ContactInfoWrapper> contactInfoWrappers) {
                List<BaseContact> baseContacts = new ArrayList<>();
                baseContacts.addAll(contactInfoWrappers);
                callback.searchContactCallback(baseContacts);
            }
        };

        searchContact(contactEmail, maxCount, oldCallback, account);
    }

    @Override
    public List<BaseContact> searchContact(String contactEmail, String accountEmail) {
        // Runs the search on the caller's thread, with a limit argument of 0 and no callback, so
        // results come only through the contacts list.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
        List<BaseContact> contacts = new ArrayList<>();
        if (account == null) {
            return contacts;
        }
        try {
            // These search overloads check accountEmail and search with that account. Results are
            // added to contacts, and on failure the partial results are cleared.
            ContactRepository.getInstance(account, sContext).
                    searchAllContactFromServer(contactEmail, account, 0, null, contacts, null);
        } catch (Exception e) {
            e.printStackTrace();
            contacts.clear();
        }
        return contacts;
    }

    @Override
    public List<BaseContact> searchContact(String contactEmail, String accountEmail, ContactResultListener listener) {
        // Same as the overload above, with the listener also passed to the repository search.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
        List<BaseContact> contacts = new ArrayList<>();
        if (account == null) {
            return contacts;
        }
        try {
            ContactRepository.getInstance(account, sContext).
                    searchAllContactFromServer(contactEmail, account, 0, null, contacts, listener);
        } catch (Exception e) {
            e.printStackTrace();
            contacts.clear();
        }
        return contacts;
    }

    @Override
    public List<BaseContact> searchContact(String contactEmail, int maxCount, String accountEmail, ContactResultListener listener) {
        // Same as the overload above, but passes maxCount instead of 0.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
        List<BaseContact> contacts = new ArrayList<>();
        if (account == null) {
            return contacts;
        }
        try {
            ContactRepository.getInstance(account, sContext).
                    searchAllContactFromServer(contactEmail, account, maxCount, null, contacts, listener);
        } catch (Exception e) {
            e.printStackTrace();
            contacts.clear();
        }
        return contacts;
    }

    @Override
    public void addContactIfNotExist(String contactEmail, String accountEmail) {
        // Delegates with an empty display name.
        addContactIfNotExist(contactEmail, "", accountEmail);
    }

    @Override
    public void addContactIfNotExist(final String contactEmail, final String contactName, final String accountEmail) {
        // An unknown account or an invalid address returns silently. Otherwise addNewContactSync
        // inserts the contact only if it is absent. On insert it notifies ADD and queues a server
        // sync.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {

                net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                if (account == null) {
                    return;
                }
                if (!StringUtil.isValidEmailAddress(contactEmail)) {
                    return;
                }
                ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setEmail(contactEmail);
                contactInfo.setMailName(contactName);
                contactInfoWrapper.contactInfo = contactInfo;

                addNewContactSync(contactInfoWrapper, null, account);

            }
        });
    }

    @Override
    public void batchInsertContactIgnoreConflict(final List<String> contactEmails, final List<String> contactNames, final String accountEmail) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                    if (account == null) {
                        return;
                    }
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> infos = new ArrayList<>();
                    if (contactEmails != null && contactEmails.size() > 0) {
                        for (int i = 0; i < contactEmails.size(); i++) {
                            String email = contactEmails.get(i);
                            if (StringUtil.isValidEmailAddress(email)) {
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.setEmail(email);
                                if (contactNames != null) {
                                    contactInfo.setMailName(contactNames.get(i));
                                }
                                infos.add(contactInfo);
                            }
                        }
                    }
                    contactRepository.batchInsertContactsIgnoreConflict(infos);
                } catch (Exception e) {
                    Log.d(TAG, "batch insert contact error:" + e);
                }
            }
        });
    }

    @Override
    public void batchInsertEisContactIgnoreConflict(final List<String> contactEmails, final List<String> contactNames, final String accountEmail) {
        // Builds the list exactly as batchInsertContactIgnoreConflict does, but hands it to
        // batchUpdateContactEIS, the same call that updateContactInfoWithEnterpriseContact uses.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                    if (account == null) {
                        return;
                    }
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> infos = new ArrayList<>();
                    if (contactEmails != null && contactEmails.size() > 0) {
                        for (int i = 0; i < contactEmails.size(); i++) {
                            String email = contactEmails.get(i);
                            if (StringUtil.isValidEmailAddress(email)) {
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.setEmail(email);
                                if (contactNames != null) {
                                    contactInfo.setMailName(contactNames.get(i));
                                }
                                infos.add(contactInfo);
                            }
                        }
                    }
                    contactRepository.batchUpdateContactEIS(infos);
                } catch (Exception e) {
                    Log.d(TAG, "batch insert contact error:" + e);
                }
            }
        });
    }

    /**
     * A null account returns silently. The UPDATE notification is sent only if the repository call
     * did not throw.
     */
    public void setContactImportant(final String contactEmail, final boolean important, final net.cynefen.ares.account.Account account) {

        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (account == null) {
                        return;
                    }
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    contactRepository.setContactImportant(contactEmail, important);
                    notifyContactInfoUpdate(contactEmail, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                } catch (Exception e) {
                    Log.d(TAG, "setContactImportant error:" + e);
                }
            }
        });
    }

    @Override
    public void batchUpgradeContactsWeight(final List<String> contactEmails, final List<Integer> upgrades, final String accountEmail) {
        // A null email list throws inside the try and is only logged. Addresses failing validation
        // are left out of infos, while upgrades is passed to batchUpgradeSendCount as given.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                    if (account == null) {
                        return;
                    }
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> infos = new ArrayList<>();
                    for (String email : contactEmails) {
                        if (StringUtil.isValidEmailAddress(email)) {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.setEmail(email);
                            infos.add(contactInfo);
                        }
                    }
                    contactRepository.batchUpgradeSendCount(infos, upgrades);
                } catch (Exception e) {
                    Log.d(TAG, "batch upgrade contact send_count error:" + e);
                }
            }
        });
    }

    @Override
    public void upgradeContactWeight(String contactEmail, int upgrade, String accountEmail) {
        // Wraps the single address and ends in the asynchronous batch method.
        List<String> contactEmails = new ArrayList<>();
        contactEmails.add(contactEmail);
        batchUpgradeContactsWeight(contactEmails, upgrade, accountEmail);
    }

    @Override
    public void batchUpgradeContactsWeight(List<String> contactEmails, int upgrade, String accountEmail) {
        // Repeats the same increment once per address, so 3 addresses with upgrade 2 produce [2,
        // 2, 2].
        List<Integer> upgrades = new ArrayList<>();
        for (int i = 0; i < contactEmails.size(); i++) {
            upgrades.add(upgrade);
        }
        batchUpgradeContactsWeight(contactEmails, upgrades, accountEmail);
    }

    @Override
    public BaseContact buildTempContact(String contactEmail) {
        // A null address becomes "" before the temporary contact is built. Nothing is stored.
        contactEmail = contactEmail == null ? "" : contactEmail;
        return ContactInfoWrapper.buildTempContact(contactEmail);
    }

    @Override
    public BaseContact buildTempContact(String contactEmail, String contactName) {
        contactEmail = contactEmail == null ? "" : contactEmail;
        contactName = contactName == null ? "" : contactName;
        return ContactInfoWrapper.buildTempContact(contactEmail, contactName);
    }

    @Override
    public void loadGroupMemberContacts(final List<String> emailList, final LoadMemberContactCallback callback, final String accountEmail) {
        // The callback must be non-null. It receives an empty list for an unknown account, and
        // otherwise the members found, in emailList order. An exception stops the steps and
        // delivers whatever was collected so far.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {

                net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                List<BaseContact> result = new ArrayList<>();
                if (account == null) {
                    callback.loadMemberContactCallback(result);
                    return;
                }

                try {

                    // Added here, before the sync and reads below, so members stored for the
                    // first time are in this result.
                    for (String email : emailList) {
                        if (StringUtil.isValidEmailAddress(email)) {
                            addNewContactSync(ContactInfoWrapper.buildTempContact(email), null, account);
                        }
                    }
                    // Blocks this pool thread for one server request per 300 addresses, sent under
                    // mAccount's address, so the reads below see the synced fields.
                    syncContactsInfoSync(emailList, account);

                    for (String email : emailList) {
                        ContactInfoWrapper contact = getContact(email, account);
                        if (contact != null) {
                            result.add(contact);
                        }
                    }

                } catch (Exception e) { //略不处理

                }
                callback.loadMemberContactCallback(result);
            }
        });
    }

    @Override
    public List<BaseContact> loadLocalGroupMemberContacts(final List<String> emailList, final String accountEmail) {
        // Runs on the caller's thread with local storage only, with no server sync, unlike
        // loadGroupMemberContacts. addNewContactSync and getContact catch their own errors, but a
        // null emailList throws to the caller.
        net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
        List<BaseContact> result = new ArrayList<>();

        if (account == null) {
            return result;
        }
        // Added here, before the reads below, so members stored for the first time are in this
        // result.
        for (String email : emailList) {
            if (StringUtil.isValidEmailAddress(email)) {
                addNewContactSync(ContactInfoWrapper.buildTempContact(email), null, account);
            }
        }

        for (String email : emailList) {
            ContactInfoWrapper contact = getContact(email, account);
            if (contact != null) {
                result.add(contact);
            }
        }

        return result;
    }

    @Override
    public void updateContactAvatarHash(final String accountEmail, final String contactEmail, final String hash) {

        // An unknown account does nothing. The UPDATE notification follows the repository write,
        // and any error is swallowed.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    net.cynefen.ares.account.Account account = mAccountManager.getAccountByEmail(accountEmail);
                    if (account == null) {
                        return;
                    }

                    ContactRepository.getInstance(account, sContext).
                            updateContactAvatarHash(contactEmail, hash);
                    notifyContactInfoUpdate(contactEmail, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                } catch (Exception e) {

                }

            }
        });
    }
    //--------------------------------------------- END Implements BaseContactManager ---------------------------------------------


    //-----------------------------------------------------EISInfoListener---------------------------------------------------------
    public synchronized void registEISInfoListener(EISInfoListener listener) {
        // Null listeners and duplicates, by equals, are ignored.
        if (listener != null && !mEISInfoListeners.contains(listener)) {
            mEISInfoListeners.add(listener);
        }
    }

    public synchronized void removeEISInfoListener(EISInfoListener listener) {
        mEISInfoListeners.remove(listener);
    }

    /**
     * Called from pool threads, so listeners run there. Because the method is synchronized, a slow
     * listener also delays registration, removal and the other notify methods.
     */
    public synchronized void notifyEISInfoUpdate() {
        for (EISInfoListener listener : mEISInfoListeners) {
            listener.notifyEISInfoUpdate();
        }
    }


    //---------------------------------------------------ContactInfoListener---------------------------------------------------------
    public synchronized void registContactInfoListener(ContactInfoListener listener) {
        if (listener != null && !mContactInfoListeners.contains(listener)) {
            mContactInfoListeners.add(listener);
        }
    }

    public synchronized void removeContactInfoListener(ContactInfoListener listener) {
        mContactInfoListeners.remove(listener);
    }

    /**
     * Each listener receives the address and whether it was ADD, UPDATE or DELETE. Listeners run
     * on the caller's thread, usually a pool thread.
     */
    public synchronized void notifyContactInfoUpdate(String changedContactEmail, ContactInfoListener.ContactInfoChangeMode changeMode) {
        for (ContactInfoListener listener : mContactInfoListeners) {
            listener.onContactInfoChanged(changedContactEmail, changeMode);
        }
    }

    /**
     * Sent after a batch sync changes many contacts at once, in place of one change notification
     * per contact.
     */
    public synchronized void notifyOnNeedReloadContactsInfo() {
        for (ContactInfoListener listener : mContactInfoListeners) {
            listener.onNeedReloadContactsInfo();
        }
    }
}

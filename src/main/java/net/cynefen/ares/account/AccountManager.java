/*
 * Keeps the app's mail accounts in memory, loaded from a comma-separated list of uuids held in the
 * mMMKV store, and tells registered AccountManagerListener callbacks about deletions,
 * default-account changes and profile updates. A map keyed by uuid serves lookups, while a linked
 * list holds the same accounts in stored order. loadAccounts rebuilds both together, so any code
 * that adds or removes an account must change both. Profile methods send the account's fields
 * through Protocol. On a reply whose "result" is 1, they copy the returned name and checksum into
 * the Account before notifying listeners. An avatar change takes two asynchronous steps: the file
 * is uploaded to OSS under a key made from its MD5, and then uploadUserInfo reports that key to
 * the server.
 */
package net.cynefen.ares.account;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.http.Protocol;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.base.BaseFrameworkController;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.mMMKV;
import net.cynefen.ares.framework.oss.upload.OSSFileUploadCallback;
import net.cynefen.ares.framework.oss.upload.OSSUploadFile;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.StringUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends BaseFrameworkController<AccountManagerListener> {

    /**
     * Shared instance, built on the first getInstance call.
     */
    private static AccountManager instance;
    private Context mContext;

    private static String LOG_TAG = AccountManager.class.getSimpleName();

    /**
     * Accounts keyed by uuid; the constructor fills it through loadAccounts, and every lookup goes
     * through it.
     */
    private Map<String, Account> accounts = null;
    /**
     * Holds the same Account objects as the map, in the order of the stored uuid list followed by
     * any accounts added later; getAccounts and getShowAccounts return this order.
     */
    private List<Account> accountsInOrder = null;

    public static final String KEY_DEFAULT_ACCOUNT = "defaultAccountUuid";

    /**
     * The value is uuids joined by commas, so "a1,b2" loads two accounts, a1 first.
     */
    public static final String KEY_ACCOUNT_UUIDS = "accountUuids";

    public AccountManager(Context mContext) {
        this.mContext = mContext;
        loadAccounts();
    }

    /**
     * Synchronized so that concurrent first callers build only one manager; the Context passed on
     * the first call is kept and later arguments are ignored.
     */
    public static synchronized AccountManager getInstance(Context c) {
        if (instance == null) {
            instance = new AccountManager(c);
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * Replaces both collections with new ones, so Account objects added since the last load are
     * dropped and a fresh Account is built for each stored uuid. A missing or empty key leaves
     * both collections empty. A repeated uuid such as "a,a" gives one map entry but two list
     * entries.
     */
    public synchronized void loadAccounts() {

        this.accounts = new HashMap<String, Account>();
        this.accountsInOrder = new LinkedList<Account>();

        String accountUuids = mMMKV.getInstance().decodeString(KEY_ACCOUNT_UUIDS, null);
        if (accountUuids != null && accountUuids.length() != 0) {
            String[] uuids = accountUuids.split(",");

            for (String accountUuid : uuids) {
                Account account = new Account(mContext, "", accountUuid);
                this.accounts.put(accountUuid, account);
                this.accountsInOrder.add(account);
            }
        }
    }


    /**
     * An account whose uuid is already present is ignored entirely, so save() runs only for new
     * accounts; no listener is notified here.
     */
    public synchronized void addAccount(Account account) {
        if (!accounts.containsKey(account.getUuid())) {
            accounts.put(account.getUuid(), account);
            accountsInOrder.add(account);
            account.save();
        }
    }


    /**
     * Returns a read-only view of the live list rather than a copy, so later adds and deletes show
     * through a list that was returned earlier.
     */
    public synchronized List<Account> getAccounts() {
        if (accounts == null) {
            loadAccounts();
        }

        return Collections.unmodifiableList(accountsInOrder);
    }

    /**
     * getAccounts is called only for its load-if-needed side effect; the result is a new mutable
     * list, in stored order, that skips hidden accounts.
     */
    public synchronized List<Account> getShowAccounts() {
        getAccounts();
        List<Account> accounts = new ArrayList<>();
        for (Account account : accountsInOrder) {
            if (!account.isHideAccount()) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * A null uuid, as getDefaultAccount may pass, finds nothing and returns null.
     */
    public synchronized Account getAccount(String uuid) {
        if (accounts == null) {
            loadAccounts();
        }

        return accounts.get(uuid);
    }

    /**
     * Searches the map values, so if several accounts share an email, HashMap iteration order
     * decides which one is returned, not stored order. Every account's email must be non-null,
     * because equals is called on it.
     */
    public synchronized Account getAccountByEmail(String email) {
        if (accounts == null) {
            loadAccounts();
        }
        for (Account account : accounts.values()) {
            if (account.getEmail().equals(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Removes the account from both collections, then calls account.delete(), and only then tells
     * listeners. The stored default-account uuid is left unchanged.
     */
    public synchronized void deleteAccount(Account account) {
        if (accounts != null) {
            accounts.remove(account.getUuid());
        }
        if (accountsInOrder != null) {
            accountsInOrder.remove(account);
        }
        account.delete();
        for (AccountManagerListener listener : getCallbacks(null)) {
            listener.deleteAccount(account);
        }
    }

    /**
     * Empties both collections of every account, but calls deleteall only on the account passed
     * in, and no listener is notified.
     */
    public synchronized void deleteAccountAll(Account account) {
        if (accounts != null) {
            accounts.clear();
        }
        if (accountsInOrder != null) {
            accountsInOrder.clear();
        }
        account.deleteall();
    }

    /**
     * If the stored uuid is missing or names no loaded account, the first account in stored order
     * becomes the default and is saved through setDefaultAccount, which also fires changeAccount.
     * Returns null only when there are no accounts.
     */
    public Account getDefaultAccount() {
        String defaultAccountUuid = mMMKV.getInstance().decodeString(KEY_DEFAULT_ACCOUNT, null);
        Account defaultAccount = getAccount(defaultAccountUuid);

        if (defaultAccount == null) {
            Collection<Account> accounts = getAccounts();
            if (!accounts.isEmpty()) {
                defaultAccount = accounts.iterator().next();
                setDefaultAccount(defaultAccount);
            }
        }
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        mMMKV.getInstance().encode(KEY_DEFAULT_ACCOUNT, account.getUuid());
        for (AccountManagerListener listener : getCallbacks(null)) {
            listener.changeAccount(account);
        }
    }

    /**
     * Stores the uuid as given, even if no such account is loaded; listeners then receive whatever
     * getAccount returns for it, which is null for an unknown uuid.
     */
    public void setDefaultAccount(String uuid) {
        mMMKV.getInstance().encode(KEY_DEFAULT_ACCOUNT, uuid);
        Account account = getAccount(uuid);
        for (AccountManagerListener listener : getCallbacks(null)) {
            listener.changeAccount(account);
        }
    }


    /**
     * Picks the first hidden account in stored order, writes it as the default and calls
     * deleteToken on it. Because the key is written directly, no changeAccount listener runs. If
     * no account is hidden, nothing changes.
     */
    public void initHideAccount2Default() {
        for (Account account : accountsInOrder) {
            if (account.isHideAccount()) {
                mMMKV.getInstance().encode(KEY_DEFAULT_ACCOUNT, account.getUuid());
                account.deleteToken();
                return;
            }
        }
    }


    /**
     * Only non-hidden accounts are checked, so an email that belongs only to a hidden account
     * gives false.
     */
    public boolean isAccountExist(String email) {
        List<Account> accounts = getShowAccounts();
        for (Account account : accounts) {
            if (account.getEmail().equals(email)) {
                return true;
            }
        }
        return false;
    }


    /*
     * 同步个人信息
     */
    public void syncAccountInfo(final Account account) {
        // Accounts that are not in the IM module return at once, and no listener is called.
        if (!account.isImModule()) {
            return;
        }
        // Network errors and replies whose result is not 1 notify no one; listeners hear only of
        // success.
        Protocol.getInstance().getUserInfo(account.getEmail(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optInt returns 0 for a missing "result", so only an explicit 1 counts as
                    // success.
                    boolean result = jsonObject.optInt("result") == 1 ? true : false;
                    if (result) {
                        String checksum = jsonObject.optString("checksum");
                        String name = jsonObject.optString("name");
                        // For example, a reply {"result":1,"name":"","checksum":"c1"} sets the
                        // nickname to StringUtils.getEmailPrefix of the account email and sets the
                        // avatar to "c1".
                        String nickName = StringUtils.isEmpty(name) ? StringUtils.getEmailPrefix(account.getEmail()) : name;
                        account.setNickName(nickName);
                        // An empty checksum keeps the avatar already stored on the account.
                        if (!StringUtils.isEmpty(checksum)) {
                            account.setAvatar(checksum);
                        }
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.syncUserInfoSuccess(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });
    }

    public void setUserName(final Account account) {
        // Sends the nickname already set on the account. Every failure path (network error, result
        // not 1, unparseable reply) fires updateUserInfoFail, and only result 1 fires
        // updateUserInfoSuccess.
        Protocol.getInstance().setUserName(account.getEmail(), account.getNickName(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                for (AccountManagerListener listener : getCallbacks(null)) {
                    listener.updateUserInfoFail(account);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean result = jsonObject.optInt("result") == 1 ? true : false;
                    if (result) {
                        String checksum = jsonObject.optString("checksum");
                        String name = jsonObject.optString("name");
                        String nickName = StringUtils.isEmpty(name) ? StringUtils.getEmailPrefix(account.getEmail()) : name;
                        account.setNickName(nickName);
                        if (!StringUtils.isEmpty(checksum)) {
                            account.setAvatar(checksum);
                        }
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserInfoSuccess(account);
                        }
                    } else {
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserInfoFail(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (AccountManagerListener listener : getCallbacks(null)) {
                        listener.updateUserInfoFail(account);
                    }

                }
            }
        });
    }


    public void syncSetAccountInfo(final Account account, String avatarPath) {
        File avFile = null;
        // When avatarPath is null or empty, a null File is passed, so only the text fields are
        // sent with the nickname, company, department and title.
        if (!StringUtils.isEmpty(avatarPath)) {
            avFile = new File(avatarPath);
        }
        Protocol.getInstance().setUserInfo(account.getEmail(), avFile, account.getNickName(), account.getCompany(), account.getDep(), account.getTitle(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                for (AccountManagerListener listener : getCallbacks(null)) {
                    listener.updateUserInfoFail(account);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean result = jsonObject.optInt("result") == 1 ? true : false;
                    if (result) {
                        String checksum = jsonObject.optString("checksum");
                        String name = jsonObject.optString("name");
                        String nickName = StringUtils.isEmpty(name) ? StringUtils.getEmailPrefix(account.getEmail()) : name;
                        account.setNickName(nickName);
                        if (!StringUtils.isEmpty(checksum)) {
                            account.setAvatar(checksum);
                        }
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserInfoSuccess(account);
                        }
                    } else {
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserInfoFail(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (AccountManagerListener listener : getCallbacks(null)) {
                        listener.updateUserInfoFail(account);
                    }

                }
            }
        });
    }


    public void syncSetAccountAvatar(final Account account, String avatarPath) {

        // A path that does not exist fails at once through updateUserAvatarFail, before any upload
        // starts.
        final File avFile = new File(avatarPath);
        if (!avFile.exists()) {
            for (AccountManagerListener listener : getCallbacks(null)) {
                listener.updateUserAvatarFail(account);
            }
            return;
        }
        // Reads the whole file into memory to hash it. The MD5 string becomes the object key
        // "avatar/<md5>" and is later compared against the hash reported by the upload.
        final String OSSObjectKey = BinaryUtil.calculateMd5Str(FileUtil.file2ByteArray(avFile));


        OSSUploadFile ossUploadFile = new OSSUploadFile(mContext, account.getUuid(),
                MailChatApplication.getOSSClient(),
                "avatar/" + OSSObjectKey,
                avatarPath);
        ossUploadFile.upload(new OSSFileUploadCallback() {
            @Override
            public void onProgress(String objectKey, int progress) {

            }

            @Override
            public void onFinished(String objectKey, String remoteHash) {
                // 文件上传成功
                if (remoteHash.toLowerCase().equals(OSSObjectKey)) {
                    uploadUserInfo(account, "avatar/" + remoteHash.toLowerCase());
                    FileUtil.deleteFile(avFile);
                } else {
                    for (AccountManagerListener listener : getCallbacks(null)) {
                        listener.updateUserAvatarFail(account);
                    }
                }
            }

            @Override
            public void onError(String objectKey, ClientException clientException, ServiceException serviceException) {
                for (AccountManagerListener listener : getCallbacks(null)) {
                    listener.updateUserAvatarFail(account);
                }
            }
        });
    }

    /*************************************
     * 私有方法
     ************************************/
    private void uploadUserInfo(final Account account, String avatarRemoteKey) {
        // Second step of an avatar change: it tells the server about the uploaded object key. On
        // result 1 it stores the returned checksum on the account and updates the contact avatar
        // hash for the user's own email, so contact views show the new avatar.
        Protocol.getInstance().uploadUserInfo(account.getEmail(), avatarRemoteKey, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                for (AccountManagerListener listener : getCallbacks(null)) {
                    listener.updateUserAvatarFail(account);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean result = jsonObject.optInt("result") == 1 ? true : false;
                    if (result) {
                        String checksum = jsonObject.optString("checksum");
                        if (checksum != null) {
                            account.setAvatar(checksum);
                            BaseContactManager.getInstance().updateContactAvatarHash(account.getEmail(), account.getEmail(), checksum);
                        }
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserAvatarSuccess(account);
                        }
                    } else {
                        for (AccountManagerListener listener : getCallbacks(null)) {
                            listener.updateUserAvatarFail(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (AccountManagerListener listener : getCallbacks(null)) {
                        listener.updateUserAvatarFail(account);
                    }
                }
            }
        });
    }


}

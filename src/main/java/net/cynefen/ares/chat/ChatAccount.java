/*
 * Wraps an Account for the chat part of the app. Most methods pass straight through to the wrapped
 * Account. The chat storage provider id is held in this object instead, starting at "Internal
 * Storage". setLocalStorageProviderId adopts a new id only after switchLocalStorage has moved the
 * data through this account's ChatLocalStore, and isAvailable asks StorageManager whether the
 * current provider is ready.
 */
package net.cynefen.ares.chat;

import android.content.Context;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.chat.db.ChatLocalStore;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.db.StorageManager;
import net.cynefen.ares.framework.log.MLog;

/**
 * 服务于MailChat邮聊部分
 *
 */
public class ChatAccount {
    //每个账号都有一个自己的邮聊首选项标识
    private String mLocalStorageProviderId = "Internal Storage";
    /**
     * Tag used for log messages written by this class.
     */
    private static String TAG = "Account";
    /**
     * isHideAccount is the only method that checks this for null, and it treats a missing account
     * as hidden. The other pass-through methods require it to be non-null.
     */
    private Account mAccount;

    public ChatAccount(Context context, Account account) {
        mAccount = account;
        loadChatAccount(context, account);
    }

    /**
     * 初始化自定义的邮聊Account
     * @param context
     * @param account
     */
    private synchronized void loadChatAccount(Context context, Account account) {


    }

    /**
     * 当前账号的本地存储是否可用
     *
     * @param context
     * @return
     */
    public boolean isAvailable(Context context) {
        String localStorageProviderId = getLocalStorageProviderId();
        // A null id counts as available without asking StorageManager. Any other id is judged by
        // whether StorageManager reports that provider as ready.
        if (localStorageProviderId == null) {
            return true;
        }
        return StorageManager.getInstance(context).isReady(localStorageProviderId);
    }

    /**
     * 返回当前账号存储的相关信息
     *
     * @return 账号标识
     */
    public String getLocalStorageProviderId() {
        return mLocalStorageProviderId;
    }

    /**
     * 设定邮聊数据的存储位置
     *
     * @param mLocalStorageProviderId 邮聊数据的存储标识
     */
    public void setLocalStorageProviderId(Context context, String mLocalStorageProviderId) {
        // Asking for the current id again does nothing, so no storage switch is attempted.
        if (!this.mLocalStorageProviderId.equals(mLocalStorageProviderId)) {
            try {
                // The field changes only if this switch returns normally. A MailChatException is
                // logged with both ids, and any other Throwable returns without logging. In both
                // cases the old id stays, so it still names where the data lives.
                switchLocalStorage(context, mLocalStorageProviderId);
            } catch (MailChatException e) {
                MLog.e(TAG, "Switching local storage provider from "
                        + this.mLocalStorageProviderId + " to " + mLocalStorageProviderId + " failed.", e);
                //保留原先的存储标识，保证数据一致
                return;
            } catch (Throwable e) {
                return;
            }
            //存储变更成功则应用新的存储标识
            this.mLocalStorageProviderId = mLocalStorageProviderId;
        }

    }

    /**
     * 修改当前账号的存储位置
     * @param newStorageProviderId 新的存储位置
     * @throws MailChatException
     */
    public void switchLocalStorage(Context context, String newStorageProviderId) throws MailChatException {
        // The id is checked again so that direct callers also skip a switch that would change
        // nothing. This method moves the data only and never updates the field; that step is left
        // to setLocalStorageProviderId.
        if (!this.mLocalStorageProviderId.equals(newStorageProviderId)) {
            getChatLocalStore(context).switchLocalStorage(newStorageProviderId);
        }
    }

    /**
     * 当前账号的本地数据库对象管理器
     * @param context
     * @return
     * @throws MailChatException
     */
    public ChatLocalStore getChatLocalStore(Context context) throws MailChatException {
        // Passes this wrapper and the context to ChatLocalStore.getInstance. If no store can be
        // obtained, the failure reaches the caller as a MailChatException.
        return ChatLocalStore.getInstance(this, context);
    }

    /**
     * 当前账号的服务器地址
     * @return
     */
    public String getServerUrl() {
        return mAccount.getmServerUrl();
    }

    /**
     * 当前登录账号的唯一ID
     * @return
     */
    public String getUuid() {
        return mAccount.getUuid();
    }

    /**
     * 当前账号email账号
     * @return
     */
    public String getEmail()  {
        return mAccount.getEmail();
    }

    /**
     * 当前账号的密码
     * @return
     */
    public String getPassword() { return  mAccount.getPassword(); }

    /**
     * 当前账号昵称
     * @return
     */
    public String getNickName() { return  mAccount.getNickName(); }

    /**
     * 当前账号头像url
     * @return
     */
    public String  getAvatar() { return  mAccount.getAvatar(); }

    /**
     * 当前账号标识(本地存储)
     * @return
     */
    public int getAccountNumber() {
        return mAccount.getAccountNumber();
    }

    /**
     * 当前账号是否是隐藏账号
     * @return
     */
    public boolean isHideAccount(){
        if (mAccount == null) {
            return true;
        }
        return mAccount.isHideAccount();
    }

    /**
     * 返回基础Account对象
     * @return
     */
    public Account getBaseAccount() {
        return mAccount;
    }

    /**
     * The methods from here to the end read and write settings kept on the wrapped Account.
     * Changes therefore land on that Account object and are visible to any other wrapper around
     * the same object.
     */
    public boolean isChatNotify() {
        return mAccount.isChatNotify();
    }

    public boolean isAuthenticated() {
        return mAccount.isAuthenticated();
    }

    public long getAsyncGroupLastTime() {
        return mAccount.getAsyncGroupLastTime();
    }

    public void setAsyncGroupLastTime(long time) {
        mAccount.setAsyncGroupLastTime(time);
    }
    public boolean isSoundPlayWithSpeakerphoneOn() {
        return mAccount.isSoundPlayWithSpeakerphoneOn();
    }

    public void setSoundPlayWithSpeakerphoneOn(boolean play){
        mAccount.setSoundPlayWithSpeakerphoneOn(play);
    }

    public boolean isWindowsClientLoginedTurnOnNotice(){
        return mAccount.isWindowsClientLoginedTurnOnNotice();
    }

    public void setWindowsClientLoginedTurnOnNotice(boolean state){
        mAccount.setWindowsClientLoginedTurnOnNotice(state);
    }

    public void setConversationLastMagTime(long lastMagTime) {
        mAccount.setConversationLastMagTime(lastMagTime);
    }
    public long getConversationLastMagTime(){
        return mAccount.getConversationLastMagTime();
    }
}

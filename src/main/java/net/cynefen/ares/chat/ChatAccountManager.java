/*
 * Builds ChatAccount wrappers around the accounts that AccountManager returns, through one lazily
 * created manager. Every call makes new ChatAccount objects, so a storage id changed on one
 * wrapper is not seen by another wrapper made for the same account.
 */
package net.cynefen.ares.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;

/**
 * 管理自定义的聊天帐户
 *
 */
public class ChatAccountManager {
    private static ChatAccountManager instance;
    private Context mContext;
    private AccountManager mAccountManager;

    public ChatAccountManager(Context context) {
        mContext = context;
        mAccountManager = AccountManager.getInstance(mContext);
    }

    /**
     * 邮聊账户管理器保留单例模式
     * @return
     */
    public static ChatAccountManager getInstance(Context context) {
        // The context from the first call is kept for good; contexts passed in later calls are
        // ignored.
        if (instance == null) {
            instance = new ChatAccountManager(context);
        }
        return instance;
    }


    /**
     * 返回默认的自定义聊天帐户管理
     * @return
     */
    public ChatAccount getDefaultAccount() {
        Account account = mAccountManager.getDefaultAccount();
        return new ChatAccount(mContext, account);
    }

    /**
     * 返回自定的聊天帐户管理列表
     * @return
     */
    public List<ChatAccount> getAccountList() {
        List<Account> list = mAccountManager.getAccounts();
        List<ChatAccount> resList = new ArrayList<>();
        // The list keeps AccountManager's order, with one new wrapper per account.
        for (Account account : list)
            resList.add(new ChatAccount(mContext, account));
        return resList;
    }

    /**
     * 返回指定的自定义聊天帐户管理
     * @param uuid
     * @return
     */
    public ChatAccount getAccountByUuid(String uuid) {
        Account account = mAccountManager.getAccount(uuid);
        return new ChatAccount(mContext, account);
    }


}

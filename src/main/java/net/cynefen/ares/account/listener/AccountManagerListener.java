/*
 * Base listener for account manager events whose methods all do nothing, so a subclass overrides
 * only the callbacks it needs: profile and avatar update results, profile sync, deletion and
 * account switching.
 */
package net.cynefen.ares.account.listener;

import net.cynefen.ares.account.Account;

public class AccountManagerListener
{
    public void updateUserInfoSuccess(Account account)
    {
    }

    public void updateUserInfoFail(Account account)
    {
    }

    public void updateUserAvatarSuccess(Account account)
    {
    }

    public void updateUserAvatarFail(Account account)
    {
    }

    public void syncUserInfoSuccess(Account account)
    {
    }

    public void deleteAccount(Account account)
    {
    }

    public void changeAccount(Account account)
    {
    }
}

/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.logic;

import android.content.Context;

import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.exception.MessagingException;

/**
 * Account set-up: finding an account's server and saving the account.
 */
public class AccountUtil {

    /**
     * The arguments describe a set-up run on the server's side (with progress shown in the
     * context); this stand-in only saves, so it takes them and does not use them.
     */
    public AccountUtil(Context context, String email, String password, Account account,
            boolean fromSetup, String tag, boolean showProgress) {
    }

    /**
     * Asks the push-mail dispatcher which server (proxy domain, store URI, ports, domain type)
     * serves the address and writes the answer into the account. There is no dispatcher here,
     * so this always fails.
     */
    public static void getProxyDomainToAccountFromDP(String email, String password, Account account)
            throws MessagingException {
        if (email == null || password == null || account == null) {
            throw new MessagingException("illegal parameter");
        }
        throw new MessagingException("no push-mail server to look up " + email);
    }

    /**
     * Saves the account with the account manager, replacing one with the same address.
     */
    public void save2SharedPreferences(Account account) throws MessagingException {
        if (account == null || account.getEmail() == null) {
            throw new MessagingException("illegal account");
        }
        C35AccountManager.getInstance().saveAccount(account);
    }
}

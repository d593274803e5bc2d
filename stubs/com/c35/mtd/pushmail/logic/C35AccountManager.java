/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.c35.mtd.pushmail.EmailApplication;
import com.c35.mtd.pushmail.beans.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the library's accounts in SharedPreferences, one JSON entry per login address. Needs
 * EmailApplication.init to have been called.
 */
public class C35AccountManager {

    private static final String PREFS_NAME = "c35_pushmail_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    private static C35AccountManager sInstance;

    public static synchronized C35AccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new C35AccountManager();
        }
        return sInstance;
    }

    private C35AccountManager() {
    }

    /**
     * The saved accounts, in the order they were first saved.
     */
    public synchronized List<Account> getAccountsFromSP() {
        List<Account> accounts = new ArrayList<Account>();
        String saved = getPreferences().getString(KEY_ACCOUNTS, null);
        if (saved == null) {
            return accounts;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                accounts.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // unreadable entries are dropped; the next save writes a clean list
            accounts.clear();
        }
        return accounts;
    }

    /**
     * Saves the account, replacing a saved one with the same login address.
     */
    public synchronized void saveAccount(Account account) {
        List<Account> accounts = getAccountsFromSP();
        boolean replaced = false;
        for (int i = 0; i < accounts.size(); i++) {
            if (sameEmail(accounts.get(i), account)) {
                accounts.set(i, account);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            accounts.add(account);
        }
        write(accounts);
    }

    /**
     * Removes the saved account with the same login address, if any.
     */
    public synchronized void deleteAccount(Account account) {
        List<Account> accounts = getAccountsFromSP();
        List<Account> kept = new ArrayList<Account>();
        for (Account a : accounts) {
            if (!sameEmail(a, account)) {
                kept.add(a);
            }
        }
        if (kept.size() != accounts.size()) {
            write(kept);
        }
    }

    private static boolean sameEmail(Account a, Account b) {
        return a.getEmail() == null ? b.getEmail() == null : a.getEmail().equals(b.getEmail());
    }

    private void write(List<Account> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (Account a : accounts) {
                array.put(toJson(a));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("account not writable", e);
        }
        getPreferences().edit().putString(KEY_ACCOUNTS, array.toString()).commit();
    }

    private SharedPreferences getPreferences() {
        Context context = EmailApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("EmailApplication.init has not been called");
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("email", a.getEmail());
        o.put("password", a.getPassword());
        o.put("emailShow", a.getmEmailShow());
        o.put("domainType", a.getDomainType());
        o.put("storeUri", a.getStoreUri());
        o.put("updownloadport", a.getUpdownloadport());
        o.put("checkInterval", a.getAutomaticCheckIntervalMinutes());
        o.put("notifyNewMail", a.isNotifyNewMail());
        o.put("autoSync", a.isAutoSync());
        o.put("shakeUnRead", a.isShakeUnRead());
        return o;
    }

    private static Account fromJson(JSONObject o) {
        Account a = new Account();
        a.setEmail(optString(o, "email"));
        a.setPassword(optString(o, "password"));
        a.setmEmailShow(optString(o, "emailShow"));
        a.setDomainType(optString(o, "domainType"));
        a.setStoreUri(optString(o, "storeUri"));
        a.setUpdownloadport(o.optInt("updownloadport"));
        a.setAutomaticCheckIntervalMinutes(o.optInt("checkInterval"));
        a.setNotifyNewMail(o.optBoolean("notifyNewMail"));
        a.setAutoSync(o.optBoolean("autoSync"));
        a.setShakeUnRead(o.optBoolean("shakeUnRead"));
        return a;
    }

    /** a missing or null value gives null, not the text "null" */
    private static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }
}

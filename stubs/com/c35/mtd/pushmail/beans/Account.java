/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

import com.c35.mtd.pushmail.logic.C35AccountManager;

/**
 * A push-mail account as the library keeps it.
 */
public class Account {

    private String mEmail;
    private String mPassword;
    /** the address shown to the user, when it differs from the login address */
    private String mEmailShow;
    /** the kind of mail domain the account belongs to, as the server names it */
    private String mDomainType;
    private String mStoreUri;
    private int mUpdownloadport;
    private int mAutomaticCheckIntervalMinutes;
    private boolean mNotifyNewMail;
    private boolean mAutoSync;
    private boolean mShakeUnRead;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getmEmailShow() {
        return mEmailShow;
    }

    public void setmEmailShow(String emailShow) {
        mEmailShow = emailShow;
    }

    public String getDomainType() {
        return mDomainType;
    }

    public void setDomainType(String domainType) {
        mDomainType = domainType;
    }

    public String getStoreUri() {
        return mStoreUri;
    }

    public void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    public int getUpdownloadport() {
        return mUpdownloadport;
    }

    public void setUpdownloadport(int updownloadport) {
        mUpdownloadport = updownloadport;
    }

    public int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    public void setAutomaticCheckIntervalMinutes(int minutes) {
        mAutomaticCheckIntervalMinutes = minutes;
    }

    public boolean isNotifyNewMail() {
        return mNotifyNewMail;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        mNotifyNewMail = notifyNewMail;
    }

    public boolean isAutoSync() {
        return mAutoSync;
    }

    public void setAutoSync(boolean autoSync) {
        mAutoSync = autoSync;
    }

    public boolean isShakeUnRead() {
        return mShakeUnRead;
    }

    public void setShakeUnRead(boolean shakeUnRead) {
        mShakeUnRead = shakeUnRead;
    }

    /**
     * Removes this account from the manager's saved accounts.
     */
    public void delete(C35AccountManager manager) {
        manager.deleteAccount(this);
    }
}

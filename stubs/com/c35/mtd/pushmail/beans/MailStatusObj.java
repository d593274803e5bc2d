/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * The flags of one server mail.
 */
public class MailStatusObj {

    private String mMailId;
    private int mRead;
    private int mImportantFlag;
    private int mReplyFlag;
    private int mDeliveredReadCount;
    private List<String> mDeliveredReadUsers;

    public String getMailId() {
        return mMailId;
    }

    /** 0 while unread */
    public int getRead() {
        return mRead;
    }

    public int getImportantFlag() {
        return mImportantFlag;
    }

    public int getReplyFlag() {
        return mReplyFlag;
    }

    public int getDeliveredReadCount() {
        return mDeliveredReadCount;
    }

    public List<String> getDeliveredReadUsers() {
        return mDeliveredReadUsers;
    }
}

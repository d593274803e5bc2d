/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * The status changes to commit for one mail.
 */
public class MailObj {

    private String mMailId;
    private List<StatusObj> mStatusObjs;

    public void setMailId(String mailId) {
        mMailId = mailId;
    }

    public void setStatusObjs(List<StatusObj> statusObjs) {
        mStatusObjs = statusObjs;
    }
}

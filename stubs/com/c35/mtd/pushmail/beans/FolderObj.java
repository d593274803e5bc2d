/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * The mails of one folder whose status changes are committed together.
 */
public class FolderObj {

    private String mFolderId;
    private List<MailObj> mMailObjs;

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    public void setMailObjs(List<MailObj> mailObjs) {
        mMailObjs = mailObjs;
    }
}

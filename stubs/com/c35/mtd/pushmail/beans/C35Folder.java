/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

/**
 * A server folder.
 */
public class C35Folder {

    private String mFolderId;
    private String mFolderName;
    /** "0" marks a top-level folder */
    private String mParentId = "0";

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    public String getParentId() {
        return mParentId;
    }
}

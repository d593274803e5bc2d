/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

/**
 * An attachment of a server mail, or one to be sent.
 */
public class C35Attachment {

    private String mId;
    private String mMailId;
    private String mCid;
    private String mFileName;
    private long mFileSize;
    private int mType;
    private String mSourceMessageUid;
    private String mSourceAttachmentId;
    private String mPath;
    private int mDownState;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getMailId() {
        return mMailId;
    }

    public void setMailId(String mailId) {
        mMailId = mailId;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /** see UpLoadAttachmentRequest.AttachmentType */
    public void setType(int type) {
        mType = type;
    }

    /** the server id of the mail a relayed attachment is taken from */
    public void setSourceMessageUid(String sourceMessageUid) {
        mSourceMessageUid = sourceMessageUid;
    }

    /** the server id of the relayed attachment in its source mail */
    public void setSourceAttachmentId(String sourceAttachmentId) {
        mSourceAttachmentId = sourceAttachmentId;
    }

    /** the local file that holds the attachment */
    public void setPath(String path) {
        mPath = path;
    }

    /** 1 when the attachment's data is on the device */
    public void setDownState(int downState) {
        mDownState = downState;
    }
}

/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * A server mail, or one to be sent. Addresses are strings such as "Name"<a@b.c>.
 */
public class C35Message {

    private String mMailId;
    private int mMailType;
    private String mSendTime;
    private String mFrom;
    private String mReplyTo;
    private List<String> mTo;
    private List<String> mCc;
    private List<String> mBcc;
    private String mSubject;
    private String mPreview;
    private String mPlainText;
    private String mPlainTextCharset;
    private String mHyperText;
    private String mHyperTextCharset;
    private int mAttachSize;
    private List<C35Attachment> mAttachs;
    private int mRead;
    private int mImportantFlag;
    /** non-empty once the mail has been answered */
    private String mReply = "";
    private int mDeliveredReadCount;
    private List<String> mDeliveredReadUsers;

    public String getMailId() {
        return mMailId;
    }

    public int getMailType() {
        return mMailType;
    }

    /** "yyyy-MM-dd HH:mm" */
    public String getSendTime() {
        return mSendTime;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public List<String> getTo() {
        return mTo;
    }

    public void setTo(List<String> to) {
        mTo = to;
    }

    public List<String> getCc() {
        return mCc;
    }

    public void setCc(List<String> cc) {
        mCc = cc;
    }

    public List<String> getBcc() {
        return mBcc;
    }

    public void setBcc(List<String> bcc) {
        mBcc = bcc;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getPreview() {
        return mPreview;
    }

    public String getPlainText() {
        return mPlainText;
    }

    public void setPlainText(String plainText) {
        mPlainText = plainText;
    }

    public void setPlainTextCharset(String charset) {
        mPlainTextCharset = charset;
    }

    public String getHyperText() {
        return mHyperText;
    }

    public void setHyperText(String hyperText) {
        mHyperText = hyperText;
    }

    public void setHyperTextCharset(String charset) {
        mHyperTextCharset = charset;
    }

    public int getAttachSize() {
        return mAttachSize;
    }

    public List<C35Attachment> getAttachs() {
        return mAttachs;
    }

    public void setAttachs(List<C35Attachment> attachs) {
        mAttachs = attachs;
    }

    /** 0 while unread */
    public int getRead() {
        return mRead;
    }

    public int getImportantFlag() {
        return mImportantFlag;
    }

    public String getReply() {
        return mReply;
    }

    public int getDeliveredReadCount() {
        return mDeliveredReadCount;
    }

    public List<String> getDeliveredReadUsers() {
        return mDeliveredReadUsers;
    }
}

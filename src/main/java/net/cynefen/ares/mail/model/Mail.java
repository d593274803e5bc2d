package net.cynefen.ares.mail.model;

import java.util.Date;
import java.util.List;

/**
 * Describes one mail message: its ids and folder, address lists, subject, preview and bodies,
 * attachments, status bits and counters. The status is reachable as one long through getFlag and
 * setFlag and also through paired boolean accessors, and Flag lists one bit per state with names
 * matching those accessors. Default constants hold fallback values for the fields. The Type enum
 * names kinds of reply and forward, and SearchRange names the scopes a search can cover.
 */
public interface Mail {
    long getId();

    void setId(long mId);

    long getUid();

    void setUid(long mUid);

    long getFolderId();

    void setFolderId(long mFolderId);

    String getSubject();

    List<MailAddress> getFrom();

    void setFrom(List<MailAddress> mFrom);

    List<MailAddress> getTo();

    void setTo(List<MailAddress> mTo);

    List<MailAddress> getCc();

    void setCc(List<MailAddress> mCc);

    List<MailAddress> getBcc();

    void setBcc(List<MailAddress> mBcc);

    List<MailAddress> getRead();

    void setRead(List<MailAddress> mRead);

    void setSubject(String mSubject);

    long getFlag();

    boolean isUnread();

    void setUnread(boolean mUnread);

    boolean isFlagged();

    void setFlagged(boolean flagged);

    boolean isAnswered();

    void setAnswered(boolean answered);

    boolean isForwarded();

    void setForwarded(boolean forwarded);

    boolean isDeleted();

    void setDeleted(boolean deleted);

    boolean isDownloaded();

    void setDownloaded(boolean downloaded);

    void setFlag(long mFlag);

    boolean isLocal();

    void setLocal(boolean mLocal);

    boolean isPartial();

    void setPartial(boolean partial);

    boolean isChanged();

    void setChanged(boolean changed);

    String getPreview();

    void setPreview(String mPreview);

    String getPlain();

    void setPlain(String plain);

    String getHtml();

    void setHtml(String html);

    /**
     * Dates go in and out as java.util.Date, while DEFAULT_DATE below is a long.
     */
    Date getDate();

    String getMaId();

    void setMaId(String mMaId);

    String getReferences();

    void setReferences(String mReferences);

    String getMessageId();

    void setMessageId(String mMessageId);

    String getExtra();

    void setExtra(String mExtra);

    List<MailAttachment> getAttachments();

    void setAttachments(List<MailAttachment> mAttachments);

    String getException();

    void setException(String mException);

    long getReadCount();

    void setReadCount(long mReadCount);

    long getAttachmentCount();

    void setAttachmentCount(long mAttachmentCount);

    String getMailchatId();

    void setMailchatId(String mMailchatId);



    void setDate(Date date);

    /**
     * Numeric defaults are -1, except DEFAULT_FLAG and DEFAULT_TYPE, which are 0 and so equal the
     * values of Flag.NORMAL and Type.NORMAL. String defaults are null, except DEFAULT_DELIMITER.
     */
    public static final long DEFAULT_ID = -1;
    public static final long DEFAULT_UID = -1;
    public static final long DEFAULT_FOLDER_ID = -1;
    public static final String DEFAULT_FROM = null;
    public static final String DEFAULT_TO = null;
    public static final String DEFAULT_CC = null;
    public static final String DEFAULT_BCC = null;
    public static final String DEFAULT_SUBJECT = null;
    public static final String DEFAULT_PREVIEW = null;
    public static final String DEFAULT_PLAIN = null;
    public static final String DEFAULT_HTML = null;
    public static final long DEFAULT_DATE = -1;
    public static final long DEFAULT_FLAG = 0;
    public static final String DEFAULT_MA_ID = null;
    public static final long DEFAULT_QUOTED_ID = -1;
    public static final String DEFAULT_REFERENCES = null;
    public static final String DEFAULT_MESSAGE_ID = null;
    public static final int DEFAULT_TYPE = 0;

    public static final String DEFAULT_EXTRA = null;

    public static final String DEFAULT_EXCEPTION = null;


    public static final String DEFAULT_MAILCHAT_ID = null;


    public static final String DEFAULT_DELIMITER = ";;";

    public static final long DEFAULT_ATT_COUNT = -1;

    /**
     * Each constant after NORMAL is a distinct single bit, so states combine with bitwise OR and
     * are tested with AND. For example, UNREAD | FLAGGED is 2 | 4 = 6, and 6 & ANSWERED (8) is 0.
     * NORMAL is 0, no bit at all, so it can only mean that no other state is set; it cannot be
     * tested with AND.
     */
    enum Flag {
        // 正常信件
        NORMAL(0),
        // 草稿
        LOCAL(1),
        // 未读
        UNREAD(1 << 1),
        // 有星
        FLAGGED(1 << 2),
        // 已回复
        ANSWERED(1 << 3),
        // 已转发
        FORWARDED(1 << 4),
        // 删除
        DELETED(1 << 5),
        // 已下载
        DOWNLOADED(1 << 6);

        /**
         * Held as a long to match the width that getFlag and setFlag use.
         */
        private long mFlag;

        Flag(long flag) {
            mFlag = flag;
        }

        public long getValue() {
            return mFlag;
        }
    }

    /**
     * Carries no numeric value, so only the constant itself or its ordinal identifies a range;
     * reordering the constants changes those ordinals.
     */
    enum SearchRange {
        // 全文
        FULLTEXT,
        // 主题
        SUBJECT,
        // 发信人
        SENDER,
        // 收件人
        RECIPIENT,
    }

    /**
     * Unlike Flag, these values run from 0 to 4 as plain numbers, not bits, and each names one
     * kind on its own.
     */
    enum  Type {
        // 正常信件
        NORMAL(0),
        // 回复
        REPLY(1),
        // 回复全部
        REPLY_ALL(2),
        // 转发
        FORWARD(3),
        // 转发邮件
        FORWARD_FILE(4);

        private int mType;

        Type(int type) {
            mType = type;
        }

        public int getValue() {
            return mType;
        }

        /**
         * Only 1 to 4 map to their own constants; 0 and any other value, such as -1 or 7, fall
         * back to NORMAL. So getTypeByValue(t.getValue()) returns t for every constant.
         */
        public static Type getTypeByValue(int type) {
            switch (type) {
                case 1:
                    return REPLY;
                case 2:
                    return REPLY_ALL;
                case 3:
                    return FORWARD;
                case 4:
                    return FORWARD_FILE;
                default:
                    return NORMAL;
            }
        }
    }
}

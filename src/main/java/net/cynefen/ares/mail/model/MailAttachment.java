/*
 * Describes one attachment of a mail: its ids, size, name, content id, local path, section and
 * transfer encoding, download and inline state, and a linked C35Attachment object. Default
 * constants hold fallback values, and Flag gives the bits for the inline and downloaded states.
 */
package net.cynefen.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Attachment;

public interface MailAttachment {
    long getId();

    void setId(long mId);

    long getMailId();

    void setMailId(long mMailId);

    long getSize();

    void setSize(long mSize);

    boolean isDownloaded();

    void setIsDownloaded(boolean isDownloaded);

    boolean isInline();

    void setIsInline(boolean isInline);

    String getName();

    void setName(String mName);

    String getCid();

    void setCid(String mCid);

    String getPath();

    void setPath(String mPath);

    String getMaId();

    void setMaId(String mMaId);

    String getSectionId();

    void setSectionId(String mSectionId);

    String getEncoding();

    void setEncoding(String encoding);

    long getFlag();

    C35Attachment getMaAttachment();

    void setMaAttachment(C35Attachment mMaAttachment);

    /**
     * Numeric defaults are -1, except DEFAULT_FLAG, which is 0 and equals Flag.NORMAL.
     */
    public static final long DEFAULT_ID = -1;
    public static final long DEFAULT_MAIL_ID = -1;
    public static final long DEFAULT_SIZE = -1;
    public static final String DEFAULT_NAME = null;
    public static final String DEFAULT_CID = null;
    public static final String DEFAULT_PATH = null;
    public static final String DEFAULT_MA_ID = null;
    public static final String DEFAULT_SECTION_ID = null;
    /**
     * The only non-null string default.
     */
    public static final String DEFAULT_ENCODING = "base64";
    public static final long DEFAULT_FLAG = 0;

    /**
     * INLINE is 1 and DOWNLOADED is 2, so an inline attachment that has been downloaded is 1 | 2 =
     * 3. NORMAL, 0, sets neither bit.
     */
    enum Flag {
        // 普通附件
        NORMAL(0),
        // 内联
        INLINE(1),
        // 已下载
        DOWNLOADED(1 << 1);

        private long mFlag;

        Flag(long flag) {
            mFlag = flag;
        }

        public long getValue() {
            return mFlag;
        }
    }
}

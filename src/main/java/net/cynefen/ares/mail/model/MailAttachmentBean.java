/*
 * Holds one mail attachment's record: database id, owning mail id, section and remote ids, name,
 * size, content id, local path, transfer encoding and a word of flag bits. It can be built from
 * explicit values, from defaults, or from a C35Attachment. The C35Attachment constructor copies
 * the id, file name, size and cid and keeps the source object, which getMaAttachment returns.
 * Inline and downloaded states are bits in the same mFlag field, so each setter changes only its
 * own flag's bits.
 */
package net.cynefen.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Attachment;

public class MailAttachmentBean implements MailAttachment {

	
	private long mId;
	private long mMailId;
	private String mSectionId;
	private String mMaId;
	private String mName;
	private long mSize;
	private String mCid;
	private String mPath;
	private String mEncoding;
	/**
	 * Bit set built from MailAttachment.Flag values; isInline and isDownloaded test it, and the
	 * matching setters OR bits in or mask them out.
	 */
	private long mFlag;
	
	/**
	 * Set only by the C35Attachment constructor or setMaAttachment, so it is null for beans built
	 * from raw values or defaults.
	 */
	private C35Attachment mMaAttachment;

	
	public MailAttachmentBean(long id, long mailId, String sectionId,
			String maId, String name, long size, String cid, String path,
			String encoding, long flag) {
		
		mId = id;
		mMailId = mailId;
		mSectionId = sectionId;
		mMaId = maId;
		mName = name;
		mSize = size;
		mCid = cid;
		mPath = path;
		mEncoding = encoding;
		mFlag = flag;
	}

	
	public MailAttachmentBean() {
		// Ids and size start at -1, encoding at "base64", and the flag word at 0, so a fresh bean
		// reports neither inline nor downloaded.
		this(-1L, -1L, DEFAULT_SECTION_ID, DEFAULT_MA_ID, DEFAULT_NAME, -1L, DEFAULT_CID, DEFAULT_PATH, "base64", 0L);
	}

	public MailAttachmentBean(C35Attachment maAttachment) {
		// Delegating first keeps the defaults for the database id, mail id, section id, path and
		// encoding; only the four copied fields below overwrite them.
		this();
		mMaAttachment = maAttachment;
		
		// maAttachment must be non-null, since the first getter call on it would throw
		// NullPointerException.
		mMaId 		= mMaAttachment.getId();
		mName 		= mMaAttachment.getFileName();
		mSize 		= mMaAttachment.getFileSize();
		mCid		= mMaAttachment.getCid();

		//根据CID判断是否内联附件
		setIsInline(mCid != null && mCid.length() > 0);
	}
	
	
	@Override
	public long getId() {
		return mId;
	}
	
	@Override
	public void setId(long id) {
		mId = id;
	}
	
	@Override
	public long getMailId() {
		return mMailId;
	}
	
	@Override
	public void setMailId(long mailId) {
		mMailId = mailId;		
	}
	
	@Override
	public String getSectionId() {
		return mSectionId;
	}
	
	@Override
	public void setSectionId(String sectionId) {
		mSectionId = sectionId;
	}
	
	@Override
	public String getMaId() {
		return mMaId;
	}
	
	@Override
	public void setMaId(String maId) {
		mMaId = maId;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public void setName(String name) {
		mName = name;
	}
	
	@Override
	public long getSize() {
		return mSize;
	}
	
	@Override
	public void setSize(long size) {
		mSize = size;
	}
	
	@Override
	public String getCid() {
		return mCid;
	}
	
	@Override
	public void setCid(String cid) {
		mCid = cid;
	}
	
	@Override
	public String getPath() {
		return mPath;
	}
	
	@Override
	public void setPath(String path) {
		mPath = path;
	}
	
	@Override
	public String getEncoding() {
		return mEncoding;
	}
	
	@Override
	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}

	@Override
    public long getFlag() {
        return mFlag;
    }

	@Override
    public boolean isInline() {
        // True when any bit of the INLINE value is also set in mFlag.
        return (mFlag & MailAttachment.Flag.INLINE.getValue()) > 0;
    }
    
	@Override
    public void setIsInline(boolean isInline) {
        if (isInline) {
            mFlag |= MailAttachment.Flag.INLINE.getValue();
        } else {
            // AND with the complement clears only the INLINE bits, so a downloaded bit set earlier
            // survives.
            mFlag &= ~MailAttachment.Flag.INLINE.getValue();
        }
    }

    @Override
    public boolean isDownloaded() {
        return (mFlag & MailAttachment.Flag.DOWNLOADED.getValue()) > 0;
    }

    @Override
    public void setIsDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            mFlag |= MailAttachment.Flag.DOWNLOADED.getValue();
        } else {
            // Clears only the DOWNLOADED bits, so the inline state is unchanged.
            mFlag &= ~MailAttachment.Flag.DOWNLOADED.getValue();
        }
    }
    
	@Override
    public C35Attachment getMaAttachment() {
        return mMaAttachment;
    }
    
	@Override
    public void setMaAttachment(C35Attachment maAttachment) {
        mMaAttachment = maAttachment;
    }

}

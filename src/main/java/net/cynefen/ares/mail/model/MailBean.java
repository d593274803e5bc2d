/*
 * Mail record carrying ids, folder, uid, date, subject, preview, plain and html bodies, address
 * lists, attachments and bookkeeping fields. It also holds a flag word whose bits encode local,
 * unread, flagged, answered, forwarded, deleted and downloaded states. Static helpers turn address
 * lists into a ";;"-separated string of "name"<address> entries and parse such strings back. Other
 * helpers normalize subject and preview text, falling back to localized placeholder strings from
 * the application's resources. The convenience constructor derives the preview from the plain and
 * html bodies when the mail is created.
 */
package net.cynefen.ares.mail.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.util.HtmlConverter;

public class MailBean implements Mail {

	private long mId;
	private long mFolderId;
	private long mUid;
	private String mMaId;
	private Date mDate;
	private String mSubject;
	private String mPreview;
	private String mPlain;
	private String mHtml;
	private List<MailAddress> mFrom;
	private List<MailAddress> mTo;
	private List<MailAddress> mCc;
	private List<MailAddress> mBcc;
	/**
	 * The main constructor always starts this as an empty list, whereas the from, to, cc and bcc
	 * lists may be null.
	 */
	private List<MailAddress> mRead;
	/**
	 * No constructor sets this field, so it stays null until setAttachments is called. It is also
	 * not kept in step with mAttachmentCount.
	 */
	private List<MailAttachment> mAttachments;
	private long mAttachmentCount;
	private String mExtra;
	private String mException;
	
	/**
	 * These three are not set by any constructor and stay null until their setters run.
	 */
	private String mMessageId;
	private String mReferences;
	private String mMailchatId;
	
	//邮件标识
	private long mFlag;
	//是否有更新
	private boolean mIsChanged;
	//是否部分文件
	private boolean mIsPartial;
	
	//已读次数
	private long mReadCount;
	
	
	/**
	 * The lists are stored as given, without copying. The changed and partial states start false
	 * and the read count starts at 0.
	 */
	public MailBean(long id, long folderId, long uid, String maId, Date date,
			String subject, String preview, String plain,
			String html, List<MailAddress> from, List<MailAddress> to,
			List<MailAddress> cc, List<MailAddress> bcc, 
			long attachmentCount, String extra, String exception, long flag) {

		mId = id;
		mFolderId = folderId;
		mUid = uid;
		mMaId = maId;
		mDate = date;
		mSubject = subject;
		mPreview = preview;
		mPlain = plain;
		mHtml = html;
		mFrom = from;
		mTo = to;
		mCc = cc;
		mBcc = bcc;
		
		mAttachmentCount = attachmentCount;
		mExtra = extra;
		mException = exception;
		
		mFlag = flag;
		mIsChanged = false;
		mIsPartial = false;
		
		mReadCount = 0;
		mRead = new ArrayList<MailAddress>();
	}

	public MailBean(String subject, String plain, String html, 
			List<MailAddress> from, List<MailAddress> to, List<MailAddress> cc, List<MailAddress> bcc) {

		// Used for a newly composed mail: ids are -1 and the date is now. The preview is derived
		// by parsePreview with no stored preview, so the plain body is tried first, then the html
		// body converted to text.
		this(-1L, -1L, -1L, DEFAULT_MA_ID, new Date(), 
				subject, parsePreview(null, plain, html), plain, html, 
				from, to, cc, bcc, 
				-1L, DEFAULT_EXTRA, DEFAULT_EXCEPTION, 0L);
	}
	
	public MailBean() {
		// The date and all four address lists are null here, so callers must set them before
		// passing them to helpers such as generateAddressString.
		this(-1L, -1L, -1L, DEFAULT_MA_ID, null, 
				DEFAULT_SUBJECT, DEFAULT_PREVIEW, DEFAULT_PLAIN, DEFAULT_HTML, 
				null, null, null, null, 
				-1L, DEFAULT_EXTRA, DEFAULT_EXCEPTION, 0L);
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
	public long getFolderId() {
		return mFolderId;
	}
	
	@Override
	public void setFolderId(long folderId) {
		mFolderId = folderId;
	}
	
	@Override
	public long getUid() {
		return mUid;
	}
	
	@Override
	public void setUid(long uid) {
		mUid = uid;
	}
	
	@Override
	public String getMaId() {
		return mMaId;
	}
	
	@Override
	public void setMaId(String id) {
		mMaId = id;
	}
	
	@Override
	public Date getDate() {
		return mDate;
	}

	@Override
	public void setDate(Date date) {
		mDate = date;
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	@Override
	public void setSubject(String subject) {
		mSubject = subject;
	}

	@Override
	public String getPreview() {
		return mPreview;
	}

	@Override
	public void setPreview(String preview) {
		mPreview = preview;
	}

	@Override
	public String getPlain() {
		return mPlain;
	}

	@Override
	public void setPlain(String plain) {
		mPlain = plain;
	}

	@Override
	public String getHtml() {
		return mHtml;
	}

	@Override
	public void setHtml(String html) {
		mHtml = html;
	}

	@Override
	public List<MailAddress> getFrom() {
		return mFrom;
	}

	@Override
	public void setFrom(List<MailAddress> from) {
		mFrom = from;
	}

	@Override
	public List<MailAddress> getTo() {
		return mTo;
	}

	@Override
	public void setTo(List<MailAddress> to) {
		mTo = to;
	}

	@Override
	public List<MailAddress> getCc() {
		return mCc;
	}

	@Override
	public void setCc(List<MailAddress> cc) {
		mCc = cc;
	}

	@Override
	public List<MailAddress> getBcc() {
		return mBcc;
	}

	@Override
	public void setBcc(List<MailAddress> bcc) {
		mBcc = bcc;
	}
	
	@Override
	public long getAttachmentCount() {
		return mAttachmentCount;
	}

	@Override
	public void setAttachmentCount(long count) {
		mAttachmentCount = count;
	}
	
	@Override
	public List<MailAttachment> getAttachments() {
		return mAttachments;
	}
	
	@Override
	public void setAttachments(List<MailAttachment> attachments) {
		mAttachments = attachments;
	}
	
	@Override
	public String getExtra() {
		return mExtra;
	}
	
	@Override
	public void setExtra(String extra) {
		mExtra = extra;
	}
	
	@Override
	public String getException() {
		return mException;
	}
	
	@Override
	public void setException(String exception) {
		mException = exception;
	}
	
	@Override
    public String getMessageId() {
        return mMessageId;
    }
    
	@Override
    public void setMessageId(String id) {
        mMessageId = id;
    }
    
	@Override
    public String getReferences() {
        return mReferences;
    }
    
	@Override
    public void setReferences(String references) {
        mReferences = references;
    }
	
	@Override
    public String getMailchatId() {
        return mMailchatId;
    }
    
	@Override
    public void setMailchatId(String id) {
        mMailchatId = id;
    }
    
	@Override
    public long getFlag() {
        return mFlag;
    }
    
	@Override
    public void setFlag(long flag) {
        mFlag = flag;
    }

	/**
	 * Each flag accessor below tests or changes only the bits of its own Mail.Flag value; every
	 * state shares the single mFlag field.
	 */
	@Override
    public boolean isLocal() {
        return (mFlag & Mail.Flag.LOCAL.getValue()) > 0;
    }
    
	@Override
    public void setLocal(boolean local) {
        if (local) {
            mFlag |= Mail.Flag.LOCAL.getValue();
        } else {
            mFlag &= ~Mail.Flag.LOCAL.getValue();
        }
    }
	
	@Override
    public boolean isUnread() {
        return (mFlag & Mail.Flag.UNREAD.getValue()) > 0;
    }

    @Override
    public void setUnread(boolean unread) {
        if (unread) {
            mFlag |= Mail.Flag.UNREAD.getValue();
        } else {
            mFlag &= ~Mail.Flag.UNREAD.getValue();
        }
    }
    
	@Override
    public boolean isFlagged() {
        return (mFlag & Mail.Flag.FLAGGED.getValue()) > 0;
    }

	@Override
    public void setFlagged(boolean flagged) {
        if (flagged) {
            mFlag |= Mail.Flag.FLAGGED.getValue();
        } else {
            mFlag &= ~Mail.Flag.FLAGGED.getValue();
        }
    }
	
	@Override
    public boolean isAnswered() {
        return (mFlag & Mail.Flag.ANSWERED.getValue()) > 0;
    }
    
	@Override
    public void setAnswered(boolean answered) {
        if (answered) {
            mFlag |= Mail.Flag.ANSWERED.getValue();
        } else {
            mFlag &= ~Mail.Flag.ANSWERED.getValue();
        }
    }

	@Override
    public boolean isForwarded() {
        return (mFlag & Mail.Flag.FORWARDED.getValue()) > 0;
    }

    @Override
    public void setForwarded(boolean forwarded) {
        if (forwarded) {
            mFlag |= Mail.Flag.FORWARDED.getValue();
        } else {
            mFlag &= ~Mail.Flag.FORWARDED.getValue();
        }
    }
    
    @Override
    public boolean isDeleted() {
        return (mFlag & Mail.Flag.DELETED.getValue()) > 0;
    }
    
	@Override
    public void setDeleted(boolean deleted) {
        if (deleted) {
            mFlag |= Mail.Flag.DELETED.getValue();
        } else {
            mFlag &= ~Mail.Flag.DELETED.getValue();
        }
    }

	@Override
    public boolean isDownloaded() {
        return (mFlag & Mail.Flag.DOWNLOADED.getValue()) > 0;
    }

	@Override
    public void setDownloaded(boolean downloaded) {
        if (downloaded) {
            mFlag |= Mail.Flag.DOWNLOADED.getValue();
        } else {
            mFlag &= ~Mail.Flag.DOWNLOADED.getValue();
        }
    }
	
	/**
	 * This is a plain field that no other setter touches; it becomes true only through setChanged.
	 */
	@Override
    public boolean isChanged() {
        return mIsChanged;
    }

	@Override
    public void setChanged(boolean isChanged) {
        mIsChanged = isChanged;
    }

	@Override
    public boolean isPartial() {
        return mIsPartial;
    }

	@Override
    public void setPartial(boolean isPartial) {
        mIsPartial = isPartial;
    }

	@Override
    public long getReadCount() {
		return mReadCount;
	}
    
	@Override
	public void setReadCount(long readCount) {
		mReadCount = readCount;
	}
    
	@Override
	public List<MailAddress> getRead() {
		return mRead;
	}
	
	@Override
	public void setRead(List<MailAddress> read) {
		mRead = read;
	}
	
	/**
	 * Writes each entry as "name"<address> with ";;" between entries. For example, (A, a@x) and
	 * (B, b@y) give "A"<a@x>;;"B"<b@y>. An empty list gives "", and the list itself must be
	 * non-null.
	 */
	public static String generateAddressString(List<MailAddress> addresses) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < addresses.size(); i++) {
			MailAddress address = addresses.get(i);
			if (i != 0) {
				sb.append(";;");
			}
			sb.append("\"" + address.getName() + "\"<" + address.getAddress() + ">");
		}
		return sb.toString();
	}
	
	public static List<MailAddress> parseAddressString(String address) {
		// The default separator matches the one generateAddressString writes, so its output parses
		// back into the same entries.
		return parseAddressString(address, ";;");
	}
	
	/**
	 * The regex is passed to String.split, so regex metacharacters must be escaped. Null or empty
	 * input returns an empty list, and split drops trailing empty pieces.
	 */
	public static List<MailAddress> parseAddressString(String address, String regex) {
		if (address != null && address.length() > 0) {
			String[] parts = address.split(regex);
			List<String> mails = new ArrayList<String>();
			for (String part : parts) {
				mails.add(part);
			}
			return parseAddresses(mails);
		} else {
			return new ArrayList<MailAddress>();
		}
	}
	
	private static MailAddress parseAddress(String address) {
		String name = null;
		String mail = null;
		
		if (address != null) {
			String[] array = address.split("[<>]");
			name = array[0].trim();
			if (name.matches("^\".*\"$")) {
				name = name.substring(1, name.length() - 1);
			}
			if (array.length == 1) {
				if (StringUtils.isEmail(name)) {
					mail = name;
					name = "";
				}
			} else if (array.length > 1){
				if (StringUtils.isEmail(array[1].trim())) {
					mail = array[1].trim();
				}
			}
		}

		// Only the mail address is lowercased; the display name keeps its case.
		mail = mail != null ? mail.toLowerCase() : mail;
		MailAddress ma = new MailAddressBean(name, mail);
		return ma;
	}
	
	/**
	 * A null list gives an empty list. Each entry is parsed on its own, so the output has the same
	 * length and order as the input.
	 */
	public static List<MailAddress> parseAddresses(List<String> addresses) {
		List<MailAddress> ma = new ArrayList<MailAddress>();
		if (addresses != null) {
			for (String address : addresses) {
				ma.add(parseAddress(address));
			}
		}
		return ma;
	}
	
	/**
	 * Trims the subject and replaces a null or blank one with the localized no-subject string,
	 * which needs the application instance to exist.
	 */
	public static String parseSubject(String subject) {
		String str = null;
		if (subject != null) {
			str = subject.trim();
			if (str.length() == 0) {
				str = MailChatApplication.getInstance().getString(R.string.mc_error_mail_without_subject);
			}
		} else {
			str = MailChatApplication.getInstance().getString(R.string.mc_error_mail_without_subject);
		}
		return str;
	}
	
	/**
	 * Uses the first non-empty source: the stored preview, then the plain body, then the html body
	 * converted to text. A whitespace-only plain body counts as non-empty, so it is chosen, trims
	 * to "" and yields the placeholder without consulting the html.
	 */
	public static String parsePreview(String preview, String plain, String html) {
		String str = preview;
		if (str == null || str.length() == 0) {
			str = plain;
		}
		if ((str == null || str.length() == 0) && html != null && html.length() > 0) {
			str = HtmlConverter.htmlToText(html);
		}
		if (str != null) {
			// Newlines become spaces before trimming; for example, plain "Hi\nthere" gives "Hi
			// there".
			str = str.replaceAll("\n", " ").trim();
			if (str.length() == 0) {
				str = MailChatApplication.getInstance().getString(R.string.mc_error_mail_without_preview);
			}
		} else {
			str = MailChatApplication.getInstance().getString(R.string.mc_error_mail_without_preview);
		}
		
		// The cap counts UTF-16 chars and also applies to the placeholder text.
		final int CHARACTOR_NUMBER = 100;
		if (str.length() > CHARACTOR_NUMBER) {
			str = str.substring(0, CHARACTOR_NUMBER);
		}
		return str;
	}
	
}

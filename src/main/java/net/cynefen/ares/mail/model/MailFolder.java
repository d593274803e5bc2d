/*
 * Contract for a node in a mail folder tree, covering identity, role type, name and path, remote
 * id, flag, unread count and last refresh time. It also covers parent and child links and an open
 * or closed state that determines whether descendants are visible. Type maps integer codes to
 * folder roles, and Flag holds a single NORMAL value.
 */
package net.cynefen.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Folder;

import java.util.List;

public interface MailFolder {
	
	public static enum Type {
		//普通文件夹
		NORMAL		(0),
		//收件箱
		INBOX		(1),
		//待发送
		OUTBOX		(2),
		//已发送
		SENT		(3),
		//草稿箱
		DRAFT		(4),
		//废件箱
		TRASH		(5),
		//垃圾箱
		SPAM		(6);

		private int mType;

		Type(int type) {
			mType = type;
		}

		public int getValue() {
			return mType;
		}
		
		/**
		 * Any unknown code, including 0 and negatives, maps to NORMAL, so the lookup never fails.
		 * For each of the seven constants, getValue followed by this lookup returns the same
		 * constant.
		 */
		public static Type getTypeByValue(int value) {
			switch(value) {
				case 1:		return INBOX;
				case 2:		return OUTBOX;
				case 3:		return SENT;
				case 4:		return DRAFT;
				case 5:		return TRASH;
				case 6:		return SPAM;
				default:	return NORMAL;
			}
		}
	}
	
	public static enum Flag {
		NORMAL			(0);

		private long mFlag;

		Flag(long flag) {
			mFlag = flag;
		}

		public long getValue() {
			return mFlag;
		}
	}
	
	public static final long DEFAULT_ID = 0;
	public static final long DEFAULT_PARENT_ID = 0;
	/**
	 * MailFolderBean.getPath returns this for any OUTBOX folder, replacing whatever path was
	 * stored.
	 */
	public static final String DEFAULT_OUTBOX_PATH = "待发送";
	public static final String DEFAULT_NAME = null;
	public static final String DEFAULT_PATH = null;
	public static final String DEFAULT_MA_ID = null;
	public static final int DEFAULT_TYPE = 0;
	public static final long DEFAULT_FLAG = 0L;

	
	void open();
	
	void close();
	
	void toggleOpenState();
	
	boolean isOpen();
	
	
	long getId();
	
	int getDepth();

	MailFolder getParent();
	
	void setParent(MailFolder parentFolder);


	Type getType();
	
	void setType(Type type);
	
	String getName();
	
	void setName(String name); 
	
	String getPath();
	
	String getMaId();

	long getFlag();
	

	int getUnreadCount();
	
	void setUnreadCount(int unreadCount);
	
	
	long getLastRrefreshTime();
	
	void setLastRefreshTime(long lastRefreshTime);
	
	
	C35Folder getMaFolder();

    List<MailFolder> getChildren();

    void addChild(MailFolder mailFolder);
    
    boolean hasChild();
    

    /**
     * Implemented in MailFolderBean as visible only when every ancestor is open.
     */
    boolean isVisible();

}

/*
 * Folder tree node that keeps its children in a list and a reference to its parent. getPath builds
 * a dotted path from ancestor names when none is stored and caches the result. Visibility and
 * depth are computed recursively up the parent chain. The C35Folder constructor copies the
 * folder's name and id and keeps the object for getMaFolder.
 */
package net.cynefen.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Folder;

import java.util.ArrayList;
import java.util.List;

public class MailFolderBean implements MailFolder {

	private long mId;
	private MailFolder mParent;
	private List<MailFolder> mChildren;
	
	private Type mType;
	private String mName;
	private String mPath;
	private String mMaId;
	
	private int mUnreadCount;
	private long mLastRefreshTime;
	
	private long mFlag;
	private C35Folder mMaFolder;
	

	public MailFolderBean(long id, Type type, String name, String path, 
			String mailId, long flag) {
		
		mId = id;
		mParent = null;
		// The children list starts empty and the parent starts null. addChild does not set the
		// child's parent, so callers must also call setParent on the child for getPath, getDepth
		// and isVisible to see the link.
		mChildren = new ArrayList<MailFolder>();
		
		mType = type;
		mName = name;
		mPath = path;
		mMaId = mailId;
		
		mFlag = flag;
	}
	
	public MailFolderBean(long id, Type type, String path, C35Folder folder) {
		this(id, type, MailFolder.DEFAULT_NAME, path, MailFolder.DEFAULT_MA_ID, MailFolder.DEFAULT_FLAG);
		mMaFolder = folder;
		// The folder must be non-null, since calling its getters on null throws
		// NullPointerException.
		mName = mMaFolder.getFolderName();
		mMaId = mMaFolder.getFolderId();
	}
	
	
	@Override
	public long getId() {
		return mId;
	}

	@Override
	public MailFolder getParent() {
		return mParent;
	}
	
	@Override
	public void setParent(MailFolder parentFolder) {
		mParent = parentFolder;
	}

	@Override
	public Type getType() {
		return mType;
	}

	@Override
	public void setType(Type type) {
		mType = type;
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
	public String getPath() {
		// An OUTBOX folder always gets the fixed outbox path, even when a path was given.
		if (mType == Type.OUTBOX) {
			mPath = MailFolder.DEFAULT_OUTBOX_PATH;
		}
		// For example, Work under Inbox under the root Mail gives "Mail.Inbox.Work". The result is
		// cached in mPath, so later renames or reparenting leave it unchanged. mName must be
		// non-null here, since new StringBuffer(null) throws NullPointerException.
		if (mPath == null || mPath.length() == 0) {
			StringBuffer sb = new StringBuffer(mName);
			MailFolder folder = mParent;
			while (folder != null) {
				sb.insert(0, folder.getName() + ".");
				folder = folder.getParent();
			}
			mPath = sb.toString();
		}
		return mPath;
	}
	
	@Override
	public String getMaId() {
		return mMaId;
	}

	@Override
	public long getFlag() {
		return mFlag;
	}
	
	@Override
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	@Override
	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}
	
	
	@Override
	public long getLastRrefreshTime() {
		return mLastRefreshTime;
	}
	
	@Override
	public void setLastRefreshTime(long lastRefreshTime) {
		mLastRefreshTime = lastRefreshTime;
	}
	
	@Override
	public C35Folder getMaFolder() {
		return mMaFolder;
	}
	
	@Override
    public List<MailFolder> getChildren() {
		return mChildren;
	}
	
	@Override
    public void addChild(MailFolder mailFolder) {
		mChildren.add(mailFolder);
	}

	@Override
	public boolean hasChild() {
		return getChildren() != null && getChildren().size() > 0;
	}

    /**
     * Folders start expanded, so new children are visible until an ancestor is closed.
     */
    private boolean open = true;

	@Override
    public boolean isVisible() {
        // A root folder is always visible. Otherwise the parent must be both open and itself
        // visible, which recursion checks all the way up.
        if (getParent() == null) {
            return true;
        }
        return getParent().isVisible() && getParent().isOpen();
    }
	
	@Override
	public boolean isOpen() {
		return open;
	}
	
    @Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}
    
    @Override
	public void toggleOpenState() {
        if (isOpen()) {
        	close();
        } else {
        	open();
        }
    }
    
	@Override
	public int getDepth() {
		// A root has depth 0 and its child has depth 1; each further level adds 1 through the
		// recursive call.
		if (getParent() == null) {
			return 0;
		} else {
			return getParent().getDepth() + 1;
		}
	}

}

/*
 * Stand-in for com.fsck.k9.mail.store.imap.ImapStore from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the IMAP work is handed on to
 * Jakarta Mail (angus-mail IMAPStore).
 */
package com.fsck.k9.mail.store.imap;

import android.content.Context;
import android.util.Log;

import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.JakartaMailSupport;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.ServerUri;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.store.StoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Session;

import org.eclipse.angus.mail.imap.IMAPFolder;

/** An IMAP account. One Jakarta store connection, plus one per open folder. */
public class ImapStore extends RemoteStore {

    public static final String PROTOCOL = "imap";

    private static final String TAG = "ImapStore";

    private final StoreConfig mConfig;
    private final ServerSettings mSettings;
    private final Session mSession;
    private final String mProtocol;
    private org.eclipse.angus.mail.imap.IMAPStore mStore;

    public ImapStore(Context context, StoreConfig config, ServerSettings settings) throws MessagingException {
        JakartaMailSupport.checkAuthType(settings);
        mConfig = config;
        mSettings = settings;
        mProtocol = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "imaps" : "imap";
        Properties extra = new Properties();
        if (context != null && config.useCompression(NetworkType.fromContext(context))) {
            extra.setProperty("mail." + mProtocol + ".compress.enable", "true");
        }
        mSession = JakartaMailSupport.createSession(mProtocol, settings, extra);
    }

    public static String createUri(ServerSettings settings) {
        return ServerUri.create(PROTOCOL, settings);
    }

    public static ServerSettings decodeUri(String uri) {
        return ServerUri.decode(uri, PROTOCOL, ServerSettings.Type.IMAP);
    }

    Session getSession() {
        return mSession;
    }

    /** The Jakarta store, logged in; reconnects when the connection was lost. */
    synchronized org.eclipse.angus.mail.imap.IMAPStore getConnectedStore() throws MessagingException {
        try {
            if (mStore != null && mStore.isConnected()) {
                return mStore;
            }
            if (mStore == null) {
                mStore = (org.eclipse.angus.mail.imap.IMAPStore) mSession.getStore(mProtocol);
            }
            mStore.connect(mSettings.host, mSettings.port, mSettings.username, mSettings.password);
            return mStore;
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    boolean hasCapability(String capability) throws MessagingException {
        try {
            return getConnectedStore().hasCapability(capability);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    @Override
    public void checkSettings() throws MessagingException {
        // K-9's ImapStore opens a connection for this check and closes it afterwards; this stub
        // leaves the logged-in store connection open for later calls.
        getConnectedStore();
        // Special-use attributes (RFC 6154) name the account's sent, drafts, trash... folders
        for (IMAPFolder folder : listFolders(false)) {
            String[] attributes;
            try {
                attributes = folder.getAttributes();
            } catch (jakarta.mail.MessagingException e) {
                continue;
            }
            if (attributes == null) {
                continue;
            }
            String name = folder.getFullName();
            for (String attribute : attributes) {
                if ("\\Sent".equalsIgnoreCase(attribute)) {
                    mConfig.setSentFolderName(name);
                } else if ("\\Drafts".equalsIgnoreCase(attribute)) {
                    mConfig.setDraftsFolderName(name);
                } else if ("\\Trash".equalsIgnoreCase(attribute)) {
                    mConfig.setTrashFolderName(name);
                } else if ("\\Junk".equalsIgnoreCase(attribute)) {
                    mConfig.setSpamFolderName(name);
                } else if ("\\Archive".equalsIgnoreCase(attribute)) {
                    mConfig.setArchiveFolderName(name);
                }
            }
        }
    }

    @Override
    public List<ImapFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        boolean subscribedOnly = !forceListAll && mConfig.subscribedFoldersOnly();
        List<ImapFolder> folders = new ArrayList<ImapFolder>();
        boolean hasInbox = false;
        for (IMAPFolder folder : listFolders(subscribedOnly)) {
            String[] attributes;
            try {
                attributes = folder.getAttributes();
            } catch (jakarta.mail.MessagingException e) {
                attributes = null;
            }
            if (!isSelectable(attributes)) {
                continue;
            }
            String name = folder.getFullName();
            if ("INBOX".equalsIgnoreCase(name)) {
                hasInbox = true;
            }
            folders.add(new ImapFolder(this, name));
        }
        if (!hasInbox) {
            folders.add(0, new ImapFolder(this, "INBOX"));
        }
        return folders;
    }

    private static boolean isSelectable(String[] attributes) {
        if (attributes != null) {
            for (String attribute : attributes) {
                if ("\\Noselect".equalsIgnoreCase(attribute) || "\\NonExistent".equalsIgnoreCase(attribute)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<IMAPFolder> listFolders(boolean subscribedOnly) throws MessagingException {
        try {
            jakarta.mail.Folder root = getConnectedStore().getDefaultFolder();
            jakarta.mail.Folder[] list = subscribedOnly ? root.listSubscribed("*") : root.list("*");
            List<IMAPFolder> result = new ArrayList<IMAPFolder>();
            for (jakarta.mail.Folder folder : list) {
                result.add((IMAPFolder) folder);
            }
            return result;
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    @Override
    public Folder getFolder(String name) {
        // K-9's ImapStore keeps one ImapFolder per name in a cache and hands it out again, while
        // this stub builds a new ImapFolder on every call.
        return new ImapFolder(this, name);
    }

    @Override
    public synchronized void close() {
        if (mStore != null) {
            try {
                mStore.close();
            } catch (jakarta.mail.MessagingException e) {
                Log.w(TAG, "Closing the IMAP store failed", e);
            }
            mStore = null;
        }
    }
}

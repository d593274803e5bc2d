/*
 * Stand-in for com.fsck.k9.mail.store.RemoteStore from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; its IMAP store hands the work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail.store;

import android.content.Context;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.ServerUri;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.store.imap.ImapStore;

import java.util.HashMap;
import java.util.Map;

/** A Store on a server, one shared instance per store URI. */
public abstract class RemoteStore extends Store {

    private static final Map<String, RemoteStore> sStores = new HashMap<String, RemoteStore>();

    /** The store for {@code config.getStoreUri()}, made on first use. */
    public static synchronized Store getInstance(Context context, StoreConfig config) throws MessagingException {
        String uri = config.getStoreUri();
        // Only IMAP URIs get a store here; K-9's RemoteStore also makes POP3 and WebDAV stores for
        // their URIs.
        if (uri == null || !uri.startsWith(ImapStore.PROTOCOL)) {
            throw new MessagingException("No store for this URI", true, null);
        }
        RemoteStore store = sStores.get(uri);
        if (store == null) {
            try {
                store = new ImapStore(context, config, decodeStoreUri(uri));
            } catch (IllegalArgumentException e) {
                throw new MessagingException("Invalid store URI", true, e);
            }
            sStores.put(uri, store);
        }
        return store;
    }

    /** Drops the shared store of {@code config.getStoreUri()} and closes its connections. */
    public static synchronized void removeInstance(StoreConfig config) {
        String uri = config.getStoreUri();
        RemoteStore store = uri == null ? null : sStores.remove(uri);
        if (store != null) {
            store.close();
        }
    }

    /** The URI of IMAP settings; format in {@link ServerUri}. */
    public static String createStoreUri(ServerSettings settings) {
        // Every settings object goes to ImapStore.createUri here; K-9 picks the IMAP, POP3 or
        // WebDAV format by the settings' type.
        return ImapStore.createUri(settings);
    }

    /** @throws IllegalArgumentException for a URI that is not a valid IMAP URI */
    public static ServerSettings decodeStoreUri(String uri) {
        return ImapStore.decodeUri(uri);
    }

    /** Closes the connections; never fails. */
    public abstract void close();
}

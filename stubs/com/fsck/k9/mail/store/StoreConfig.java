/*
 * Stand-in for com.fsck.k9.mail.store.StoreConfig from the K-9 mail library, which is not served.
 * Not the real class: written from this app's implementer (K9Api.K9Account); the stand-in hands
 * the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.NetworkType;

/** An account as the store and transport see it. */
public interface StoreConfig {

    /** Incoming server URI (RemoteStore.createStoreUri). */
    String getStoreUri();

    /** Outgoing server URI (Transport.createTransportUri). */
    String getTransportUri();

    int getDisplayCount();

    /** List only subscribed folders. */
    boolean subscribedFoldersOnly();

    int getIdleRefreshMinutes();

    /** Whether to ask the server for COMPRESS=DEFLATE on that kind of network. */
    boolean useCompression(NetworkType type);

    String getDraftsFolderName();

    String getOutboxFolderName();

    // Told by Store.checkSettings when the server names its special folders

    void setTrashFolderName(String name);

    void setDraftsFolderName(String name);

    void setSentFolderName(String name);

    void setArchiveFolderName(String name);

    void setSpamFolderName(String name);
}

/*
 * Stand-in for com.fsck.k9.mail.Store from the K-9 mail library, which is not served. Not the real
 * class: written from this app's callers; the IMAP implementation (store.imap.ImapStore) hands the
 * work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.util.List;

/** An account on an incoming mail server. */
public abstract class Store {

    /**
     * Logs in (AuthenticationFailedException when refused) and tells the store's config the
     * special folders the server names (sent, drafts, trash, junk, archive).
     */
    public abstract void checkSettings() throws MessagingException;

    /** The account's selectable folders; {@code forceListAll} ignores "subscribed only". */
    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;

    /** A folder by full name; nothing is asked of the server yet. */
    public abstract Folder getFolder(String name);
}

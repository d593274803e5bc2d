/*
 * Stand-in for com.fsck.k9.mail.Folder from the (forked) K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the IMAP implementation
 * (store.imap.ImapFolder) hands the work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A mailbox on a server. Messages are addressed by UID. */
public abstract class Folder {

    public static final int OPEN_MODE_RW = 0;
    public static final int OPEN_MODE_RO = 1;

    /** Opens (selects) the folder; {@link #OPEN_MODE_RW} or {@link #OPEN_MODE_RO}. */
    public abstract void open(int mode) throws MessagingException;

    /** Closes the folder without expunging; never fails. */
    public abstract void close();

    /** The full name (path) of the folder on the server. */
    public abstract String getName();

    public abstract int getMessageCount() throws MessagingException;

    /**
     * Messages by sequence number, {@code start} to {@code end} (1-based, inclusive), with their
     * UIDs, flags and X-MAILID header loaded. With {@code earliestDate} only messages received on
     * or after it are kept.
     */
    public abstract List<Message> getMessages(int start, int end, Date earliestDate,
                                              MessageRetrievalListener listener) throws MessagingException;

    /** A message of this folder by UID; nothing is loaded until it is fetched. */
    public abstract Message getMessage(String uid) throws MessagingException;

    public abstract boolean supportsFetchingFlags();

    /** Loads the items of the profile into the messages; UIDs that are gone are skipped. */
    public abstract void fetch(List<Message> messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * Downloads the content of one part (found by its server extra, the IMAP section) into a body
     * made by {@code bodyFactory} and sets it on the part. The content stays transfer-encoded.
     */
    public abstract void fetchPart(Message message, Part part, MessageRetrievalListener listener,
                                   BodyFactory bodyFactory, ProgressCallback progressCallback)
            throws MessagingException;

    /**
     * Messages matching {@code queryString} in the fields of K9MailLib.getSearchRange(), that
     * have all {@code requiredFlags} and none of {@code forbiddenFlags} (both may be null).
     */
    public abstract List<Message> search(String queryString, Set<Flag> requiredFlags, Set<Flag> forbiddenFlags)
            throws MessagingException;

    public abstract void setFlags(List<Message> messages, Set<Flag> flags, boolean value)
            throws MessagingException;

    /**
     * Uploads the messages with their flags.
     *
     * @return for each message, its UID before the upload mapped to its UID in this folder
     */
    public abstract Map<String, String> appendMessages(List<Message> messages) throws MessagingException;

    /**
     * Moves the messages to {@code folder} (made if missing). The originals may still need an
     * {@link #expunge()}.
     *
     * @return old UID to new UID, where the server tells them
     */
    public abstract Map<String, String> moveMessages(List<Message> messages, Folder folder)
            throws MessagingException;

    /**
     * Marks the messages \Deleted; with a trash folder name other than this folder's, they are
     * copied there first (the trash is made if missing).
     */
    public abstract void delete(List<Message> messages, String trashFolderName) throws MessagingException;

    /** Removes the messages marked \Deleted. */
    public abstract void expunge() throws MessagingException;

    @Override
    public String toString() {
        return getName();
    }
}

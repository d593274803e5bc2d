/*
 * Stand-in for com.fsck.k9.mail.Flag from the K-9 mail library, which is not served. Not the real
 * class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail,
 * where these are the IMAP system flags.
 */
package com.fsck.k9.mail;

/** Message flags kept on the server. */
public enum Flag {
    /** \Seen: the message has been read. */
    SEEN,
    /** \Flagged: starred. */
    FLAGGED,
    /** \Answered: replied to. */
    ANSWERED,
    /** \Deleted: removed at the next expunge. */
    DELETED
}

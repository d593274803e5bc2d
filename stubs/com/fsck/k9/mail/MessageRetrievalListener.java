/*
 * Stand-in for com.fsck.k9.mail.MessageRetrievalListener from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers (which pass null); the stand-in
 * hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

/** Told about each message as a Folder finishes loading it. */
public interface MessageRetrievalListener {

    /** @param number 0-based position in the request, of {@code ofTotal} */
    void messageFinished(Message message, int number, int ofTotal);
}

/*
 * Stand-in for com.fsck.k9.mail.MessagingException from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail, whose exceptions are turned into this one.
 */
package com.fsck.k9.mail;

/** A mail operation failed. */
public class MessagingException extends Exception {

    private boolean mPermanentFailure;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessagingException(String message, boolean permanentFailure, Throwable cause) {
        super(message, cause);
        mPermanentFailure = permanentFailure;
    }

    /** True when the server refused the request, so repeating it unchanged will fail again. */
    public boolean isPermanentFailure() {
        return mPermanentFailure;
    }
}

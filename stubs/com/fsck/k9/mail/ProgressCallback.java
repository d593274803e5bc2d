/*
 * Stand-in for com.fsck.k9.mail.ProgressCallback from the (forked) K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the stand-in hands the mail work on
 * to Jakarta Mail.
 */
package com.fsck.k9.mail;

/** Progress of a long transfer (sending a message, downloading a part). */
public interface ProgressCallback {

    /** @param progress percent done, 0 to 100 */
    void onProgress(int progress);

    /** Asked between blocks; true stops the transfer with a MessagingException. */
    boolean isCanceled();

    void setCanceled(boolean isCanceled);
}

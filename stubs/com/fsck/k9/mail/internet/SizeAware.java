/*
 * Stand-in for com.fsck.k9.mail.internet.SizeAware from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

/** A body that knows its size in bytes. */
public interface SizeAware {

    long getSize();
}

/*
 * Stand-in for com.fsck.k9.mail.AuthType from the K-9 mail library, which is not served. Not the
 * real class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

/** How a server login is made. */
public enum AuthType {
    /** User name and password (IMAP LOGIN / AUTHENTICATE PLAIN, SMTP AUTH PLAIN or LOGIN). */
    PLAIN,
    /** User name and password sent through CRAM-MD5. */
    CRAM_MD5,
    /** A client certificate; the stand-in can decode it from a URI but cannot log in with it. */
    EXTERNAL
}

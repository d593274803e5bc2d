/*
 * Stand-in for com.fsck.k9.mail.ConnectionSecurity from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

/** Transport security of a server connection. */
public enum ConnectionSecurity {
    /** Plain connection. */
    NONE,
    /** Plain connection upgraded with STARTTLS; fails when the server does not offer it. */
    STARTTLS_REQUIRED,
    /** TLS from the first byte (imaps, smtps). */
    SSL_TLS_REQUIRED
}

/*
 * Stand-in for com.fsck.k9.mail.AuthenticationFailedException from the K-9 mail library, which is
 * not served. Not the real class: written from this app's callers; the stand-in hands the mail
 * work on to Jakarta Mail and reports its login refusals with this type.
 */
package com.fsck.k9.mail;

/** The server refused the user name or password. It has no cause, so it is the root of a chain. */
public class AuthenticationFailedException extends MessagingException {

    public AuthenticationFailedException(String message) {
        super(message, true, null);
    }
}

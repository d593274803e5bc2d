/*
 * Stand-in for com.fsck.k9.mail.Transport from the (forked) K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the SMTP implementation
 * (transport.SmtpTransport) hands the work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import com.fsck.k9.mail.transport.SmtpTransport;

/** An outgoing mail server. */
public abstract class Transport {

    /** The URI of SMTP settings; format in {@link ServerUri}. */
    public static String createTransportUri(ServerSettings settings) {
        return SmtpTransport.createUri(settings);
    }

    /** @throws IllegalArgumentException for a URI that is not a valid SMTP URI */
    public static ServerSettings decodeTransportUri(String uri) {
        return SmtpTransport.decodeUri(uri);
    }

    /** Connects and logs in (AuthenticationFailedException when refused); no-op when connected. */
    public abstract void open() throws MessagingException;

    /**
     * Sends the message to all its To, Cc and Bcc recipients (the Bcc header is not sent),
     * connecting first if needed.
     *
     * @param callback told the percentage written; canceling it stops the upload (may be null)
     */
    public abstract void sendMessage(Message message, ProgressCallback callback) throws MessagingException;

    /** Disconnects; never fails. */
    public abstract void close();
}

/*
 * Stand-in for com.fsck.k9.mail.transport.SmtpTransport from the (forked) K-9 mail library, which
 * is not served. Not the real class: written from this app's callers; the SMTP work is handed on
 * to Jakarta Mail (angus-mail SMTPTransport).
 */
package com.fsck.k9.mail.transport;

import android.util.Log;

import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.JakartaMailSupport;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ProgressCallback;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.ServerUri;
import com.fsck.k9.mail.Transport;

import java.util.Properties;

import jakarta.mail.Address;
import jakarta.mail.Session;

/** Sends mail through one SMTP server; connects on open() or on the first send. */
public class SmtpTransport extends Transport {

    public static final String PROTOCOL = "smtp";

    private static final String TAG = "SmtpTransport";

    private final ServerSettings mSettings;
    private final Session mSession;
    private final String mProtocol;
    private jakarta.mail.Transport mTransport;

    public SmtpTransport(ServerSettings settings) throws MessagingException {
        JakartaMailSupport.checkAuthType(settings);
        mSettings = settings;
        mProtocol = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "smtps" : "smtp";
        Properties extra = new Properties();
        boolean login = settings.username != null && settings.username.length() > 0;
        extra.setProperty("mail." + mProtocol + ".auth", Boolean.toString(login));
        mSession = JakartaMailSupport.createSession(mProtocol, settings, extra);
    }

    public static String createUri(ServerSettings settings) {
        return ServerUri.create(PROTOCOL, settings);
    }

    public static ServerSettings decodeUri(String uri) {
        return ServerUri.decode(uri, PROTOCOL, ServerSettings.Type.SMTP);
    }

    @Override
    public synchronized void open() throws MessagingException {
        if (mTransport != null && mTransport.isConnected()) {
            return;
        }
        try {
            if (mTransport == null) {
                mTransport = mSession.getTransport(mProtocol);
            }
            mTransport.connect(mSettings.host, mSettings.port, mSettings.username, mSettings.password);
        } catch (jakarta.mail.MessagingException e) {
            throw JakartaMailSupport.convert(e);
        }
    }

    @Override
    public synchronized void sendMessage(Message message, ProgressCallback callback) throws MessagingException {
        if (callback != null && callback.isCanceled()) {
            throw new MessagingException(JakartaMailSupport.CANCELED);
        }
        JakartaMailSupport.OutgoingMessage outgoing =
                JakartaMailSupport.toOutgoingMessage(mSession, message, callback);
        try {
            Address[] recipients = outgoing.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                throw new MessagingException("The message has no recipients", true, null);
            }
            // K-9's SmtpTransport closes the connection after each message; this stub leaves it
            // open, so the next send reuses it through open().
            open();
            mTransport.sendMessage(outgoing, recipients);
            if (callback != null) {
                callback.onProgress(100);
            }
        } catch (jakarta.mail.MessagingException e) {
            if (callback != null && callback.isCanceled()) {
                throw new MessagingException(JakartaMailSupport.CANCELED, e);
            }
            throw JakartaMailSupport.convert(e);
        } finally {
            outgoing.dispose();
        }
    }

    @Override
    public synchronized void close() {
        if (mTransport != null) {
            try {
                mTransport.close();
            } catch (jakarta.mail.MessagingException e) {
                Log.w(TAG, "Closing the SMTP connection failed", e);
            }
            mTransport = null;
        }
    }
}

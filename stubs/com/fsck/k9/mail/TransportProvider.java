/*
 * Stand-in for com.fsck.k9.mail.TransportProvider from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

import android.content.Context;

import com.fsck.k9.mail.store.StoreConfig;
import com.fsck.k9.mail.transport.SmtpTransport;

/** Makes the Transport for an account's transport URI. */
public class TransportProvider {

    private static final TransportProvider INSTANCE = new TransportProvider();

    public static TransportProvider getInstance() {
        return INSTANCE;
    }

    /** A new, not yet connected Transport for {@code storeConfig.getTransportUri()}. */
    public Transport getTransport(Context context, StoreConfig storeConfig) throws MessagingException {
        String uri = storeConfig.getTransportUri();
        if (uri != null && uri.startsWith(SmtpTransport.PROTOCOL)) {
            try {
                return new SmtpTransport(Transport.decodeTransportUri(uri));
            } catch (IllegalArgumentException e) {
                throw new MessagingException("Invalid transport URI", true, e);
            }
        }
        throw new MessagingException("No transport for this URI", true, null);
    }
}

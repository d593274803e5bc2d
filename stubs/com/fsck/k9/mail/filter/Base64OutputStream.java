/*
 * Stand-in for com.fsck.k9.mail.filter.Base64OutputStream from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the encoding is handed on to
 * Jakarta Mail's base64 encoder.
 */
package com.fsck.k9.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

/**
 * Base64-encodes what is written, in lines of 76 characters ended by CRLF. {@link #close()}
 * writes the last bytes and closes the wrapped stream.
 */
public class Base64OutputStream extends FilterOutputStream {

    public Base64OutputStream(OutputStream out) {
        super(encoder(out));
    }

    private static OutputStream encoder(OutputStream out) {
        try {
            return MimeUtility.encode(out, "base64");
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}

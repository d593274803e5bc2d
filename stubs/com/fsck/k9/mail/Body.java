/*
 * Stand-in for com.fsck.k9.mail.Body from the K-9 mail library, which is not served. Not the real
 * class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Content of a part. */
public interface Body {

    /** The content; bodies that are {@code RawDataBody} give it still transfer-encoded. */
    InputStream getInputStream() throws MessagingException;

    /** Sets the Content-Transfer-Encoding used by {@link #writeTo}. */
    void setEncoding(String encoding) throws MessagingException;

    /** Writes the content transfer-encoded, as it goes into a MIME message. */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}

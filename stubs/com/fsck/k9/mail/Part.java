/*
 * Stand-in for com.fsck.k9.mail.Part from the K-9 mail library, which is not served. Not the real
 * class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

/** A message or body part: headers plus a body. */
public interface Part {

    void addHeader(String name, String value);

    /** Replaces every header of that name; a null value only removes them. */
    void setHeader(String name, String value);

    /** Values of the header, case of the name ignored; an empty array when there is none. */
    String[] getHeader(String name);

    void removeHeader(String name);

    Body getBody();

    void setBody(Body body);

    /** The Content-Type header (unfolded), or text/plain when there is none. */
    String getContentType();

    /** The Content-Disposition header (unfolded), or null. */
    String getDisposition();

    /** The Content-ID without its angle brackets, or null. */
    String getContentId();

    /** Lower-case type/subtype of the Content-Type. */
    String getMimeType();

    boolean isMimeType(String mimeType);

    /** Sets the Content-Transfer-Encoding header and the body's encoding. */
    void setEncoding(String encoding) throws MessagingException;

    /** Writes headers and body as MIME text. */
    void writeTo(OutputStream out) throws IOException, MessagingException;

    /** For parts from a server: the IMAP section ("1", "2.1", or "TEXT" for a single-part body). */
    String getServerExtra();

    void setServerExtra(String serverExtra);
}

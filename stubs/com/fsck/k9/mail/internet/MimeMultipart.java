/*
 * Stand-in for com.fsck.k9.mail.internet.MimeMultipart from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the stand-in hands the mail work
 * on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.BoundaryGenerator;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/** A multipart body (multipart/mixed unless another subtype is set). */
public class MimeMultipart extends Multipart {

    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private final String mBoundary;
    private String mSubType = "mixed";

    public MimeMultipart() {
        this(BoundaryGenerator.getInstance().generateBoundary());
    }

    public MimeMultipart(String boundary) {
        mBoundary = boundary;
    }

    public void setSubType(String subType) {
        mSubType = subType.toLowerCase(Locale.US);
    }

    @Override
    public String getMimeType() {
        return "multipart/" + mSubType;
    }

    @Override
    public String getBoundary() {
        return mBoundary;
    }

    /** The parts with their delimiters, as in a MIME message. */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        for (BodyPart part : getBodyParts()) {
            out.write(("--" + mBoundary + "\r\n").getBytes(US_ASCII));
            part.writeTo(out);
            out.write("\r\n".getBytes(US_ASCII));
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes(US_ASCII));
    }

    /** The written-out multipart, kept in a temporary file for this one read. */
    @Override
    public InputStream getInputStream() throws MessagingException {
        // This stub writes the whole multipart to a temporary file and returns a stream over that
        // copy, unlike K-9's MimeMultipart, which throws UnsupportedOperationException from
        // getInputStream.
        BinaryTempFileBody copy = new BinaryTempFileBody(null);
        try {
            OutputStream out = copy.getOutputStream();
            try {
                writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new MessagingException("Could not write multipart", e);
        }
        return copy.getInputStream();
    }

    /** Only 7bit, 8bit and binary: a multipart itself is never transfer-encoded. */
    @Override
    public void setEncoding(String encoding) throws MessagingException {
        if (!"7bit".equalsIgnoreCase(encoding) && !"8bit".equalsIgnoreCase(encoding)
                && !"binary".equalsIgnoreCase(encoding)) {
            throw new MessagingException("A multipart cannot be encoded with " + encoding);
        }
    }
}

/*
 * Abstract mail body that streams a subclass's input and writes it out in its configured transfer
 * encoding. writeTo wraps the destination in a Base64 or quoted-printable encoder when the
 * encoding names one, copies all bytes, then closes that wrapper. For any other encoding value the
 * bytes are copied unchanged and the caller's stream stays open. setEncoding must be called before
 * writeTo for encoding to take effect.
 */
package net.cynefen.ares.mail.util;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.filter.Base64OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.QuotedPrintableOutputStream;
import org.apache.james.mime4j.util.MimeUtil;

abstract class BinaryAttachmentBody implements Body {

    /**
     * Set by setEncoding and read on every writeTo, so changing it alters later writes.
     */
    protected String mEncoding;

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // Subclasses must supply a fresh stream per call, because this method closes it.
        InputStream in = getInputStream();
        try {
            boolean closeStream;
            if (MimeUtil.isBase64Encoding(mEncoding)) {
                out = new Base64OutputStream(out);
                closeStream = true;

            } else if (MimeUtil.isQuotedPrintableEncoded(mEncoding)) {
                out = new QuotedPrintableOutputStream(out, false);
                closeStream = true;
            } else {
                // Write the raw bytes; the caller's stream is left open
                closeStream = false;
            }

            try {
                IOUtils.copy(in, out);
            } finally {
                if (closeStream) {
                    // Closing the encoding wrapper writes out any buffered tail of encoded data.
                    out.close();
                }
            }
        } finally {
            // The input stream is closed even when encoding or copying throws.
            in.close();
        }
    }

    @Override
    public abstract InputStream getInputStream();

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        mEncoding = encoding;
    }

    public String getEncoding() {
        return mEncoding;
    }
}

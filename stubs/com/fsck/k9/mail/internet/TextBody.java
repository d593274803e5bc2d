/*
 * Stand-in for com.fsck.k9.mail.internet.TextBody from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; encoding is handed on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.output.CloseShieldOutputStream;

/** Text content, sent as UTF-8 (quoted-printable unless another encoding is set). */
public class TextBody implements Body, SizeAware {

    public static final String CHARSET = "utf-8";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String mText;
    private String mEncoding = "quoted-printable";

    /** @param text the text; null is taken as empty */
    public TextBody(String text) {
        mText = text == null ? "" : text;
    }

    public String getText() {
        return mText;
    }

    public String getEncoding() {
        return mEncoding;
    }

    /** The UTF-8 bytes of the text (not transfer-encoded). */
    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mText.getBytes(UTF_8));
    }

    @Override
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] bytes = mText.getBytes(UTF_8);
        if (mEncoding == null || "8bit".equalsIgnoreCase(mEncoding) || "binary".equalsIgnoreCase(mEncoding)
                || "7bit".equalsIgnoreCase(mEncoding)) {
            out.write(bytes);
            return;
        }
        try {
            OutputStream encoder = jakarta.mail.internet.MimeUtility.encode(
                    CloseShieldOutputStream.wrap(out), mEncoding);
            encoder.write(bytes);
            encoder.close();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Unknown encoding " + mEncoding, e);
        }
    }

    @Override
    public long getSize() {
        // This stub counts the UTF-8 bytes before any transfer encoding, so the size is the same
        // whatever encoding is set; K-9's TextBody instead returns the length after
        // quoted-printable encoding when that encoding is set.
        return mText.getBytes(UTF_8).length;
    }
}

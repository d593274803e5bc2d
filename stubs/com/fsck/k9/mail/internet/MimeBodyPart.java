/*
 * Stand-in for com.fsck.k9.mail.internet.MimeBodyPart from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the stand-in hands the mail work
 * on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;

/** A MIME body part: headers and a body. */
public class MimeBodyPart extends BodyPart {

    private final MimeHeader mHeader = new MimeHeader();
    private Body mBody;
    private String mServerExtra;

    public MimeBodyPart() {
    }

    /** A part with the body; a multipart or text body also sets the Content-* headers. */
    public MimeBodyPart(Body body) throws MessagingException {
        this(body, null);
    }

    /** Like {@link #MimeBodyPart(Body)}, with a Content-Type of {@code mimeType} first. */
    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        if (mimeType != null) {
            addHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType);
        }
        MimeMessageHelper.setBody(this, body);
    }

    @Override
    public void addHeader(String name, String value) {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) {
        mHeader.removeHeader(name);
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public void setBody(Body body) {
        mBody = body;
    }

    @Override
    public String getContentType() {
        String value = mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        return value == null ? "text/plain" : MimeUtility.unfold(value);
    }

    @Override
    public String getDisposition() {
        return MimeUtility.unfold(mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION));
    }

    @Override
    public String getContentId() {
        return MimeMessage.stripContentId(mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_ID));
    }

    @Override
    public String getMimeType() {
        return MimeMessage.mimeTypeOf(getContentType());
    }

    @Override
    public boolean isMimeType(String mimeType) {
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        if (mBody != null) {
            mBody.setEncoding(encoding);
        }
        setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, encoding);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        mHeader.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (mBody != null) {
            // Encoders close what they write to; the caller's stream must stay open
            mBody.writeTo(CloseShieldOutputStream.wrap(out));
        }
    }

    @Override
    public String getServerExtra() {
        return mServerExtra;
    }

    @Override
    public void setServerExtra(String serverExtra) {
        mServerExtra = serverExtra;
    }
}

/*
 * Stand-in for com.fsck.k9.mail.internet.MimeMessage from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; dates, addresses and encoded words
 * are handed on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jakarta.mail.internet.MailDateFormat;

import org.apache.commons.io.output.CloseShieldOutputStream;

/** A MIME message built here or loaded from a server. */
public class MimeMessage extends Message {

    private final MimeHeader mHeader = new MimeHeader();
    private Body mBody;
    private String mServerExtra;

    public MimeMessage() {
    }

    // ---- headers ----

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

    /** The first value of the header, or null. */
    protected String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values.length > 0 ? values[0] : null;
    }

    // ---- envelope ----

    /** Sets the Date header; {@code hideTimeZone} writes it in UTC. */
    public void addSentDate(Date sentDate, boolean hideTimeZone) {
        MailDateFormat format = new MailDateFormat();
        if (hideTimeZone) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        setHeader("Date", format.format(sentDate));
    }

    @Override
    public Date getSentDate() {
        String value = getFirstHeader("Date");
        if (value == null) {
            return null;
        }
        try {
            return new MailDateFormat().parse(MimeUtility.unfold(value).trim());
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getSubject() {
        return MimeUtility.unfoldAndDecode(getFirstHeader("Subject"));
    }

    /** Sets the Subject, RFC 2047-encoded where it is not ASCII; null removes it. */
    public void setSubject(String subject) {
        if (subject == null) {
            removeHeader("Subject");
            return;
        }
        try {
            setHeader("Subject", jakarta.mail.internet.MimeUtility.encodeText(subject, "UTF-8", null));
        } catch (UnsupportedEncodingException e) {
            setHeader("Subject", subject);
        }
    }

    @Override
    public Address[] getFrom() {
        return Address.parse(getFirstHeader("From"));
    }

    public void setFrom(Address from) {
        if (from == null) {
            removeHeader("From");
        } else {
            setHeader("From", from.toEncodedString());
        }
    }

    @Override
    public Address[] getReplyTo() {
        return Address.parse(getFirstHeader("Reply-To"));
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        return Address.parse(getFirstHeader(headerName(type)));
    }

    /** Sets the To, Cc or Bcc header; null or no addresses removes it. */
    public void setRecipients(RecipientType type, Address[] addresses) {
        setAddressHeader(headerName(type), addresses);
    }

    private void setAddressHeader(String name, Address[] addresses) {
        String value = addresses == null ? "" : Address.toEncodedString(addresses);
        setHeader(name, value.length() == 0 ? null : value);
    }

    private static String headerName(RecipientType type) {
        switch (type) {
            case TO:
                return "To";
            case CC:
                return "Cc";
            case BCC:
                return "Bcc";
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    // ---- content ----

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
        String value = getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        return value == null ? "text/plain" : MimeUtility.unfold(value);
    }

    @Override
    public String getDisposition() {
        return MimeUtility.unfold(getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION));
    }

    @Override
    public String getContentId() {
        return stripContentId(getFirstHeader(MimeHeader.HEADER_CONTENT_ID));
    }

    @Override
    public String getMimeType() {
        return mimeTypeOf(getContentType());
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

    /**
     * Writes the message as RFC 822 text. A message without MIME-Version or Message-ID gets them
     * first (the Message-ID stays, so an appended copy and the sent one match).
     */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (getFirstHeader("MIME-Version") == null) {
            setHeader("MIME-Version", "1.0");
        }
        if (getFirstHeader("Message-ID") == null) {
            setHeader("Message-ID", generateMessageId());
        }
        mHeader.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (mBody != null) {
            mBody.writeTo(CloseShieldOutputStream.wrap(out));
        }
    }

    private String generateMessageId() {
        String domain = "localhost";
        Address[] from = getFrom();
        if (from.length > 0 && from[0].getAddress() != null) {
            int at = from[0].getAddress().lastIndexOf('@');
            if (at >= 0 && at < from[0].getAddress().length() - 1) {
                domain = from[0].getAddress().substring(at + 1);
            }
        }
        return "<" + UUID.randomUUID().toString() + "@" + domain + ">";
    }

    @Override
    public String getServerExtra() {
        return mServerExtra;
    }

    @Override
    public void setServerExtra(String serverExtra) {
        mServerExtra = serverExtra;
    }

    // ---- shared by the part classes ----

    /** Lower-case type/subtype of a Content-Type value. */
    static String mimeTypeOf(String contentType) {
        String type = MimeUtility.getHeaderParameter(contentType, null);
        return type == null || type.length() == 0 ? "text/plain" : type.toLowerCase(Locale.US);
    }

    /** A Content-ID value without white space and angle brackets; null stays null. */
    static String stripContentId(String contentId) {
        if (contentId == null) {
            return null;
        }
        String id = MimeUtility.unfold(contentId).trim();
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return id;
    }
}

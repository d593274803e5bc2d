/*
 * Stand-in for com.fsck.k9.mail.internet.MessageExtractor from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; decoding is handed on to Jakarta
 * Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/** Finds the text and the attachments in a message tree. */
public class MessageExtractor {

    private MessageExtractor() {
    }

    /**
     * The text/plain and text/html leaves that are shown as the message text (not attachments),
     * in document order; all alternatives are included.
     */
    public static Set<Part> collectTextParts(Part part) {
        Set<Part> result = new LinkedHashSet<Part>();
        collect(part, result, null);
        return result;
    }

    /** The leaves that are not message text: files, inline images, attached messages. */
    public static List<Part> collectAttachments(Message message) {
        List<Part> result = new ArrayList<Part>();
        collect(message, null, result);
        return result;
    }

    private static void collect(Part part, Set<Part> textParts, List<Part> attachments) {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            for (BodyPart child : ((Multipart) body).getBodyParts()) {
                collect(child, textParts, attachments);
            }
            return;
        }
        if (part.getMimeType().startsWith("multipart/")) {
            // A multipart whose structure was not loaded has no leaves to offer
            return;
        }
        if (isTextPart(part)) {
            if (textParts != null) {
                textParts.add(part);
            }
        } else if (attachments != null) {
            attachments.add(part);
        }
    }

    private static boolean isTextPart(Part part) {
        String mimeType = part.getMimeType();
        if (!"text/plain".equals(mimeType) && !"text/html".equals(mimeType)) {
            return false;
        }
        String disposition = part.getDisposition();
        String dispositionType = MimeUtility.getHeaderParameter(disposition, null);
        if ("attachment".equalsIgnoreCase(dispositionType)) {
            return false;
        }
        if ("inline".equalsIgnoreCase(dispositionType)) {
            return true;
        }
        // No disposition: a text part with a file name is a file
        return MimeUtility.getHeaderParameter(disposition, "filename") == null
                && MimeUtility.getHeaderParameter(part.getContentType(), "name") == null;
    }

    /**
     * The text of a text/* part with its transfer encoding and charset undone; null when the part
     * has no content or is not text.
     */
    public static String getTextFromPart(Part part) {
        if (part == null || part.getBody() == null || !part.getMimeType().startsWith("text/")) {
            return null;
        }
        try {
            InputStream in = MimeUtility.decodeBody(part.getBody());
            try {
                byte[] bytes = IOUtils.toByteArray(in);
                return new String(bytes, charsetOf(part.getContentType()));
            } finally {
                in.close();
            }
        } catch (MessagingException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The Java charset for a Content-Type's charset; UTF-8 when absent or unknown. */
    private static Charset charsetOf(String contentType) {
        String name = MimeUtility.getHeaderParameter(contentType, "charset");
        if (name == null || name.trim().length() == 0) {
            return Charset.forName("UTF-8");
        }
        String lower = name.trim().toLowerCase(Locale.US);
        if (lower.equals("gb2312") || lower.equals("gb_2312-80") || lower.equals("x-gbk")) {
            // Mail marked GB2312 often holds GBK characters; GBK is a superset
            lower = "gbk";
        }
        try {
            return Charset.forName(jakarta.mail.internet.MimeUtility.javaCharset(lower));
        } catch (RuntimeException e) {
            return Charset.forName("UTF-8");
        }
    }
}

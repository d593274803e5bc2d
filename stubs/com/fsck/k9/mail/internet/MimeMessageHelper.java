/*
 * Stand-in for com.fsck.k9.mail.internet.MimeMessageHelper from the K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the stand-in hands the mail work
 * on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;

public class MimeMessageHelper {

    private MimeMessageHelper() {
    }

    /**
     * Sets the body of the part with the headers it needs: a multipart gives
     * {@code Content-Type: multipart/<sub>; boundary="..."}; a text body adds charset=utf-8 to the
     * part's type (text/plain if it has none) and sets the text's transfer encoding.
     */
    public static void setBody(Part part, Body body) throws MessagingException {
        part.setBody(body);
        if (part instanceof Message) {
            part.setHeader("MIME-Version", "1.0");
        }
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE,
                    multipart.getMimeType() + "; boundary=\"" + multipart.getBoundary() + "\"");
        } else if (body instanceof TextBody) {
            String[] contentTypes = part.getHeader(MimeHeader.HEADER_CONTENT_TYPE);
            String contentType = contentTypes.length > 0 ? contentTypes[0] : "text/plain";
            if (MimeUtility.getHeaderParameter(contentType, "charset") == null) {
                contentType = contentType + "; charset=" + TextBody.CHARSET;
            }
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, contentType);
            part.setEncoding(((TextBody) body).getEncoding());
        }
    }
}

/*
 * Derives an AttachmentViewInfo from a part's raw header values. The name comes from the
 * Content-Disposition or Content-Type parameters via MimeUtility and is decoded with mime4j; the
 * size comes from the disposition's size parameter. A single instance is shared through
 * getInstance, and it holds nothing between calls.
 */
package net.cynefen.ares.mail.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;

/**
 * Reads an attachment part's name and size from its headers.
 */
public class AttachmentInfoExtractor {

    private static final String NO_NAME = "noname";

    private static AttachmentInfoExtractor sInstance;

    /**
     * The shared extractor; it keeps no state, so the context is not needed.
     */
    public static synchronized AttachmentInfoExtractor getInstance(Context context) {
        // Created lazily under the class lock; the context argument is not used.
        if (sInstance == null) {
            sInstance = new AttachmentInfoExtractor();
        }
        return sInstance;
    }

    private AttachmentInfoExtractor() {
    }

    /**
     * The part's name is the Content-Disposition filename, else the Content-Type name, with
     * encoded words (=?charset?B|Q?...?=) decoded; a part with neither is called "noname" with
     * the extension of its MIME type. The size is the Content-Disposition size parameter (the
     * fetched structure's encoded size), or UNKNOWN_SIZE when it is missing or not a number.
     */
    public AttachmentViewInfo extractAttachmentInfoForDatabase(Part part) {
        String disposition = firstHeader(part, "Content-Disposition");
        String contentType = firstHeader(part, "Content-Type");

        String name = MimeUtility.getHeaderParameter(disposition, "filename");
        if (isEmpty(name)) {
            name = MimeUtility.getHeaderParameter(contentType, "name");
        }
        // Example: an application/pdf part with no name becomes "noname.pdf", and a message/rfc822
        // part without a mapped extension becomes "noname.eml". Any other unmapped type stays
        // "noname", and this generated name is not decoded.
        if (isEmpty(name)) {
            name = NO_NAME;
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(part.getMimeType());
            if (!isEmpty(extension)) {
                name = name + "." + extension;
            } else if ("message/rfc822".equalsIgnoreCase(part.getMimeType())) {
                name = name + ".eml";
            }
        } else {
            name = DecoderUtil.decodeEncodedWords(name, DecodeMonitor.SILENT);
        }

        long size = AttachmentViewInfo.UNKNOWN_SIZE;
        String sizeParam = MimeUtility.getHeaderParameter(disposition, "size");
        if (sizeParam != null) {
            try {
                // Example: a size parameter of " 2048 " gives 2048 after trimming, while "2k"
                // fails to parse and leaves UNKNOWN_SIZE.
                size = Long.parseLong(sizeParam.trim());
            } catch (NumberFormatException e) {
                size = AttachmentViewInfo.UNKNOWN_SIZE;
            }
        }

        return new AttachmentViewInfo(name, size);
    }

    private static String firstHeader(Part part, String name) {
        String[] values = part.getHeader(name);
        // Only the first value counts when a header repeats; a missing header gives null, which is
        // passed on to getHeaderParameter.
        return values != null && values.length > 0 ? values[0] : null;
    }

    private static boolean isEmpty(String s) {
        // A whitespace-only string counts as empty.
        return s == null || s.trim().length() == 0;
    }
}

/*
 * Stand-in for com.fsck.k9.mail.internet.MimeUtility, from the K-9 mail library, which is not
 * served. This is not the real class: it holds only the members this app calls, written from
 * their callers; decoding is handed on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import android.webkit.MimeTypeMap;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MimeUtility {

    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    /** Types for common attachment extensions, used where the platform's table has none. */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[][] types = {
                {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
                {"csv", "text/csv"}, {"xml", "text/xml"}, {"eml", "message/rfc822"},
                {"ics", "text/calendar"}, {"vcf", "text/x-vcard"},
                {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
                {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"},
                {"m4a", "audio/mp4"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"},
                {"avi", "video/x-msvideo"}, {"mov", "video/quicktime"},
                {"pdf", "application/pdf"}, {"zip", "application/zip"},
                {"rar", "application/x-rar-compressed"}, {"7z", "application/x-7z-compressed"},
                {"apk", "application/vnd.android.package-archive"},
                {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
        };
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    /**
     * A parameter of a header value such as
     * {@code attachment; filename="a b.txt"} (parts split at ';' outside quotes). A null name
     * gives the value before the first ';'. Otherwise the first parameter whose name starts
     * with the given name (case ignored) is returned, unquoted; an extended value
     * (name*=charset''percent-encoded) is decoded. Null if the header is null or has no such
     * parameter.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String[] parts = splitOutsideQuotes(header.replaceAll("\r|\n", ""));
        if (name == null) {
            return parts[0].trim();
        }
        String lowerName = name.toLowerCase(Locale.US);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String paramName = part.substring(0, eq).trim().toLowerCase(Locale.US);
            if (!paramName.startsWith(lowerName)) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            if (paramName.endsWith("*")) {
                value = decodeExtendedValue(value);
            }
            return value;
        }
        return null;
    }

    /**
     * The MIME type for the file name's extension (case ignored), or application/octet-stream.
     */
    public static String getMimeTypeByExtension(String filename) {
        String extension = null;
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0 && dot < filename.length() - 1) {
                extension = filename.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        if (extension == null) {
            return DEFAULT_ATTACHMENT_MIME_TYPE;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = MIME_TYPES.get(extension);
        }
        return type != null ? type : DEFAULT_ATTACHMENT_MIME_TYPE;
    }

    /** True when both types are the same, case ignored; false if either is null. */
    public static boolean isSameMimeType(String mimeType, String otherMimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase(otherMimeType);
    }

    /**
     * The Content-Transfer-Encoding to send content of the type with: 8bit for messages and
     * multiparts (which must not be encoded), base64 for the rest, text too, so that a file keeps
     * its bytes (quoted-printable text turns its line ends into CRLF).
     */
    public static String getEncodingforType(String type) {
        if (type == null) {
            return "base64";
        }
        String lower = type.toLowerCase(Locale.US);
        if (lower.startsWith("message/") || lower.startsWith("multipart/")) {
            return "8bit";
        }
        return "base64";
    }

    /** Joins a folded header value back onto one line. */
    public static String unfold(String s) {
        return s == null ? null : jakarta.mail.internet.MimeUtility.unfold(s);
    }

    /** Unfolds a header value and decodes its RFC 2047 encoded words. */
    public static String unfoldAndDecode(String s) {
        if (s == null) {
            return null;
        }
        String unfolded = unfold(s);
        try {
            return jakarta.mail.internet.MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            return unfolded;
        }
    }

    /**
     * The content of a body with its transfer encoding undone (bodies that hold raw data carry
     * their encoding; other bodies give decoded content already).
     */
    public static InputStream decodeBody(Body body) throws MessagingException {
        InputStream in = body.getInputStream();
        if (body instanceof RawDataBody) {
            String encoding = ((RawDataBody) body).getEncoding();
            if (encoding != null) {
                String lower = encoding.trim().toLowerCase(Locale.US);
                if (!lower.isEmpty() && !"7bit".equals(lower) && !"8bit".equals(lower) && !"binary".equals(lower)) {
                    try {
                        return jakarta.mail.internet.MimeUtility.decode(in, lower);
                    } catch (jakarta.mail.MessagingException e) {
                        // Unknown encoding: give the data as it is
                        return in;
                    }
                }
            }
        }
        return in;
    }

    private static String[] splitOutsideQuotes(String header) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts.toArray(new String[0]);
    }

    /** Decodes charset'language'percent-encoded-text; the text is returned as it is on failure. */
    private static String decodeExtendedValue(String value) {
        int first = value.indexOf('\'');
        int second = first < 0 ? -1 : value.indexOf('\'', first + 1);
        if (second < 0) {
            return value;
        }
        String charset = value.substring(0, first);
        try {
            return URLDecoder.decode(value.substring(second + 1).replace("+", "%2B"),
                    charset.isEmpty() ? "US-ASCII" : charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}

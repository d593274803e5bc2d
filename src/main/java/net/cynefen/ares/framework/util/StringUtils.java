/*
 * Extends commons-lang3 StringUtils, so callers get its helpers and these email and display
 * helpers under one name. The address helpers all split at the last '@': getEmailPrefix and
 * getEmailDomain take the two halves, getPrefixStr and getInfoNickName build display names on top
 * of them, and replaceDomain swaps the domain between DOMAIN_35CN and CHINA_CHANNEL_DOMAIN. The
 * remaining methods escape text for SQL LIKE queries, shorten it for display and turn full-width
 * characters into ASCII.
 */
package net.cynefen.ares.framework.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * commons-lang3's StringUtils (isEmpty, isBlank, equals, trimToEmpty, ...) plus the app's own
 * helpers for email addresses and display text.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** The old domain of the 35.cn mailboxes; addresses under it are the same mailboxes. */
    public static final String CHINA_CHANNEL_DOMAIN = "china-channel.com";
    public static final String DOMAIN_35CN = "35.cn";

    /**
     * One local part, one "@", and a domain of at least two dot-separated labels. No spaces, no
     * angle brackets and no second "@".
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[^\\s@<>()\\[\\],;:\"]+@[^\\s@<>()\\[\\],;:\".]+(\\.[^\\s@<>()\\[\\],;:\".]+)+$");

    /** RFC 5322 dot-atom local part: atoms of the allowed characters joined by single dots. */
    private static final Pattern LOCAL_PART = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*$");

    /** Host name labels: letters, digits and inner hyphens; the last label is 2+ letters. */
    private static final Pattern DOMAIN = Pattern.compile(
            "^([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}$");

    /**
     * isValidEmailAddress checks the total length before any splitting or pattern matching, and
     * checks the local length before LOCAL_PART.
     */
    private static final int MAX_LOCAL_LENGTH = 64;
    private static final int MAX_ADDRESS_LENGTH = 254;

    /**
     * Whether the text has the shape of an email address (local@domain.tld). A loose check, used
     * to tell an address from a display name.
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Whether the address is one a mail server accepts: a dot-atom local part of at most 64
     * characters, a host name domain with an alphabetic top-level label, 254 characters at most.
     * The text is taken as it is, so surrounding spaces make it invalid.
     */
    public static boolean isValidEmailAddress(String email) {
        if (email == null || email.length() > MAX_ADDRESS_LENGTH) {
            return false;
        }
        // Because the split is at the last '@', any earlier '@' stays in the local part, where
        // LOCAL_PART rejects it.
        int at = email.lastIndexOf('@');
        // An '@' at the start or the end leaves an empty half, which is rejected before the
        // patterns run.
        if (at <= 0 || at == email.length() - 1) {
            return false;
        }
        String local = email.substring(0, at);
        String domain = email.substring(at + 1);
        return local.length() <= MAX_LOCAL_LENGTH
                && LOCAL_PART.matcher(local).matches()
                && DOMAIN.matcher(domain).matches();
    }

    /**
     * The part before the last "@" ("alice" for "alice@mail.example"). Text without "@" comes back
     * whole; null gives null.
     */
    public static String getEmailPrefix(String email) {
        if (email == null) {
            return null;
        }
        int at = email.lastIndexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    /**
     * The domain after the last "@", lower-cased ("mail.example" for "alice@Mail.Example"). Empty
     * for null or text without "@".
     */
    public static String getEmailDomain(String email) {
        if (email == null) {
            return "";
        }
        int at = email.lastIndexOf('@');
        // Locale.US keeps lower-casing independent of the device language, which could otherwise
        // change letters such as 'I'.
        return at < 0 ? "" : email.substring(at + 1).toLowerCase(Locale.US);
    }

    /**
     * The name shown for an id that is usually an email address: its part before "@". Ids that
     * are not addresses come back whole; null gives "".
     */
    public static String getPrefixStr(String str) {
        // getEmailPrefix returns null for null, so this check is what turns null into "".
        return str == null ? "" : getEmailPrefix(str);
    }

    /**
     * The first character of the trimmed name (a whole code point, so an emoji or a rare CJK
     * character is not split). Empty for null or blank names.
     */
    public static String getUserFirstChat(String name) {
        String trimmed = trimToEmpty(name);
        if (trimmed.isEmpty()) {
            return "";
        }
        // offsetByCodePoints steps over a surrogate pair as one unit, so the result is one or two
        // chars long.
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
    }

    /**
     * The name in a "Name &lt;address&gt;" text, without quotes. Without a name, the prefix of the
     * address is used ("alice" for "&lt;alice@mail.example&gt;" or "alice@mail.example"). Empty
     * for null.
     */
    public static String getInfoNickName(String info) {
        if (info == null) {
            return "";
        }
        String text = info.trim();
        // Only the first '<' counts; everything before it is taken as the name.
        int open = text.indexOf('<');
        String address = text;
        if (open >= 0) {
            String name = text.substring(0, open).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
            if (!name.isEmpty()) {
                return name;
            }
            int close = text.indexOf('>', open);
            // Without a closing '>', the rest of the text is taken as the address.
            address = (close < 0 ? text.substring(open + 1) : text.substring(open + 1, close)).trim();
        }
        // Without '<', the whole trimmed text is treated as the address; text without '@' comes
        // back whole.
        return getEmailPrefix(address);
    }

    /**
     * Maps an address of the old china-channel.com domain to the same mailbox under 35.cn. Any
     * other text is returned unchanged.
     */
    public static String replaceChinaChannelto35cn(String email) {
        return replaceDomain(email, CHINA_CHANNEL_DOMAIN, DOMAIN_35CN);
    }

    /**
     * Maps a 35.cn address to the same mailbox under the old china-channel.com domain. Any other
     * text is returned unchanged.
     */
    public static String replace35cnToChinaChannel(String email) {
        return replaceDomain(email, DOMAIN_35CN, CHINA_CHANNEL_DOMAIN);
    }

    private static String replaceDomain(String email, String from, String to) {
        if (email == null) {
            return null;
        }
        int at = email.lastIndexOf('@');
        // The domain is compared trimmed and ignoring case, so a different case or trailing spaces
        // still match; subdomains of the source domain are not mapped.
        if (at < 0 || !email.substring(at + 1).trim().equalsIgnoreCase(from)) {
            return email;
        }
        // The local part and the '@' are kept as written; the result ends with exactly the target
        // constant, and any trailing spaces are gone.
        return email.substring(0, at + 1) + to;
    }

    /**
     * Escapes text for a SQL LIKE pattern written as 'text' ... ESCAPE '/': the escape character,
     * '%' and '_' are preceded by '/', and a single quote is doubled. Null gives "".
     */
    public static String sqliteEscape(String keyWord) {
        if (keyWord == null) {
            return "";
        }
        // The extra capacity leaves room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(keyWord.length() + 8);
        for (int i = 0; i < keyWord.length(); i++) {
            char c = keyWord.charAt(i);
            switch (c) {
                case '/':
                case '%':
                case '_':
                    // The '/' is escaped as well, or a literal slash would be read as escaping the
                    // next character; "50%_off" becomes "50/%/_off".
                    sb.append('/').append(c);
                    break;
                case '\'':
                    // Doubling the quote keeps it inside the quoted SQL literal.
                    sb.append("''");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Text longer than maxLength is cut to its first keepLength characters followed by "...";
     * shorter text is returned unchanged. Null gives "".
     */
    public static String stringEllipsize(String str, int maxLength, int keepLength) {
        if (str == null) {
            return "";
        }
        if (str.length() <= maxLength) {
            return str;
        }
        // Clamping keeps substring in range for a negative or oversized keepLength.
        int keep = Math.max(0, Math.min(keepLength, str.length()));
        // If the cut falls between the two halves of a surrogate pair, the lone high half is
        // dropped too: keep 3 on "ab" followed by an emoji and more text gives "ab...".
        if (keep > 0 && Character.isHighSurrogate(str.charAt(keep - 1))) {
            keep--;
        }
        return str.substring(0, keep) + "...";
    }

    /**
     * Converts full-width characters (U+FF01 to U+FF5E, and the ideographic space U+3000) to their
     * half-width ASCII forms, so a full-width "ａｂｃ＠ｍａｉｌ．ｅｘａｍｐｌｅ" becomes
     * "abc@mail.example". Null gives null.
     */
    public static String qj2bj(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // U+3000 is the full-width space, which lies outside the block shifted below.
            if (c == '\u3000') {
                chars[i] = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                // 0xFEE0 is the distance from U+FF01 to '!' (U+0021), so each character in the
                // block maps to its ASCII counterpart, e.g. U+FF21 to 'A' (U+0041).
                chars[i] = (char) (c - 0xFEE0);
            }
        }
        return new String(chars);
    }
}

/*
 * Stand-in for com.fsck.k9.mail.K9MailLib from the (forked) K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

/** Library-wide settings. */
public final class K9MailLib {

    /** Which fields Folder.search matches. */
    public enum SearchRange {
        /** Subject, sender, recipients and body text. */
        FULLTEXT,
        SENDER,
        /** To, Cc and Bcc. */
        RECIPIENT,
        SUBJECT
    }

    private static volatile boolean sDebug;
    private static volatile String sEmlDir;
    private static volatile SearchRange sSearchRange = SearchRange.FULLTEXT;

    private K9MailLib() {
    }

    /** Turns on the Jakarta Mail protocol trace for sessions created afterwards. */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /** Directory where FetchProfile.Item.X_EML writes {@code <uid>.eml}. */
    public static void setEmlDir(String emlDir) {
        sEmlDir = emlDir;
    }

    public static String getEmlDir() {
        return sEmlDir;
    }

    /** Range of the next Folder.search calls. */
    public static void setSearchRange(SearchRange range) {
        sSearchRange = range;
    }

    public static SearchRange getSearchRange() {
        return sSearchRange;
    }
}

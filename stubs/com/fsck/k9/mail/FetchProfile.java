/*
 * Stand-in for com.fsck.k9.mail.FetchProfile from the (forked) K-9 mail library, which is not
 * served. Not the real class: written from this app's callers; the stand-in hands the mail work on
 * to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.util.ArrayList;

/** What Folder.fetch loads for each message. */
public class FetchProfile extends ArrayList<FetchProfile.Item> {

    public enum Item {
        /** Server flags (\Seen, \Flagged, \Answered, \Deleted). */
        FLAGS,
        /** All header fields, the internal date and the size. */
        ENVELOPE,
        /**
         * The MIME tree, without content: parts get their Content-* headers and their IMAP section
         * as server extra; content comes later through Folder.fetchPart.
         */
        STRUCTURE,
        /** The whole raw message, written to {@code <K9MailLib.getEmlDir()>/<uid>.eml}. */
        X_EML
    }
}

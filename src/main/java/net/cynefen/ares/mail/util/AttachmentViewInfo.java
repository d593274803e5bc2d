/*
 * Immutable pair of display name and size that AttachmentInfoExtractor builds from a part's
 * headers; a size of UNKNOWN_SIZE (-1) means the headers gave no size or one that could not be
 * parsed.
 */
package net.cynefen.ares.mail.util;

/**
 * What is known of an attachment part before its data is fetched.
 */
public class AttachmentViewInfo {

    /**
     * Size of a part whose size is not given.
     */
    public static final long UNKNOWN_SIZE = -1;

    /**
     * The name to show and to save the attachment under.
     */
    public final String displayName;

    /**
     * The part's size as the server gives it (before any transfer decoding), or UNKNOWN_SIZE.
     */
    public final long size;

    public AttachmentViewInfo(String displayName, long size) {
        this.displayName = displayName;
        this.size = size;
    }
}

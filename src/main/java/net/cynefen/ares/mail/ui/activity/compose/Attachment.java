/*
 * Immutable value describing one attachment of a mail being composed, which moves from URI_ONLY to
 * METADATA. createAttachment builds the first state, and the loader calls deriveWithMetadataLoaded
 * to build the second. That call keeps uri, loaderId and filename, so the replacement can be
 * matched to the attachment it replaces.
 */
package net.cynefen.ares.mail.ui.activity.compose;

import android.net.Uri;

/**
 * An attachment of the mail being composed. It is immutable: when more becomes known a new
 * Attachment with the same uri and loader id replaces it.
 */
public class Attachment {

    /**
     * The scheme of the URIs that stand for attachments of the quoted mail.
     */
    public static final String QUOTED_ATTACHMENT_SCHEME = "quoted_attachment";

    /**
     * How much is known of the attachment.
     */
    public enum LoadingState {
        /** only the URI; name, size and content type are still to be loaded */
        URI_ONLY,
        /** name, size and content type are known */
        METADATA
    }

    /** where the attachment's data is, and its key in the compose screen */
    public final Uri uri;
    /**
     * URI_ONLY or METADATA; an attachment built by createAttachment is URI_ONLY and always has
     * null name and size.
     */
    public final LoadingState state;
    /** the id of the loader that loads what is missing */
    public final int loaderId;
    /** MIME type, or null while unknown */
    public final String contentType;
    /** the name shown and sent, or null while unknown */
    public final String name;
    /** size in bytes, or null while unknown */
    public final Long size;
    /** a local file that holds the attachment's data when it is not the uri itself, else null */
    public final String filename;

    public Attachment(Uri uri, LoadingState state, int loaderId, String contentType, String name,
            Long size, String filename) {
        this.uri = uri;
        this.state = state;
        this.loaderId = loaderId;
        this.contentType = contentType;
        this.name = name;
        this.size = size;
        this.filename = filename;
    }

    /**
     * A new attachment of which only the URI (and perhaps the content type) is known.
     */
    public static Attachment createAttachment(Uri uri, int loaderId, String contentType) {
        // filename starts as null, so a fresh attachment is read through its uri.
        return new Attachment(uri, LoadingState.URI_ONLY, loaderId, contentType, null, null, null);
    }

    /**
     * This attachment with its content type, name and size known.
     */
    public Attachment deriveWithMetadataLoaded(String contentType, String name, Long size) {
        // The state becomes METADATA whatever it was before. The given contentType replaces the
        // old one even when it is null, while filename is carried over unchanged.
        return new Attachment(uri, LoadingState.METADATA, loaderId, contentType, name, size, filename);
    }

    /**
     * Whether this stands for an attachment of the quoted mail rather than one the user added.
     */
    public boolean isQuotedAttachment() {
        // A null uri counts as not quoted; the scheme is compared with equals, so the match is
        // case-sensitive.
        return uri != null && QUOTED_ATTACHMENT_SCHEME.equals(uri.getScheme());
    }
}

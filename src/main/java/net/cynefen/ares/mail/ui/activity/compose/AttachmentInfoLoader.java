/*
 * Background loader that turns a URI_ONLY attachment into a METADATA one. onStartLoading hands
 * back a cached result at once and reloads only when there is none or the content changed;
 * deliverResult stores each result in that cache. loadInBackground asks the file system or the
 * content provider for name and size, and openedLength is the last fallback for the size.
 */
package net.cynefen.ares.mail.ui.activity.compose;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fsck.k9.mail.internet.MimeUtility;

import java.io.File;
import java.io.IOException;

/**
 * Loads the name, size and content type of an attachment of which only the URI is known, and
 * gives the attachment back in state METADATA.
 */
public class AttachmentInfoLoader extends AsyncTaskLoader<Attachment> {

    private final Attachment sourceAttachment;
    private Attachment cachedResultAttachment;

    public AttachmentInfoLoader(Context context, Attachment attachment) {
        super(context);
        sourceAttachment = attachment;
    }

    @Override
    protected void onStartLoading() {
        // The cached result is delivered first, so a restarted screen shows it without waiting for
        // a new load.
        if (cachedResultAttachment != null) {
            deliverResult(cachedResultAttachment);
        }
        // forceLoad runs loadInBackground only on a first start or after onContentChanged was
        // signalled.
        if (takeContentChanged() || cachedResultAttachment == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cache, so the next start delivers that
        // result again.
        cancelLoad();
    }

    @Override
    public void deliverResult(Attachment attachment) {
        // Caching before passing the result on lets onStartLoading redeliver it after a stop and
        // restart.
        cachedResultAttachment = attachment;
        super.deliverResult(attachment);
    }

    /**
     * A file:// URI gives the file's name and length. Otherwise the ContentResolver is asked for
     * the display name and size (OpenableColumns), and the size falls back to the length of the
     * opened data; the name falls back to the URI's last segment. The content type is the one
     * given, else the provider's, else the one of the name's extension. An attachment already
     * past URI_ONLY is given back unchanged.
     */
    @Override
    public Attachment loadInBackground() {
        if (sourceAttachment.state != Attachment.LoadingState.URI_ONLY) {
            return sourceAttachment;
        }
        Uri uri = sourceAttachment.uri;
        ContentResolver resolver = getContext().getContentResolver();
        String name = null;
        Long size = null;
        String contentType = sourceAttachment.contentType;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            name = file.getName();
            if (file.isFile()) {
                size = file.length();
            }
        } else {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null);
                // moveToFirst is false for an empty cursor, which leaves name and size null; only
                // the first row is read.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                    // A provider that reports SIZE as null leaves size null, so openedLength is
                    // tried next.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (RuntimeException e) {
                // a provider that refuses the query leaves name and size to the fallbacks
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (size == null) {
                size = openedLength(resolver, uri);
            }
            if (contentType == null) {
                contentType = resolver.getType(uri);
            }
        }

        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        if (contentType == null) {
            contentType = MimeUtility.getMimeTypeByExtension(name);
        }
        return sourceAttachment.deriveWithMetadataLoaded(contentType, name, size);
    }

    /**
     * The length of the URI's data as the provider gives it, or null when it can't tell.
     */
    private static Long openedLength(ContentResolver resolver, Uri uri) {
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openAssetFileDescriptor(uri, "r");
            // getLength() is negative when the provider can't tell the length, so only a
            // non-negative length is returned.
            if (descriptor != null && descriptor.getLength() >= 0) {
                return descriptor.getLength();
            }
        } catch (IOException | RuntimeException e) {
            // A missing file and a provider error both give null; the finally block still closes
            // the descriptor.
            return null;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
        return null;
    }
}

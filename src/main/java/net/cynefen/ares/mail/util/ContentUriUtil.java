/*
 * Static helper that maps a URI to a local file path. getPath sorts the URI by scheme and, for
 * document URIs, by provider authority, then splits the document id to get either a path directly
 * or a row to look up. getDataColumn then reads the _data column of that row. Unknown or unmatched
 * cases give null.
 */
package net.cynefen.ares.mail.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file behind a URI picked by the user.
 */
public class ContentUriUtil {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";
    private static final String DATA_COLUMN = MediaStore.MediaColumns.DATA;

    private ContentUriUtil() {
    }

    /**
     * The local file path of the URI, or null when it has none:
     * <ul>
     * <li>file:// gives its path;</li>
     * <li>a document of the external-storage provider ("primary:dir/name") gives the path under
     * the primary external storage;</li>
     * <li>a document of the downloads provider gives its "raw:" path, or the file of the
     * download with that id;</li>
     * <li>a document of the media provider ("image:12", "video:..", "audio:..") gives the file of
     * that media item;</li>
     * <li>any other content:// URI gives its _data column, if the provider has one.</li>
     * </ul>
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI without a scheme is taken as a bare path; for example, "/sdcard/a.txt" gives
        // "/sdcard/a.txt".
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Schemes other than file and content, such as http, have no local file.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        // Document URIs are checked only from KitKat on. Below that, and for content URIs that are
        // not documents, the _data query at the end is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
                // The limit of 2 keeps later colons in the path: "primary:dir/a:b.txt" gives
                // dir/a:b.txt under the external storage root, and "primary" alone gives the root
                // itself. Any other volume id gives null.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    File root = Environment.getExternalStorageDirectory();
                    return split.length > 1 ? new File(root, split[1]).getPath() : root.getPath();
                }
                return null;
            } else if (DOWNLOADS_AUTHORITY.equals(authority)) {
                // A "raw:" id already holds the path; for example,
                // "raw:/storage/emulated/0/Download/a.pdf" gives
                // "/storage/emulated/0/Download/a.pdf".
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    Uri downloadUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, downloadUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (MEDIA_AUTHORITY.equals(authority)) {
                String[] split = docId.split(":", 2);
                // An id without a colon has no row id to look up.
                if (split.length < 2) {
                    return null;
                }
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // Example: "image:12" queries the images table for the row whose _id is 12; any
                // media kind other than image, video or audio gives null.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                        new String[]{split[1]});
            }
            return null;
        }

        return getDataColumn(context, uri, null, null);
    }

    /**
     * The _data column of the first row the query gives, or null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{DATA_COLUMN},
                    selection, selectionArgs, null);
            // Only the first row is read; an empty result or a missing column gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(DATA_COLUMN);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // a provider without a _data column, or one that refuses the query
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}

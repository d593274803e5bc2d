/*
 * Turns a storage provider id and a database name into File paths, and tells whether that provider
 * can be used now. LockableDatabase calls isReady before each open, move or delete, and only then
 * getDatabase and getAttachmentDirectory. Only the internal and external ids are known; for any
 * other id isReady returns false and the path getters throw.
 */
package net.cynefen.ares.framework.db;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Resolves where an account's database file and attachment directory live for a storage provider.
 * <ul>
 * <li>"Internal Storage": the app's private database directory ({@link Context#getDatabasePath}).</li>
 * <li>"External Storage": the app's files directory on external storage
 * ({@link Context#getExternalFilesDir}), usable only while that storage is mounted.</li>
 * </ul>
 * The name given is used as the file name as it is, so {@code <uuid>.chat} is stored as
 * {@code <uuid>.chat}; its attachments go into the directory {@code <uuid>.chat_att} beside it.
 */
public class StorageManager {

    private static final String INTERNAL = "Internal Storage";

    private static final String EXTERNAL = "External Storage";

    private static final String ATTACHMENT_DIR_SUFFIX = "_att";

    /**
     * Guarded by the synchronized getInstance.
     */
    private static StorageManager sInstance;

    private final Context mContext;

    /**
     * One instance per application context (a new one only when the application is new).
     */
    public static synchronized StorageManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compares by identity, so a different application context object replaces the stored
        // instance.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new StorageManager(appContext);
        }
        return sInstance;
    }

    private StorageManager(Context context) {
        mContext = context;
    }

    /**
     * @return whether files of the provider can be read and written now. Unknown ids are never
     * ready.
     */
    public boolean isReady(String providerId) {
        // A null id is never equal to the constant, so it falls through to false.
        if (INTERNAL.equals(providerId)) {
            return true;
        }
        if (EXTERNAL.equals(providerId)) {
            // External storage counts as ready only while mounted and while the system returns a
            // files directory for it.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && mContext.getExternalFilesDir(null) != null;
        }
        return false;
    }

    /**
     * @return the database file called {@code name} in the provider's storage.
     */
    public File getDatabase(String name, String providerId) {
        // Any id other than the internal one goes to getExternalRoot, which throws for unknown or
        // null ids.
        if (INTERNAL.equals(providerId)) {
            return mContext.getDatabasePath(name);
        }
        return new File(getExternalRoot(providerId), name);
    }

    /**
     * @return the attachment directory that belongs to the database called {@code name};
     * LockableDatabase creates it when it opens the database.
     */
    public File getAttachmentDirectory(String name, String providerId) {
        if (INTERNAL.equals(providerId)) {
            // Uses getDatabasePath with the suffixed name so the attachment directory sits beside
            // the database file.
            return mContext.getDatabasePath(name + ATTACHMENT_DIR_SUFFIX);
        }
        return new File(getExternalRoot(providerId), name + ATTACHMENT_DIR_SUFFIX);
    }

    /**
     * Throws for every id but the external one. Callers check isReady first, so an unknown id
     * never reaches here through LockableDatabase.
     */
    private File getExternalRoot(String providerId) {
        if (!EXTERNAL.equals(providerId)) {
            throw new IllegalArgumentException("Unknown storage provider: " + providerId);
        }
        File root = mContext.getExternalFilesDir(null);
        if (root == null) {
            // Not mounted: fall back to the path the files dir has when it is.
            root = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + mContext.getPackageName() + "/files");
        }
        return root;
    }
}

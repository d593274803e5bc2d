/*
 * Keeps one account's SQLite database open through SQLCipher and shares it under a read-write
 * lock. The public methods open, switchProvider, delete and recreate take the write lock and call
 * the private helpers openOrCreateDataspace and deleteDataspace. Meanwhile execute takes the read
 * lock and hands the shared mDb to a callback. Every path comes from StorageManager, given mUUid
 * and the provider id, so setStorageProviderId must be called before open. The database file, its
 * "-journal", "-wal" and "-shm" companions and the attachment directory are moved or deleted
 * together. Until an open succeeds, execute fails with UnavailableStorageException.
 */
package net.cynefen.ares.framework.db;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.cynefen.ares.framework.MailChatException;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

/**
 * One account's SQLite database file, kept open and shared between threads.
 * <p>
 * Database work runs through {@link #execute} under a read lock, so any number of threads may
 * use the database at once. Moving, deleting and recreating the file take the write lock, so
 * they wait until running work is done and block new work until they finish.
 * <p>
 * The file is named by the {@code uUid} given (for example {@code <uuid>.chat}) and found
 * through {@link StorageManager} for the storage provider set with
 * {@link #setStorageProviderId}. When the version stored in the file differs from
 * {@link SchemaDefinition#getVersion()}, the schema upgrades it on open; the schema stores the
 * new version itself.
 */
public class LockableDatabase {

    /**
     * Tag for the warnings logged when a database file cannot be deleted or moved back.
     */
    private static final String TAG = "LockableDatabase";

    /**
     * SQLCipher key. An empty key leaves the file unencrypted.
     */
    private static final String DB_PASSWORD = "";

    /**
     * Files SQLite may keep beside the database file.
     */
    private static final String[] DB_FILE_SUFFIXES = {"", "-journal", "-wal", "-shm"};

    /**
     * Work done on the open database by {@link #execute}.
     */
    public interface DbCallback<T> {
        /**
         * @param db the open database; inside a transaction when {@link #execute} was called
         *           with {@code transactional} true
         * @return the result handed back by {@link #execute}
         */
        T doDbWork(SQLiteDatabase db) throws WrappedException, MailChatException;
    }

    /**
     * Creates and upgrades the tables of a database.
     */
    public interface SchemaDefinition {
        /**
         * Compared with the version stored in the file on every open; any difference, higher or
         * lower, makes openOrCreateDataspace call doDbUpgrade.
         */
        int getVersion();

        /**
         * Brings the database from its stored version to {@link #getVersion()} and stores that
         * version.
         */
        void doDbUpgrade(SQLiteDatabase db);
    }

    /**
     * Carries a checked exception out of code that may not throw it. {@link #execute} rethrows
     * a wrapped {@link MailChatException} as itself.
     */
    public static class WrappedException extends RuntimeException {

        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Used to reach StorageManager and to load the SQLCipher native libraries before opening.
     */
    private final Context mContext;

    /**
     * Used unchanged as the database file name and, with StorageManager's suffix, as the
     * attachment directory name; it also appears in exception messages.
     */
    private final String mUUid;

    private final SchemaDefinition mSchemaDefinition;

    /**
     * Many execute calls can hold the read lock together, while the write lock is exclusive. A
     * ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so a callback run
     * by execute must not call open, delete, recreate or switchProvider on the same instance, or
     * it waits forever.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Null until setStorageProviderId is called. StorageManager.isReady returns false for null, so
     * open then throws UnavailableStorageException.
     */
    private String mStorageProviderId;

    /**
     * Null while closed and after a failed open. It is replaced only under the write lock and read
     * by execute under the read lock.
     */
    private SQLiteDatabase mDb;

    /**
     * @param uUid             name of the database file, e.g. {@code <uuid>.mail}
     * @param schemaDefinition creates and upgrades the tables
     */
    public LockableDatabase(Context context, String uUid, SchemaDefinition schemaDefinition) {
        mContext = context;
        mUUid = uUid;
        mSchemaDefinition = schemaDefinition;
    }

    /**
     * Sets where the database is opened by {@link #open()}. Use {@link #switchProvider} to move
     * an open database.
     */
    public void setStorageProviderId(String storageProviderId) {
        // Takes no lock and moves nothing. An open database stays where it is, and the next open,
        // delete or recreate resolves its paths with the new id.
        mStorageProviderId = storageProviderId;
    }

    public String getStorageProviderId() {
        return mStorageProviderId;
    }

    /**
     * Opens the database, creating the file when missing and upgrading it when its version
     * differs from the schema's.
     */
    public void open() throws UnavailableStorageException {
        // The write lock makes running execute calls finish first, so no callback sees mDb closed
        // or replaced halfway.
        mLock.writeLock().lock();
        try {
            openOrCreateDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Runs the callback on the open database.
     *
     * @param transactional whether to run the callback in a transaction, which is committed when
     *                      the callback returns and rolled back when it throws
     * @return the callback's result
     * @throws MailChatException what the callback throws, also when it comes wrapped in a
     *                           {@link WrappedException}; {@link UnavailableStorageException}
     *                           when the database is not open
     */
    public <T> T execute(boolean transactional, DbCallback<T> callback) throws MailChatException {
        // Held for the whole callback, so a writer such as delete waits until doDbWork returns.
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = mDb;
            // True before open, after delete and after a failed open. The exception thrown here is
            // not a WrappedException, so it passes the catch below unchanged.
            if (db == null) {
                throw new UnavailableStorageException("Database " + mUUid + " is not open");
            }
            if (transactional) {
                db.beginTransaction();
            }
            try {
                // If doDbWork throws, setTransactionSuccessful is skipped, so endTransaction in
                // the finally block rolls the transaction back.
                T result = callback.doDbWork(db);
                if (transactional) {
                    db.setTransactionSuccessful();
                }
                return result;
            } finally {
                if (transactional) {
                    db.endTransaction();
                }
            }
        } catch (WrappedException e) {
            // Only a MailChatException cause is unwrapped. Any other cause leaves as the
            // WrappedException itself, which is unchecked.
            if (e.getCause() instanceof MailChatException) {
                throw (MailChatException) e.getCause();
            }
            throw e;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Moves the database file and its attachment directory to another storage provider and
     * reopens it there. When the move fails the database stays where it was.
     */
    public void switchProvider(String newProviderId) throws MailChatException {
        // A move to the provider already in use returns at once, without locking or touching
        // files.
        if (newProviderId.equals(mStorageProviderId)) {
            return;
        }
        mLock.writeLock().lock();
        try {
            StorageManager storageManager = StorageManager.getInstance(mContext);
            // Checked before closeDb, so an unready target leaves the database open at its old
            // place.
            if (!storageManager.isReady(newProviderId)) {
                throw new UnavailableStorageException("Storage provider " + newProviderId + " is not ready");
            }
            String oldProviderId = mStorageProviderId;
            // The database is closed before its files are moved, so SQLite holds no handles on
            // them during the move.
            closeDb();
            File source = storageManager.getDatabase(mUUid, oldProviderId);
            File target = storageManager.getDatabase(mUUid, newProviderId);
            // Records which source files existed before the move, so moveBack returns only those.
            // Example: with just the main file and "-journal" present, moved becomes {true, true,
            // false, false}.
            boolean[] moved = new boolean[DB_FILE_SUFFIXES.length];
            try {
                for (int i = 0; i < DB_FILE_SUFFIXES.length; i++) {
                    File from = new File(source.getPath() + DB_FILE_SUFFIXES[i]);
                    moved[i] = from.exists();
                    move(from, new File(target.getPath() + DB_FILE_SUFFIXES[i]));
                }
                File sourceAttachments = storageManager.getAttachmentDirectory(mUUid, oldProviderId);
                File targetAttachments = storageManager.getAttachmentDirectory(mUUid, newProviderId);
                // The attachments move after all database files, so an IOException here also sends
                // the database files back.
                move(sourceAttachments, targetAttachments);
            } catch (IOException e) {
                moveBack(source, target, moved);
                // mStorageProviderId still holds the old id at this point, so this reopens the
                // database at its old place.
                openOrCreateDataspace();
                throw new MailChatException("Moving database " + mUUid + " to " + newProviderId + " failed", e);
            }
            // The id changes only after every move has succeeded.
            mStorageProviderId = newProviderId;
            // Opens at the new place; the version check and any upgrade run again.
            openOrCreateDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Closes the database and deletes its file and attachment directory. It must be opened again
     * (or {@link #recreate()}d) before further use.
     */
    public void delete() throws UnavailableStorageException {
        mLock.writeLock().lock();
        try {
            deleteDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Deletes the database and creates it anew, empty, at the schema's version.
     */
    public void recreate() throws UnavailableStorageException {
        // Delete and reopen run under one write lock, so no execute can run between them and find
        // the database missing.
        mLock.writeLock().lock();
        try {
            deleteDataspace();
            openOrCreateDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Call with the write lock held.
     */
    private void openOrCreateDataspace() throws UnavailableStorageException {
        // Readiness is checked before closeDb, so unready storage leaves any open database as it
        // was.
        StorageManager storageManager = StorageManager.getInstance(mContext);
        if (!storageManager.isReady(mStorageProviderId)) {
            throw new UnavailableStorageException("Storage provider " + mStorageProviderId + " is not ready");
        }
        // After this line any failure leaves mDb null, so execute reports the database as not
        // open.
        closeDb();
        File file = storageManager.getDatabase(mUUid, mStorageProviderId);
        File dir = file.getParentFile();
        // The parent directory is null only for a path without one; otherwise it is created when
        // missing.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new UnavailableStorageException("Cannot create directory " + dir);
        }
        File attachmentDir = storageManager.getAttachmentDirectory(mUUid, mStorageProviderId);
        if (!attachmentDir.isDirectory() && !attachmentDir.mkdirs()) {
            throw new UnavailableStorageException("Cannot create directory " + attachmentDir);
        }
        // Loads the SQLCipher native libraries before any database is opened; this runs on every
        // open.
        SQLiteDatabase.loadLibs(mContext);
        try {
            // Creates the file when missing. A new file has version 0, so with a schema version of
            // 3 the check below sees 0 != 3 and runs doDbUpgrade on the empty database.
            mDb = SQLiteDatabase.openOrCreateDatabase(file, DB_PASSWORD, null);
        } catch (SQLException e) {
            throw new UnavailableStorageException("Cannot open database " + file, e);
        }
        if (mDb.getVersion() != mSchemaDefinition.getVersion()) {
            mSchemaDefinition.doDbUpgrade(mDb);
        }
    }

    /**
     * Call with the write lock held.
     */
    private void deleteDataspace() throws UnavailableStorageException {
        // Readiness is checked before closing, so with unready storage nothing is closed or
        // deleted.
        StorageManager storageManager = StorageManager.getInstance(mContext);
        if (!storageManager.isReady(mStorageProviderId)) {
            throw new UnavailableStorageException("Storage provider " + mStorageProviderId + " is not ready");
        }
        closeDb();
        File file = storageManager.getDatabase(mUUid, mStorageProviderId);
        for (String suffix : DB_FILE_SUFFIXES) {
            File f = new File(file.getPath() + suffix);
            // A file that cannot be deleted is only logged, so the remaining suffixes and the
            // attachment directory are still tried.
            if (f.exists() && !f.delete()) {
                Log.w(TAG, "Cannot delete " + f);
            }
        }
        // Removes the whole attachment directory tree and ignores failures.
        FileUtils.deleteQuietly(storageManager.getAttachmentDirectory(mUUid, mStorageProviderId));
    }

    /**
     * Returns moved database files from the target to the source, where the source is missing.
     */
    private static void moveBack(File source, File target, boolean[] moved) {
        for (int i = 0; i < DB_FILE_SUFFIXES.length; i++) {
            File back = new File(source.getPath() + DB_FILE_SUFFIXES[i]);
            // Skips files that did not exist before the move and slots where a file already sits
            // at the source again.
            if (moved[i] && !back.exists()) {
                try {
                    move(new File(target.getPath() + DB_FILE_SUFFIXES[i]), back);
                } catch (IOException e) {
                    // A failed move back is logged and the loop goes on to the next suffix.
                    Log.w(TAG, "Cannot move back " + back, e);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly; a second call sees mDb null and does nothing.
     */
    private void closeDb() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Moves a file or directory, replacing what is at the target. A missing source is skipped.
     */
    private static void move(File source, File target) throws IOException {
        // A missing source is not an error, so suffix files SQLite never created are passed over.
        if (!source.exists()) {
            return;
        }
        // Commons IO moveFile and moveDirectory refuse an existing destination, so whatever is at
        // the target is removed first.
        FileUtils.deleteQuietly(target);
        if (source.isDirectory()) {
            // Commons IO falls back to copy-and-delete when a rename fails, as between internal
            // and external storage.
            FileUtils.moveDirectory(source, target);
        } else {
            FileUtils.moveFile(source, target);
        }
    }
}

/*
 * Supplies the chat store's schema version and upgrade routine for a SQLCipher database.
 * doDbUpgrade runs the upgrade inside one transaction: a version-0 database first gets its tables
 * created, then DbHelper.onUpgrade runs and the version is set to DB_VERSION. On any exception the
 * version is reset to 0 and the upgrade runs once more, taking the create-from-scratch path; a
 * second failure propagates.
 */
package net.cynefen.ares.chat.db;

import android.util.Log;

import java.util.Locale;

import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.framework.log.MLog;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Schema definition and version handling for the chat store database.
 */

class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {
    private static final String TAG = "StoreSchemaDefinition";

    static final int DB_VERSION = 23;
    private final ChatLocalStore localStore;
    private DbHelper mDbHelper;

    StoreSchemaDefinition(ChatLocalStore localStore) {
        this.localStore = localStore;
        mDbHelper = new DbHelper();
    }


    @Override
    public void doDbUpgrade(final SQLiteDatabase db) {
        try {
            upgradeDatabase(db);
        } catch (Exception e) {
            MLog.e(TAG, "Exception while upgrading database. Resetting the DB to v0", e);
            // The failed transaction has already rolled back, so this reset sends the retry
            // through dbCreateDatabaseFromScratch.
            db.setVersion(0);
            upgradeDatabase(db);
        }
    }

    private void upgradeDatabase(final SQLiteDatabase db) {
        Log.i(TAG, String.format(Locale.US, "Upgrading database from version %d to version %d",
                db.getVersion(), DB_VERSION));

        db.beginTransaction();
        try {
            // schema version 0 = empty database
            if (db.getVersion() < 1) {
                dbCreateDatabaseFromScratch(db);
            }
            mDbHelper.onUpgrade(db);
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction ends, so it sees only a committed version.
        if (db.getVersion() != DB_VERSION) {
            throw new RuntimeException("Database upgrade failed!");
        }
    }

    private void dbCreateDatabaseFromScratch(final SQLiteDatabase db) {
        mDbHelper.onCreateTable(db);
    }


    @Override
    public int getVersion() {
        return DB_VERSION;
    }
}

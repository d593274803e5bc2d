/*
 * Defines and migrates the SQLCipher contacts database: on upgrade it either rebuilds every table
 * and copies rows from a legacy per-user database, or applies per-version steps from the stored
 * version up to 8. doDbUpgrade calls upgradeDatabase, which runs all steps in one transaction and
 * throws if the stored version did not reach DB_VERSION; doDbUpgrade then sets the version to 0
 * and runs it again, which takes the rebuild path. The rebuild path calls
 * createDatabaseFromScratch, then oldDataMigration, which reads the legacy tables described by
 * TbUserContacts and TbContactRemark through the two cursor-to-ContentValues mappers. The CREATE
 * and DROP strings define the tables used by both paths.
 */
package com.net.eyou.contactdata.database;

import android.content.ContentValues;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.db.LockableDatabase;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Supplies the target version and the upgrade routine to LockableDatabase through its
 * SchemaDefinition interface; the only instance state is the user id.
 */
public class ContactsSchemaDefinition implements LockableDatabase.SchemaDefinition {

    public static final String TAG = "Contacts Schema";

    /**
     * The same seven-character prefix appears as a literal in the version 6 SQL, where SUBSTR(...,
     * 1, 7) compares against it.
     */
    private static final String NEW_AVATAR_HASH_PREFIX = "avatar/";

    /**
     * Target schema version, stamped by upgradeDatabase and returned by getVersion; a new schema
     * change needs a higher value, its own version check in upgradeDatabase and the matching
     * column in the CREATE statement, so that fresh and upgraded databases agree.
     */
    private static final int DB_VERSION = 8;

    /**
     * User id that names the legacy database files, <uid>.db, which oldDataMigration looks up.
     */
    private String mUid;

    public ContactsSchemaDefinition(String mUid) {
        this.mUid = mUid;
    }

    /**
     * A first failure leaves the stored version below DB_VERSION, so the version is reset to 0 and
     * the retry rebuilds every table from scratch, discarding existing contact data; an exception
     * from the retry propagates to the caller.
     */
    @Override
    public void doDbUpgrade(final SQLiteDatabase db) {
        try {
            upgradeDatabase(db);
        } catch (Exception e) {
            Log.e(TAG, "Exception while upgrading database. Resetting the DB to v0", e);
            db.setVersion(0);
            upgradeDatabase(db);
        }

    }

    /**
     * Example: a version 5 database skips the version 4 and 5 steps, rewrites avatar hashes (6),
     * adds phone columns (7) and recreates the contact-department table (8), then is stamped 8.
     * Versions 0 through 3, including the reset from doDbUpgrade, take the rebuild path instead.
     */
    private void upgradeDatabase(SQLiteDatabase db) {
        Log.i(TAG, String.format(Locale.US, "Upgrading contacts database from version %d to version %d",
                db.getVersion(), DB_VERSION));
        // All steps share one transaction so that a partial upgrade is not kept.
        db.beginTransaction();
        try {
            if (db.getVersion() <= 3) {
                createDatabaseFromScratch(db);
            } else {
                if (db.getVersion() < 4) {
                    db.execSQL("ALTER TABLE enterprise_contacts"
                            + " ADD COLUMN " + Schemas.EnterpriseContactsSchemaColumns.SORTID
                            + " INTEGER DEFAULT 1;"
                    );

                    db.execSQL("ALTER TABLE enterprise_contacts"
                            + " ADD COLUMN " + Schemas.EnterpriseContactsSchemaColumns.TOPID
                            + " INTEGER DEFAULT 1;");
                }

                if (db.getVersion() < 5) {
                    db.execSQL("ALTER TABLE contact"
                            + " ADD COLUMN " + Schemas.ContactsSchemaColumns.MAIL_NAME
                            + " TEXT;");
                }

                // Prefixes non-empty avatar hashes that lack 'avatar/': 'abc' becomes
                // 'avatar/abc', 'avatar/abc' is unchanged and an empty string stays as is. For a
                // NULL hash, LENGTH yields NULL, so the CASE falls to ELSE and keeps NULL.
                if (db.getVersion() < 6) {
                    db.execSQL("UPDATE contact SET "
                            + Schemas.ContactsSchemaColumns.AVATAR_HASH + " = CASE WHEN ( LENGTH("
                            + Schemas.ContactsSchemaColumns.AVATAR_HASH + ") > 0 AND SUBSTR("
                            + Schemas.ContactsSchemaColumns.AVATAR_HASH + ", 1, 7) != 'avatar/' ) THEN ( 'avatar/' || "
                            + Schemas.ContactsSchemaColumns.AVATAR_HASH + " ) ELSE "
                            + Schemas.ContactsSchemaColumns.AVATAR_HASH + " END");

                    // Same prefix rewrite for the enterprise contacts table.
                    db.execSQL("UPDATE enterprise_contacts SET "
                            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " = CASE WHEN ( LENGTH("
                            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + ") > 0 AND SUBSTR("
                            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + ", 1, 7) != 'avatar/' ) THEN ( 'avatar/' || "
                            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " ) ELSE "
                            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " END");
                }

                // Adds phone and work number columns to contact; existing rows get NULL in both.
                if (db.getVersion() < 7) {
                    db.execSQL("ALTER TABLE contact"
                            + " ADD COLUMN " + Schemas.ContactsSchemaColumns.PHONE
                            + " TEXT;");

                    db.execSQL("ALTER TABLE contact"
                            + " ADD COLUMN " + Schemas.ContactsSchemaColumns.WORK_NUM
                            + " TEXT;");
                }

                // Drops and recreates the contact-department link table, so any rows already in it
                // are discarded.
                if (db.getVersion() < 8) {
                    createDatabaseForContactsCache(db);
                }
            }
            // Stamped only after every step has succeeded and inside the transaction, so a
            // rollback leaves the old version in place.
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } catch (Exception e) { Log.d("xxx","upgradeDatabase exception:" + e);
        }finally {
            // endTransaction commits only if setTransactionSuccessful ran; after any exception it
            // rolls back, and the exception is only logged, so the version check below is what
            // reports the failure.
            db.endTransaction();
        }

        // Turns a rolled-back upgrade into an exception so that doDbUpgrade can retry from version
        // 0.
        if (db.getVersion() != DB_VERSION) {
            throw new RuntimeException("Contacts database upgrade failed!");
        }
    }

    /**
     * Drops and recreates all five tables in this order, then copies legacy data into the now
     * empty contact and contacts_remark tables; on a database at version 3 or below, any existing
     * rows are discarded.
     */
    private void createDatabaseFromScratch(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_CONTACTS);
        db.execSQL(SQL_CREATE_CONTACTS);

        db.execSQL(SQL_DROP_ENTERPRISE_CONTACTS);
        db.execSQL(SQL_CREATE_ENTERPRISE_CONTACTS);

        db.execSQL(SQL_DROP_ENTERPRISE_DEPARTMENT);
        db.execSQL(SQL_CREATE_ENTERPRISE_DEPARTMENT);

        db.execSQL(SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT);
        db.execSQL(SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT);

        db.execSQL(SQL_DROP_CONTACTS_REMARK);
        db.execSQL(SQL_CREATE_CONTACTS_REMARK);

        oldDataMigration(db);
    }
    /**
     * Only the link table is rebuilt; the other tables keep their data.
     */
    private void createDatabaseForContactsCache(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT);
        db.execSQL(SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT);
    }

    /**
     * Best effort: any exception is logged and swallowed, so a missing or unreadable legacy
     * database does not stop the upgrade, and rows inserted before the failure stay in the
     * surrounding transaction.
     */
    private void oldDataMigration(SQLiteDatabase db) {
        try {
            File externalFilesDir;
            // Builds <external storage>/Android/data/<package>/files by hand, where the external
            // copy of the legacy <uid>.db lives; the internal copy sits in the application's
            // database directory.
            File sdCard = Environment.getExternalStorageDirectory();
            File android = new File(sdCard, "Android");
            File data = new File(android, "data");
            File application = new File(data, MailChatApplication.getInstance().getPackageName());
            externalFilesDir = new File(application, "files");

            File oldDBExternal = new File(externalFilesDir, mUid + ".db");
            Log.i("uuisuuis", mUid);
            File oldInnerDB = MailChatApplication.getInstance().getDatabasePath(mUid + ".db");
            SQLiteDatabase oldDB = null;
            // Migrate from whichever legacy database file was modified most recently
            if (oldInnerDB.lastModified() > oldDBExternal.lastModified()) {

                oldDB = SQLiteDatabase.openOrCreateDatabase(oldInnerDB, "<OLD_DB_PASSWORD>", null);
            } else if (oldInnerDB.lastModified() < oldDBExternal.lastModified()) {
                oldDB = SQLiteDatabase.openOrCreateDatabase(oldDBExternal, "<OLD_DB_PASSWORD>", null);
            }
            // oldDB stays null when both timestamps match; File.lastModified gives 0 for a missing
            // file, so two missing files copy nothing, while a single present file is the one
            // opened.
            if (oldDB != null) {
                // Copies every legacy contact; CONFLICT_IGNORE skips any row whose email repeats
                // an earlier one or breaks the NOT NULL or non-empty CHECK on email, instead of
                // aborting the loop.
                Cursor cursor = oldDB.rawQuery("SELECT * FROM " + TbUserContacts.TB_NAME, null);
                for (; cursor.moveToNext(); ) {
                    db.insertWithOnConflict("contact", null,
                            oldDBCursorToNewContact(cursor), SQLiteDatabase.CONFLICT_IGNORE);
                }

                // Remarks are copied the same way; rows with a duplicate or null email are skipped
                // through the UNIQUE and NOT NULL constraints.
                Cursor cursor1 = oldDB.rawQuery("SELECT * FROM " + TbContactRemark.TB_NAME, null);
                for (; cursor1.moveToNext(); ) {
                    db.insertWithOnConflict("contacts_remark", null,
                            oldDBCursorToNewRemark(cursor1), SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }catch (Exception e){
            Log.d(TAG,"old database data migration exception:" + e);
        }
    }

    /**
     * Maps the legacy contact row under the cursor to contact columns, so the cursor must already
     * sit on a row. Appending an empty string turns each column constant into its String key.
     */
    private ContentValues oldDBCursorToNewContact(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put(Schemas.ContactsSchemaColumns.EMAIL + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_EMAIL)));
        values.put(Schemas.ContactsSchemaColumns.NAME + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_NICK_NAME)));
        values.put(Schemas.ContactsSchemaColumns.COMPANY + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_COMPANY)));
        values.put(Schemas.ContactsSchemaColumns.DEPARTMENT + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_DEPARTMENT)));
        values.put(Schemas.ContactsSchemaColumns.POSITION + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_POSITION)));
        values.put(Schemas.ContactsSchemaColumns.SEND_COUNT + "",
                cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_RECEIVE_COUNT)));
        values.put(Schemas.ContactsSchemaColumns.RECEIVE_COUNT + "",
                cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_RECEIVE_COUNT)));
        // Visibility is inverted into a deleted flag: legacy 1 gives 0, and legacy 0 gives 1.
        values.put(Schemas.ContactsSchemaColumns.DELETED + "",
                1 - cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_IS_VISIBILITY)));
        values.put(Schemas.ContactsSchemaColumns.AVATAR_HASH + "",
                cursor.getString(cursor.getColumnIndex(TbUserContacts.F_IMG_HEAD_HASH)));
        // Every migrated contact gets 0 here, the same as the column default.
        values.put(Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + "", 0);
        values.put(Schemas.ContactsSchemaColumns.USED_MAILCHAT + "",
                cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_IS_USED_MAILCHAT)));
        return values;
    }

    /**
     * Maps the legacy remark row under the cursor to contacts_remark columns; the legacy remark
     * text goes into the others column.
     */
    private ContentValues oldDBCursorToNewRemark(Cursor cursor) {
        ContentValues values = new ContentValues();
        String email = cursor.getString(cursor.getColumnIndex(TbContactRemark.F_EMAIL));
        values.put(Schemas.ContactsRemarkSchemaColumns.EMAIL + "", email);
        values.put(Schemas.ContactsRemarkSchemaColumns.NAME + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_NICK_NAME)));
        values.put(Schemas.ContactsRemarkSchemaColumns.COMPANY + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_COMPANY)));
        values.put(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_DEPARTMENT)));
        values.put(Schemas.ContactsRemarkSchemaColumns.POSITION + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_POSITION)));
        values.put(Schemas.ContactsRemarkSchemaColumns.PHONES + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_PHONE)));
        values.put(Schemas.ContactsRemarkSchemaColumns.ADDRESS + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_ADDR)));
        values.put(Schemas.ContactsRemarkSchemaColumns.OTHERS + "",
                cursor.getString(cursor.getColumnIndex(TbContactRemark.F_REMARK)));

        // Only the remark for one fixed address is flagged important (1); every other remark gets
        // 0.
        if ("feedback@vendor.example".equals(email)) {
            values.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 1);
        } else {
            values.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 0);
        }
        return values;
    }

    /**
     * Reports the target version 8, the value upgradeDatabase stamps on success.
     */
    @Override
    public int getVersion() {
        return DB_VERSION;
    }

    /**
     * Full current contact table, already holding the columns added at versions 5 and 7, so a
     * rebuilt database needs none of the ALTER steps. Email must be present, unique and non-empty.
     */
    public static final String SQL_CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS contact"
            + "( "
            + Schemas.ContactsSchemaColumns.EMAIL + " TEXT NOT NULL UNIQUE CHECK(LENGTH(" + Schemas.ContactsSchemaColumns.EMAIL + ") > 0 ) , "
            + Schemas.ContactsSchemaColumns.NAME + " TEXT, "
            + Schemas.ContactsSchemaColumns.COMPANY + " TEXT, "
            + Schemas.ContactsSchemaColumns.DEPARTMENT + " TEXT, "
            + Schemas.ContactsSchemaColumns.POSITION + " TEXT, "
            + Schemas.ContactsSchemaColumns.SEND_COUNT + " INTEGER DEFAULT 0, "
            + Schemas.ContactsSchemaColumns.RECEIVE_COUNT + " INTEGER DEFAULT 0, "
            + Schemas.ContactsSchemaColumns.DELETED + " INTEGER DEFAULT 0, "
            + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + " INTEGER DEFAULT 0, "
            + Schemas.ContactsSchemaColumns.AVATAR_HASH + " TEXT DEFAULT NULL, "
            + Schemas.ContactsSchemaColumns.USED_MAILCHAT + " INTEGER DEFAULT 0, "
            + Schemas.ContactsSchemaColumns.MAIL_NAME + " TEXT, "
            + Schemas.ContactsSchemaColumns.PHONE + " TEXT, "
            + Schemas.ContactsSchemaColumns.WORK_NUM + " TEXT"
            + ");";

    /**
     * Includes the sort and top columns (default 1); email is unique and is declared as
     * referencing the contact email column of the link table.
     */
    public static final String SQL_CREATE_ENTERPRISE_CONTACTS = "CREATE TABLE IF NOT EXISTS enterprise_contacts"
            + "( "
            + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " TEXT NOT NULL UNIQUE, "
            + Schemas.EnterpriseContactsSchemaColumns.NAME + " TEXT, "
            + Schemas.EnterpriseContactsSchemaColumns.NICK_NAME + " TEXT, "
            + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " TEXT DEFAULT NULL, "
            + Schemas.EnterpriseContactsSchemaColumns.PHONE + " TEXT,"
            + Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT + " INTEGER DEFAULT 0, "
            + Schemas.EnterpriseContactsSchemaColumns.COMPANY + " TEXT, "
            + Schemas.EnterpriseContactsSchemaColumns.SORTID + " INTEGER DEFAULT 1, "
            + Schemas.EnterpriseContactsSchemaColumns.TOPID + " INTEGER DEFAULT 1, "
            + "FOREIGN KEY (" + Schemas.EnterpriseContactsSchemaColumns.EMAIL + ") REFERENCES enterprise_contacts_department(" + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + ")"
            + ");";

    /**
     * Departments are keyed by a unique text id; parent id and sort id are stored as text, and the
     * counts default to 0.
     */
    public static final String SQL_CREATE_ENTERPRISE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS enterprise_department"
            + "("
            + Schemas.EnterpriseDepartmentSchemaColumns.ID + " TEXT NOT NULL UNIQUE, "
            + Schemas.EnterpriseDepartmentSchemaColumns.NAME + " TEXT, "
            + Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID + " TEXT, "
            + Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID + " TEXT, "
            + Schemas.EnterpriseDepartmentSchemaColumns.IS_OPEN + " INTEGER DEFAULT 0, "
            + Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT + " INTEGER DEFAULT 0, "
            + Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT + " INTEGER DEFAULT 0, "
            + "FOREIGN KEY (" + Schemas.EnterpriseDepartmentSchemaColumns.ID + ") REFERENCES enterprise_contacts_department(" + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + ")"
            + ");";

    /**
     * Link table between departments and contacts; the composite primary key allows one row per
     * department and email pair, so a contact can appear in several departments.
     */
    public static final String SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT = "CREATE TABLE IF NOT EXISTS enterprise_contacts_department"
            + "("
            + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " TEXT NOT NULL, "
            + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " TEXT NOT NULL, "
            + Schemas.EnterpriseContactDepartmentSchemaColumns.NAME + " TEXT NOT NULL, "
            + Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER + " INTEGER DEFAULT 0, primary  key (" + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + "," + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + ")" +
            ");";

    /**
     * Per-contact remarks keyed by a unique email; the important flag defaults to 0.
     */
    public static final String SQL_CREATE_CONTACTS_REMARK = "CREATE TABLE IF NOT EXISTS contacts_remark"
            + "("
            + Schemas.ContactsRemarkSchemaColumns.EMAIL + " TEXT NOT NULL UNIQUE, "
            + Schemas.ContactsRemarkSchemaColumns.NAME + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.COMPANY + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.DEPARTMENT + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.POSITION + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.PHONES + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.ADDRESS + " TEXT, "
            + Schemas.ContactsRemarkSchemaColumns.OTHERS + " TEXT,"
            + Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " INTEGER DEFAULT 0);";

    /**
     * The DROP statements use IF EXISTS, so a rebuild works whether or not the table is present.
     */
    public static final String SQL_DROP_CONTACTS = "DROP TABLE IF EXISTS contact";
    public static final String SQL_DROP_ENTERPRISE_CONTACTS = "DROP TABLE IF EXISTS "
            + "enterprise_contacts";
    public static final String SQL_DROP_ENTERPRISE_DEPARTMENT = "DROP TABLE IF EXISTS "
            + "enterprise_department";
    public static final String SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT = "DROP TABLE IF EXISTS "
            + "enterprise_contacts_department";
    public static final String SQL_DROP_CONTACTS_REMARK = "DROP TABLE IF EXISTS "
            + "contacts_remark";

    /**
     * Legacy contacts table and column names read during migration; they describe the old
     * database, not the current schema.
     */
    public static class TbUserContacts {
        public static final String TB_NAME = "tb_user_contacts";
        public static final String F_ID = "_id";
        public static final String F_EMAIL = "f_email";
        public static final String F_NICK_NAME = "f_nick_name";
        public static final String F_SPELL_NAME = "f_spell_name";
        public static final String F_COMPANY = "f_company";
        public static final String F_DEPARTMENT = "f_department";
        public static final String F_POSITION = "f_position";
        public static final String F_PHONE = "f_phone";
        public static final String F_ADDR = "f_addr";
        public static final String F_SEND_COUNT = "f_send_count";
        public static final String F_RECEIVE_COUNT = "f_receive_count";
        public static final String F_REMARKS = "f_remarks";
        public static final String F_IMG_HEAD_HASH = "f_img_head_hash";
        public static final String F_IMG_HEAD_NAME = "f_img_head";
        public static final String F_DATE = "f_date";
        public static final String F_IS_VISIBILITY = "f_is_visibility";
        public static final String F_IS_ADD = "f_is_add";
        public static final String F_UPLOAD_STATE = "f_upload_state";
        public static final String F_IS_USED_MAILCHAT = "f_is_used_mailchat";
    }

    /**
     * Legacy remark table and column names; the legacy remark column maps to the others column of
     * contacts_remark.
     */
    public static class TbContactRemark {
        public static final String TB_NAME = "tb_user_contact_remark";
        public static final String F_EMAIL = "f_r_email";
        public static final String F_NICK_NAME = "f_r_nick_name";
        public static final String F_NAME = "f_r_name";
        public static final String F_COMPANY = "f_r_company";
        public static final String F_DEPARTMENT = "f_r_department";
        public static final String F_POSITION = "f_r_position";
        public static final String F_PHONE = "f_r_phone";
        public static final String F_ADDR = "f_r_addr";
        public static final String F_REMARK = "f_r_remark";
        public static final String F_BIRTHDAY = "f_r_birthday";
        public static final String F_IMG_HEAD_HASH = "f_r_img_head_hash";
        public static final String F_DATE = "f_r_date";
    }
}

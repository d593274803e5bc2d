/*
 * Defines the tables of the per-account encrypted contacts database and brings an existing
 * database up to version 7. doDbUpgrade calls upgradeDatabase, which runs every step in one
 * transaction. A stored version of 3 or less drops and rebuilds all five tables from the CREATE
 * strings, then copies contacts and remarks from an older database file. Higher versions get ALTER
 * and UPDATE steps in ascending order. If the stored version does not end at 7, the upgrade is
 * retried once from version 0. The nested Tb classes name the tables and columns of the older
 * database read during the copy.
 */
package com.net.eyou.contactdata.database;

import static com.net.eyou.contactdata.database.Schemas.Contact_Schema_Name;
import static com.net.eyou.contactdata.database.Schemas.ContactsRemark_Schema_Name;
import static com.net.eyou.contactdata.database.Schemas.EnterpriseContactDepartment_Schema_Name;
import static com.net.eyou.contactdata.database.Schemas.EnterpriseContacts_Schema_Name;
import static com.net.eyou.contactdata.database.Schemas.EnterpriseDepartment_Schema_Name;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import com.net.eyou.contactdata.database.Schemas.ContactsRemarkSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.ContactsSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseContactDepartmentSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseContactsSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseDepartmentSchemaColumns;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.db.LockableDatabaseContact;
import net.sqlcipher.database.SQLiteDatabase;

public class ContactsSchemaDefinitionContact implements LockableDatabaseContact.SchemaDefinition
{

	public static final String TAG = "Contacts Schema";
	/**
	 * Target version. Raising it needs a new if (db.getVersion() < N) block in upgradeDatabase.
	 * The CREATE strings must also already hold the columns that block adds, since a rebuild from
	 * scratch skips every block.
	 */
	private static final int DB_VERSION = 7;

	/**
	 * Prefix the version 6 step adds to old avatar hashes. Its 7 characters match the SUBSTR(...,
	 * 1, 7) length in that SQL, so changing one means changing the other.
	 */
	private static final String NEW_AVATAR_HASH_PREFIX = "avatar/";


	/**
	 * Account uid. It names the file <uid>.db that oldDataMigration looks for in both candidate
	 * locations.
	 */
	private String mUid;

	public ContactsSchemaDefinitionContact(String uid)
	{
		super();
		this.mUid = uid;
	}


	public static final String SQL_DROP_CONTACTS = "DROP TABLE IF EXISTS " + Contact_Schema_Name;

	/**
	 * The email must be present, unique and non-empty. The UNIQUE constraint is what makes the
	 * CONFLICT_IGNORE inserts during migration skip a second row with the same address. PHONE and
	 * WORK_NUM are also added by the version 7 step, so both places must stay in step.
	 */
	public static final String SQL_CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + Contact_Schema_Name + "( "
			+ ContactsSchemaColumns.EMAIL.toString() + " TEXT NOT NULL UNIQUE CHECK(LENGTH("+ ContactsSchemaColumns.EMAIL.toString() +") > 0 ) , "

			+ ContactsSchemaColumns.NAME.toString() + " TEXT, "

			+ ContactsSchemaColumns.COMPANY.toString() + " TEXT, "
			+ ContactsSchemaColumns.DEPARTMENT.toString() + " TEXT, "
			+ ContactsSchemaColumns.POSITION.toString() + " TEXT, "

			+ ContactsSchemaColumns.SEND_COUNT.toString() + " INTEGER DEFAULT 0, "
			+ ContactsSchemaColumns.RECEIVE_COUNT.toString() + " INTEGER DEFAULT 0, "
			+ ContactsSchemaColumns.DELETED.toString() + " INTEGER DEFAULT 0, "

			+ ContactsSchemaColumns.IS_EIS_CONTACT.toString() + " INTEGER DEFAULT 0, "
			+ ContactsSchemaColumns.AVATAR_HASH.toString() + " TEXT DEFAULT NULL, "
			+ ContactsSchemaColumns.USED_MAILCHAT.toString() + " INTEGER DEFAULT 0, "
			+ ContactsSchemaColumns.MAIL_NAME.toString() + " TEXT, "
			+ ContactsSchemaColumns.PHONE.toString() + " TEXT, "
			+ ContactsSchemaColumns.WORK_NUM.toString() + " TEXT);";


	/***
	 * EIS _contacts
	 */
	public static final String SQL_DROP_ENTERPRISE_CONTACTS = "DROP TABLE IF EXISTS " + EnterpriseContacts_Schema_Name;
	/**
	 * sortid and topid default to 1, the same definition the version 4 step uses when adding them
	 * to an older table.
	 */
	public static final String SQL_CREATE_ENTERPRISE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + EnterpriseContacts_Schema_Name + "( "
			+ EnterpriseContactsSchemaColumns.EMAIL.toString() + " TEXT NOT NULL UNIQUE, "
			+ EnterpriseContactsSchemaColumns.NAME.toString() + " TEXT, "
			+ EnterpriseContactsSchemaColumns.NICK_NAME.toString() + " TEXT, "
			+ EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + " TEXT DEFAULT NULL, "
			+ EnterpriseContactsSchemaColumns.PHONE.toString() + " TEXT,"
			+ EnterpriseContactsSchemaColumns.USED_MAILCHAT.toString() + " INTEGER DEFAULT 0, "
			+ EnterpriseContactsSchemaColumns.COMPANY.toString() + " TEXT, "
			+ EnterpriseContactsSchemaColumns.SORTID.toString() + " INTEGER DEFAULT 1, "
			+ EnterpriseContactsSchemaColumns.TOPID.toString() + " INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (" + EnterpriseContactsSchemaColumns.EMAIL.toString()+")"+" REFERENCES "
			+ EnterpriseContactDepartment_Schema_Name +"(" + EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL.toString()+")" + ");";

	/***
	 * EIS department
	 */
	public static final String SQL_DROP_ENTERPRISE_DEPARTMENT = "DROP TABLE IF EXISTS " + EnterpriseDepartment_Schema_Name;
	public static final String SQL_CREATE_ENTERPRISE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS " + EnterpriseDepartment_Schema_Name + "("
			+ EnterpriseDepartmentSchemaColumns.ID + " TEXT NOT NULL UNIQUE, "
			+ EnterpriseDepartmentSchemaColumns.NAME.toString() + " TEXT, "
			+ EnterpriseDepartmentSchemaColumns.PARENT_ID.toString()+ " TEXT, "
			+ EnterpriseDepartmentSchemaColumns.SORT_ID.toString()+ " TEXT, "
			+ EnterpriseDepartmentSchemaColumns.IS_OPEN.toString()+ " INTEGER DEFAULT 0, "
			+ EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.toString()+ " INTEGER DEFAULT 0, "
			+ EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.toString()+ " INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (" + EnterpriseDepartmentSchemaColumns.ID.toString()+")"+" REFERENCES "
			+ EnterpriseContactDepartment_Schema_Name +"(" + EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID.toString()+")" + ")";

	/***
	 * relationship between EIS contacts and department
	 */
	public static final String SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT = "DROP TABLE IF EXISTS " + EnterpriseContactDepartment_Schema_Name;
	/**
	 * This table has no uniqueness constraint, so the same department and email pair can be stored
	 * more than once. is_leader defaults to 0.
	 */
	public static final String SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT = "CREATE TABLE IF NOT EXISTS " + EnterpriseContactDepartment_Schema_Name + "("
			+ EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID.toString() + " TEXT NOT NULL, "
			+ EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL.toString() + " TEXT NOT NULL, "
			+ EnterpriseContactDepartmentSchemaColumns.IS_LEADER.toString() + " INTEGER DEFAULT 0 );";

	/***
	 * Contacts remark info
	 */
	public static final String SQL_DROP_CONTACTS_REMARK = "DROP TABLE IF EXISTS " + ContactsRemark_Schema_Name;
	/**
	 * One remark row per email. IMPORTANT defaults to 0; migration sets it to 1 for a single fixed
	 * address.
	 */
	public static final String SQL_CREATE_CONTACTS_REMARK = "CREATE TABLE IF NOT EXISTS " + ContactsRemark_Schema_Name +"("
			+ ContactsRemarkSchemaColumns.EMAIL.toString() + " TEXT NOT NULL UNIQUE, "
			+ ContactsRemarkSchemaColumns.NAME.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.COMPANY.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.DEPARTMENT.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.POSITION.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.PHONES.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.ADDRESS.toString() + " TEXT, "
			+ ContactsRemarkSchemaColumns.OTHERS.toString() + " TEXT,"
			+ ContactsRemarkSchemaColumns.IMPORTANT.toString() + " INTEGER DEFAULT 0);";

	/**
	 * The first attempt upgrades from the stored version. If it throws, the version is forced to 0
	 * so the retry takes the rebuild branch and drops every table. A failure in the retry
	 * propagates to the caller.
	 */
	@Override
	public void doDbUpgrade(SQLiteDatabase db)
	{
		try
		{
			upgradeDatabase(db);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while upgrading database. Resetting the DB to v0", e);
			db.setVersion(0);
			upgradeDatabase(db);
		}
	}

	/**
	 * Upgrade a database from the database version.
	 */
	//数据库版本变化，改变数据库schema（增删表、增删字段等）
	private void upgradeDatabase(SQLiteDatabase db)
	{
		Log.i(TAG, String.format(Locale.US, "Upgrading contacts database from version %d to version %d", db.getVersion(), getVersion()));
		// All steps share this one transaction. A failure in any step rolls back the earlier ones
		// as well and leaves the stored version unchanged.
		db.beginTransaction();
		try
		{
			// Versions 0 to 3, including a fresh database at 0, are rebuilt. The version is not
			// updated between blocks, so each check below compares against the starting version.
			// For example, starting from 5 only the version 6 and 7 blocks run.
			if (db.getVersion() <= 3)
			{
				createDatabaseFromScratch(db);
			}
			else
			{
				if (db.getVersion() < 4){
					String upgrade_database_sql = "ALTER TABLE " + EnterpriseContacts_Schema_Name + " ADD COLUMN " + EnterpriseContactsSchemaColumns.SORTID.toString() + " INTEGER DEFAULT 1;";
					db.execSQL(upgrade_database_sql);

					upgrade_database_sql = "ALTER TABLE " + EnterpriseContacts_Schema_Name + " ADD COLUMN " + EnterpriseContactsSchemaColumns.TOPID.toString() + " INTEGER DEFAULT 1;";
					db.execSQL(upgrade_database_sql);
				}

				if (db.getVersion() < 5)
				{
					String upgrade_database_sql = "ALTER TABLE " + Contact_Schema_Name + " ADD COLUMN " + ContactsSchemaColumns.MAIL_NAME.toString() + " TEXT;";
					db.execSQL(upgrade_database_sql);
				}

				if (db.getVersion() < 6)
				{
					// convert old avatar hash to new format
					String sql = "UPDATE " + Contact_Schema_Name + " SET ";
					sql += ContactsSchemaColumns.AVATAR_HASH.toString() + " = CASE WHEN ";
					// A hash of abc123 becomes avatar/abc123, and one already starting with
					// avatar/ is kept. NULL and empty values are also kept, because LENGTH is then
					// NULL or 0 and the CASE falls to ELSE.
					sql += "( LENGTH(" + ContactsSchemaColumns.AVATAR_HASH.toString() + ") > 0 AND SUBSTR(" + ContactsSchemaColumns.AVATAR_HASH.toString() + ", 1, 7) != '" + NEW_AVATAR_HASH_PREFIX + "' ) THEN ( 'avatar/' || " + ContactsSchemaColumns.AVATAR_HASH.toString() + " ) ";
					sql += "ELSE " + ContactsSchemaColumns.AVATAR_HASH.toString() + " END";
					db.execSQL(sql);

					// The same conversion is applied to the enterprise contacts avatar column.
					sql = "UPDATE " + EnterpriseContacts_Schema_Name + " SET ";
					sql += EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + " = CASE WHEN ";
					sql += "( LENGTH(" + EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + ") > 0 AND SUBSTR(" + EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + ", 1, 7) != '" + NEW_AVATAR_HASH_PREFIX + "' ) THEN ( 'avatar/' || " + EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + " ) ";
					sql += "ELSE " + EnterpriseContactsSchemaColumns.AVATAR_HASH.toString() + " END";
					db.execSQL(sql);
				}
				if (db.getVersion() < 7)
				{
					// SQLite's ALTER TABLE adds one column per statement, hence two statements.
					String sql = "ALTER TABLE " + Contact_Schema_Name + " ADD COLUMN " + ContactsSchemaColumns.PHONE.toString() + " TEXT;";
					db.execSQL(sql);
					sql = "ALTER TABLE " + Contact_Schema_Name + " ADD COLUMN " + ContactsSchemaColumns.WORK_NUM.toString() + " TEXT;";
					db.execSQL(sql);
				}
			}
			// The version is written only after every step ran, and marking success right after
			// commits both together.
			db.setVersion(getVersion());
			db.setTransactionSuccessful();
		}catch(Exception e){
			// The error is only logged here. Since success was not marked, endTransaction rolls
			// back and the version check below throws.
			Log.d("xxx", "upgradeDatabase exception:"+e);
		}
		finally
		{
			db.endTransaction();
		}

		// Check to verify the database is upgraded correctly.
		if (db.getVersion() != getVersion())
		{
			// Reached after a rollback. On the first attempt, doDbUpgrade catches this and retries
			// from version 0.
			throw new RuntimeException("Contacts database upgrade failed!");
		}

	}

	/***
	 * Drops and recreates all tables, then migrates data from the old database.
	 *
	 * @param db
	 */
	private void createDatabaseFromScratch(SQLiteDatabase db)
	{
		// Each table is dropped before it is created, so its layout matches the CREATE strings
		// even when an older table of the same name exists. Data already in these tables is lost.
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

		// Runs inside the caller's transaction after the tables exist, so copied rows commit or
		// roll back together with the rebuild.
		oldDataMigration(db);
	}

	/**
	 * Copies contacts and remarks from the older encrypted database for this uid. Any exception,
	 * such as a missing table or column, is logged and ends the copy. Rows inserted before it stay
	 * in the transaction.
	 */
	private void oldDataMigration(SQLiteDatabase db) {
		try{
			// The first candidate is Android/data/<package>/files/<uid>.db on external storage.
			// The second is the app's own database path for the same name.
			File sdCardDir = Environment.getExternalStorageDirectory();
			/** EXTERNAL_PATH 存放邮件文件的路径 **/
			File androidDir = new File(sdCardDir, "Android");
			File androidDataDir = new File(androidDir, "data");
			File mailDir = new File(androidDataDir, MailChatApplication.getInstance().getPackageName());
			File filesDir = new File(mailDir, "files");
			File dbPath = new File(filesDir, mUid + ".db");
			Log.i("uuisuuis", mUid);
			File dbPath2 =MailChatApplication.getInstance().getDatabasePath(mUid + ".db");
			SQLiteDatabase oldDbContacts = null;
			// The newer file is used. File.lastModified returns 0 for a missing file, so if only
			// one exists it is chosen. If both are missing or have equal times, nothing is opened
			// and no data is copied.
			if(dbPath2.lastModified() > dbPath.lastModified()){
				oldDbContacts = SQLiteDatabase.openOrCreateDatabase(dbPath2, "<old-db-password>", null);
			}else if(dbPath2.lastModified() < dbPath.lastModified()){
				oldDbContacts = SQLiteDatabase.openOrCreateDatabase(dbPath, "<old-db-password>", null);
			}
			if(oldDbContacts != null){
				Cursor cu = oldDbContacts.rawQuery("SELECT * FROM " + TbUserContacts.TB_NAME, null);
				while(cu.moveToNext()){
					ContentValues value = oldDBCursorToNewContact(cu);
					// CONFLICT_IGNORE skips a row whose email is already present or null instead
					// of aborting the copy.
					db.insertWithOnConflict(Contact_Schema_Name, null, value, SQLiteDatabase.CONFLICT_IGNORE);
				}

				Cursor cu2 = oldDbContacts.rawQuery("SELECT * FROM " + TbContactRemark.TB_NAME, null);
				while(cu2.moveToNext()){
					ContentValues values = oldDBCursorToNewRemark(cu2);
					// Remarks are copied the same way, one row per email, with duplicates skipped.
					db.insertWithOnConflict(ContactsRemark_Schema_Name, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}

		}catch(Exception e){
			Log.d(TAG, "old database data migration exception:" + e);
		}
	}

    //加密后数据库
	private ContentValues oldDBCursorToNewContact(Cursor cu){
		// Maps one old contacts row onto the new column names. The + "" turns each enum constant
		// into its column name through toString. MAIL_NAME, PHONE and WORK_NUM are left unset, so
		// the column default or NULL applies.
		ContentValues value = new ContentValues();
		value.put(ContactsSchemaColumns.EMAIL + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_EMAIL)));
		value.put(ContactsSchemaColumns.NAME + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_NICK_NAME)));
		value.put(ContactsSchemaColumns.COMPANY + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_COMPANY)));
		value.put(ContactsSchemaColumns.DEPARTMENT + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_DEPARTMENT)));
		value.put(ContactsSchemaColumns.POSITION + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_POSITION)));
		value.put(ContactsSchemaColumns.SEND_COUNT + "", cu.getInt(cu.getColumnIndex(TbUserContacts.F_RECEIVE_COUNT)));
		value.put(ContactsSchemaColumns.RECEIVE_COUNT + "", cu.getInt(cu.getColumnIndex(TbUserContacts.F_RECEIVE_COUNT)));
		// The old visibility flag is inverted: visible 1 gives deleted 0, and hidden 0 gives
		// deleted 1.
		value.put(ContactsSchemaColumns.DELETED + "", 1 - cu.getInt(cu.getColumnIndex(TbUserContacts.F_IS_VISIBILITY)));
		value.put(ContactsSchemaColumns.AVATAR_HASH + "", cu.getString(cu.getColumnIndex(TbUserContacts.F_IMG_HEAD_HASH)));
        // Rows from the old database are never marked as enterprise contacts.
        value.put(ContactsSchemaColumns.IS_EIS_CONTACT + "", 0);
        value.put(ContactsSchemaColumns.USED_MAILCHAT + "", cu.getInt(cu.getColumnIndex(TbUserContacts.F_IS_USED_MAILCHAT)));
		return value;
	}

	//加密后数据库
	private ContentValues oldDBCursorToNewRemark(Cursor cu2){
		// Maps one old remark row. The old birthday, date and avatar hash columns are not copied.
		ContentValues values = new ContentValues();
		String email = cu2.getString(cu2.getColumnIndex(TbContactRemark.F_EMAIL));
		values.put(ContactsRemarkSchemaColumns.EMAIL + "", email);
		values.put(ContactsRemarkSchemaColumns.NAME + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_NICK_NAME)));
		values.put(ContactsRemarkSchemaColumns.COMPANY + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_COMPANY)));
		values.put(ContactsRemarkSchemaColumns.DEPARTMENT + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_DEPARTMENT)));
		values.put(ContactsRemarkSchemaColumns.POSITION + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_POSITION)));
		values.put(ContactsRemarkSchemaColumns.PHONES + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_PHONE)));
		values.put(ContactsRemarkSchemaColumns.ADDRESS + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_ADDR)));
		values.put(ContactsRemarkSchemaColumns.OTHERS + "", cu2.getString(cu2.getColumnIndex(TbContactRemark.F_REMARK)));
		// Only this one fixed address is flagged important; every other migrated remark gets 0.
		if("support@mail.example".equals(email)){
			values.put(ContactsRemarkSchemaColumns.IMPORTANT + "", 1);
		}else{
			values.put(ContactsRemarkSchemaColumns.IMPORTANT + "", 0);
		}
		return values;
	}

	@Override
	public int getVersion() {
		// Used by upgradeDatabase both as the version to write and as the value the final check
		// expects.
		return DB_VERSION;
	}

	/**
	 * Table and column names of the older remark table, read here by oldDataMigration and
	 * oldDBCursorToNewRemark.
	 */
	public static class TbContactRemark {
		public static final String TB_NAME = "tb_user_contact_remark";
		public static final String F_EMAIL = "f_r_email";// 邮箱
		public static final String F_NICK_NAME = "f_r_nick_name";// 姓名
		public static final String F_COMPANY = "f_r_company";// 公司
		public static final String F_DEPARTMENT = "f_r_department";// 部门
		public static final String F_POSITION = "f_r_position";// 职位
		public static final String F_IMG_HEAD_HASH = "f_r_img_head_hash";// 头像hash值
		public static final String F_PHONE = "f_r_phone";// 手机号
		public static final String F_ADDR = "f_r_addr";// 地址
		public static final String F_REMARK = "f_r_remark";// 备注
		public static final String F_BIRTHDAY = "f_r_birthday";// 生日
		public static final String F_DATE = "f_r_date";// 日期
		public static final String F_NAME = "f_r_name";
	}

	/**
	 * Table and column names of the older contacts table, read here by oldDataMigration and
	 * oldDBCursorToNewContact.
	 */
	public static class TbUserContacts {
		public static final String TB_NAME = "tb_user_contacts";
		public static final String F_ID = "_id";
		public static final String F_EMAIL = "f_email";
		public static final String F_NICK_NAME = "f_nick_name";
		public static final String F_IMG_HEAD_NAME = "f_img_head";
		public static final String F_POSITION = "f_position";
		public static final String F_COMPANY = "f_company";// 公司
		public static final String F_DEPARTMENT = "f_department";// 部门
		public static final String F_SPELL_NAME = "f_spell_name";// 拼音
		public static final String F_DATE = "f_date";// 当前时间
		public static final String F_IS_VISIBILITY = "f_is_visibility";// 是否可见
		public static final String F_IS_ADD = "f_is_add";// 是否是新添联系人0:否1:是
		public static final String F_UPLOAD_STATE = "f_upload_state";
		public static final String F_SEND_COUNT = "f_send_count";
		public static final String F_RECEIVE_COUNT = "f_receive_count";
		public static final String F_IMG_HEAD_HASH = "f_img_head_hash";
		public static final String F_REMARKS = "f_remarks";
		public static final String F_IS_USED_MAILCHAT = "f_is_used_mailchat";
		public static final String F_ADDR = "f_addr";
		public static final String F_PHONE = "f_phone";
	}

}

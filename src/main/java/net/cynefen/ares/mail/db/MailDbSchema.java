/*
 * Defines and migrates the encrypted SQLCipher schema that holds folders, mails and attachments.
 * doDbUpgrade runs upgradeDatabase inside one transaction. A database below version 10 is dropped
 * and rebuilt. Each later version step then adds the columns that the base tables lack. If the
 * upgrade throws, the version is forced to 0 and the whole upgrade runs again. That rebuild
 * discards all stored rows. The nested schema classes hold the table and column names used both
 * here and in queries elsewhere.
 */
package net.cynefen.ares.mail.db;

import android.util.Log;

import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Supplies LockableDatabase with a target version and an upgrade routine, through the
 * SchemaDefinition interface.
 */
class MailDbSchema implements LockableDatabase.SchemaDefinition {

    private static final String TAG = MailDbSchema.class.getSimpleName();

    /**
     * Target version; upgradeDatabase ends by writing it. Raising it requires a matching
     * getVersion() guard with the new step. Otherwise existing databases are stamped with the new
     * number without being changed.
     */
    private static final int DB_VERSION = 14;

    /**
     * Reports the version this schema expects, DB_VERSION.
     */
    @Override
    public int getVersion() {
        return DB_VERSION;
    }

    /**
     * Recovery is destructive. After a failed upgrade, the retry starts at version 0, so every
     * table is dropped and recreated empty. If the retry also throws, the exception leaves this
     * method.
     */
    @Override
    public void doDbUpgrade(SQLiteDatabase sqLiteDatabase)
    {
        try {
            // 尝试数据库升级
            upgradeDatabase(sqLiteDatabase);
        } catch (Exception e) { // 升级失败！
            // The first failure is only logged. It is not rethrown, because the reset path below
            // replaces it.
            Log.e(TAG, "数据库升级失败，重置数据库", e);
            // 版本号置 0，以便从头创建
            sqLiteDatabase.setVersion(0);
            // 重置数据库
            upgradeDatabase(sqLiteDatabase);
        }
    }

    /**
     * The steps are cumulative and keyed on the version stored before this call. For example, a
     * version-12 database runs only the version-13 and version-14 steps. A version-0 database runs
     * the rebuild and then all four ALTER steps.
     */
    private void upgradeDatabase(SQLiteDatabase db)
    {
        // Wrapping every step in one transaction means that a step which throws rolls back all
        // earlier ones and the version stamp. The database is never left half-migrated at a higher
        // number.
        db.beginTransaction();
        try {
            // 数据库从头创建
            if (db.getVersion() < 10) {
                // Creates the folder, mail and attachment tables with their base columns only. The
                // exception, message_id, reference, mailchat_id and encoding columns come from the
                // ALTER steps that follow. That is why a rebuilt database must also pass through
                // them.
                dbCreateDatabaseFromScratch(db);
            }

            // version 11
            // 解析邮件时出现异常的内容
            if (db.getVersion() < 11) {
                // ADD COLUMN fills rows that already exist with the declared default, so older
                // mails get Mail.DEFAULT_EXCEPTION here.
                db.execSQL("ALTER TABLE " + MailSchema.TABLE_NAME + " ADD COLUMN " + MailSchema.EXCEPTION + " TEXT DEFAULT " + Mail.DEFAULT_EXCEPTION);
            }

            // version 12
            // Mail 的平台消息 ID、引用
            if (db.getVersion() < 12) {
                // Two columns are added for version 12. Both are in the same transaction, so
                // either both exist afterwards or neither does.
                db.execSQL("ALTER TABLE " + MailSchema.TABLE_NAME + " ADD COLUMN " + MailSchema.MESSAGE_ID + " TEXT DEFAULT " + Mail.DEFAULT_MESSAGE_ID);
                db.execSQL("ALTER TABLE " + MailSchema.TABLE_NAME + " ADD COLUMN " + MailSchema.REFERENCES + " TEXT DEFAULT " + Mail.DEFAULT_REFERENCES);
            }

            // version 13
            // Mail 的消息 ID
            if (db.getVersion() < 13) {
                // Version 13 adds one text column to the mail table for MAILCHAT_ID.
                db.execSQL("ALTER TABLE " + MailSchema.TABLE_NAME + " ADD COLUMN " + MailSchema.MAILCHAT_ID + " TEXT DEFAULT " + Mail.DEFAULT_MAILCHAT_ID);
            }

            // version 14
            // Attachment 编码类型
            if (db.getVersion() < 14) {
                // This step touches the attachment table, not the mail table. Existing attachments
                // receive the stated encoding default.
                db.execSQL("ALTER TABLE " + AttachmentSchema.TABLE_NAME + " ADD COLUMN " + AttachmentSchema.ENCODING + " TEXT DEFAULT base64");
            }

            // 最后维护数据库版本号
            db.setVersion(DB_VERSION);
            // 标记事务处理成功
            db.setTransactionSuccessful();
        } finally {
            // 结束事务，如果当前事务处理成功，则提交事务否则回滚事务
            db.endTransaction();
        }

        // Re-reads the version after the commit. If it did not reach DB_VERSION, an exception is
        // raised, which in doDbUpgrade's first attempt triggers the reset-and-rebuild path.
        if (db.getVersion() != DB_VERSION) {
            throw new RuntimeException("数据库升级失败");
        }
    }

    /**
     * 删除并重新创建文件夹、邮件和附件表格。
     *
     * @param db SQLite 数据库
     */
    private static void dbCreateDatabaseFromScratch(SQLiteDatabase db)
    {
        // 文件夹表格
        db.execSQL("DROP TABLE IF EXISTS " + FolderSchema.TABLE_NAME);
        // 创建文件夹表格
        db.execSQL("CREATE TABLE " + FolderSchema.TABLE_NAME +
                " (" + FolderSchema.ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +

                ", " + FolderSchema.PARENT_ID + " INTEGER DEFAULT 0" +
                ", " + FolderSchema.TYPE + " INTEGER DEFAULT 0" +
                ", " + FolderSchema.NAME + " TEXT DEFAULT " + MailFolder.DEFAULT_NAME +
                ", " + FolderSchema.PATH + " TEXT DEFAULT " + MailFolder.DEFAULT_PATH +
                ", " + FolderSchema.MA_ID + " TEXT DEFAULT " + MailFolder.DEFAULT_MA_ID +
                ", " + FolderSchema.FLAG + " INTEGER DEFAULT 0" +

                ")");

        // 邮件表格
        db.execSQL("DROP TABLE IF EXISTS " + MailSchema.TABLE_NAME);
        // 创建邮件表格
        db.execSQL("CREATE TABLE " + MailSchema.TABLE_NAME +
                " (" + MailSchema.ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +

                ", " + MailSchema.FOLDER_ID + " INTEGER DEFAULT -1" +
                ", " + MailSchema.UID + " INTEGER DEFAULT -1" +
                ", " + MailSchema.MA_ID + " TEXT DEFAULT " + Mail.DEFAULT_MA_ID +
                ", " + MailSchema.DATE + " INTEGER DEFAULT -1" +
                ", " + MailSchema.SUBJECT + " TEXT DEFAULT " + Mail.DEFAULT_SUBJECT +
                ", " + MailSchema.PREVIEW + " TEXT DEFAULT " + Mail.DEFAULT_PREVIEW +
                ", " + MailSchema.PLAIN + " TEXT DEFAULT " + Mail.DEFAULT_PLAIN +
                ", " + MailSchema.HTML + " TEXT DEFAULT " + Mail.DEFAULT_HTML +
                ", " + MailSchema.FROM + " TEXT DEFAULT " + Mail.DEFAULT_FROM +
                ", " + MailSchema.TO + " TEXT DEFAULT " + Mail.DEFAULT_TO +
                ", " + MailSchema.CC + " TEXT DEFAULT " + Mail.DEFAULT_CC +
                ", " + MailSchema.BCC + " TEXT DEFAULT " + Mail.DEFAULT_BCC +
                ", " + MailSchema.ATT_COUNT + " INTEGER DEFAULT -1" +
                ", " + MailSchema.EXTRA + " TEXT DEFAULT " + Mail.DEFAULT_EXTRA +
                ", " + MailSchema.FLAG + " INTEGER DEFAULT 0" +

                ")");

        // 附件表格
        db.execSQL("DROP TABLE IF EXISTS " + AttachmentSchema.TABLE_NAME);
        // 创建附件表格
        db.execSQL("CREATE TABLE " + AttachmentSchema.TABLE_NAME +
                " (" + AttachmentSchema.ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +

                ", " + AttachmentSchema.MAIL_ID + " INTEGER DEFAULT -1" +
                ", " + AttachmentSchema.SECTION_ID + " TEXT DEFAULT " + MailAttachment.DEFAULT_SECTION_ID +
                ", " + AttachmentSchema.MA_ID + " TEXT DEFAULT " + MailAttachment.DEFAULT_MA_ID +
                ", " + AttachmentSchema.NAME + " TEXT DEFAULT " + MailAttachment.DEFAULT_NAME +
                ", " + AttachmentSchema.SIZE + " INTEGER DEFAULT -1" +
                ", " + AttachmentSchema.CID + " TEXT DEFAULT " + MailAttachment.DEFAULT_CID +
                ", " + AttachmentSchema.PATH + " TEXT DEFAULT " + MailAttachment.DEFAULT_PATH +
                ", " + AttachmentSchema.FLAG + " INTEGER DEFAULT 0" +

                ")");
    }

    /**
     * 文件夹表结构
     */
    public static class FolderSchema {

        /**
         * 表格名称
         */
        public static final String TABLE_NAME = "folder";

        /**
         * 唯一标识
         */
        public static final String ID = "_id";

        /**
         * 父文件夹的ID
         */
        public static final String PARENT_ID = "parent_id";

        /**
         * 文件夹的类型
         */
        public static final String TYPE = "type";

        /**
         * 文件夹名称
         */
        public static final String NAME = "name";

        /**
         * 文件夹的路径
         */
        public static final String PATH = "path";

        /**
         * 邮箱账号标识(用于从邮箱账号查询文件夹和邮件数据)
         */
        public static final String MA_ID = "ma_id";

        /**
         * 文件的额外信息（扩展标识)
         */
        public static final String FLAG = "flag";

    }


    /**
     * 邮件表结构
     */
    public static class MailSchema {

        /**
         * 表格名称
         */
        public static final String TABLE_NAME = "mail";

        /**
         * 唯一标识
         */
        public static final String ID = "_id";

        /**
         * 文件夹的ID
         */
        public static final String FOLDER_ID = "folder_id";

        /**
         * 邮件的UID(文件夹中唯一)
         */
        public static final String UID = "uid";

        /**
         * 邮箱账号标识(用于从邮箱账号查询文件夹和邮件数据)
         */
        public static final String MA_ID = "ma_id";

        /**
         * 邮件发送或收到的时间
         */
        public static final String DATE = "sent_date";

        /**
         * 邮件的主题
         */
        public static final String SUBJECT = "subject";

        /**
         * 邮件的预览
         */
        public static final String PREVIEW = "preview";

        /**
         * 邮件的 Text 内容
         */
        public static final String PLAIN = "plain_text";

        /**
         * 邮件的 HTML 内容
         */
        public static final String HTML = "html_text";

        /**
         * 邮件的作者（发信人）
         */
        public static final String FROM = "from_list";

        /**
         * 邮件的收信人列表
         */
        public static final String TO = "to_list";

        /**
         * 邮件的抄送(CC)列表
         */
        public static final String CC = "cc_list";

        /**
         * 邮件的暗送(BCC)列表
         */
        public static final String BCC = "bcc_list";

        /**
         * 邮件附件的数量
         */
        public static final String ATT_COUNT = "att_count";

        /**
         * 邮件的额外信息(如日历事件ics)
         */
        public static final String EXTRA = "extra";

        /**
         * 邮件的额外信息（扩展标识)
         */
        public static final String FLAG = "flag";

        /**
         * 解析邮件时出现异常的内容（扩展标识)
         */
        public static final String EXCEPTION = "exception";

        /**
         * 平台邮件的消息 ID
         */
        public static final String MESSAGE_ID = "message_id";

        /**
         * 平台邮件的引用
         */
        public static final String REFERENCES = "reference";

        /**
         * 邮信的消息 ID
         */
        public static final String MAILCHAT_ID = "mailchat_id";

    }


    /**
     * 邮件附件表结构
     */
    public static class AttachmentSchema {

        /**
         * 表格名称
         */
        public static final String TABLE_NAME = "attachment";

        /**
         * 唯一标识
         */
        public static final String ID = "_id";

        /**
         * 邮件的ID
         */
        public static final String MAIL_ID = "mail_id";

        /**
         * 附件的 List ID
         */
        public static final String SECTION_ID = "section_id";

        /**
         * 邮箱账号标识(用于从邮箱账号查询文件夹和邮件数据)
         */
        public static final String MA_ID = "ma_id";

        /**
         * 附件的文件名称
         */
        public static final String NAME = "name";

        /**
         * 附件的字节大小
         */
        public static final String SIZE = "size";

        /**
         * 附件的 CID 标识
         */
        public static final String CID = "cid";

        /**
         * 附件的文件路径
         */
        public static final String PATH = "path";

        /**
         * 邮件的额外信息（扩展标识)
         */
        public static final String FLAG = "flag";

        /**
         * Attachment 编码类型
         */
        public static final String ENCODING = "encoding";

    }

}

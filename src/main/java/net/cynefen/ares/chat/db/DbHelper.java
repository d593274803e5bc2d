/*
 * Creates and migrates the chat database through SQLCipher's SQLiteDatabase. onCreateTable first
 * fills the static CREATE strings through initTableSQL, then runs them to build the conversation
 * list and its index, the message, attachment, group, search-history and pending-action tables.
 * onUpgrade applies stepwise ALTER and DELETE migrations, each keyed on the schema version stored
 * in the database. Every table and column name comes from ChatColumns, so the SQL here and the
 * constants there must change together.
 */
package net.cynefen.ares.chat.db;

import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.framework.log.MLog;
import net.sqlcipher.database.SQLiteDatabase;

public class DbHelper {

	private static final String TAG = "DbHelper";

	/**
	 * The DROP statements are built when the class loads; the matching CREATE strings stay null
	 * until initTableSQL runs.
	 */
	private static final String SQL_TABLE_TB_GROUP_CLEAR = "DROP TABLE IF EXISTS "
			+ ChatColumns.TbGroup.TB_NAME;
	private static String SQL_TABLE_TB_GROUP_CREATE;

	private static final String SQL_TABLE_TB_GROUP_MEMBER_RELATION_CLEAR = "DROP TABLE IF EXISTS "
			+ ChatColumns.TbGroupMemberRelation.TB_NAME;
	private static String SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE;

	private static final String SQL_TABLE_TB_GROUP_MEMBER_CLEAR = "DROP TABLE IF EXISTS "
			+ ChatColumns.TbGroupMembers.TB_NAME;
	private static String SQL_TABLE_TB_GROUP_MEMBER_CREATE;

	private static String SQL_TABLE_TB_CHAT_LIST_CLEAR =
			"DROP TABLE IF EXISTS " + ChatColumns.TbConversionList.TB_NAME;
	private static String SQL_TABLE_TB_CHAT_LIST_CREATE;
	private static String SQL_TABLE_TB_CHAT_LIST_INDEX;

	private static String SQL_TABLE_TB_CHAT_MESSAGE_CLEAR =
			"DROP TABLE IF EXISTS " + ChatColumns.TbChatMessage.TB_NAME;
	private static String SQL_TABLE_TB_CHAT_MESSAGE_CREATE;

	private static String SQL_TABLE_TB_ATTACHMENT_CLEAR =
			"DROP TABLE IF EXISTS " + ChatColumns.TbAttachment.TB_NAME;
	private static String SQL_TABLE_TB_ATTACHMENT_CREATE;

	private static final String SQL_TABLE_TB_SEARCHHISTORY_CLEAR = "DROP TABLE IF EXISTS "
			+ ChatColumns.TbSearchHistory.TB_NAME;
	private static String SQL_TABLE_TB_SEARCHHISTORY_CREATE;

	private static String SQL_TABLE_TB_MQTT_PENDING__CLEAR =
			"DROP TABLE IF EXISTS " +ChatColumns.MQTTPendingAction.TB_NAME;
	private static String SQL_TABLE_TB_MQTT_PENDING_CREATE;

	private static String SQL_TABLE_TB_HTTPS_PENDING_CLEAR =
			"DROP TABLE IF EXISTS " +ChatColumns.HTTPSPendingAction.TB_NAME;
	private static String SQL_TABLE_TB_HTTPS_PENDING_CREATE;


	public void onCreateTable(SQLiteDatabase db) {
		MLog.d(TAG, "onCreate" + db);
		// Must run before any execSQL below, because until then every CREATE string is null.
		initTableSQL();
		// 创建表
		db.execSQL(SQL_TABLE_TB_CHAT_LIST_CREATE);
		db.execSQL(SQL_TABLE_TB_CHAT_LIST_INDEX);
		db.execSQL(SQL_TABLE_TB_CHAT_MESSAGE_CREATE);
		db.execSQL(SQL_TABLE_TB_ATTACHMENT_CREATE);
		db.execSQL(SQL_TABLE_TB_GROUP_MEMBER_CREATE);
		db.execSQL(SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE);
		db.execSQL(SQL_TABLE_TB_GROUP_CREATE);
		db.execSQL(SQL_TABLE_TB_SEARCHHISTORY_CREATE);
		db.execSQL(SQL_TABLE_TB_HTTPS_PENDING_CREATE);
		db.execSQL(SQL_TABLE_TB_MQTT_PENDING_CREATE);
	}

	/**
	 * Each block checks the version stored before the upgrade and never sets it, so recording the
	 * new version is left to the caller; a database at 17 runs all six blocks in order, one at 21
	 * runs only the blocks for 22 and 23, and one at 23 runs none.
	 */
	public void onUpgrade(SQLiteDatabase db) {
		MLog.d(TAG, "onUpgrade" + db);

		//update18
		if (db.getVersion() < 18) {
			// The columns are added before the deletes, and ADD fails if a column already exists,
			// so this block must run only once per database.
			db.execSQL("ALTER TABLE " + ChatColumns.TbAttachment.TB_NAME + " ADD " + ChatColumns.TbAttachment.F_ATTACHMENT_IMG_TYPE
					+ " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + ChatColumns.TbAttachment.TB_NAME + " ADD " + ChatColumns.TbAttachment.F_ATTACHMENT_MEDIA_FORMAT
					+ " TEXT");

			db.execSQL("ALTER TABLE " + ChatColumns.TbAttachment.TB_NAME + " ADD " + ChatColumns.TbAttachment.F_ATTACHMENT_OSS_OBJECT_KEY
					+ " TEXT");

			// SQLite accepts "long" as a type name and gives the column NUMERIC affinity, so whole
			// numbers are still stored as integers.
			db.execSQL("ALTER TABLE " + ChatColumns.TbChatMessage.TB_NAME + " ADD " + ChatColumns.TbChatMessage.F_SYNC_ID
					+ "  long DEFAULT 0");

			db.execSQL("ALTER TABLE " + ChatColumns.TbChatMessage.TB_NAME + " ADD " + ChatColumns.TbChatMessage.F_IS_RECALL
					+ " INTEGER DEFAULT 0");

			// Every row of the nine chat tables is removed while their schema is kept, so a
			// database upgraded from before 18 starts with empty chat data.
			db.execSQL("DELETE FROM " + ChatColumns.TbConversionList.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbChatMessage.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbAttachment.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbGroupMembers.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbGroupMemberRelation.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbGroup.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.TbSearchHistory.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.HTTPSPendingAction.TB_NAME);
			db.execSQL("DELETE FROM " + ChatColumns.MQTTPendingAction.TB_NAME);

		}

		//update19
		if (db.getVersion() < 19) {
			// Only conversation rows are dropped; messages and the other tables keep their rows.
			db.execSQL("DELETE FROM " + ChatColumns.TbConversionList.TB_NAME);


		}

		//update 20
		if (db.getVersion() < 20) {
			db.execSQL("ALTER TABLE " + ChatColumns.TbGroup.TB_NAME + " ADD " + ChatColumns.TbGroup.F_GROUP_NOTICE_CONTENT
					+ " TEXT");
			db.execSQL("ALTER TABLE " + ChatColumns.TbGroup.TB_NAME + " ADD " + ChatColumns.TbGroup.F_GROUP_NOTICE_SENDER_EMAIL
					+ " TEXT");
			db.execSQL("ALTER TABLE " + ChatColumns.TbGroup.TB_NAME + " ADD " + ChatColumns.TbGroup.F_GROUP_NOTICE_CREATE_TIME
					+ " long DEFAULT 0");
		}

		//update21
		if (db.getVersion() < 21) {
			db.execSQL("ALTER TABLE " + ChatColumns.TbChatMessage.TB_NAME + " ADD " + ChatColumns.TbChatMessage.F_IS_INCOMPLETE
					+ "  long DEFAULT 0");
		}

		//update22
		if (db.getVersion() < 22) {
			// The value compared is the enum ordinal, so reordering the ChatMessageTypeEnum
			// constants would change which messages this removes.
			db.execSQL("DELETE FROM " + ChatColumns.TbChatMessage.TB_NAME + " WHERE "
					+ ChatColumns.TbChatMessage.F_MESSAGE_TYPE + " = " + ChatMessageTypeEnum.SOUND.ordinal());
		}

		//update23
		if (db.getVersion() < 23) {
			// The peer id is a conversation's key: its newest row stays, and saves replace it.
			db.execSQL("DELETE FROM " + ChatColumns.TbConversionList.TB_NAME + " WHERE " + ChatColumns.TbConversionList.F_ID
					+ " NOT IN (SELECT MAX(" + ChatColumns.TbConversionList.F_ID + ") FROM " + ChatColumns.TbConversionList.TB_NAME
					+ " GROUP BY " + ChatColumns.TbConversionList.F_PEERID + ")");
			// The DELETE above must come first, because creating a unique index fails while
			// duplicate peer ids exist; for example, if peer a has rows with _id 4 and 7 and peer
			// b has row 5, the subquery keeps 7 and 5 and row 4 is deleted.
			db.execSQL("CREATE UNIQUE INDEX index_conversation_peer_id ON " + ChatColumns.TbConversionList.TB_NAME
					+ " (" + ChatColumns.TbConversionList.F_PEERID + ")");
		}
	}

	/**
	 * Rebuilds all the static CREATE strings on each call; the builders only read constants, so
	 * the same strings come out every time and are shared by every DbHelper.
	 */
	private void initTableSQL() {
		// 创建表
		SQL_TABLE_TB_CHAT_LIST_CREATE = createConversationListTableSql();
		SQL_TABLE_TB_CHAT_LIST_INDEX = createConversationListIndexSql();
		SQL_TABLE_TB_CHAT_MESSAGE_CREATE = createChatMessageTableSql();
		SQL_TABLE_TB_ATTACHMENT_CREATE = createChatAttachmentTableSql();
		SQL_TABLE_TB_GROUP_MEMBER_CREATE = createChatGroupMembersTableSql();
		SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE = createChatGroupMemberTableSql();
		SQL_TABLE_TB_GROUP_CREATE = createChatGroupTableSql();
		SQL_TABLE_TB_SEARCHHISTORY_CREATE = createSearchHistoryTableSql();
		//排队数据
		SQL_TABLE_TB_HTTPS_PENDING_CREATE= createMqttPendingTableSql();
		SQL_TABLE_TB_MQTT_PENDING_CREATE=createHttpPendingTableSql();
	}

	/**
	 * _id as INTEGER PRIMARY KEY is SQLite's rowid, filled in on insert when left null; peer id is
	 * required, the two alert flags default to 1, and the counts, flags and times default to 0.
	 */
	private synchronized String createConversationListTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbConversionList.TB_NAME).append(" (")
				.append(ChatColumns.TbConversionList.F_ID)
				.append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbConversionList.F_PEERID)
				.append(" TEXT ")
				.append(" NOT NULL,")
				.append(ChatColumns.TbConversionList.F_LAST_MSG_SEND_CONTENT)
				.append(" TEXT,")
				.append(ChatColumns.TbConversionList.F_LAST_MSG_SEND_TYPE)
				.append(" TEXT,")
				.append(ChatColumns.TbConversionList.F_LAST_MSG_SEND_TIME)
				.append(" long DEFAULT 0,")
				.append(ChatColumns.TbConversionList.F_LAST_MSG_SENDER_NAME)
				.append(" TEXT,")
				.append(ChatColumns.TbConversionList.F_DRAFT_CONTENT)
				.append(" TEXT,")
				.append(ChatColumns.TbConversionList.F_UNTREATED_COUNT)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbConversionList.F_IS_STICKED)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbConversionList.F_STICKED_TIME)
				.append(" long DEFAULT 0,")
				.append(ChatColumns.TbConversionList.F_IS_NOTIFICATION_BAR_ALERT)
				.append("  INTEGER default 1,")
				.append(ChatColumns.TbConversionList.F_IS_MESSAGE_VOICEREMINDER)
				.append("  INTEGER default 1,")
				.append(ChatColumns.TbConversionList.F_DELETE_STATE)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbConversionList.F_SEND_STATE)
				.append(" INTEGER default 0,")
				.append(ChatColumns.TbConversionList.F_CHAT_TYPE)
				.append(" INTEGER default 0")
				.append(");");
		return sb.toString();
	}

	/**
	 * Creates a plain, non-unique index on peer id under the fixed name index_conversation_list.
	 */
	private synchronized String createConversationListIndexSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE INDEX index_conversation_list ON ")
				.append(ChatColumns.TbConversionList.TB_NAME).append(" (")
				.append(ChatColumns.TbConversionList.F_PEERID).append(");");
		return sb.toString();
	}

	/**
	 * Message type, direction and state have no default, so they are NULL when an insert leaves
	 * them out; the read, delete, ack, delivered and same-account flags default to 0.
	 */
	private synchronized String createChatMessageTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbChatMessage.TB_NAME).append(" (")
				.append(ChatColumns.TbChatMessage.F_ID)
				.append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbChatMessage.F_MESSAGE_UID)
				.append(" TEXT NOT NULL UNIQUE,")
				.append(ChatColumns.TbChatMessage.F_CONVERSATION_ID)
				.append(" TEXT,")
				.append(ChatColumns.TbChatMessage.F_RECEIVER)
				.append("  TEXT,")
				.append(ChatColumns.TbChatMessage.F_SENDER).append(" TEXT,")
				.append(ChatColumns.TbChatMessage.F_MESSAGE_CONTENT)
				.append(" TEXT,")
				.append(ChatColumns.TbChatMessage.F_ATTACHMENT_ID)
				.append(" TEXT,").append(ChatColumns.TbChatMessage.F_TIME)
				.append(" long DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_MESSAGE_TYPE)
				.append(" INTEGER,")
				.append(ChatColumns.TbChatMessage.F_IS_DELETE)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_IS_READ)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_DIRECT)
				.append(" INTEGER,")
				.append(ChatColumns.TbChatMessage.F_IS_ACKED)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_IS_DELIVERED)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_IS_FROM_SAME_ACCONT)
				.append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbChatMessage.F_MESSAGE_STATE)
				.append(" INTEGER")
				.append(");");
		return sb.toString();
	}

	/**
	 * The attachment id is required and unique; the length has no default, while the state, type,
	 * size and media flags default to 0.
	 */
	private synchronized String createChatAttachmentTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbAttachment.TB_NAME).append(" (")
				.append(ChatColumns.TbAttachment.F_ID)
				.append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_ID)
				.append(" TEXT NOT NULL UNIQUE,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_NAME)
				.append(" TEXT,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_MD5)
				.append(" TEXT,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_CHECKSUM)
				.append(" TEXT,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_LOCALPATH)
				.append(" TEXT,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_LENGTH)
				.append(" long,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_STATE)
				.append(" INTEGER  default 0,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_TYPE)
				.append(" INTEGER  default 0,")

				.append(ChatColumns.TbAttachment.F_ATTACHMENT_IMG_WIDTH)
				.append(" INTEGER  default 0,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_IMG_HIGHT)
				.append(" INTEGER  default 0,")

				.append(ChatColumns.TbAttachment.F_ATTACHMENT_MEDIA_SECOND)
				.append(" INTEGER default 0,")
				.append(ChatColumns.TbAttachment.F_ATTACHMENT_IS_MEDIA_READED)
				.append(" INTEGER default 0")
				.append(");");
		return sb.toString();
	}

	/**
	 * Group uid has no UNIQUE here; SQLite checks the foreign key clause only while foreign key
	 * enforcement is switched on for the connection.
	 */
	private synchronized String createChatGroupTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbGroup.TB_NAME).append(" (")
				.append(ChatColumns.TbGroup.F_ID).append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbGroup.F_GROUP_UID).append(" TEXT, ")
				.append(ChatColumns.TbGroup.F_RENAME).append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbGroup.F_NAME).append(" TEXT, ")
				.append(ChatColumns.TbGroup.F_AVATAR).append(" TEXT, ")
				.append(ChatColumns.TbGroup.F_GROUP_STATE).append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbGroup.F_CREATE).append(" TEXT,")
				.append(ChatColumns.TbGroup.F_CREATE_TIME).append(" long DEFAULT 0,")
				.append("foreign key(")
				.append(ChatColumns.TbGroup.F_GROUP_UID)
				.append(") references ")
				.append(ChatColumns.TbGroupMemberRelation.TB_NAME)
				.append("(")
				.append(ChatColumns.TbGroupMemberRelation.F_GROUP_UID)
				.append(")")
				.append(");");
		return sb.toString();
	}

	/**
	 * Member uid is UNIQUE, so only profile data lives here, and which groups a member belongs to
	 * is kept in the relation table.
	 */
	private synchronized String createChatGroupMembersTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbGroupMembers.TB_NAME).append(" (")
				.append(ChatColumns.TbGroupMembers.F_ID).append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbGroupMembers.F_MEMBER_UID).append(" TEXT UNIQUE, ")
				.append(ChatColumns.TbGroupMembers.F_NICK_NAME).append(" TEXT,")
				.append(ChatColumns.TbGroupMembers.F_EMAIL).append(" TEXT,")
				.append(ChatColumns.TbGroupMembers.F_AVATAR).append(" TEXT,")
				.append("foreign key(")
				.append(ChatColumns.TbGroupMembers.F_MEMBER_UID)
				.append(") references ")
				.append(ChatColumns.TbGroupMemberRelation.TB_NAME)
				.append("(")
				.append(ChatColumns.TbGroupMemberRelation.F_MEMBER_UID)
				.append(")")
				.append(");");
		return sb.toString();
	}

	/**
	 * The composite primary key over group uid and member uid rejects a second row for the same
	 * pair; the admin and invite flags default to 0.
	 */
	private synchronized String createChatGroupMemberTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbGroupMemberRelation.TB_NAME).append(" (")
				.append(ChatColumns.TbGroupMemberRelation.F_GROUP_UID).append(" TEXT, ")
				.append(ChatColumns.TbGroupMemberRelation.F_MEMBER_UID).append(" TEXT,")
				.append(ChatColumns.TbGroupMemberRelation.F_IS_ADMIN).append(" INTEGER DEFAULT 0,")
				.append(ChatColumns.TbGroupMemberRelation.F_IS_INVITE).append(" INTEGER DEFAULT 0,")
				.append("PRIMARY KEY (").append(ChatColumns.TbGroupMemberRelation.F_GROUP_UID).append(",")
				.append(ChatColumns.TbGroupMemberRelation.F_MEMBER_UID).append(")")
				.append(");");
		return sb.toString();
	}

	/**
	 * Rows are keyed only by the rowid alias, so each saved search adds a row even when the
	 * account and keyword repeat.
	 */
	private synchronized String createSearchHistoryTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.TbSearchHistory.TB_NAME).append(" (")
				.append(ChatColumns.TbSearchHistory.F_ID).append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.TbSearchHistory.F_ACCOUNT_UUID).append(" TEXT,")
				.append(ChatColumns.TbSearchHistory.F_KEYWORD).append(" TEXT")
				.append(");");
		return sb.toString();
	}

	/**
	 * Action and command are integers, while topic and content are text.
	 */
	private synchronized  String createMqttPendingTableSql(){
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.MQTTPendingAction.TB_NAME).append(" (")
				.append(ChatColumns.MQTTPendingAction.ID).append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.MQTTPendingAction.ACTION).append(" INTEGER, ")
				.append(ChatColumns.MQTTPendingAction.COMMAND).append(" INTEGER, ")
				.append(ChatColumns.MQTTPendingAction.TOPIC).append(" TEXT, ")
				.append(ChatColumns.MQTTPendingAction.CONTENT).append(" TEXT")
				.append(")");
		return sb.toString();
	}

	/**
	 * This table holds a text command with its parameters, also text.
	 */
	private synchronized String createHttpPendingTableSql(){
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(ChatColumns.HTTPSPendingAction.TB_NAME).append("(")
				.append(ChatColumns.HTTPSPendingAction.ID).append(" INTEGER PRIMARY KEY, ")
				.append(ChatColumns.HTTPSPendingAction.COMMAND).append(" TEXT,")
				.append(ChatColumns.HTTPSPendingAction.PARAMETERS).append(" TEXT")
				.append(")");
		return sb.toString();
	}

}

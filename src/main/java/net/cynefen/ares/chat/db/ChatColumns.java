/*
 * Holds the SQLite table and column names for the chat store as string constants, with one nested
 * holder per table. DbHelper builds its CREATE, ALTER, DELETE and index statements from these
 * constants, so a value changed here changes the SQL it runs against existing databases. The
 * trailing comments note the value type each column is meant to hold. Several literals differ from
 * their constant names, and some literals are shared across tables, so code should always refer to
 * the constant and never retype the string.
 */
package net.cynefen.ares.chat.db;

public class ChatColumns {

    /**
     * Per-app traffic rows: a string date, received and sent start byte counts, and daily sums for
     * each direction split into a wifi-or-all column and a mobile column, all held as longs.
     */
    public static class TbTrafficData{

        public final static String TB_NAME = "tb_traffic_data";

        public final static String F_ID = "_id";  //integer
        public final static String F_APP_TYPE = "f_app_type"; //integer
        public final static String F_FLOW_DATE = "f_flow_date"; //string
        public final static String F_RXBYTES_START = "f_RxBytes_start";//long
        public final static String F_TXBYTES_START = "f_TxBytes_start";//long
        public final static String F_RXBYTES_DAYSUM_WIFI_ORALL = "f_RxBytes_daySum_wifi_orall"; //long
        public final static String F_TXBYTES_DAYSUM_WIFI_ORALL = "f_TxBytes_daySum_wifi_orall"; //long
        public final static String F_RXBYTES_DAYSUM_MOBILE = "f_RxBytes_daySum_Mobile"; //long
        public final static String F_TXBYTES_DAYSUM_MOBILE = "f_TxBytes_daySum_Mobile"; //long

    }

    /**
     * Account rows are identified by uuid and email; the note types _id as long here, while most
     * tables say integer.
     */
    public static class TbAccounts{

        public final static String TB_NAME = "tb_accounts";

        public final static String F_ID = "_id";  //long
        public final static String F_UUID = "f_uuid";  //String
        public final static String F_EMAIL = "f_email";   //String
        public final static String F_PASSWORD = "f_password"; //string
        public final static String F_ISDEFAULT = "f_isdefault";  //integer

    }


    /**
     * The table literal is tb_conversation_list; DbHelper makes F_PEERID NOT NULL, and the
     * version-23 migration puts a unique index on it.
     */
    public static class TbConversionList{

        public final static String TB_NAME = "tb_conversation_list";

        public final static String F_ID = "_id";  //integer
        public final static String F_PEERID = "f_peer_id";//String
        public final static String F_LAST_MSG_SEND_CONTENT = "f_last_msg_send_content";//String
        /**
         * Has no type note; DbHelper creates this column as TEXT.
         */
        public final static String F_LAST_MSG_SEND_TYPE = "f_last_msg_send_type";
        public final static String F_LAST_MSG_SEND_TIME = "f_last_msg_send_time";//long
        public final static String F_LAST_MSG_SENDER_NAME = "f_last_msg_sender_name";//String
        public final static String F_DRAFT_CONTENT = "f_draft_content";//String
        public final static String F_UNTREATED_COUNT = "f_untreated_count";  //integer
        public final static String F_IS_STICKED = "f_is_sticked";//integer
        public final static String F_STICKED_TIME = "f_sticked_time";//long

        /**
         * DbHelper gives this column and the next a default of 1, while the other integer flags
         * here default to 0.
         */
        public final static String F_IS_NOTIFICATION_BAR_ALERT = "f_is_notification_bar_alert";//integer
        /**
         * The literal is f_is_message_voice_alert, not a form of the constant name.
         */
        public final static String F_IS_MESSAGE_VOICEREMINDER = "f_is_message_voice_alert";//integer

        public final static String F_DELETE_STATE = "f_delete_state";//integer
        public final static String F_SEND_STATE = "f_send_state";//integer
        public final static String F_CHAT_TYPE = "f_chat_type";//integer


    }

    /**
     * Each row holds an email with a command and its arguments; the command and argument columns
     * carry no type note.
     */
    public static class TbCommands {
        public final static String TB_NAME = "tb_commands";

        public final static String F_ID = "_id";
        public final static String F_EMAIL = "f_email";//String
        public final static String F_COMMAND = "f_command";
        public final static String F_ARGUMENTS = "f_arguments";
    }

    /**
     * DbHelper makes F_MESSAGE_UID NOT NULL UNIQUE, so a second message with the same uid is
     * rejected by the database.
     */
    public static class TbChatMessage {

        public final static String TB_NAME = "tb_chat_message";

        public final static String F_ID = "_id";  //integer
        public final static String F_MESSAGE_UID = "f_message_uid";//String
        public final static String F_CONVERSATION_ID = "f_conversation_id";//String
        /**
         * The receiver and sender columns are stored as f_to_email and f_from_email.
         */
        public final static String F_RECEIVER = "f_to_email";//String
        public final static String F_SENDER = "f_from_email";//String
        public final static String F_MESSAGE_CONTENT = "f_message_content";//String
        public final static String F_ATTACHMENT_ID = "f_attachment_id";//String
        public final static String F_TIME = "f_time";//long
        /**
         * The version-22 migration deletes rows whose value equals
         * ChatMessageTypeEnum.SOUND.ordinal(), so this column is compared against enum ordinals.
         */
        public final static String F_MESSAGE_TYPE = "f_messagetype";//integer
        public final static String F_IS_DELETE = "f_is_delete";//integer
        public final static String F_IS_READ = "f_is_read";//integer
        public final static String F_MESSAGE_STATE = "f_message_state";//integer
        public final static String F_DIRECT = "f_direct";//integer

        public final static String F_IS_ACKED = "f_is_acked";//integer
        public final static String F_IS_DELIVERED = "f_is_delivered";//integer
        public final static String F_IS_FROM_SAME_ACCONT = "f_is_from_same_account";//integer
        /**
         * Added by the version-18 upgrade with default 0.
         */
        public final static String F_IS_RECALL = "f_is_recall";//integer

        /**
         * Added by the version-21 upgrade with default 0, so rows that existed before it read as
         * 0.
         */
        public final static String F_IS_INCOMPLETE = "f_is_incomplete";//integer

        /**
         * Added by the version-18 upgrade with default 0.
         */
        public final static String F_SYNC_ID = "f_sync_id";//long

    }

    /**
     * DbHelper makes F_ATTACHMENT_ID NOT NULL UNIQUE; it uses the same literal, f_attachment_id,
     * as TbChatMessage.F_ATTACHMENT_ID.
     */
    public static class TbAttachment {

        public final static String TB_NAME = "tb_chat_attachment";

        public final static String F_ID = "_id";//integer
        public final static String F_ATTACHMENT_ID = "f_attachment_id";//String
        public final static String F_ATTACHMENT_NAME = "f_attachment_name";//String
        public final static String F_ATTACHMENT_MD5 = "f_attachment_md5";//String
        public final static String F_ATTACHMENT_CHECKSUM = "f_attachment_checksum";//String
        public final static String F_ATTACHMENT_LOCALPATH = "f_attachment_localpath";//String
        public final static String F_ATTACHMENT_LENGTH = "f_attachment_length";//long
        public final static String F_ATTACHMENT_STATE = "f_attachment_state";//integer

        public final static String F_ATTACHMENT_TYPE = "f_attachment_type";//integer
        /**
         * This column and the next two are added by the version-18 upgrade: the image type
         * defaults to 0, while the format and object key start as NULL.
         */
        public final static String F_ATTACHMENT_IMG_TYPE = "f_attachment_img_type";//integer

        public final static String F_ATTACHMENT_MEDIA_FORMAT = "f_attachment_media_format";//String
        public final static String F_ATTACHMENT_OSS_OBJECT_KEY = "f_oss_object_key";//String



        /**
         * Width and height default to 0 in DbHelper.
         */
        public final static String F_ATTACHMENT_IMG_WIDTH = "f_attachment_img_width";//integer
        public final static String F_ATTACHMENT_IMG_HIGHT = "f_attachment_img_hight";//integer

        /**
         * This literal and the next one read "voice", while the constant names read "media".
         */
        public final static String F_ATTACHMENT_MEDIA_SECOND = "f_attachment_voice_second";//integer
        public final static String F_ATTACHMENT_IS_MEDIA_READED = "f_attachment_is_voice_readed";//integer

    }

    /**
     * DbHelper declares a foreign key from F_GROUP_UID to the relation table's group uid.
     */
    public static class TbGroup {

        public final static String TB_NAME = "tb_group";

        public final static String F_ID = "_id";//integer
        public final static String F_GROUP_UID = "f_group_uid";//String
        public final static String F_RENAME = "f_rename";//integer
        public final static String F_NAME = "f_name";//String
        public final static String F_AVATAR = "f_avatar";//String
        public final static String F_GROUP_STATE = "f_group_state";//integer
        public final static String F_CREATE = "f_create";//String
        public final static String F_CREATE_TIME = "f_create_time";//long

        /**
         * The three notice columns are added by the version-20 upgrade: the text columns start as
         * NULL and the time starts at 0.
         */
        public final static String F_GROUP_NOTICE_CONTENT = "f_group_notice_content";//String
        public final static String F_GROUP_NOTICE_SENDER_EMAIL = "f_group_notice_sender_email";//String
        public final static String F_GROUP_NOTICE_CREATE_TIME = "f_group_notice_create_time";//long
    }

    /**
     * DbHelper makes F_MEMBER_UID UNIQUE, so a member has one row no matter how many groups it is
     * in.
     */
    public static class TbGroupMembers {

        public final static String TB_NAME = "tb_group_members";

        public final static String F_ID = "_id";//integer
        public final static String F_MEMBER_UID = "f_member_uid";//String
        public final static String F_NICK_NAME = "f_nick_name";//String
        public final static String F_EMAIL = "f_email";//String
        public final static String F_AVATAR = "f_avatar";//String

    }

    /**
     * Links groups to members with no _id column; the pair of uids is the primary key, so a member
     * appears at most once per group and may appear in many groups.
     */
    public static class TbGroupMemberRelation {

        public final static String TB_NAME = "tb_member_group_relation";

        public final static String F_GROUP_UID = "f_group_uid";//String
        public final static String F_MEMBER_UID = "f_member_uid";//String
        public final static String F_IS_ADMIN = "f_is_admin";//integer
        public final static String F_IS_INVITE = "f_is_invite_member";//integer
    }

    /**
     * The table literal is tb_user_info; F_COUNT is noted as a String.
     */
    public static class TbUserInfo1 {

        public final static String TB_NAME = "tb_user_info";

        public final static String F_ID = "_id";//integer
        public final static String F_EMAIL = "f_email";//String
        public final static String F_COUNT = "f_count";//String
        public final static String F_NICK_NAME = "f_nick_name";//String
        public final static String F_PHOTO_HASH = "f_photo_hash";//String
        public final static String F_PHOTO_NAME = "f_photo_name";//String
        public final static String F_UPLOAD_STATE = "f_upload_state";//integer
    }

    /**
     * Keywords are stored per account uuid, with nothing that prevents the same keyword from being
     * stored twice.
     */
    public static class TbSearchHistory {

        public final static String TB_NAME = "tb_search_history";

        public final static String F_ID = "_id";//integer
        public final static String F_ACCOUNT_UUID= "f_account_uuid";//String
        public final static String F_KEYWORD = "f_keyword";//String
    }


    /**
     * The key column here is named id, not _id, and COMMAND has the same literal as
     * HTTPSPendingAction.COMMAND.
     */
    public static class MQTTPendingAction{

        public final static String TB_NAME = "tb_mqtt_pending";

        public final static String ID = "id";
        public final static String ACTION = "action";
        public final static String COMMAND = "commmand";
        public final static String TOPIC = "topic";
        public final static String CONTENT = "content";
    }

    /**
     * DbHelper stores COMMAND as TEXT in this table but as INTEGER in the MQTT pending table.
     */
    public static class HTTPSPendingAction{

        public final static String TB_NAME = "tb_https_pending";

        public final static String ID = "id";
        public final static String COMMAND = "commmand";
        public final static String PARAMETERS = "parameters";

    }
}

/*
 * Holds the short JSON key strings the parser uses to read the incoming chat envelope, chat
 * payloads, group commands, system messages and OA pushes. Many keys repeat the same short string
 * (for example "t", "n", "d", "url"), so a constant's meaning depends on which JSON object it is
 * read from. Every field is a compile-time constant.
 */
package net.cynefen.ares.chat.api;

public class JsonConstants {

    /**
     * Keys of the outer envelope read by parseMessage.
     */
    public final static String CHAT_MSG_ID = "mid";
    public final static String CHAT_BODY = "b";
    public final static String CHAT_TIMESTAMP = "ts";
    public final static String CHAT_TYPE = "t";
    /**
     * The remaining keys in this group belong to the decoded body "b", not the envelope.
     */
    public final static String CHAT_TO_MSG_TYPE = "tt";
    public final static String CHAT_SENDER = "f";
    public final static String CHAT_RECEIVER = "to";
    /**
     * Same string as CHAT_TYPE, but read from the decoded body, so it holds the message type
     * rather than the server type.
     */
    public static final String MESSAGE_TYPE = "t";
    /**
     * Holds the type-specific payload, both in chat bodies and in system bodies.
     */
    public static final String CHAT_MESSAGE_BOODY = "p";
    public static final String CHAT_INCOMPLETE = "o";

    /**
     * Keys inside the chat payload "p"; which ones apply depends on the message type.
     */
    public static final String MESSAGE_TEXT = "c";
    public static final String MESSAGE_CARD_NAME = "n";
    public static final String MESSAGE_CARD_DEPARTMENT = "d";
    public static final String MESSAGE_CARD_POSITION ="p";
    public static final String MESSAGE_CARD_URL = "url";
    public static final String MESSAGE_CARD_EMAIL = "m";
    /**
     * Card phone shares "t" with the type keys, but only ever inside a card payload.
     */
    public static final String MESSAGE_CARD_PHONE = "t";
    public static final String MESSAGE_LOCATION_LAT = "lat";
    public static final String MESSAGE_LOCATION_LON = "lon";
    public static final String MESSAGE_LOCATION_DESC = "desc";

    public static final String MESSAGE_FACE_INDEX = "i";
    /**
     * "d" means inline Base64 data for sound and face payloads, department for cards and duration
     * for video.
     */
    public static final String MESSAGE_ATTACHMENT_DATA = "d";


    public static final String MESSAGE_ATTACHMENT_NAME = "n";
    public static final String MESSAGE_ATTACHMENT_SIZE = "s";
    public static final String MESSAGE_ATTACHMENT_HASH = "hash";
    /**
     * Read into both the attachment's remote URL and its object key.
     */
    public static final String MESSAGE_ATTACHMENT_URL = "url";
    public static final String MESSAGE_ATTACHMENT_IMAGE_WIDTH = "w";
    public static final String MESSAGE_ATTACHMENT_IMAGE_HIGHT = "h";
    public static final String MESSAGE_ATTACHMENT_IMAGE_TYPE = "f";

    public static final String MESSAGE_ATTACHMENT_SHOUND_SECOND = "sec";

    public static final String MESSAGE_ATTACHMENT_VIDEO_DURATION = "d";
    public static final String MESSAGE_ATTACHMENT_VIDEO_FORMAT = "f";

    public static final String MESSAGE_REBOT_LOGIN_MAIL = "m";
    public static final String MESSAGE_REBOT_PLATFORM = "p";
    public static final String MESSAGE_REBOT_VERSION = "v";

    public static final String MESSAGE_MAIL_TITLE = "title";
    /**
     * Holds a nested object with the sender's email under "m" and name under "n".
     */
    public static final String MESSAGE_MAIL_FROM = "from";
    public static final String MESSAGE_MAIL_FROM_EMAIL = "m";
    public static final String MESSAGE_MAIL_FROM_NAME = "n";
    public static final String MESSAGE_MAIL_MID = "mid";
    public static final String MESSAGE_MAIL_UID = "uid";
    public static final String MESSAGE_MAIL_PATH = "path";
    public static final String MESSAGE_MAIL_DESC = "desc";

    /**
     * Same key as MESSAGE_TEXT; tips are stored as plain message content.
     */
    public static final String TIPS_TEXT = "c";

    /**
     * PUSH_TYPE and PUSH_CONTENT are the same string, so they read the same value from any one
     * object.
     */
    public static final String PUSH_TYPE = "t";
    public static final String PUSH_CONTENT = "t";
    public static final String PUSH_RECEIVER_ID = "to";

    public static final String PUSH_MAIL_UID = "i";
    public static final String PUSH_MAIL_FROM = "f";
    public static final String PUSH_MAIL_SUBJECT = "s";
    public static final String PUSH_MAIL_FOLDER = "d";
    public static final String PUSH_MAIL_MESSAGE = "m";

    /**
     * The OA parser reads the title and type through the PUSH_OA_ names and the event id, sponsor
     * and URL through the OA_ names; OA_TITLE uses "s", not the "t" the parser reads.
     */
    public static final String PUSH_OA_EVENT_ID = "eid";
    public static final String PUSH_OA_TITLE = "t";
    public static final String PUSH_OA_SPONSOR= "sp";
    public static final String PUSH_OA_TYPE = "mt";
    public static final String PUSH_OA_EXPAND = "ex";
    public static final String PUSH_OA_URL = "url";
    public static final String OA_MSG_TYPE = "t";
    public static final String OA_EVENT_ID = "eid";
    public static final String OA_TITLE = "s";
    public static final String OA_SPONSOR = "sp";
    public static final String OA_EXPENT = "ex";
    public static final String OA_URL = "url";

    public static final String REPEAL_MSG_ID = "rid";

    /**
     * Keys of the group command body; GROUP_NOTICE_CONTENT and GROUP_NAME are both "n", so both
     * read the same value.
     */
    public static final String GROUP_CMD_TYPE = "t";
    public static final String GROUP_NOTICE_CONTENT = "n";
    public static final String GROUP_NAME = "n";
    public static final String GROUP_CMD_SENDER = "f";
    public static final String GROUP_CMD_RECEIVER = "to";
    public static final String GROUP_ID = "gid";

    public static final String SYSTEM_MESSAGE_TYPE = "t";
    public static final String SYSTEM_MESSAGE_EMAIL = "m";
    public static final String SYSTEM_MESSAGE_STATE = "s";
    public static final String SYSTEM_MESSAGE_ERROR = "e";

    /**
     * Same string as CHAT_MSG_ID, but read from the system message payload, where it holds the
     * MQTT client id.
     */
    public static final String SYSTEM_MESSAGE_MQTT_CLIENT_ID = "mid";
    public static final String SYSTEM_MESSAGE_CLIENT_TYPE = "ct";
    public static final String SYSTEM_MESSAGE_CLIENT_ID = "cid";
    public static final String SYSTEM_MESSAGE_CLIENT_NAME = "cn";
    public static final String SYSTEM_MESSAGE_CLENT_IP = "cip";
    public static final String SYSTEM_MESSAGE_CLENT_STATE = "cs";

    /**
     * These reuse the envelope's "tt" and "to" strings but are read from the clear-unread system
     * payload.
     */
    public static final String SYSTEM_MESSAGE_CLEAN_UNREAD_TYPE = "tt";
    public static final String SYSTEM_MESSAGE_CLEAN_PEER_ID = "to";
}

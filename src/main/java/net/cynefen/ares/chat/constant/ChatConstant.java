/*
 * Holds the chat module's shared constants: alarm and activity request codes, file-size thresholds
 * in bytes, voice-message limits, OA and EIS endpoint URLs, account addresses and notification LED
 * timings. Every field is static and every field except DEBUG is final, so DEBUG is the only value
 * here that can change at run time.
 */
package net.cynefen.ares.chat.constant;

public class ChatConstant {

    public static final int CHAT_SUBSCRIBE_ALL = 5;


    /**
     * The five alarm request codes, 0 to 4, are each used once within this group.
     */
    public static final int FAIL_PENDDING_ALARM_REQUESTCODE = 1;
    public static final int MQTT_CONNECT_ALARM_REQUESTCODE = 0;
    public static final int NULL_MQTT_SERVICE_ALARM_REQUESTCODE = 2;
    public static final int PUSH_CHECK_ALARM_REQUESTCODE = 3;
    public static final int FAIL_PENDDING_ALARM_REQUESTCODE_ACCOUNT = 4;


    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int.
     */
    public static final int MIDDLE_FILE = 500 * 1024 * 1024;
    /**
     * The 2L literal makes the product long: 2 * 1024^3 = 2,147,483,648 is one more than
     * Integer.MAX_VALUE and would wrap to -2,147,483,648 as an int.
     */
    public static final long BIG_FILE = 2L * 1024 * 1024 * 1024;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    public static final int SMALL_FILE = 20 * 1024 * 1024;


    public static final int MAX_CHAT_VOICE_SECONDS = 60;

    public static final int MAX_CHAT_VOICE_LENGTH = 60500;

    //群聊成员数量的最大限定值
    public static final int GROUP_MEMBER_LIMIT = 100;

    public static final String CHAT_HIDE_ACCOUNT_SUFFIX = "@anon.mail.example";

    /**
     * Not final, so any code can change it at run time.
     */
    public static boolean DEBUG = false;


    /**
     * OA 公钥
     */
    public static final String OA_PUBLIC_KEY = "";
    /**
     * OAccess_token 最大生命时长
     */
    public static final int OA_ACCESS_TOKEN_MAX_TIME = 7200;
    public static final String OA_ACCOUNT_EMAIL = "OA";
    /**
     * EIS 获取token方式
     */
    public static final String GET_EIS_TOKEN_AUTH_CODE = "";

    public static final String URL_CHECK_IS_OA = "http://api.example";

    /**
     * 接口 : 登录 验证是否为OA
     */
    public static final String URL_LOGIN_CHECK_OA = "http://api.example";


    /**
     * 接口 : 获取 EIS Home URL
     */
    public static final String URL_GET_EIS_HOME_URL = "http://api.example";

    /**
     * 接口 : 获取 EIS Host
     */
    public static final String URL_GET_EIS_HOST = "http://api.example";

    /**
     * 接口 : 获取 EIS Token
     */
    public static final String URL_GET_EIS_TOKEN = "https://api.example";

    /**
     * 接口 : 获取 OA首页
     */
    public static final String URL_OA_MAIN = "http://api.example";

    /**
     * 接口 : 获取 OA详情
     */
    public static final String URL_OA_DETIAL = "http://api.example";

    /**
     * 接口 : 获取 检查是否绑定 EIS
     */
    public static final String URL_CHECK_IS_BIND_OA = "http://api.example";

    public static final String HELP_ACCOUNT_EMAIL = "support@mail.example";
    public static final String HELP_ACCOUNT_EMAIL1 = "feedback@mail.example";
    public static final String IOS_HELP_ACCOUNT_EMAIL = "help@mail.example";
    public static final String AUTH_PWD = "YOUR_AUTH_PWD";


    /**
     * These two codes reuse the values 0 and 1 that MQTT_CONNECT_ALARM_REQUESTCODE and
     * FAIL_PENDDING_ALARM_REQUESTCODE also hold.
     */
    public static final int MQTT_PING_REQUESTCODE = 0;
    public static final int MAIL_BOOT_REQUESTCODE = 1;
    public static final int CLOSE_MIC = 113;

    public static final int NOTIFICATION_LED_ON_TIME = 500;
    public static final int NOTIFICATION_LED_OFF_TIME = 2000;

    public static final int CLOSE_LAYOUT_VIEW_TOOSHORT =110;
    public static final int SHOW_LAYOUT_VIEW_TOOSHORT = 111;
    public static final int SHOW_MIC = 112;

    public static final String CHAT_LOG_MESSAGE_UID_SUFFIX = "_log";
    /**
     * 0x00cb is 203 and 0x00ca is 202, so these two request codes differ from each other.
     */
    public static final int REQUEST_CODE_SEND_INVITE_MAIL = 0x00cb;
    public static final int REQUEST_CODE_CREATE_CHATTING = 0x00ca;

}

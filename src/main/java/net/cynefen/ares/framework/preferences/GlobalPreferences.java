/*
 * Keeps app-wide settings in static fields that mirror entries of the shared mMMKV key-value
 * store. init creates the single instance and calls loadGlobalPreferences, which copies each
 * loaded key's stored value, or its fallback, into a field. After that, every getter returns its
 * field without touching the store, and every setter updates the field and then encodes the same
 * value under the matching key. Because reads come only from memory, init must run before the
 * first getter for persisted values to be seen. A write to the store that bypasses these setters
 * stays invisible until init runs again.
 */
package net.cynefen.ares.framework.preferences;

import android.content.Context;

import net.cynefen.ares.framework.mMMKV;

/**
 * 全局保存的信息
 */
public class GlobalPreferences {

    /**
     * Each key string is the name a value is persisted under. Changing a string makes data stored
     * under the old name unreachable, so the next load falls back to the default given in
     * loadGlobalPreferences.
     */
    private static final String USER_ID_KEY = "user_id";//用户id

    private static final String USER_DEVICE_KEY = "user_device_key";

    private static final String USER_DEVICE_PWD_KEY = "user_device_pwd_key";

    /**
     * These keys are public, unlike most others, so code outside this class can name the same
     * stored entries directly instead of going through the cached fields.
     */
    public static final String IS_CHAT_NOTIFY = "is_chat_notify";//是否开启聊天通知
    public static final String IS_MAIL_NOTIFY = "is_mail_notify";//是否开启邮件通知
    public static final String SELECT_NOTIFY_RINGTONE = "select_notify_ringtone";//选择的提示音效
    public static final String SELECT_NOTIFY_RINGTONE_NAME = "select_notify_ringtone_name";//选择的提示音效名称
    private static final String NOTIFY_TIME_STAMP = "notify_time_stamp";

    public static final String GESTURE_PASSWORD = "gesture_password";//手势密码
    public static final String IS_GESTURE_PASSWORD_UNLOCK = "is_gesture_unlock";//是否开启手势解锁
    public static final String CHECKED_GESTURE_PASSWORD_COUNT = "checked_gesture_password_count";//检测到手势密码连续错误的次数

    private static final String IS_MAIL_LIST_AVATAR = "is_mail_list_avatar";//邮件列表是否显示头像
    private static final String IS_35_CLOUD_SERVICE = "is_35_cloud_service";//是否使用35云服务
    /**
     * The constant's name and its stored string differ. Existing device data is keyed by the
     * string "is_show_folder_unread_count", not by the constant's name.
     */
    private static final String IS_35_FOLDER_UNREAD_COUNT = "is_show_folder_unread_count";//是否显示文件夹未读数
    private static final String IS_UPLOAD_SENT_MAIL = "is_upload_sent_mail";//是否上传邮件到已发送文件夹
    private static final String LAST_CHECK_AUTH_TIME = "last_check_auth_time";//上次检测权限的时间

    private static final String MAIL_GLOBAL_SIGN = "mail_global_sign";//邮箱全局签名

    private static final String IS_OA_NOTIFY = "is_oa_notify";//是否开启OA通知
    private static final String IS_NOTIFY_DETAILS = "is_notify_details";//是否显示通知详情
    private static final String IS_NOTIFY_SOUND = "is_notify_sound";//通知时有声音
    private static final String IS_NOTIFY_VIBRATE = "is_notify_vibrate";//通知时是否震动

    /**
     * Loaded as an int with fallback 100 when nothing is stored, while most other ints here fall
     * back to 0.
     */
    private static final String MAIL_DETAIL_FONT_SIZE = "mail_detail_font_size";

    private static final String ACCOUNT_DB_UPDATE_VERSION = "account_db_update_version";//账号数据库的表结构的更新版本
    private static final String IS_ACCOUNT_DB_UPDATED = "is_account_db_updated";//是否已更新老版本数据库的表结构
    private static final String IS_ACCOUNT_DB_TO_OA_UPDATED = "is_account_db_to_oa_updated";//是否已更新非OA老版本数据库的表结构
    private static final String FUNCTION_GUIDE_VERSION = "function_guide_version";//功能引导的版本
    private static final String IS_SHORTCUT_CREATED = "is_shortcut_created";//是否已生成APP快捷方式

    private static final String MQTT_CONNET_LOG_SWITCH = "open_mqtt_connect_log_switch";//是否开启MQTT连接日志

    private static final String LANGUAGE = "language"; //语言类型

    private static final String LANGUAGE_AUTO = "language_auto"; //语言类型

    private static final String STRAT_PAGE = "start_page"; //系统启动页面

    private static final String IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT = "is_enable_mail_attachments_size_limit"; //是否开启邮件附件大小限制
    /**
     * Loads as 0 when nothing is stored, so the difference reads as zero on a fresh install until
     * setLocalServerTimeDifference stores a value.
     */
    private static final String TIME_DIFFERENCE = "time_difference"; //服务器时长与本地时长差值

    private static final String LAST_GET_INVITION_GROUP = "get_invition_group";//上次获取邀请群组的时间

    private static final String PUSH_TOKEN = "push_token";//推送token
    private static final String PUSH_TYPE = "push_type";//推送方式

    private static final String IS_HUAWEI_PUSH_ERROR_CHECKED = "huwei_push_error_checked";//华为推送类型错误是否检测过
    private static final String IS_CLEAR_OLD_PUSH_SUCCESS = "is_clear_old_push_success";//是否已成功清除旧推送

    private static final String IS_WINDOWS_CLIENT_COMMING = "is_windows_client_comming";//是否显示windows客户端即将推出界面

    /**
     * 类变量(单例模式)
     */
    private static int sAccountUpdateVersion;
    /**
     * Field initializers are what getters return before init has loaded the store, and several
     * differ from the load fallbacks. For example, sIsGestureUnlock, sIsMailListAvatar,
     * sIs35CloudService and sIsShowWindowsClientCommingView start false but load as true when
     * unset, and sMailDetailFontSize starts at 0 but loads as 100.
     */
    private static int sCheckedGesturePasswordCount;
    private static int sFunctionGuideVersion;
    private static int sLanguage;

    /**
     * Starts null while its load fallback is an empty string, so a read before init yields null.
     * sMailGlobalSign, sPushToken and sPushType behave the same way.
     */
    private static String sGesturePassword;
    private static String sLanguageAuto = "";

    private static String sMailGlobalSign;
    private static String sSelectNotifyRingtoneName = "";
    private static String sStartPage = "";
    private static String sUserDevice = "";
    private static String sUserDevicePwd = "";
    private static String sUserId = "";
    private static String sPushToken;
    private static String sPushType;

    private static boolean sIsAccountDbToOaUpdated;
    /**
     * sIsChatNotify, sIsMailNotify, sIsOANotify, sIsNotifyDetails, sIsNotifySound and
     * sIsEnableMailAttachmentsSizeLimit start true and also load as true when unset. They
     * therefore read true on a fresh install whether or not init has run.
     */
    private static boolean sIsChatNotify = true;
    private static boolean sIsClearOldPushSuccess;
    private static boolean sIsEnableMailAttachmentsSizeLimit = true;
    private static boolean sIsGestureUnlock;
    private static boolean sIsHuaweiPushErrorChecked;
    private static boolean sIsMailListAvatar;
    private static boolean sIsMailNotify = true;
    private static boolean sIsNotifyDetails = true;
    private static boolean sIsNotifySound = true;
    private static boolean sIsNotifyVibrate;
    private static boolean sIsOANotify = true;
    private static boolean sIs35CloudService;
    private static boolean sIs35FolderUnreadCount;
    private static boolean sIsUploadSentMail;
    private static boolean sIsShortcutCreated;
    private static boolean sMqttConnetLogSwitch;
    private static boolean sIsShowWindowsClientCommingView;

    private static long sLastCheckAuthTime;

    private static long sLastGetInvitionGroup;//上次获取邀请群组的时间
    private static long sLocalServerTimeDifference;
    private static long sNotifyTimeStamp;

    private static int sMailDetailFontSize;
    private static int sSelectNotifyRingtone;

    /**
     * The instance holds no data of its own. getInstance creates it once, and it is used to run
     * loadGlobalPreferences; all values live in the static fields.
     */
    private static GlobalPreferences sGlobalPreferences;

    /**
     * 初始化GlobalPreferences
     */
    public static void init(Context context) {
        // Creates the instance only on the first call. Any later init reuses the existing one.
        getInstance(context);

        // Runs on every init call, so a repeated init re-reads every loaded key and replaces the
        // cached fields with what the store holds. Values written through the setters were already
        // encoded, so the reload leaves them unchanged.
        sGlobalPreferences.loadGlobalPreferences();
    }

    /**
     * Synchronized on the class, so two threads entering init together cannot both see null and
     * build separate instances. The null check and the creation happen under one lock.
     */
    private static synchronized GlobalPreferences getInstance(Context context) {
        if (sGlobalPreferences == null) {
            sGlobalPreferences = new GlobalPreferences(context);
        }

        return sGlobalPreferences;
    }

    private GlobalPreferences(Context context) {

    }

    /**
     * 从共享配置文件读出相关信息
     */
    private synchronized void loadGlobalPreferences() {
        // Each decode call takes a fallback that is returned when the key has no stored value. On
        // a fresh install the fields therefore receive exactly these second arguments: an empty
        // user id, a ringtone index of 0, a notify timestamp of 0L, and so on down the list.
        sUserId = mMMKV.getInstance().decodeString(USER_ID_KEY, "");
        sUserDevice = mMMKV.getInstance().decodeString(USER_DEVICE_KEY, "");
        sUserDevicePwd = mMMKV.getInstance().decodeString(USER_DEVICE_PWD_KEY, "");
        sIsChatNotify = mMMKV.getInstance().decodeBool(IS_CHAT_NOTIFY, true);
        sIsMailNotify = mMMKV.getInstance().decodeBool(IS_MAIL_NOTIFY, true);
        sSelectNotifyRingtone = mMMKV.getInstance().decodeInt(SELECT_NOTIFY_RINGTONE, 0);
        sNotifyTimeStamp = mMMKV.getInstance().decodeLong(NOTIFY_TIME_STAMP, 0L);
        sGesturePassword = mMMKV.getInstance().decodeString(GESTURE_PASSWORD, "");
        // With nothing stored, gesture unlock loads as true, whereas the field's initializer is
        // false. The same empty device therefore reads false before init and true after it.
        sIsGestureUnlock = mMMKV.getInstance().decodeBool(IS_GESTURE_PASSWORD_UNLOCK, true);
        // The consecutive wrong-gesture count survives restarts because it is reloaded here. It
        // changes only through setCheckedGesturePasswordCount, which stores whatever total the
        // caller passes.
        sCheckedGesturePasswordCount = mMMKV.getInstance().decodeInt(CHECKED_GESTURE_PASSWORD_COUNT, 0);
        sIsMailListAvatar = mMMKV.getInstance().decodeBool(IS_MAIL_LIST_AVATAR, true);
        sIs35CloudService = mMMKV.getInstance().decodeBool(IS_35_CLOUD_SERVICE, true);
        sIs35FolderUnreadCount = mMMKV.getInstance().decodeBool(IS_35_FOLDER_UNREAD_COUNT, false);
        sIsUploadSentMail = mMMKV.getInstance().decodeBool(IS_UPLOAD_SENT_MAIL, false);
        sLastCheckAuthTime = mMMKV.getInstance().decodeLong(LAST_CHECK_AUTH_TIME, 0L);
        sMailGlobalSign = mMMKV.getInstance().decodeString(MAIL_GLOBAL_SIGN, "");
        sIsOANotify = mMMKV.getInstance().decodeBool(IS_OA_NOTIFY, true);
        sIsNotifyDetails = mMMKV.getInstance().decodeBool(IS_NOTIFY_DETAILS, true);
        sIsNotifySound = mMMKV.getInstance().decodeBool(IS_NOTIFY_SOUND, true);
        sIsNotifyVibrate = mMMKV.getInstance().decodeBool(IS_NOTIFY_VIBRATE, false);
        sSelectNotifyRingtoneName = mMMKV.getInstance().decodeString(SELECT_NOTIFY_RINGTONE_NAME, "");
        // With nothing stored, getMailDetailFontSize returns 100 after init. After
        // setMailDetailFontSize(120) it returns 120 at once, and a later init reloads 120 from the
        // store.
        sMailDetailFontSize = mMMKV.getInstance().decodeInt(MAIL_DETAIL_FONT_SIZE, 100);
        sAccountUpdateVersion = mMMKV.getInstance().decodeInt(ACCOUNT_DB_UPDATE_VERSION, 0);
        sIsAccountDbToOaUpdated = mMMKV.getInstance().decodeBool(IS_ACCOUNT_DB_TO_OA_UPDATED, false);
        sFunctionGuideVersion = mMMKV.getInstance().decodeInt(FUNCTION_GUIDE_VERSION, 0);
        sIsShortcutCreated = mMMKV.getInstance().decodeBool(IS_SHORTCUT_CREATED, false);
        sMqttConnetLogSwitch = mMMKV.getInstance().decodeBool(MQTT_CONNET_LOG_SWITCH, false);

        // The language code is an int with fallback 0, and the automatic-language value is a
        // separate string with fallback empty. Each has its own key, so setting one never changes
        // the other.
        sLanguage = mMMKV.getInstance().decodeInt(LANGUAGE, 0);
        sLanguageAuto = mMMKV.getInstance().decodeString(LANGUAGE_AUTO, "");
        sStartPage = mMMKV.getInstance().decodeString(STRAT_PAGE, "");

        sIsEnableMailAttachmentsSizeLimit = mMMKV.getInstance().decodeBool(IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT, true);
        // These two long keys pass the int literal 0 as the fallback, which Java widens to a long.
        // The result matches the 0L used for the other long keys.
        sLocalServerTimeDifference = mMMKV.getInstance().decodeLong(TIME_DIFFERENCE, 0);
        sLastGetInvitionGroup = mMMKV.getInstance().decodeLong(LAST_GET_INVITION_GROUP, 0);

        sPushToken = mMMKV.getInstance().decodeString(PUSH_TOKEN, "");
        sPushType = mMMKV.getInstance().decodeString(PUSH_TYPE, "");

        sIsHuaweiPushErrorChecked = mMMKV.getInstance().decodeBool(IS_HUAWEI_PUSH_ERROR_CHECKED, false);
        sIsClearOldPushSuccess = mMMKV.getInstance().decodeBool(IS_CLEAR_OLD_PUSH_SUCCESS, false);
        // The Windows-client flag falls back to true, so after init it reads true until a caller
        // stores false.
        sIsShowWindowsClientCommingView = mMMKV.getInstance().decodeBool(IS_WINDOWS_CLIENT_COMMING, true);
    }

    public static String getUserId() {
        return sUserId;
    }

    /**
     * Every setter follows this order: assign the cached field first, then encode the same value
     * under its key. A getter called right after the setter returns the new value without
     * consulting the store.
     */
    public static void setUserId(String userId) {
        sUserId = userId;
        mMMKV.getInstance().encode(USER_ID_KEY, sUserId);
    }

    public static String getUserDevice() {
        return sUserDevice;
    }

    public static void setUserDevice(String userDevice) {
        sUserDevice = userDevice;
        mMMKV.getInstance().encode(USER_DEVICE_KEY, sUserDevice);
    }

    public static long getLastCheckAuthTime() {
        return sLastCheckAuthTime;
    }

    public static void setLastCheckAuthTime(long time) {
        // The time is stored exactly as passed. This class imposes no unit or clock, and the load
        // fallback is 0L.
        sLastCheckAuthTime = time;
        mMMKV.getInstance().encode(LAST_CHECK_AUTH_TIME, sLastCheckAuthTime);
    }

    public static String getUserDevicePwd() {
        return sUserDevicePwd;
    }

    public static void setUserDevicePwd(String userDevicePwd) {
        sUserDevicePwd = userDevicePwd;
        mMMKV.getInstance().encode(USER_DEVICE_PWD_KEY, sUserDevicePwd);
    }

    public static boolean isChatNotify() {
        return sIsChatNotify;
    }

    public static void setChatNotify(boolean isNotify) {
        sIsChatNotify = isNotify;
        mMMKV.getInstance().encode(IS_CHAT_NOTIFY, sIsChatNotify);
    }

    public static boolean isMailNotify() {
        return sIsMailNotify;
    }

    public static void setMailNotify(boolean isNotify) {
        sIsMailNotify = isNotify;
        mMMKV.getInstance().encode(IS_MAIL_NOTIFY, sIsMailNotify);
    }

    public static int getSelectNotifyRingtone() {
        return sSelectNotifyRingtone;
    }

    /**
     * Only the ringtone index is stored here, while its name is kept under a separate key by
     * setSelectNotifyRingtoneName. Nothing in this class keeps the two in step, because each call
     * changes only its own field and key.
     */
    public static void setSelectNotifyRingtone(int selectNotifyRingtone) {
        sSelectNotifyRingtone = selectNotifyRingtone;
        mMMKV.getInstance().encode(SELECT_NOTIFY_RINGTONE, sSelectNotifyRingtone);
    }

    public static long getNotifyTimeStamp() {
        return sNotifyTimeStamp;
    }

    public static void setNotifyTimeStamp(long notifyTimeStamp) {
        sNotifyTimeStamp = notifyTimeStamp;
        mMMKV.getInstance().encode(NOTIFY_TIME_STAMP, sNotifyTimeStamp);
    }

    public static String getGesturePassword() {
        return sGesturePassword;
    }

    /**
     * The gesture string is cached and encoded exactly as given, with no transformation in this
     * class.
     */
    public static void setGesturePassword(String gesturePassword) {
        sGesturePassword = gesturePassword;
        mMMKV.getInstance().encode(GESTURE_PASSWORD, sGesturePassword);
    }

    public static boolean isGestureUnlock() {
        return sIsGestureUnlock;
    }

    public static void setGestureUnlock(boolean gestureUnlock) {
        sIsGestureUnlock = gestureUnlock;
        mMMKV.getInstance().encode(IS_GESTURE_PASSWORD_UNLOCK, sIsGestureUnlock);
    }

    public static int getCheckedGesturePasswordCount() {
        return sCheckedGesturePasswordCount;
    }

    /**
     * The count is stored as given. Any increment or reset to 0 is done by callers, which pass the
     * new total here.
     */
    public static void setCheckedGesturePasswordCount(int checkedGesturePasswordCount) {
        sCheckedGesturePasswordCount = checkedGesturePasswordCount;
        mMMKV.getInstance().encode(CHECKED_GESTURE_PASSWORD_COUNT, sCheckedGesturePasswordCount);
    }

    public static boolean isMailListAvatar() {
        return sIsMailListAvatar;
    }

    public static void setMailListAvatar(boolean mailListAvatar) {
        sIsMailListAvatar = mailListAvatar;
        mMMKV.getInstance().encode(IS_MAIL_LIST_AVATAR, sIsMailListAvatar);
    }

    public static boolean is35CloudService() {
        return sIs35CloudService;
    }

    public static void set35CloudService(boolean is35CloudService) {
        sIs35CloudService = is35CloudService;
        mMMKV.getInstance().encode(IS_35_CLOUD_SERVICE, sIs35CloudService);
    }

    public static boolean is35FolderUnreadCount() {
        return sIs35FolderUnreadCount;
    }

    /**
     * Writes only sIs35FolderUnreadCount and its key. The 35-cloud-service field and key are
     * untouched despite the parameter's name.
     */
    public static void set35FolderUnreadCount(boolean is35CloudService) {
        sIs35FolderUnreadCount = is35CloudService;
        mMMKV.getInstance().encode(IS_35_FOLDER_UNREAD_COUNT, sIs35FolderUnreadCount);
    }

    public static boolean isUploadSentMail() {
        return sIsUploadSentMail;
    }

    public static void setUploadSentMail(boolean isUploadSentMail) {
        sIsUploadSentMail = isUploadSentMail;
        mMMKV.getInstance().encode(IS_UPLOAD_SENT_MAIL, sIsUploadSentMail);
    }

    public static String getMailGlobalSign() {
        return sMailGlobalSign;
    }

    public static void setMailGlobalSign(String mailGlobalSign) {
        sMailGlobalSign = mailGlobalSign;
        mMMKV.getInstance().encode(MAIL_GLOBAL_SIGN, sMailGlobalSign);
    }

    public static boolean isOANotify() {
        return sIsOANotify;
    }

    public static void setOANotify(boolean notify) {
        sIsOANotify = notify;
        mMMKV.getInstance().encode(IS_OA_NOTIFY, sIsOANotify);
    }

    public static boolean isNotifyDetails() {
        return sIsNotifyDetails;
    }

    public static void setNotifyDetails(boolean notify) {
        sIsNotifyDetails = notify;
        mMMKV.getInstance().encode(IS_NOTIFY_DETAILS, sIsNotifyDetails);
    }

    public static boolean isNotifySound() {
        return sIsNotifySound;
    }

    public static void setNotifySound(boolean notification) {
        sIsNotifySound = notification;
        mMMKV.getInstance().encode(IS_NOTIFY_SOUND, sIsNotifySound);
    }

    public static boolean isNotifyVibrate() {
        return sIsNotifyVibrate;
    }

    public static void setNotifyVibrate(boolean notification) {
        sIsNotifyVibrate = notification;
        mMMKV.getInstance().encode(IS_NOTIFY_VIBRATE, sIsNotifyVibrate);
    }

    public static String getSelectNotifyRingtoneName() {
        return sSelectNotifyRingtoneName;
    }

    public static void setSelectNotifyRingtoneName(String name) {
        sSelectNotifyRingtoneName = name;
        mMMKV.getInstance().encode(SELECT_NOTIFY_RINGTONE_NAME, sSelectNotifyRingtoneName);
    }

    public static int getMailDetailFontSize() {
        return sMailDetailFontSize;
    }

    /**
     * Any int is accepted and stored; this class applies no range check to the font size.
     */
    public static void setMailDetailFontSize(int mailDetailFontSize) {
        sMailDetailFontSize = mailDetailFontSize;
        mMMKV.getInstance().encode(MAIL_DETAIL_FONT_SIZE, sMailDetailFontSize);
    }

    public static int getAccountUpdateVersion() {
        return sAccountUpdateVersion;
    }

    /**
     * The version number and the OA-update flag below are stored under separate keys. Setting one
     * leaves the other as it was.
     */
    public static void setAccountUpdateVersion(int accountUpdateVersion) {
        sAccountUpdateVersion = accountUpdateVersion;
        mMMKV.getInstance().encode(ACCOUNT_DB_UPDATE_VERSION, sAccountUpdateVersion);
    }

    public static boolean isAccountDbToOaUpdated() {
        return sIsAccountDbToOaUpdated;
    }

    public static void setAccountDbToOaUpdated(boolean accountDbToOaUpdated) {
        sIsAccountDbToOaUpdated = accountDbToOaUpdated;
        mMMKV.getInstance().encode(IS_ACCOUNT_DB_TO_OA_UPDATED, sIsAccountDbToOaUpdated);
    }

    public static boolean isShortcutCreated() {
        return sIsShortcutCreated;
    }

    public static void setShortcutCreated(boolean shortcutCreated) {
        sIsShortcutCreated = shortcutCreated;
        mMMKV.getInstance().encode(IS_SHORTCUT_CREATED, sIsShortcutCreated);
    }

    public static int getFunctionGuideVersion() {
        return sFunctionGuideVersion;
    }

    /**
     * The guide version is stored as given. With nothing stored, it loads as 0.
     */
    public static void setFunctionGuideVersion(int functionGuideVersion) {
        sFunctionGuideVersion = functionGuideVersion;
        mMMKV.getInstance().encode(FUNCTION_GUIDE_VERSION, sFunctionGuideVersion);
    }

    public static boolean isMqttConnetLogSwitch() {
        return sMqttConnetLogSwitch;
    }

    /**
     * Persisted like the other flags, so a value set here still holds after a restart once init
     * reloads it.
     */
    public static void setMqttConnetLogSwitch(boolean isMqttConnetLogSwitch) {
        sMqttConnetLogSwitch = isMqttConnetLogSwitch;
        mMMKV.getInstance().encode(MQTT_CONNET_LOG_SWITCH, sMqttConnetLogSwitch);
    }

    public static int getLanguage() {
        return sLanguage;
    }

    public static void setLanguage(int language) {
        sLanguage = language;
        mMMKV.getInstance().encode(LANGUAGE, sLanguage);
    }

    public static String getLanguageAuto() {
        return sLanguageAuto;
    }

    public static void setLanguageAuto(String languageAuto) {
        // Stored as given. Whatever string is passed becomes what getLanguageAuto returns and what
        // the next init loads.
        sLanguageAuto = languageAuto;
        mMMKV.getInstance().encode(LANGUAGE_AUTO, sLanguageAuto);
    }

    public static String getStartPage() {
        return sStartPage;
    }

    public static void setStartPage(String startPage) {
        // The key constant for the start page is STRAT_PAGE. Its stored string is "start_page", so
        // that is the entry existing data uses.
        sStartPage = startPage;
        mMMKV.getInstance().encode(STRAT_PAGE, sStartPage);
    }

    public static boolean isEnableMailAttachmentsSizeLimit() {
        return sIsEnableMailAttachmentsSizeLimit;
    }

    public static void setEnableMailAttachmentsSizeLimit(boolean enableMailAttachmentsSizeLimit) {
        sIsEnableMailAttachmentsSizeLimit = enableMailAttachmentsSizeLimit;
        mMMKV.getInstance().encode(IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT, sIsEnableMailAttachmentsSizeLimit);
    }

    public static long getLocalServerTimeDifference() {
        return sLocalServerTimeDifference;
    }

    public static void setLocalServerTimeDifference(long localServerTimeDifference) {
        // Stores the difference as given. This class neither computes it nor applies it to any
        // time value.
        sLocalServerTimeDifference = localServerTimeDifference;
        mMMKV.getInstance().encode(TIME_DIFFERENCE, sLocalServerTimeDifference);
    }

    public static long getLastGetInvitionGroup() {
        return sLastGetInvitionGroup;
    }

    public static void setLastGetInvitionGroup(long lastTime) {
        sLastGetInvitionGroup = lastTime;
        mMMKV.getInstance().encode(LAST_GET_INVITION_GROUP, sLastGetInvitionGroup);
    }

    public static String getPushToken() {
        return sPushToken;
    }

    public static void setPushToken(String token) {
        // The push token and push type are kept under separate keys. Each setter writes only its
        // own field and key, so changing the type leaves the stored token in place.
        sPushToken = token;
        mMMKV.getInstance().encode(PUSH_TOKEN, sPushToken);
    }

    public static String getPushType() {
        return sPushType;
    }

    public static void setPushType(String type) {
        sPushType = type;
        mMMKV.getInstance().encode(PUSH_TYPE, sPushType);
    }

    public static boolean isHuaweiPushErrorChecked() {
        return sIsHuaweiPushErrorChecked;
    }

    public static void setHuaweiPushErrorChecked(boolean errorChecked) {
        // Once set to true, this flag persists across restarts, because init reloads it. It
        // returns to false only when a caller passes false here.
        sIsHuaweiPushErrorChecked = errorChecked;
        mMMKV.getInstance().encode(IS_HUAWEI_PUSH_ERROR_CHECKED, sIsHuaweiPushErrorChecked);
    }

    public static boolean isClearOldPushSuccess() {
        return sIsClearOldPushSuccess;
    }

    public static void setClearOldPushSuccess(boolean clearOldPushSuccess) {
        sIsClearOldPushSuccess = clearOldPushSuccess;
        mMMKV.getInstance().encode(IS_CLEAR_OLD_PUSH_SUCCESS, sIsClearOldPushSuccess);
    }

    public static boolean isIsShowWindowsClientCommingView() {
        return sIsShowWindowsClientCommingView;
    }

    public static void setIsShowWindowsClientCommingView(boolean isShowWindowsClientCommingView) {
        // The getter for this value is named isIsShowWindowsClientCommingView. It reads the same
        // field this setter assigns, and init reloads the stored value with fallback true.
        sIsShowWindowsClientCommingView = isShowWindowsClientCommingView;
        mMMKV.getInstance().encode(IS_WINDOWS_CLIENT_COMMING, sIsShowWindowsClientCommingView);
    }
}

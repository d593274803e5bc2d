/*
 * Keeps one mail account's credentials, profile and feature flags in memory and mirrors them into
 * the shared mMMKV key-value store, with every per-account key prefixed by the account uuid and a
 * dot. An account is either created fresh from an email, where the uuid is the MD5 of that email,
 * and then written with save, or rebuilt from an existing uuid through loadAccount. delete removes
 * the account's keys and its entry in the comma-joined "accountUuids" list. Most setters write
 * through to the store at once, while save writes the core fields in one pass and assigns the
 * account number. The token, disk token, istoken flag and event list are static, so every Account
 * instance shares them.
 */
package net.cynefen.ares.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cynefen.ares.framework.constant.FreePersonalMailDomain;
import net.cynefen.ares.framework.mMMKV;
import net.cynefen.ares.framework.util.AESUtil;
import net.cynefen.ares.framework.util.Md5Utils;
import net.cynefen.ares.framework.util.Utility;

import org.apache.commons.lang3.StringUtils;

public class Account implements IAccount {
    /**
     * Set only by the two constructors that take a Context; save needs it to reach AccountManager
     * when numbering a new account.
     */
    private Context mContext;
    private String uuid;
    private String email;

    /**
     * Public handles to the "accountEmail" SharedPreferences file, reassigned on every call to
     * setDataList or getDataList rather than opened once.
     */
    public SharedPreferences sharedPreferencesAccount;
    public SharedPreferences.Editor editorAccount;

    /**
     * Starts as an empty string so save can encrypt it even when no password was ever set.
     */
    private String password = "";
    private String nickName;
    private String avatar;;
    private int mAccountNumber;
    private boolean isHideAccount = false;
    /**
     * Defaults to true here and in loadAccount; save does not write it, only setAuthenticated
     * does.
     */
    private boolean isAuthenticated = true;
    private boolean isImModule = false;
    private boolean isContactModule = false;
    private boolean isDiskModule = false;
    private boolean mailrecall;
    private boolean has_carddav = false;
    private boolean has_caldav = false;

    private boolean isChatNotify = true;
    private boolean isMailNotify = true;
    /**
     * Static, so one event list is shared by all Account instances; it stays null until setItems
     * is first called.
     */
    private static List<StructEvent> items;
    /**
     * Static token and disk token are shared by all instances and act as an in-memory cache of the
     * per-account "token" and "disktoken" keys.
     */
    public static String token = "";
    public static String disktoken = "";
    /**
     * Static Boolean read back by loadAccount and getIsToken; together with the server URL it
     * decides whether the contact module is on.
     */
    public static Boolean istoken = true;

    private String mCompany;
    private String mDep;
    private String mTitle;
    private String mServerUrl;
    private ServerConfig config;

    /**
     * The uuid followed by a dot, prepended to every per-account key, so the key for
     * "account_email" under uuid "ab12" is "ab12.account_email".
     */
    private String baseAccountKeyCharacter;
    /**
     * Single-letter tags that make up a tab order string; each letter stands for one main tab.
     */
    public static final char MailTAG = 'a';
    public static final char MessageTAG = 'm';
    public static final char ContactTAG = 'c';
    public static final char DiskTAG = 'd';
    public static final char SettingTAG = 's';
    public static final String IM_MODULE = "im_module";
    public static final String CONTACT_MODULE = "contact_module";
    public static final String DISK_MODULE = "disk_module";
    public static final String SERVER_URL = "server_url";
    public static final String SERVER_CONFIG = "server_config";
    public static final String MAIL_RECALL  = "mail_recall";
    public static final String IS_CARDDAV = "has_carddav";
    public static final String IS_CALDAV = "has_caldav";

    public static final String ACCOUNT_NICK_NAME = "account_nickName";
    private static final String ACCOUNT_IS_AUTHENTICATED = "account_is_authenticated";
    public static final String ACCOUNT_IS_HIDE_ACCOUNT = "account_is_hide_account";
    public static final String ACCOUNT_IS_RECEIVE_NEW_NOTIFY = "account_is_receive_new_notify";
    private static final String SHOW_SEND_MAIL_ERROR_HINT = "show_send_mail_error_hint";
    public static final String ACCOUNT_IS_NEW_CHAT_NOTIFY = "account_is_new_chat_notify";
    public static final String ACCOUNT_IS_NEW_MAIL_NOTIFY = "account_is_new_mail_notify";
    private static final String NO_35MAIL_PUSH_PROMPT = "no_35mail_push_prompt";
    public static final String ACCOUNT_COMPANY = "account_company";
    private static final String ACCOUNT_DEP = "account_dep";
    private static final String ACCOUNT_TITLE = "account_title";
    public static final String ACCOUNT_AVATAR = "account_avatar";
    public static final String ACCOUNT_EMAIL = "account_email";
    /**
     * Store key for the password, which is held there only in its AESUtil-encrypted form.
     */
    public static final String ACCOUNT_PASSWORD ="account_mc";
    public static final String ACCOUNT_NUMBER ="account_number";
    public static final String ACCOUNT_UUID = "account_uuid";
    /**
     * Unlike the keys above, this one is used without the uuid prefix, so the tab order is one
     * value for the whole store, not per account.
     */
    private static final String PREFERENCE_KEY_TAB_ORDER = "tab_order";

    /**
     * 异步群组最后一次数据修改的时间
     */
    public static final String ASYNC_GROUP_LAST_TIME = "async_group_last_time";
    /**
     * 声音播放是否通过扬声器外放
     */
    public static final String SOUND_PLAY_WITH_SPEAKER_PHONE_ON = "sound_play_with_speaker_phone_on";
    /**
     * windows客户端登录后是否开启提醒
     */
    public static final String WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE = "windows_client_logined_turn_on_notice";
    /**
     * 本地存储的会话消息时间
     */
    public static final String CONVERSATION_LAST_MSG_TIME = "conversation_last_mag_time";
    /**
     * 是否开启流量统计
     */
    public static final String ACCOUNT_IS_TRAFFIC_EXECUTED = "account_is_traffic_executed";
    /**
     * Full tab order before module filtering in getMainTabMenuShowOrder.
     */
    static final String DefaultOrder = "amdcs";

    /**
     * Key string passed to AESUtil.encrypt in save and AESUtil.decrypt in loadAccount; changing it
     * stops previously stored passwords from decrypting back to their original text.
     */
    public static final String LOCALKEYCODE = "%>NCTPmLD)f9a3F$a,>S8QBRgNdx{PtI0J%o_q&+B7v#|6]yr0Q}OD2r4513+hu<Fy733oa_Aq&gdtl)hC,0|v4zY<S^<B1.wV+zqA+>CAZ54O@c*h|7H9pT`3?l,=%_";

    /**
     * Holds only credentials: no Context, uuid or key prefix is set, so the store-backed setters
     * and save are not meant for an instance built this way.
     */
    public Account(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Writes a JSON array holding just this account's email under "accountemail", replacing any
     * list already stored there.
     */
    public void setDataList(Context mContext) {
        sharedPreferencesAccount = mContext.getSharedPreferences("accountEmail", mContext.MODE_PRIVATE);
        List<String> ava = new ArrayList<>();
        editorAccount = sharedPreferencesAccount.edit();

        ava.add(getEmail());
        if (ava.size() <= 0) {
            return;
        }
        Gson gson = new Gson();
        String jsonavatar = gson.toJson(ava);
        editorAccount.putString("accountemail", jsonavatar);
        // commit writes synchronously, so the value is on disk before the method returns.
        editorAccount.commit();
    }

    /**
     * Returns an empty list when nothing was stored; otherwise the JSON written by setDataList is
     * parsed back into strings.
     */
    public List<String> getDataList(Context mContext) {
        sharedPreferencesAccount = mContext.getSharedPreferences("accountEmail", mContext.MODE_PRIVATE);
        List<String> ava = new ArrayList<>();
        String jsonavatar = sharedPreferencesAccount.getString("accountemail", null);
        if (jsonavatar == null) {
            return ava;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<String> element type that erasure would
        // otherwise drop, so Gson builds a list of strings.
        ava = gson.fromJson(jsonavatar, new TypeToken<List<String>>(){}.getType());
        return ava;
    }

    /**
     * Rebuilds an account that already exists in the store: the uuid alone selects which keys
     * loadAccount reads, including the email.
     */
    public Account(Context context, String email, String uuid) {
        this.mContext = context;
        this.uuid = uuid;
        // The prefix must be in place before loadAccount, since every key it reads is built from
        // it.
        this.baseAccountKeyCharacter = this.getBaseKeyCharacter();
        this.loadAccount();
    }

    public Account(Context context, String email) {
        this.mContext = context;
         // Hashing the email gives the same uuid, and so the same stored keys, every time the same
         // address is added.
         this.uuid = Md5Utils.getMd5(email);
        this.baseAccountKeyCharacter = this.getBaseKeyCharacter();
         this.email = email;
        // -1 marks an account that has not been numbered; save's walk over existing numbers then
        // starts just below 0.
        this.mAccountNumber = -1;
      }

    public Account(Context context) {
    }

    /**
     * Returns the shared static list, or null if setItems has never run.
     */
    public List<StructEvent> getItems()
    {
        return items;
    }
    /**
     * Reuses the existing list object and refills it, so a list previously handed out by getItems
     * sees the new contents; a null value makes addAll throw.
     */
    public void setItems(List<StructEvent> value)
    {
        if (items == null)
        {
            items = new ArrayList<>();
        }
        else
        {
            items.clear();
        }
        items.addAll(value);
    }

    private String getBaseKeyCharacter() {
        return uuid + ".";
    }

    /**
     * Synchronized with save and delete, so on one instance a reload never interleaves with a
     * write or removal.
     */
    public synchronized void loadAccount() {
        mCompany = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_COMPANY, "");
        mDep = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_DEP, "");
        mTitle = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_TITLE, "");
        // Email defaults to null, not an empty string, when the account has no stored address.
        email = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_EMAIL, null);
            // The stored password is decrypted with the same key save used to encrypt it; a
            // missing key reaches decrypt as an empty string.
            password = AESUtil.decrypt(mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_PASSWORD, ""), LOCALKEYCODE);
        nickName = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_NICK_NAME, "");
        avatar = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + ACCOUNT_AVATAR, "");
        // An account without a stored number reads as 0, unlike the -1 set by the email
        // constructor.
        mAccountNumber = mMMKV.getInstance().decodeInt(baseAccountKeyCharacter + ACCOUNT_NUMBER, 0);
        isHideAccount = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_HIDE_ACCOUNT, false);
        isAuthenticated = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_AUTHENTICATED, true);
        isReceiveNewNotify = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_RECEIVE_NEW_NOTIFY, false);
        showSendMailErrorHint = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + SHOW_SEND_MAIL_ERROR_HINT, true);
        isChatNotify = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_NEW_CHAT_NOTIFY, true);
        isMailNotify = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_NEW_MAIL_NOTIFY, true);
        isNo35MailPushPrompt = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + NO_35MAIL_PUSH_PROMPT, true);

        isImModule = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + IM_MODULE, false);
        isDiskModule = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + DISK_MODULE, false);
        isContactModule = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + CONTACT_MODULE, false);
        mAsyncGroupLastTime = mMMKV.getInstance().decodeLong(baseAccountKeyCharacter + ASYNC_GROUP_LAST_TIME, 0L);
        isSoundPlayWithSpeakerphoneOn = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + SOUND_PLAY_WITH_SPEAKER_PHONE_ON, true);
        isWindowsClientLoginedTurnOnNotice = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE, false);
        mConversationLastMagTime = mMMKV.getInstance().decodeLong(baseAccountKeyCharacter + CONVERSATION_LAST_MSG_TIME, 0L);
        isTrafficExecuted = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + ACCOUNT_IS_TRAFFIC_EXECUTED, false);

        mServerUrl = mMMKV.getInstance().decodeString(baseAccountKeyCharacter +SERVER_URL, null);
        // The stored server config is parsed back from the JSON text written by save or setConfig;
        // the argument is null when the key is absent.
        config = ServerConfig.convertJsonToEntity(mMMKV.getInstance().decodeString(baseAccountKeyCharacter + SERVER_CONFIG, null));
        mailrecall = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter +MAIL_RECALL, false);
        has_carddav = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter +IS_CARDDAV, false);
        has_caldav = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter +IS_CALDAV, false);
        // Although the key is per-account, the value lands in the static istoken, so the last
        // loaded account's flag is what every instance sees.
        istoken = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + "istoken", true);

        // The contact and IM flags just read are overridden here by values derived from the server
        // URL, istoken and config, and the setters write the derived values back. For example, a
        // non-blank URL with istoken false turns contacts off.
        if (StringUtils.isNotBlank(mServerUrl)) {
            if (istoken == true) {
                setContactModule(true);
            } else {
                setContactModule(false);
            }
        } else {
            setContactModule(false);
        }
        // IM is on only when the config has an MQTT section with a non-blank host; a missing
        // config or MQTT section turns it off.
        if (config != null) {
            if (config.getMqtt() != null && StringUtils.isNotBlank(config.getMqtt().getHost())) {
                setImModule(true);
            } else {
                setImModule(false);
            }
        } else {
            setImModule(false);
        }
     }

    /**
     * Registers the account on first save, assigning its number, then writes the core fields; the
     * notification, sound and timestamp values are not written here because their setters persist
     * them directly.
     */
    public synchronized void save() {
        // A plain substring test on the comma-joined uuid list; an account already listed skips
        // numbering and keeps its number.
        if (!mMMKV.getInstance().decodeString("accountUuids", "").contains(uuid)) {
            List<Account> accounts = AccountManager.getInstance(mContext).getAccounts();
            int[] accountNumbers = new int[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                accountNumbers[i] = accounts.get(i).getAccountNumber();
            }
            // Walks the sorted numbers while they stay contiguous from the current value. With
            // mAccountNumber -1 and existing numbers 0, 1, 3: 0 and 1 are taken in turn, 3 is
            // greater than 2 so the loop stops, and the increment below yields 2. With no existing
            // accounts the result is 0.
            Arrays.sort(accountNumbers);
            for (int accountNumber : accountNumbers) {
                if (accountNumber > (this.mAccountNumber + 1)) {
                    break;
                }
                this.mAccountNumber = accountNumber;
            }
            mAccountNumber++;

            String str = mMMKV.getInstance().decodeString("accountUuids", "");
            // Adds a comma only when the list is non-empty, so "" becomes "u1" and "u1" becomes
            // "u1,u2".
            String result = str + (str.length() != 0 ? "," : "") + uuid;
            mMMKV.getInstance().encode("accountUuids", result);
        }

        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_EMAIL, email);
            // The password is stored encrypted with LOCALKEYCODE; loadAccount reverses this.
            mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_PASSWORD, AESUtil.encrypt(password, LOCALKEYCODE));
        // Falls back to the part of the email before the domain, and unlike getNickName this
        // fallback is persisted.
        if (StringUtils.isEmpty(nickName)) {
            nickName = net.cynefen.ares.framework.util.StringUtils.getEmailPrefix(email);
        }
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_NICK_NAME, nickName);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_AVATAR, avatar);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_NUMBER, mAccountNumber);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_IS_HIDE_ACCOUNT, isHideAccount);

        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_COMPANY, mCompany);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_DEP, mDep);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_TITLE, mTitle);

        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.SERVER_URL, mServerUrl);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.IM_MODULE, isImModule);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.CONTACT_MODULE, isContactModule);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.DISK_MODULE, isDiskModule);
        mMMKV.getInstance().encode(baseAccountKeyCharacter + "istoken", istoken);

        // A null config leaves any earlier stored config untouched rather than erasing it.
        if (config != null) {
            mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.SERVER_CONFIG, config.toString());
        }
    }

    /**
     * Empties the whole store, not just this account's keys, so every account, the uuid list and
     * the tab order are gone; the memory cache is then cleared and the store synced.
     */
    protected synchronized void deleteall() {
        mMMKV.getInstance().clearAll();
        mMMKV.getInstance().clearMemoryCache();
        mMMKV.getInstance().sync();
    }

    protected synchronized void delete() {
        // Clear preferences
        String str = mMMKV.getInstance().decodeString("accountUuids", "");
        // Splits the joined list and keeps every uuid except this one, so "u1,u2,u3" for uuid u2
        // becomes "u1,u3".
        String[] uuids = str.split(",");
        List<Object> newUuids = new ArrayList<>(uuids.length);
        for (String accountUuid : uuids) {
            if (!accountUuid.equals(uuid)) {
                newUuids.add(accountUuid);
            }
        }

        // The list is rewritten only when this uuid was actually found and removed.
        if (newUuids.size() < uuids.length) {
            String accountUuids = Utility.combine(newUuids.toArray(), ',');
            mMMKV.getInstance().encode("accountUuids", accountUuids);
        }
        // Removes every key written under this account's prefix, including ones set only by
        // setters, such as the notification flags and timestamps; each removal is committed on its
        // own.
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_COMPANY).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_DEP).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_TITLE).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_EMAIL).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_PASSWORD).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_NICK_NAME).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_AVATAR).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_NUMBER).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_HIDE_ACCOUNT).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_AUTHENTICATED).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_RECEIVE_NEW_NOTIFY).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + SHOW_SEND_MAIL_ERROR_HINT).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_NEW_CHAT_NOTIFY).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_NEW_MAIL_NOTIFY).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + NO_35MAIL_PUSH_PROMPT).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + IM_MODULE).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + DISK_MODULE).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + CONTACT_MODULE).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ASYNC_GROUP_LAST_TIME).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + SOUND_PLAY_WITH_SPEAKER_PHONE_ON).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + CONVERSATION_LAST_MSG_TIME).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + ACCOUNT_IS_TRAFFIC_EXECUTED).commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "server_url").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "server_config").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "mail_recall").commit();
        // Token keys are never written by save but are set by setToken and setdiskToken, so they
        // are cleared here too.
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "disktoken").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "token").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "has_carddav").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "has_caldav").commit();
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "istoken").commit();

        // Also resets the shared ServerConfig instance, then syncs the store once all removals are
        // done.
        ServerConfig.getInstance().getCleanData();
        mMMKV.getInstance().sync();
    }

    @Override
    public String getUuid() {
        return uuid;
    }


    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    @Override
    public String getEmail() {
        return email;
    }


    @Override
    public void setEmail(String email) {
        this.email = email;
    }


    @Override
    public String getPassword() {
        return password;
    }


    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * -1 for an email-constructed account not yet saved, 0 for a loaded account with no stored
     * number, otherwise the value assigned by save.
     */
    public int getAccountNumber() {
        return mAccountNumber;
    }

    public boolean isHideAccount() {
        return isHideAccount;
    }

    /**
     * Changes only the field; the value reaches the store when save runs.
     */
    public void setHideAccount(boolean hideAccount) {
        this.isHideAccount = hideAccount;
    }

    public boolean isImModule() {
        return isImModule;
    }

    /**
     * Writes through at once; loadAccount and setConfig call it with the value derived from the
     * config.
     */
    public void setImModule(boolean value) {
        isImModule = value;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.IM_MODULE, value);
    }

    public boolean isContactModule() {
        return isContactModule;
    }

    public void setContactModule(boolean value) {
        isContactModule = value;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.CONTACT_MODULE, value);
    }

    public boolean isIsDiskModule()
    {
        return isDiskModule;
    }
    /**
     * Only the exact string "1" enables the disk module; any other string disables it and a null
     * value throws.
     */
    public void setIsDiskModule(String value)
    {
        isDiskModule = value.equals("1");
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.DISK_MODULE, isDiskModule);
    }
    public boolean isMailrecall()
    {
        return mailrecall;
    }
    /**
     * Same "1"-means-true rule as setIsDiskModule, persisted under the mail recall key.
     */
    public void setMailrecall(String value)
    {
        mailrecall = value.equals("1");
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.MAIL_RECALL, mailrecall);
    }
    public boolean isHas_carddav()
    {
        return has_carddav;
    }
    public void setHas_carddav(String value)
    {
        has_carddav = value.equals("1");
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.IS_CARDDAV, has_carddav);
    }
    public boolean isHas_caldav()
    {
        return has_caldav;
    }
    /**
     * Only the exact string "0" turns CalDAV off; any other string turns it on.
     */
    public void setHas_caldav(String value)
    {
        has_caldav = !value.equals("0");
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.IS_CALDAV, has_caldav);
    }
    @Override
    public String getNickName() {
        // When no nickname is set, the email prefix is cached in the field but not written to the
        // store.
        if (StringUtils.isEmpty(nickName)) {
            nickName = net.cynefen.ares.framework.util.StringUtils.getEmailPrefix(email);
        }
        return nickName;
    }

    @Override
    public void setNickName(String nickName) {
        this.nickName = nickName;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_NICK_NAME, nickName);
    }

    @Override
    public String getAvatar() {
        // A non-blank stored avatar is returned with "_small" appended, so "pic/42" becomes
        // "pic/42_small"; a blank one gives null.
        if (!StringUtils.isBlank(avatar)) {
            return avatar + "_small";
        } else {
            return null;
        }
    }

    @Override
    public void setAvatar(String value) {
        this.avatar = value;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_AVATAR, avatar);
    }

    public ServerConfig getConfig() {
        // Falls back to parsing the stored JSON with fastjson only while the field is null, so a
        // config loaded once is reused.
        if (config == null)
        {
            config = JSON.parseObject(mMMKV.getInstance().decodeString(baseAccountKeyCharacter + SERVER_CONFIG, null), ServerConfig.class);
        }
        return config;
    }

    /**
     * Stores the new config, then rederives the contact and IM flags the same way loadAccount
     * does; because the contact flag reads mServerUrl and istoken at this moment, they should be
     * set before this call.
     */
    public void setConfig(ServerConfig config) {
        this.config = config;
        if (config != null) {
            mMMKV.getInstance().encode(baseAccountKeyCharacter + SERVER_CONFIG, config.toString());
        }
        if (StringUtils.isNotBlank(mServerUrl)) {
            if (istoken == true) {
                setContactModule(true);
            } else {
                setContactModule(false);
            }
        } else {
            setContactModule(false);
        }
        if (config != null) {
            if (config.getMqtt() != null && StringUtils.isNotBlank(config.getMqtt().getHost())) {
                setImModule(true);
            } else {
                setImModule(false);
            }
        } else {
            setImModule(false);
        }
    }


    public String getmServerUrl() {

        // Reads the store only while the field is null; a null result is passed back as the
        // default.
        if (mServerUrl == null) {
           mServerUrl = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + SERVER_URL, mServerUrl);
        }
        return mServerUrl;
    }
    public void setmServerUrl(String url) {
        this.mServerUrl = url;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + SERVER_URL, url);
     }

        public Boolean getIsToken() {

        // Reads the per-account key into the static field only when it is null, defaulting to
        // true.
        if (istoken == null) {
            istoken = mMMKV.getInstance().decodeBool(baseAccountKeyCharacter + "istoken", true);
        }
        return istoken;
    }
    public void setIsToken(Boolean url) {
        this.istoken = url;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + "istoken", url);
    }

    public String getToken(String value) {
        // Reads the store only while the shared static token is blank, so once filled, the same
        // value is returned to every instance until deleteToken or setToken changes it.
        if (StringUtils.isBlank(token)) {
            token = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + "token", "");
        }
        return token;
    }
    public void setToken(String utoken) {
        token = utoken;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + "token", token);
    }

    public String getdiskToken(String value) {
        if (StringUtils.isBlank(disktoken)) {
            disktoken = mMMKV.getInstance().decodeString(baseAccountKeyCharacter + "disktoken", "");
        }
        return disktoken;
    }
    public void setdiskToken(String utoken) {
        // Updates the shared static field and this account's stored key together.
        disktoken = utoken;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + "disktoken", disktoken);
    }
    public void cleanDiskToken() {
        // Only the stored key is emptied; the static disktoken keeps its value, and getdiskToken
        // returns it while it is non-blank.
        mMMKV.getInstance().encode(baseAccountKeyCharacter + "disktoken", "");
    }
    /**
     * Removes the stored key and empties the static token field.
     */
    public void deleteToken() {
        token = "";
        mMMKV.getInstance().remove(baseAccountKeyCharacter + "token").commit();
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String mCompany) {
        this.mCompany = mCompany;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_COMPANY, this.mCompany);
    }

    public String getDep() {
        return mDep;
    }

    public void setDep(String mDep) {
        this.mDep = mDep;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_DEP, this.mDep);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_TITLE, this.mTitle);
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setAuthenticated(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_IS_AUTHENTICATED, this.isAuthenticated);
    }

    /**
     * 是否接收新邮件通知
     */
    private boolean isReceiveNewNotify;
    /**
     * 发送邮件失败时是否显示提醒
     */
    private boolean showSendMailErrorHint;
    /**
     * 非35邮箱提醒
     */
    private boolean isNo35MailPushPrompt = true;
    /**
     * 异步群组最后一次数据修改的时间
     */
    private long mAsyncGroupLastTime;
    /**
     * 声音播放是否通过扬声器外放
     */
    private boolean isSoundPlayWithSpeakerphoneOn = true;
    /**
     * windows客户端登录后是否开启提醒
     */
    private boolean isWindowsClientLoginedTurnOnNotice;
    /**
     * Stored as a long under CONVERSATION_LAST_MSG_TIME and read back by loadAccount with 0 as the
     * default.
     */
    private long mConversationLastMagTime;

    private boolean isTrafficExecuted;

    /**
     * 是否接收新邮件通知
     */
    public boolean isReceiveNewNotify() {
        // Not a plain getter: each call rederives the flag from the push API host in the config
        // and writes it to the store, so a value set through setReceiveNewNotify is overwritten on
        // the next read.
        if (config != null) {
            if (config.getPushApi() != null && StringUtils.isNotBlank(config.getPushApi().getHost())) {
                setReceiveNewNotify(true);
            } else {
                setReceiveNewNotify(false);
            }
        } else {
            setReceiveNewNotify(false);
        }
        return isReceiveNewNotify;
    }

    /**
     * 设置是否接收新邮件通知
     */
    public void setReceiveNewNotify(boolean isReceiveNewNotify) {
        // Writes through at once; isReceiveNewNotify also calls it on every read.
        this.isReceiveNewNotify = isReceiveNewNotify;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_IS_RECEIVE_NEW_NOTIFY, this.isReceiveNewNotify);
    }

    /**
     * 发送邮件失败时是否显示提醒
     */
    public boolean showSendMailErrorHint() {
        return showSendMailErrorHint;
    }

    /**
     * 设置是否显示发送提醒
     */
    public void setShowSendMailErrorHint(boolean showSendMailErrorHint) {
        this.showSendMailErrorHint = showSendMailErrorHint;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.SHOW_SEND_MAIL_ERROR_HINT, this.showSendMailErrorHint);
    }

    public boolean isChatNotify() {
        return isChatNotify;
    }

    public void setChatNotify(boolean isChatNotify) {
        this.isChatNotify = isChatNotify;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_IS_NEW_CHAT_NOTIFY, this.isChatNotify);
    }

    public boolean isMailNotify() {
        return isMailNotify;
    }

    public void setMailNotify(boolean isMailNotify) {
        this.isMailNotify = isMailNotify;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.ACCOUNT_IS_NEW_MAIL_NOTIFY, this.isMailNotify);
    }

    public boolean isSoundPlayWithSpeakerphoneOn() {
        return isSoundPlayWithSpeakerphoneOn;
    }

    public void setSoundPlayWithSpeakerphoneOn(boolean soundPlayWithSpeakerphoneOn) {
        this.isSoundPlayWithSpeakerphoneOn = soundPlayWithSpeakerphoneOn;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + SOUND_PLAY_WITH_SPEAKER_PHONE_ON, this.isSoundPlayWithSpeakerphoneOn);
    }

    public boolean isWindowsClientLoginedTurnOnNotice() {
        return isWindowsClientLoginedTurnOnNotice;
    }

    public void setWindowsClientLoginedTurnOnNotice(boolean windowsClientLoginedTurnOnNotice) {
        this.isWindowsClientLoginedTurnOnNotice = windowsClientLoginedTurnOnNotice;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE, this.isWindowsClientLoginedTurnOnNotice);
    }

    public boolean isNo35MailPushPrompt() {
        return isNo35MailPushPrompt;
    }

    public void setNo35MailPushPrompt(boolean no35MailPushPrompt) {
        this.isNo35MailPushPrompt = no35MailPushPrompt;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + Account.NO_35MAIL_PUSH_PROMPT, this.isNo35MailPushPrompt);
    }


    public long getAsyncGroupLastTime() {
        return mAsyncGroupLastTime;
    }

    /**
     * Writes the new time to the store before returning, so a later loadAccount sees it.
     */
    public void setAsyncGroupLastTime(long asyncGroupLastTime) {
        mAsyncGroupLastTime = asyncGroupLastTime;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + ASYNC_GROUP_LAST_TIME, asyncGroupLastTime);
    }

    public void setConversationLastMagTime(long conversationLastMagTime) {
        mConversationLastMagTime = conversationLastMagTime;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + CONVERSATION_LAST_MSG_TIME, this.mConversationLastMagTime);
    }

    public long getConversationLastMagTime() {
        return mConversationLastMagTime;
    }


    public boolean isTrafficExecuted() {
        return isTrafficExecuted;
    }

    public void setTrafficExecuted(boolean trafficExecuted) {
        this.isTrafficExecuted = trafficExecuted;
        mMMKV.getInstance().encode(baseAccountKeyCharacter + ACCOUNT_IS_TRAFFIC_EXECUTED, this.isTrafficExecuted);
    }


    public boolean isFreePersonalMailAccount() {
        // Delegates the domain check on the current email to FreePersonalMailDomain.
        return FreePersonalMailDomain.in(getEmail());
    }


    public String getMainTabMenuShowOrder() {
        // A saved order is returned as stored, without filtering by module flags; filtering
        // applies only to the default.
        String lastTabOrder = mMMKV.getInstance().decodeString(PREFERENCE_KEY_TAB_ORDER);
        if (StringUtils.isEmpty(lastTabOrder)) {
            lastTabOrder = DefaultOrder;
            // Removes the tab letter of each disabled module from the default. For example, with
            // IM and disk off but contacts on, "amdcs" loses 'm' and 'd' and becomes "acs".
            if (!isImModule)
                lastTabOrder = lastTabOrder.replace(MessageTAG + "", "");
            if (!isContactModule && lastTabOrder.contains(ContactTAG + ""))
                lastTabOrder = lastTabOrder.replace(ContactTAG + "", "");
            if (!isDiskModule && lastTabOrder.contains(DiskTAG + ""))
                lastTabOrder = lastTabOrder.replace(DiskTAG + "", "");
        }
        return lastTabOrder;
    }

    /**
     * Stores the order string as given under the unprefixed key, so it applies to every account on
     * the device.
     */
    public void saveMainTabMenuShowOrder(String order) {
        mMMKV.getInstance().encode(PREFERENCE_KEY_TAB_ORDER, order);
    }
}

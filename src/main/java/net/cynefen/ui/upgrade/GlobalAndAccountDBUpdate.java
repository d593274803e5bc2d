/*
 * Moves settings out of an old SQLite key/value database named preferences_storage into new-style
 * key/value maps, and runs once per stored update version. doUpdateAccountDB creates the three
 * working maps, reads every row through readAndParseOldAllKeyValue, and hands each row to
 * parseValues. parseValues sends each row to one of three places: keys with a 32-character prefix
 * before the first dot go to the per-account map, dot-free keys naming account uuids go to the
 * uuid map, and other dot-free keys go to parseGlobaValues for the global map.
 * changeOld2NewAccount then renames the account keys and copies the uuid entries unchanged, and
 * all of it is merged into newGlobalMaps. The private readers depend on maps that only
 * doUpdateAccountDB creates, so they must run inside it.
 */
package net.cynefen.ui.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.RemoteStore;
import com.tencent.mars.xlog.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.AESUtil;
import net.cynefen.ares.framework.util.Base64Utils;
import net.cynefen.ares.framework.util.Utility;
import net.cynefen.ares.mail.model.MailAccount;

import org.apache.commons.lang3.StringUtils;

public class GlobalAndAccountDBUpdate {

    private static GlobalAndAccountDBUpdate instance;

    private static final String TAG = GlobalAndAccountDBUpdate.class.getSimpleName();

    private static String OLD_DB_NAME = "preferences_storage";

    private static String DB_NAME = "preferences_storage.mc";

    private static final int ACCOUNT_DB_UPDATE_VERSION = 1;

    private Context mContext;

    private Map<String, String> oldAccountMaps;

    private Map<String, String> newGlobalMaps;

    private Map<String, String> oldAccountUidMaps;

    /**
     * Lazy, synchronized singleton. The context from the first call is kept, and contexts passed
     * on later calls are ignored.
     */
    public static synchronized GlobalAndAccountDBUpdate getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalAndAccountDBUpdate(context);
        }
        return instance;
    }

    public GlobalAndAccountDBUpdate(Context context) {
        this.mContext = context;
    }

    public void doUpdateAccountDB() {
        // The existence check comes before openOrCreateDatabase, which would otherwise create an
        // empty old database on devices that never had one.
        if (mContext.getDatabasePath(OLD_DB_NAME).exists()) {
            if (GlobalPreferences.getAccountUpdateVersion() < ACCOUNT_DB_UPDATE_VERSION) {
                Log.i(TAG, "执行升级。。。");
                SQLiteDatabase oldDB = mContext.openOrCreateDatabase(OLD_DB_NAME, Context.MODE_PRIVATE, null);
                oldAccountMaps = new HashMap<>();
                oldAccountUidMaps = new HashMap<>();
                newGlobalMaps = new HashMap<>();
                readAndParseOldAllKeyValue(oldDB);
                newGlobalMaps.putAll(changeOld2NewAccount());
                GlobalPreferences.init(mContext);
            }
            // The version is recorded whenever the old database exists, even if the migration was
            // skipped. So a later call with version 1 stored does nothing, while the no-database
            // branch stores no version at all.
            GlobalPreferences.setAccountUpdateVersion(ACCOUNT_DB_UPDATE_VERSION);
        } else {
            Log.i(TAG, "不存在存在老数据库。。。");
        }
    }


    private void readAndParseOldAllKeyValue(SQLiteDatabase oldDB) {
        Cursor cursor = null;
        try {
            // The table shares the database's name. All columns are read, and the loop relies on
            // column 0 holding the key and column 1 the value.
            cursor = oldDB.query(OLD_DB_NAME, null, null, null, null, null, null);
            //遍历Cursor对象，取出每条纪录的值
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                parseValues(key, value);
            }
        } finally {
            // Only the cursor is closed here, even if parsing throws part way through.
            Utility.closeQuietly(cursor);
        }

    }

    private void parseValues(String key, String value) {
        int accountNumberIndex = key.indexOf(".");
        if (accountNumberIndex != -1) {
            //账户
            //获取key的头
            String addressMD5 = key.substring(0, accountNumberIndex);
            // Dotted keys whose prefix is not exactly 32 characters are dropped without trace. For
            // example, "abc.email.0" is ignored.
            if (addressMD5.length() == 32) {
                oldAccountMaps.put(key, value);
            }
        } else {
            // Only dot-free keys reach this branch, so a dotted key containing accountUuids has
            // already been handled above. These entries later keep their original keys.
            if (key.contains("accountUuids") || key.contains("defaultAccountUuid")) {
                oldAccountUidMaps.put(key, value);
            } else {
                parseGlobaValues(key, value);
            }

        }

    }

    /**
     * Each old account key ending is matched against a fixed list of suffixes. A matching key is
     * rewritten as its prefix, a dot, and a new name, and keys with no matching suffix are not
     * carried over.
     */
    private Map changeOld2NewAccount() {
        Map newAccountMaps = new HashMap<>();
        for (Map.Entry<String, String> entry : oldAccountMaps.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // parseValues stored only keys that contain a dot, so indexOf cannot be -1 here. For
            // example, "<32 chars>.email.0" becomes "<32 chars>.account_email".
            String newKeyHeader = key.substring(0, key.indexOf(".")) + ".";
            if (key.endsWith(".email.0")) {
                newAccountMaps.put(newKeyHeader + "account_email", value);
            } else if (key.endsWith(".name.0")) {
                newAccountMaps.put(newKeyHeader + "account_nickName", value);
            } else if (key.endsWith(".userHeadPath.0")) {
                newAccountMaps.put(newKeyHeader + "account_avatar", value);
            } else if (key.endsWith(".companyName")) {
                newAccountMaps.put(newKeyHeader + "account_company", value);
            } else if (key.endsWith(".storeUri")) {
                //imap stroe uri
                String decodeString = null;
                try {
                    // The stored value is the Base64 text of a store URI. The bytes are turned
                    // into a String with the platform default charset.
                    byte[] bytes = Base64Utils.decode(value);
                    decodeString = new String(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ServerSettings serverSettings = RemoteStore.decodeStoreUri(decodeString);
                newAccountMaps.put(newKeyHeader + "mail_imap_server", serverSettings.host);
                newAccountMaps.put(newKeyHeader + "mail_imap_port", serverSettings.port);
                newAccountMaps.put(newKeyHeader + "mail_imap_user", serverSettings.username);
                // The IMAP password is stored only in AES-encrypted form under account_mc. The
                // SMTP branch below writes no password.
                String passWd = AESUtil.encrypt(serverSettings.password, "AES_KEY_PLACEHOLDER");
                newAccountMaps.put(newKeyHeader + "account_mc", passWd);
                // Only these three connection security values produce a mail_imap_security entry.
                // Any other value leaves the key unset.
                switch (serverSettings.connectionSecurity) {
                    case NONE:
                        newAccountMaps.put(newKeyHeader + "mail_imap_security", MailAccount.Security.NONE.getValue());
                        break;
                    case SSL_TLS_REQUIRED:
                        newAccountMaps.put(newKeyHeader + "mail_imap_security", MailAccount.Security.SSL.getValue());
                        break;
                    case STARTTLS_REQUIRED:
                        newAccountMaps.put(newKeyHeader + "mail_imap_security", MailAccount.Security.STARTTLS.getValue());
                        break;
                }

            } else if (key.endsWith(".transportUri")) {
                //smtp transport
                //smtp转换
                String decodeString = null;
                try {
                    byte[] bytes = Base64Utils.decode(value);
                    decodeString = new String(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ServerSettings serverSettings = Transport.decodeTransportUri(decodeString);
                newAccountMaps.put(newKeyHeader + "mail_smtp_server", serverSettings.host);
                newAccountMaps.put(newKeyHeader + "mail_smtp_port", serverSettings.port);
                newAccountMaps.put(newKeyHeader + "mail_smtp_user", serverSettings.username);
                switch (serverSettings.connectionSecurity) {
                    case NONE:
                        newAccountMaps.put(newKeyHeader + "mail_smtp_security", MailAccount.Security.NONE.getValue());
                        break;
                    case SSL_TLS_REQUIRED:
                        newAccountMaps.put(newKeyHeader + "mail_smtp_security", MailAccount.Security.SSL.getValue());
                        break;
                    case STARTTLS_REQUIRED:
                        newAccountMaps.put(newKeyHeader + "mail_smtp_security", MailAccount.Security.STARTTLS.getValue());
                        break;
                }
            } else if (key.endsWith(".inboxFolderName")) {
                newAccountMaps.put(newKeyHeader + "mail_inbox_folder", value);
            } else if (key.endsWith(".sentFolderName")) {
                newAccountMaps.put(newKeyHeader + "mail_sent_folder", value);
            } else if (key.endsWith(".draftsFolderName")) {
                newAccountMaps.put(newKeyHeader + "mail_draft_folder", value);
            } else if (key.endsWith(".trashFolderName")) {
                newAccountMaps.put(newKeyHeader + "mail_trash_folder", value);
            } else if (key.endsWith(".spamFolderName")) {
                newAccountMaps.put(newKeyHeader + "mail_spam_folder", value);
            } else if (key.endsWith(".signature.0")) {
                newAccountMaps.put(newKeyHeader + "mail_signature", value);
            } else if (key.endsWith(".alwaysBcc")) {
                // Any non-blank old value, whatever its text, becomes "true". An empty,
                // whitespace-only or null value becomes "false".
                newAccountMaps.put(newKeyHeader + "mail_is_bcc_self", StringUtils.isBlank(value) ? "false" : "true");
            } else if (key.endsWith(".accountNumber")) {
                newAccountMaps.put(newKeyHeader + "account_number", value);
            } else if (key.endsWith(".isHideAccount")) {
                newAccountMaps.put(newKeyHeader + "account_is_hide_account", value);
            } else if (key.endsWith(".isNewMsgNotifation")) {
                newAccountMaps.put(newKeyHeader + "account_is_new_chat_notify", value);
            } else if (key.endsWith(".isNewMailNotifation")) {
                newAccountMaps.put(newKeyHeader + "account_is_new_mail_notify", value);
            }
        }
        // Uuid keys contain no dot and every renamed account key does, so these copies can never
        // overwrite an account entry.
        for (Map.Entry entry : oldAccountUidMaps.entrySet()) {
            newAccountMaps.put(entry.getKey(), entry.getValue());
        }
        return newAccountMaps;
    }

    /**
     * Returns the password part of a URI's user info, or null when there is none. "user:pass"
     * gives "pass", and "TYPE:user:pass" gives "pass" unless the type is EXTERNAL. Inputs that end
     * in ":" or have any other part count give null. An unknown type name makes AuthType.valueOf
     * throw IllegalArgumentException.
     */
    public static String getUserPassword(URI uri) {
        String userPassword = null;
        if (uri.getUserInfo() != null) {
            try {
                String userInfo = uri.getUserInfo();
                String[] userInfoParts = userInfo.split(":");
                // This test has to come first, because split drops trailing empty strings.
                // "TYPE:user:" splits into two parts and would otherwise be read as user "TYPE"
                // with password "user".
                if (userInfo.endsWith(":")) {
                    AuthType authType = AuthType.valueOf(userInfoParts[0]);
                    String username = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else if (userInfoParts.length == 2) {
                    AuthType authType = AuthType.PLAIN;
                    String username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                    userPassword = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else if (userInfoParts.length == 3) {
                    AuthType authType = AuthType.valueOf(userInfoParts[0]);
                    String username = URLDecoder.decode(userInfoParts[1], "UTF-8");

                    if (AuthType.EXTERNAL == authType) {
                        URLDecoder.decode(userInfoParts[2], "UTF-8");
                    } else {
                        userPassword = URLDecoder.decode(userInfoParts[2], "UTF-8");
                    }
                }

            } catch (UnsupportedEncodingException enc) {
                // This shouldn't happen since the encoding is hardcoded to UTF-8
                throw new IllegalArgumentException("Couldn't urldecode username or password.", enc);
            }
        }
        return userPassword;
    }

    private void parseGlobaValues(String key, String value) {

        // Only these five global keys are carried over under their new names. Every other dot-free
        // key is dropped.
        if (key.equals("notifySwitch")) {
            newGlobalMaps.put("is_mail_notify", value);
        } else if (key.equals("topMsgNotify")) {
            newGlobalMaps.put("is_chat_notify", value);
        } else if (key.equals("notifyRingSwitch")) {
            newGlobalMaps.put("is_notify_sound", value);
        } else if (key.equals("selectNotifyRingtone")) {
            newGlobalMaps.put("select_notify_ringtone", value);
        } else if (key.equals("selectNotifyRingtoneName")) {
            newGlobalMaps.put("select_notify_ringtone_name", value);
        }
    }
}

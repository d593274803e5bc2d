/*
 * Implements a mail account on top of an Account object plus values kept in the mMMKV key-value
 * store. Identity, credentials, token, server config and the authenticated and contact-module
 * switches are read from and written to the Account straight away. Server URL, server, folder,
 * bcc-self and signature settings are loaded from the store once in the constructor, and the
 * setters change only the fields. They are written back together, followed by Account.save(), when
 * save() is called. The server URL is also mirrored to the Account when set. The sync sizes and
 * refresh interval are fixed constants.
 */
package net.cynefen.ares.mail.model;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.framework.mMMKV;

/**
 * 邮箱账户类
 *
 * @see mMMKV
 */
public class MailAccountBean implements MailAccount {

    /*bean里暂时需要存储的字段*/

    private static final long AUTO_REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * The fixed window sizes are returned unchanged by getMoreWindowSize and getRefreshWindowSize;
     * no setter or stored key changes them.
     */
    private static final int MORE_WINDOW_SIZE = 20;

    private static final int REFRESH_WINDOW_SIZE = 20;

    private static final int PREVIEW_SIZE = 100;

    private static final String EMPTY_STRING = "";

    /**
     * Boxed zero is passed as the default when reading the security keys, so a missing key parses
     * to Security.NONE.
     */
    private static final Integer EMPTY_INTEGER = new Integer(0);

    /**
     * The key names carry no account id, so every instance reads and writes the same stored
     * entries, and the last one saved wins.
     */
    public static final String KEY_SERVERURL_SERVER = "mail_serverurl_server";

    public static final String KEY_IMAP_SERVER = "mail_imap_server";

    public static final String KEY_IMAP_USER = "mail_imap_user";

    public static final String KEY_IMAP_PORT = "mail_imap_port";

    public static final String KEY_IMAP_SECURITY = "mail_imap_security";

    public static final String KEY_SMTP_SERVER = "mail_smtp_server";

    public static final String KEY_SMTP_USER = "mail_smtp_user";

    public static final String KEY_SMTP_PORT = "mail_smtp_port";

    public static final String KEY_SMTP_SECURITY = "mail_smtp_security";

    public static final String KEY_INBOX_FOLDER = "mail_inbox_folder";

    public static final String KEY_OUTBOX_FOLDER = "mail_outbox_folder";

    public static final String KEY_SENT_FOLDER = "mail_sent_folder";

    public static final String KEY_DRAFT_FOLDER = "mail_draft_folder";

    public static final String KEY_TRASH_FOLDER = "mail_trash_folder";

    public static final String KEY_SPAM_FOLDER = "mail_spam_folder";

    public static final String KEY_IS_BCC_SELF = "mail_is_bcc_self";

    public static final String KEY_SIGNATURE = "mail_signature";

    /**
     * Must be non-null: the delegating getters and setters, setServerUrl and save() all call into
     * it without a check.
     */
    private Account mAccount;

    /**
     * Loaded from KEY_SERVERURL_SERVER; setServerUrl keeps this field and the Account copy in
     * step.
     */
    private String mServerUrl;

    private String mImapServer;

    private String mImapUser;

    private int mImapPort;

    private Security mImapSecurity;

    private String mSmtpServer;

    private String mSmtpUser;

    private int mSmtpPort;

    private Security mSmtpSecurity;

    private String mInboxFolder;

    private String mOutboxFolder;

    private String mSentFolder;

    private String mDraftFolder;

    private String mTrashFolder;

    private String mSpamFolder;

    private boolean mIsBccSelf;

    private String mSignature;

    @Override
    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * The Account copy changes at once, but the stored key changes only on the next save().
     */
    @Override
    public void setServerUrl(String mServerUrl) {
        this.mServerUrl = mServerUrl;
        mAccount.setmServerUrl(mServerUrl);
    }

    /**
     * Each field takes its last saved value, or an empty string, port 0, Security.NONE or false
     * where a key was never written.
     */
    public MailAccountBean(Account mAccount) {
        this.mAccount = mAccount;
        mServerUrl = mMMKV.getInstance().decodeString(KEY_SERVERURL_SERVER, EMPTY_STRING);
        mImapServer = mMMKV.getInstance().decodeString(KEY_IMAP_SERVER, EMPTY_STRING);
        mImapUser = mMMKV.getInstance().decodeString(KEY_IMAP_USER, EMPTY_STRING);
        // The fallback is the field itself, which is still 0 here because no assignment to it has
        // run yet; mIsBccSelf below likewise falls back to false.
        mImapPort = mMMKV.getInstance().decodeInt(KEY_IMAP_PORT, mImapPort);
        mImapSecurity = Security.parseValue(mMMKV.getInstance().decodeInt(KEY_IMAP_SECURITY, EMPTY_INTEGER));
        mSmtpServer = mMMKV.getInstance().decodeString(KEY_SMTP_SERVER, EMPTY_STRING);
        mSmtpUser = mMMKV.getInstance().decodeString(KEY_SMTP_USER, EMPTY_STRING);
        mSmtpPort = mMMKV.getInstance().decodeInt(KEY_SMTP_PORT, mSmtpPort);
        mSmtpSecurity = Security.parseValue(mMMKV.getInstance().decodeInt(KEY_SMTP_SECURITY, EMPTY_INTEGER));
        mInboxFolder = mMMKV.getInstance().decodeString(KEY_INBOX_FOLDER, EMPTY_STRING);
        mOutboxFolder = mMMKV.getInstance().decodeString(KEY_OUTBOX_FOLDER, EMPTY_STRING);
        mSentFolder = mMMKV.getInstance().decodeString(KEY_SENT_FOLDER, EMPTY_STRING);
        mDraftFolder = mMMKV.getInstance().decodeString(KEY_DRAFT_FOLDER, EMPTY_STRING);
        mTrashFolder = mMMKV.getInstance().decodeString(KEY_TRASH_FOLDER, EMPTY_STRING);
        mSpamFolder = mMMKV.getInstance().decodeString(KEY_SPAM_FOLDER, EMPTY_STRING);
        mIsBccSelf = mMMKV.getInstance().decodeBool(KEY_IS_BCC_SELF, mIsBccSelf);
        mSignature = mMMKV.getInstance().decodeString(KEY_SIGNATURE, EMPTY_STRING);
    }

    /**
     * Kept only in the Account; no key of this bean stores it.
     */
    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        this.mAccount.setConfig(serverConfig);
    }

    @Override
    public ServerConfig getServerConfig() {
        return mAccount.getConfig();
    }

    @Override
    public String getUuid() {
        return mAccount.getUuid();
    }

    @Override
    public String getName() {
        return mAccount.getNickName();
    }

    @Override
    public String getEmail() {
        return mAccount.getEmail();
    }

    @Override
    public String getPassword() {
        return mAccount.getPassword();
    }

    @Override
    public void setPassword(String password) {
        this.mAccount.setPassword(password);
    }

    @Override
    public void setToken(String token) {
        this.mAccount.setToken(token);
    }

    /**
     * Reads the token back from the Account that setToken wrote to, not from a field here.
     */
    @Override
    public String getToken() {

        return this.mAccount.getToken("token");
    }

    @Override
    public String getAvatar() {
        return mAccount.getAvatar();
    }

    @Override
    public String getImapServer() {
        return mImapServer;
    }

    @Override
    public String getImapUser() {
        return mImapUser;
    }

    @Override
    public int getImapPort() {
        return mImapPort;
    }

    @Override
    public Security getImapSecurity() {
        return mImapSecurity;
    }

    /**
     * Changes fields only; nothing is stored until save().
     */
    @Override
    public void setImap(String server, String user, int port, Security security) {
        mImapServer = server;
        mImapUser = user;
        mImapPort = port;
        mImapSecurity = security;
    }

    @Override
    public String getSmtpServer() {
        return mSmtpServer;
    }

    @Override
    public String getSmtpUser() {
        return mSmtpUser;
    }

    @Override
    public int getSmtpPort() {
        return mSmtpPort;
    }

    @Override
    public Security getSmtpSecurity() {
        return mSmtpSecurity;
    }

    /**
     * As with setImap, the new values reach the store only on save().
     */
    @Override
    public void setSmtp(String server, String user, int port, Security security) {
        mSmtpServer = server;
        mSmtpUser = user;
        mSmtpPort = port;
        mSmtpSecurity = security;
    }

    @Override
    public String getInboxFolder() {
        return mInboxFolder;
    }

    @Override
    public String getOutboxFolder() {
        return mOutboxFolder;
    }

    @Override
    public String getDraftFolder() {
        return mDraftFolder;
    }

    @Override
    public String getSentFolder() {
        return mSentFolder;
    }

    @Override
    public String getTrashFolder() {
        return mTrashFolder;
    }

    @Override
    public String getSpamFolder() {
        return mSpamFolder;
    }

    /**
     * The arguments run inbox, outbox, sent, draft, trash, spam, with sent before draft, unlike
     * the getter order. Swapping them stores each name under the other's key on save().
     */
    @Override
    public void setFolders(String inbox, String outbox, String sent, String draft, String trash, String spam) {
        mInboxFolder = inbox;
        mOutboxFolder = outbox;
        mSentFolder = sent;
        mDraftFolder = draft;
        mTrashFolder = trash;
        mSpamFolder = spam;
    }

    /**
     * Read from the Account each time, not cached here.
     */
    @Override
    public boolean isAuthenticated() {
        return mAccount.isAuthenticated();
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        mAccount.setAuthenticated(authenticated);
    }

    @Override
    public boolean isContactModule() {
        return mAccount.isContactModule();
    }

    @Override
    public void setContactModule(boolean contactModule) {
        mAccount.setContactModule(contactModule);
    }

    @Override
    public boolean isBccSelf() {
        return mIsBccSelf;
    }

    @Override
    public void setBccSelf(boolean bccSelf) {
        mIsBccSelf = bccSelf;
    }

    @Override
    public String getSignature() {
        return mSignature;
    }

    @Override
    public void setSignature(String signature) {
        mSignature = signature;
    }

    /**
     * Writes every field under its key, storing each security setting as its int (SSL as 2, for
     * example). It then saves the Account, so one call persists both halves.
     */
    @Override
    public void save() {
        Map<String, Object> map = new HashMap<>();
        mMMKV.getInstance().encode(KEY_SERVERURL_SERVER, mServerUrl);
        mMMKV.getInstance().encode(KEY_IMAP_SERVER, mImapServer);
        mMMKV.getInstance().encode(KEY_IMAP_USER, mImapUser);
        mMMKV.getInstance().encode(KEY_IMAP_PORT, mImapPort);
        // A null security passed to setImap ends in a NullPointerException here, before any later
        // key is written.
        mMMKV.getInstance().encode(KEY_IMAP_SECURITY, mImapSecurity.getValue());
        mMMKV.getInstance().encode(KEY_SMTP_SERVER, mSmtpServer);
        mMMKV.getInstance().encode(KEY_SMTP_USER, mSmtpUser);
        mMMKV.getInstance().encode(KEY_SMTP_PORT, mSmtpPort);
        mMMKV.getInstance().encode(KEY_SMTP_SECURITY, mSmtpSecurity.getValue());
        mMMKV.getInstance().encode(KEY_INBOX_FOLDER, mInboxFolder);
        mMMKV.getInstance().encode(KEY_OUTBOX_FOLDER, mOutboxFolder);
        mMMKV.getInstance().encode(KEY_SENT_FOLDER, mSentFolder);
        mMMKV.getInstance().encode(KEY_DRAFT_FOLDER, mDraftFolder);
        mMMKV.getInstance().encode(KEY_TRASH_FOLDER, mTrashFolder);
        mMMKV.getInstance().encode(KEY_SPAM_FOLDER, mSpamFolder);
        mMMKV.getInstance().encode(KEY_IS_BCC_SELF, mIsBccSelf);
        mMMKV.getInstance().encode(KEY_SIGNATURE, mSignature);

        //同时保存Account数据
        mAccount.save();
    }

    /**
     * Returns 300000 (5 × 60 × 1000); the value is a constant, and save() does not store it.
     */
    @Override
    public long getAutoRefreshInterval() {
        return AUTO_REFRESH_INTERVAL;
    }

    @Override
    public int getMoreWindowSize() {
        return MORE_WINDOW_SIZE;
    }

    /**
     * Constant 100; no method here stores or changes it.
     */
    @Override
    public int getPreviewSize() {
        return PREVIEW_SIZE;
    }

    @Override
    public int getRefreshWindowSize() {
        return REFRESH_WINDOW_SIZE;
    }
}

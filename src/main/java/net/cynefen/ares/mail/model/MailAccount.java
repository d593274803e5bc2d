/*
 * Defines a mail account: identity and credentials, IMAP and SMTP server settings, the names of
 * its special folders, sending options and fixed sync sizes, with save() to persist the settings.
 * Security encodes each server's transport protection as a small integer so it can be stored and
 * read back.
 */
package net.cynefen.ares.mail.model;

import net.cynefen.ares.account.ServerConfig;

public interface MailAccount {
    String getUuid();

    String getName();

    String getEmail();

    String getPassword();

    void setPassword(String password);

    void setToken(String token);
    String getToken();

    String getAvatar();

    String getImapServer();

    String getImapUser();

    int getImapPort();

    Security getImapSecurity();

    String getServerUrl();

    void setImap(String server, String user, int port, Security security);

    String getSmtpServer();

    String getSmtpUser();

    void setServerConfig(ServerConfig serverConfig);
    ServerConfig getServerConfig();

    int getSmtpPort();

    Security getSmtpSecurity();

    void setSmtp(String server, String user, int port, Security security);

    String getInboxFolder();

    String getOutboxFolder();

    String getDraftFolder();

    String getSentFolder();

    String getTrashFolder();

    String getSpamFolder();

    void setFolders(String inbox, String outbox, String sent, String draft, String trash, String spam);

    boolean isAuthenticated();

    void setAuthenticated(boolean mIsAuthenticated);

    boolean isContactModule();

    void setContactModule(boolean contactModule);

    boolean isBccSelf();

    void setBccSelf(boolean bccSelf);

    String getSignature();

    void setSignature(String signature);

    void setServerUrl(String serverUrl);

    long getAutoRefreshInterval();

    int getMoreWindowSize();

    int getRefreshWindowSize();

    int getPreviewSize();

    void save();

    /**
     * The stored numbers are 0, 1 and 2 in declaration order.
     */
    public enum Security {
        // 不加密
        NONE(0),
        // STARTTLS
        STARTTLS(1),
        // SSL/TLS
        SSL(2);

        private int mValue;

        Security(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Inverse of getValue for 0 to 2. Any other number, such as 3 or -1, yields NONE instead
         * of an error, the same result as 0.
         */
        public static Security parseValue(int value) {
            switch (value) {
                case 1:
                    return STARTTLS;
                case 2:
                    return SSL;
                default:
                    return NONE;
            }
        }
    }
}

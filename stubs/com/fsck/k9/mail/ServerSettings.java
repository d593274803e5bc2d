/*
 * Stand-in for com.fsck.k9.mail.ServerSettings from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

/** Where and how to reach an incoming (IMAP) or outgoing (SMTP) server. */
public class ServerSettings {

    public enum Type {
        IMAP(143, 143, 993),
        SMTP(25, 587, 465);

        private final int mPlainPort;
        private final int mStartTlsPort;
        private final int mSslPort;

        Type(int plainPort, int startTlsPort, int sslPort) {
            mPlainPort = plainPort;
            mStartTlsPort = startTlsPort;
            mSslPort = sslPort;
        }

        /** The usual port for that security. */
        public int getDefaultPort(ConnectionSecurity security) {
            if (security == ConnectionSecurity.SSL_TLS_REQUIRED) {
                return mSslPort;
            }
            return security == ConnectionSecurity.STARTTLS_REQUIRED ? mStartTlsPort : mPlainPort;
        }
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password,
                          String clientCertificateAlias) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
    }
}

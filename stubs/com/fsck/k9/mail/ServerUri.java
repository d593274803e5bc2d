/*
 * Part of the stand-in for the K-9 mail library (not served), which hands the mail work on to
 * Jakarta Mail. The library keeps server settings as URIs; this class writes and reads them for
 * RemoteStore and Transport. Not a class of the real library.
 */
package com.fsck.k9.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Server URIs: {@code <proto>[+tls+|+ssl+]://<AUTHTYPE>:<user>:<password>@<host>:<port>}, for
 * example {@code imap+ssl+://PLAIN:me%40example.com:secret@imap.example.com:993}. The scheme
 * carries the security (none, STARTTLS, TLS), user and password are URL-encoded (UTF-8), an IPv6
 * host is put in brackets, and for EXTERNAL the certificate alias takes the password's place.
 * Reading also takes {@code user:password}, {@code AUTHTYPE:user:} and {@code user:password:AUTHTYPE}
 * user info, no port (the usual one for the security) and a trailing path (ignored).
 */
public final class ServerUri {

    private ServerUri() {
    }

    public static String create(String protocol, ServerSettings settings) {
        StringBuilder sb = new StringBuilder(protocol);
        if (settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            sb.append("+ssl+");
        } else if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            sb.append("+tls+");
        }
        AuthType authType = settings.authenticationType != null ? settings.authenticationType : AuthType.PLAIN;
        sb.append("://").append(authType.name()).append(':').append(encode(settings.username)).append(':');
        sb.append(encode(authType == AuthType.EXTERNAL ? settings.clientCertificateAlias : settings.password));
        sb.append('@');
        String host = settings.host == null ? "" : settings.host;
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            sb.append('[').append(host).append(']');
        } else {
            sb.append(host);
        }
        sb.append(':').append(settings.port > 0 ? settings.port
                : settings.type.getDefaultPort(settings.connectionSecurity));
        return sb.toString();
    }

    /** @throws IllegalArgumentException when the URI is null, of another protocol or malformed */
    public static ServerSettings decode(String uri, String protocol, ServerSettings.Type type) {
        if (uri == null) {
            throw new IllegalArgumentException("No " + protocol + " URI");
        }
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd < 0) {
            throw new IllegalArgumentException("Invalid " + protocol + " URI");
        }
        String scheme = uri.substring(0, schemeEnd).toLowerCase(Locale.US);
        if (!scheme.startsWith(protocol)) {
            throw new IllegalArgumentException("Not a " + protocol + " URI: " + scheme);
        }
        ConnectionSecurity security;
        if (scheme.startsWith(protocol + "+ssl")) {
            security = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (scheme.startsWith(protocol + "+tls")) {
            security = ConnectionSecurity.STARTTLS_REQUIRED;
        } else if (scheme.equals(protocol)) {
            security = ConnectionSecurity.NONE;
        } else {
            throw new IllegalArgumentException("Unknown " + protocol + " URI scheme: " + scheme);
        }

        String rest = uri.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash >= 0 ? rest.substring(0, slash) : rest;
        int at = authority.lastIndexOf('@');
        String userInfo = at >= 0 ? authority.substring(0, at) : null;
        String hostPort = authority.substring(at + 1);

        String host;
        int port = -1;
        String portText = null;
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("Invalid host in " + protocol + " URI");
            }
            host = hostPort.substring(1, close);
            if (hostPort.length() > close + 1 && hostPort.charAt(close + 1) == ':') {
                portText = hostPort.substring(close + 2);
            }
        } else {
            int colon = hostPort.lastIndexOf(':');
            host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
            portText = colon >= 0 ? hostPort.substring(colon + 1) : null;
        }
        if (portText != null && portText.length() > 0) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port in " + protocol + " URI", e);
            }
        }
        if (port <= 0) {
            port = type.getDefaultPort(security);
        }

        AuthType authType = AuthType.PLAIN;
        String username = null;
        String password = null;
        String certAlias = null;
        if (userInfo != null) {
            String[] parts = userInfo.split(":", -1);
            if (parts.length == 2) {
                username = decode(parts[0]);
                password = decode(parts[1]);
            } else if (parts.length >= 3) {
                AuthType last = authTypeOf(parts[2]);
                if (authTypeOf(parts[0]) == null && last != null) {
                    authType = last;
                    username = decode(parts[0]);
                    password = decode(parts[1]);
                } else {
                    authType = AuthType.valueOf(parts[0]);
                    username = decode(parts[1]);
                    password = decode(parts[2]);
                }
            } else {
                username = decode(parts[0]);
            }
            if (authType == AuthType.EXTERNAL) {
                certAlias = password;
                password = null;
            }
        }
        return new ServerSettings(type, host, port, security, authType, username, password, certAlias);
    }

    private static AuthType authTypeOf(String name) {
        for (AuthType authType : AuthType.values()) {
            if (authType.name().equals(name)) {
                return authType;
            }
        }
        return null;
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

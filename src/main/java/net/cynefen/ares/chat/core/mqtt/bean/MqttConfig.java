/*
 * Holds the five connection values given to the constructor and answers every other connection
 * option with a fixed value. Two instances therefore differ only in host, port, SSL flag, client
 * id and user name. All fields are final, so an instance never changes after construction.
 */
package net.cynefen.ares.chat.core.mqtt.bean;

import java.io.InputStream;

import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;

/**
 * How Connection reaches the broker: host, port and SSL from the account's ServerConfig "mqtt"
 * item, the client id and user name; a clean session, the chat's keep-alive and time-out, automatic
 * reconnect, no password, no SSL key store and no last will.
 */
public class MqttConfig {
    private final String host;
    private final int port;
    private final boolean sslConnection;
    private final String clientId;
    private final String username;

    public MqttConfig(String host, int port, boolean sslConnection, String clientId, String username) {
        this.host = host;
        this.port = port;
        this.sslConnection = sslConnection;
        this.clientId = clientId;
        this.username = username;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Always null. No key store stream or key store password is supplied, whatever isSslConnection
     * returns.
     */
    public InputStream getSslInputStream() {
        return null;
    }

    public String getSslPassword() {
        return null;
    }

    public boolean isSslConnection() {
        return sslConnection;
    }

    public boolean isCleanSession() {
        return true;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Always null, so callers get only the user name from here and never a password.
     */
    public String getPassword() {
        return null;
    }

    /**
     * Time-out and keep-alive come from MqttConstants rather than from fields, so every MqttConfig
     * gives the same values.
     */
    public int getTimeout() {
        return MqttConstants.MQTT_DEFAULT_TIME_OUT;
    }

    public int getKeepalive() {
        return MqttConstants.MQTT_KEEP_ALIVE;
    }

    public boolean isAutomaticReconnect() {
        return true;
    }

    /**
     * Topic and message are always null, while QoS and the retained flag are shared constants from
     * MqttConstants.
     */
    public String getTopic() {
        return null;
    }

    public String getMessage() {
        return null;
    }

    public int getQos() {
        return MqttConstants.MQTT_DEFAULT_QOS;
    }

    public boolean isRetained() {
        return MqttConstants.defaultRetained;
    }
}

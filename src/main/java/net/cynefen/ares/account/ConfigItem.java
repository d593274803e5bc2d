/*
 * Plain holder for one server's host, port and security number, built empty for reflection-based
 * parsers, from values, or from an org.json object; getRequestUrl joins host and port.
 */
package net.cynefen.ares.account;

import org.json.JSONObject;

/**
 * One server endpoint of ServerConfig: host, port (0 when the host is a whole URL) and security
 * (0 none, 1 STARTTLS, 2 SSL, as MailAccount.Security reads it). Gson and fastjson (de)serialize it
 * with ServerConfig.
 */
public class ConfigItem {

    private String host;
    private int port;
    private int ssl;

    public ConfigItem() {
    }

    public ConfigItem(String host, int port, int ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    /**
     * Reads {"host": ..., "port": ..., "ssl": ...}; the port may come as a string.
     */
    public ConfigItem(JSONObject json) {
        // optString yields "" for a missing host and optInt yields 0 for a missing or non-numeric
        // port or ssl, e.g. {"host":"h"} gives host "h" with port 0, for which getRequestUrl
        // returns "h".
        this(json.optString("host"), json.optInt("port"), json.optInt("ssl"));
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSsl() {
        return ssl;
    }

    public void setSsl(int ssl) {
        this.ssl = ssl;
    }

    /**
     * host:port, or the host alone when there is no port.
     */
    public String getRequestUrl() {
        // Example: host "mqtt.example.com" with port 1883 gives "mqtt.example.com:1883"; a port of
        // 0 or below gives the host unchanged.
        return port > 0 ? host + ":" + port : host;
    }
}

/*
 * Mutable record built with the default constructor and filled through setters, one field at a
 * time. Until set, the String fields and both enum fields are null and loginTime is 0. It keeps
 * two separate identifiers, mqttClientId and clientId, which are stored independently and never
 * derived from each other. Type and online state are held as ClientTypeEnum and ClentStateEnum
 * values rather than raw codes.
 */
package net.cynefen.ares.chat.model;

import net.cynefen.ares.chat.model.chatenum.ClentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ClientTypeEnum;

/**
 * One client of an account (Windows, iOS or Android) as the server and its CLIENT_STATE system
 * messages describe it: MQTT client id, client id and name, IP, login time and online state.
 */
public class Client {
    private String email;
    private String mqttClientId;
    private String clientId;
    private String clientName;
    private String clientIP;
    private long loginTime;
    /**
     * Both enum fields stay null on an instance that has been created but not yet filled, so
     * readers of getClientTypeEnum or getClentStateEnum can see null.
     */
    private ClientTypeEnum clientTypeEnum;
    private ClentStateEnum clentStateEnum;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public ClientTypeEnum getClientTypeEnum() {
        return clientTypeEnum;
    }

    public void setClientTypeEnum(ClientTypeEnum clientTypeEnum) {
        this.clientTypeEnum = clientTypeEnum;
    }

    public ClentStateEnum getClentStateEnum() {
        return clentStateEnum;
    }

    public void setClentStateEnum(ClentStateEnum clentStateEnum) {
        this.clentStateEnum = clentStateEnum;
    }
}

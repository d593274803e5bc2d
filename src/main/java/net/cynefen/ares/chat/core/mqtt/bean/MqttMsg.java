/*
 * Outgoing MQTT message holding raw payload bytes and a QoS level, usable wherever IMqttMessage is
 * expected; it reports duplicate and retained as false on every call.
 */
package net.cynefen.ares.chat.core.mqtt.bean;

import static net.cynefen.ares.chat.core.mqtt.contants.MqttConstants.MQTT_DEFAULT_QOS;

import net.cynefen.ares.chat.core.mqtt.listener.IMqttMessage;

import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttMsg implements IMqttMessage {

    private byte[] payload;
    /**
     * Starts at MQTT_DEFAULT_QOS, which is 1, until setQoS changes it.
     */
    private int qos = MQTT_DEFAULT_QOS;

    public MqttMsg(byte[] payload) {
        this.payload = payload;
    }

    public MqttMsg(String message) {
        // Converts the text with the platform default charset.
        this(message.getBytes());
    }

    @Override
    public boolean isDuplicate() {
        return false;
    }

    @Override
    public boolean isRetained() {
        return false;
    }

    @Override
    public int getQoS() {
        return qos;
    }

    public void setQoS(int qos) {
        this.qos = qos;
    }

    @Override
    public byte[] getPayload() throws MqttException {
        // Returns the stored array itself, so changes made by the caller affect later reads.
        return payload;
    }
}

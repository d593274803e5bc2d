/*
 * Minimal view of an MQTT message: its flags, QoS and payload bytes, where reading the payload may
 * throw MqttException.
 */
package net.cynefen.ares.chat.core.mqtt.listener;

import org.eclipse.paho.client.mqttv3.MqttException;

public interface IMqttMessage {

    boolean isDuplicate();

    boolean isRetained();

    int getQoS();

    byte[] getPayload() throws MqttException;
}

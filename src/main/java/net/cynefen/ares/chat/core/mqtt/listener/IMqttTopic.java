/*
 * Topic name together with the QoS level to use for it.
 */
package net.cynefen.ares.chat.core.mqtt.listener;

public interface IMqttTopic {
    String getName();

    int getQoS();
}

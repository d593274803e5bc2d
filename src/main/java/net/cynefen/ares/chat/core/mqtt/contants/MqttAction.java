/*
 * Kinds of MQTT operation that MQTTCallback switches on to choose which callback runs.
 */
package net.cynefen.ares.chat.core.mqtt.contants;

public enum MqttAction {

    CONNECT,
    DISCONNECT,
    SUBSCRIBE,
    UNSUBSCRIBE,
    PUBLISH
}

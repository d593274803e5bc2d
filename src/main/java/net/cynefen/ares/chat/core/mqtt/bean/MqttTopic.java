/*
 * Topic name paired with the QoS level to use for it, exposed through IMqttTopic; both fields stay
 * mutable through setters.
 */
package net.cynefen.ares.chat.core.mqtt.bean;

import static net.cynefen.ares.chat.core.mqtt.contants.MqttConstants.MQTT_DEFAULT_QOS;

import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;

public class MqttTopic implements IMqttTopic {

    private String name;
    /**
     * Only the one-argument constructor keeps this default; the two-argument one overwrites it.
     */
    private int qos = MQTT_DEFAULT_QOS;

    public MqttTopic(String name) {
        setName(name);
    }

    public MqttTopic(String name, int qos) {
        this.name = name;
        this.qos = qos;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getQoS() {
        return qos;
    }

    public void setQoS(int qos) {
        this.qos = qos;
    }
}

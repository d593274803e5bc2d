/*
 * Receiver for the outcome of MQTT operations, with a success method and a fail method for each
 * action. Publish, subscribe and unsubscribe results carry the local store and the pending
 * message, so the receiver can update stored state. Connect and disconnect results carry neither,
 * except connectFail, which gets the pending message.
 */
package net.cynefen.ares.chat.core.mqtt.listener;

import net.cynefen.ares.chat.core.mqtt.bean.PendingMqttMessage;
import net.cynefen.ares.chat.db.ChatLocalStore;

public interface IMqttCallBack {
    void connectSuccess();

    void disConnectSuccess();

    void publishSuccess(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);

    void subscribeSuccess(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);

    void unSubscribeSuccess(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);

    void connectFail(PendingMqttMessage pendingMqttMessage);

    void disConnectFail();

    void publishFail(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);

    void subscribeFail(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);

    void unSubscribeFail(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage);
}

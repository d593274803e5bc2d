/*
 * Mutable record of one MQTT operation awaiting its result: conversation and message ids, topic,
 * JSON body, action type and group command. MQTTCallback holds one and hands it unchanged to the
 * success and fail methods of IMqttCallBack, so any field a constructor or setter left unset
 * arrives there as null, 0 or false. The constructors differ only in which fields they fill. None
 * of them sets the action or the hello flag, which come only through their setters.
 */
package net.cynefen.ares.chat.core.mqtt.bean;

import net.cynefen.ares.chat.core.mqtt.contants.MqttAction;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;

public class PendingMqttMessage {

    /**
     * Filled only by the six-argument constructor or setId; otherwise it stays 0.
     */
    private int id;
    private String mConversationId;
    private String mMsgId;
    private IMqttTopic mTopic;
    private String mMsgJson;
    private MqttAction mMqttAction;
    private GroupCmdEnum mGroupCmdEnum;
    /**
     * Changed only through setHelloMsg; no constructor touches it.
     */
    private boolean isHelloMsg=false;

    public PendingMqttMessage(int id, String conversationId, String msgId, IMqttTopic topic, String msgJson, GroupCmdEnum groupCmdEnum) {
        this.id = id;
        this.mConversationId = conversationId;
        this.mMsgId = msgId;
        this.mTopic = topic;
        this.mMsgJson = msgJson;
        this.mGroupCmdEnum = groupCmdEnum;
    }
    /**
     * Leaves every reference field null, id at 0 and the hello flag false, ready to be filled
     * through setters.
     */
    public  PendingMqttMessage(){
    }
    public PendingMqttMessage(String conversationId, String msgId, IMqttTopic topic, String msgJson) {
        this.mConversationId = conversationId;
        this.mMsgId = msgId;
        this.mTopic = topic;
        this.mMsgJson = msgJson;
    }



    public PendingMqttMessage(String conversationId, String msgId, IMqttTopic topic, String msgJson, GroupCmdEnum groupCmdEnum) {
        this.mConversationId = conversationId;
        this.mMsgId = msgId;
        this.mTopic = topic;
        this.mMsgJson = msgJson;
        this.mGroupCmdEnum = groupCmdEnum;
    }
    /**
     * Carries only the conversation and topic, with no message id, body or group command.
     */
    public PendingMqttMessage(String conversationId, IMqttTopic topic) {
        this.mConversationId = conversationId;
        this.mTopic = topic;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String conversationId) {
        this.mConversationId = conversationId;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgId(String msgId) {
        this.mMsgId = msgId;
    }

    public IMqttTopic getTopic() {
        return mTopic;
    }

    public void setTopic(IMqttTopic topic) {
        this.mTopic = topic;
    }

    public String getMsgJson() {
        return mMsgJson;
    }

    public void setMsgJson(String msgJson) {
        this.mMsgJson = msgJson;
    }

    public MqttAction getMqttAction() {
        return mMqttAction;
    }

    public void setMqttAction(MqttAction mqttAction) {
        this.mMqttAction = mqttAction;
    }

    public GroupCmdEnum getGroupCmdEnum() {
        return mGroupCmdEnum;
    }

    public void setGroupCmdEnum(GroupCmdEnum groupCmdEnum) {
        this.mGroupCmdEnum = groupCmdEnum;
    }

    public boolean isHelloMsg() {
        return isHelloMsg;
    }

    public void setHelloMsg(boolean helloMsg) {
        isHelloMsg = helloMsg;
    }

    /**
     * Concatenates every field, including the whole JSON body, so the text grows with the message;
     * null fields print as "null".
     */
    @Override
    public String toString() {
        return "PendingMqttMessage{" +
                "id=" + id +
                ", mConversationId='" + mConversationId + '\'' +
                ", mMsgId='" + mMsgId + '\'' +
                ", mTopic=" + mTopic +
                ", mMsgJson='" + mMsgJson + '\'' +
                ", mMqttAction=" + mMqttAction +
                ", mGroupCmdEnum=" + mGroupCmdEnum +
                ", isHelloMsg=" + isHelloMsg +
                '}';
    }
}

/*
 * Carrier for one push payload: the channel it arrived on and its body parsed into a JSONObject.
 * Both fields are public and can also be set through setters.
 */
package net.cynefen.ares.chat.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    /**
     * 消息的类型
     */
    public PushMessageType pushMessageType;

    public PushMessageType getPushMessageType() {
        return pushMessageType;
    }

    public void setPushMessageType(PushMessageType pushMessageType) {
        this.pushMessageType = pushMessageType;
    }

    public enum PushMessageType {

        MQTT_PUSH,
        MI_PUSH,
        HUAWEI_PUSH,
        EYOU_PUSH

    }

    public JSONObject messagejson;

    /**
     * Parses the string. On invalid JSON the stack trace is printed and messagejson keeps its
     * previous value, which is null on a fresh object.
     */
    public void setMessagejson(String messagejson) {
        try {
            this.messagejson = new JSONObject(messagejson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "pushMessageType=" + pushMessageType +
                ", messagejson=" + messagejson +
                '}';
    }
}

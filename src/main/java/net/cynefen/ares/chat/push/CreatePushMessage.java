/*
 * Turns raw payloads from several push channels into PushMessage objects holding a parsed
 * JSONObject. Each public converter takes varargs and casts object[0] to the type its channel
 * delivers. Each converter returns a new PushMessage even when parsing fails, in which case
 * messagejson is left null. MessageArrivedManager picks the converter according to the channel
 * type.
 */
package net.cynefen.ares.chat.push;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePushMessage {
    /**
     * An empty argument list throws ArrayIndexOutOfBoundsException, and a wrong argument type
     * throws ClassCastException; the same holds for every converter here.
     */
    public static PushMessage MQTT2PushMessage(Object... object) {
        PushMessage pushMessage = new PushMessage();
        MqttMessage mqttMessage = (MqttMessage) object[0];
        // The payload bytes are decoded with the platform default charset, unlike the explicit
        // UTF-8 decoding in the byte-array converters, and are then parsed by setMessagejson.
        pushMessage.setMessagejson(new String(mqttMessage.getPayload()));

        return pushMessage;
    }

    private static String MQTTCutMessage(MqttMessage mqttMessage) {
        byte[] content = mqttMessage.getPayload();// header字段误差8个字节
        byte[] cut = Arrays.copyOfRange(content, 8, content.length);
        return new String(cut);
    }

    public static PushMessage MIPushMessage2PushMessage(Object... object) {
        PushMessage pushMessage = new PushMessage();
        MiPushMessage miPushMessage = (MiPushMessage) object[0];
        try {
            pushMessage.messagejson = new JSONObject(miPushMessage.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    public static PushMessage UmengPushMessage2PushMessage(Object... object) {
        PushMessage pushMessage = new PushMessage();
        // object[0] must already be a String holding the JSON text; a JSONException is only
        // printed, and the returned message keeps a null messagejson.
        String msg = (String) object[0];
        try {
            pushMessage.messagejson = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    public static PushMessage HuaweiPushMessage2PushMessage(Object... object) {
        PushMessage pushMessage = new PushMessage();
        byte[] msg = (byte[]) object[0];
        try {
            // Decodes the bytes as UTF-8 before parsing; either exception is only printed, and the
            // message is still returned with messagejson null.
            pushMessage.messagejson = new JSONObject(new String(msg, "UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return pushMessage;

    }

    public static PushMessage EyouPushMessage2PushMessage(Object... object) {
        PushMessage pushMessage = new PushMessage();
        byte[] msg = (byte[]) object[0];
        try {
            pushMessage.messagejson = new JSONObject(new String(msg, "UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return pushMessage;

    }
}

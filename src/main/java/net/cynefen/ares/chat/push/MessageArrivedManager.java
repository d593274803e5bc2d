/*
 * Single entry point for incoming push payloads. messageArrived converts the arguments with the
 * CreatePushMessage converter for the channel, logs the content, tags the message with its channel
 * and hands it to ChatController.addPushMessage. For the MI, Huawei and Eyou channels it also
 * calls alarmStartMqttService2Connection(2L) before the hand-off. getInstance and messageArrived
 * are both synchronized, so arrivals are handled one at a time.
 */
package net.cynefen.ares.chat.push;

import android.content.Context;

import com.tencent.mars.xlog.Log;

import net.cynefen.ares.chat.core.ChatController;

/**
 * 收到推送消息时统一调用 messageArrived方法
 * 再交给ChatController处理
 */
public class MessageArrivedManager {

    private static MessageArrivedManager instance = null;

    private Context mContext;

    /**
     * The context passed on the first call is kept for the life of the instance; later calls
     * return that same instance and their context is ignored.
     */
    public static synchronized MessageArrivedManager getInstance(Context mContext) {

        if (instance == null) {
            instance = new MessageArrivedManager(mContext);
        }
        return instance;
    }

    public MessageArrivedManager(Context mContext) {
        this.mContext = mContext;
    }

    public synchronized void messageArrived(PushMessage.PushMessageType pushMessageType, Object... object) {
        ChatController chatController = ChatController.getInstance(mContext);
        // 消息实例生成 并保存
        PushMessage message = null;

        // A null pushMessageType throws NullPointerException here, because switching on an enum
        // reads its ordinal.
        switch (pushMessageType) {
            case MQTT_PUSH:
                message = CreatePushMessage.MQTT2PushMessage(object);
                Log.i("shengli2", "MQTTPush---   content==>  " + message.messagejson);
                Log.i("PushManager", "messageArrived:MQTT_PUSH");
                break;
            case MI_PUSH:
                message = CreatePushMessage.MIPushMessage2PushMessage(object);
                Log.i("shengli2", "MIPush---   content==>  " + message.messagejson);
                Log.i("PushManager", "messageArrived:MI_PUSH");
                chatController.alarmStartMqttService2Connection(2L);
                break;
            case HUAWEI_PUSH:
                message = CreatePushMessage.HuaweiPushMessage2PushMessage(object);
                Log.i("shengli2", "HuaweiPush---   content==>  " + message.messagejson);
                Log.i("PushManager", "messageArrived:HuaweiPush");
                chatController.alarmStartMqttService2Connection(2L);
                break;
            case EYOU_PUSH:
                // EYOU_PUSH arguments go through the String converter, so object[0] must be a
                // String for this channel.
                message = CreatePushMessage.UmengPushMessage2PushMessage(object);
                Log.i("shengli2", "EyouPush---   content==>  " + message.messagejson);
                Log.i("PushManager", "messageArrived:EyouPush");
                chatController.alarmStartMqttService2Connection(2L);
                break;
            default:
                break;
        }
        // Every converter returns a non-null message, so this early return is reached only through
        // the default branch.
        if (message == null) {
            return;
        }

        message.setPushMessageType(pushMessageType);

        chatController.addPushMessage(message);

    }

}

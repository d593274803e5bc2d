/*
 * Shared MQTT settings: connection defaults, format patterns for topic names, client id parts and
 * a generator for random user names. Topic patterns take positional placeholders filled through
 * String.format, and the plus signs in them are MQTT single-level wildcards, so one subscription
 * can match many chats. MQTT_HOST, MQTT_PORT and SSL are mutable statics with no initial value
 * here; they read as null or 0 until code assigns them.
 */
package net.cynefen.ares.chat.core.mqtt.contants;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConstants {
    public static final String TAG = "MQTT Android";
    public static final String historyProperty = "history";
    public static final String ConnectionStatusProperty = "connectionStatus";
    public static final String space = " ";
    public static final String empty = new String();
    public static final int connect = 0;
    public static final int advancedConnect = 1;
    public static final int lastWill = 2;
    public static final int showHistory = 3;

    //Default connection properties
    public static final int defaultTimeOut = 4000;
    public static final int defaultKeepAlive = 10;
    public static final boolean defaultSsl = false;
    public static final boolean defaultRetained = false;
    public static final MqttMessage defaultLastWill = null;
    public static final int defaultPort = 1883;
    public static final int defaultQos = 0;

    public static final String MQTT_DOMAIN_TOPIC = "mailchat/broadcast/%1$s";
    //用户主题
    public static final String MQTT_USER_TOPIC = "mailchat/user/%1$s"; //订阅的主题
    //系统主题
    public static final String MQTT_SYSTEM_TOPIC = "mailchat/mail/%1$s/%2$s/sys"; //订阅的主题
    //推送主题
    public static final String MQTT_PUSH_TOPIC = "mailchat/mail/%1$s/%2$s/push";
    //单聊主题
    public static final String MQTT_SINGLE_CHAT_TOPIC = "mailchat/msg/%1$s/%2$s/%3$s/chat";
    /**
     * Fills only the third level and leaves the first two as wildcards, e.g. formatting with "x"
     * gives mailchat/msg/+/+/x/chat.
     */
    public static final String MQTT_SINGLE_CHAT_TOPIC_WITH_ONE_PARMS = "mailchat/msg/+/+/%1$s/chat";
    /**
     * Fills the first two levels and wildcards the third, e.g. formatting with "a" and "b" gives
     * mailchat/msg/a/b/+/chat.
     */
    public static final String MQTT_SINGLE_CHAT_TOPIC_WITH_TWO_PARMS = "mailchat/msg/%1$s/%2$s/+/chat";
    //群聊主题
    public static final String MQTT_GROUP_CHAT_TOPIC = "mailchat/group/%1$s/%2$s/chat";
    //群管理
    public static final String MQTT_GROUP_CMD_TOPIC = "mailchat/group/%1$s/%2$s/sys";
    /**
     * Separator for the parts of a client id; the prefix below already ends with it.
     */
    public static final String MQTT_SPLIT = "@@@";
    public static final String MQTT_CLIENT_ID_PREFIX = "GID_MAIL@@@";
    /**
     * Neither final nor initialised, so these read as null and 0 until assigned at run time.
     */
    public static String MQTT_HOST;
    public static int MQTT_PORT;
    public static int SSL;
    public static final int MQTT_KEEP_ALIVE = 60;  //心跳包,每隔60秒
    public static final String MQTT_ALIYUN_SING = "GID_MAIL";
    /**
     * Default QoS for MqttMsg and MqttTopic; at-least-once delivery means a receiver can get the
     * same message more than once.
     */
    public static final int MQTT_DEFAULT_QOS = 1;//0：最多一次（有可能丢消息）
                                                //1：至少一次（可能重复）
                                                //2:确保只到达一次
    public static final int MQTT_DEFAULT_TIME_OUT = 30;

    // 随机生成不带连字符的小写UUID作为用户名
    public static String getMqttUserName() {
        // A random UUID string is 36 characters with four hyphens; removing them leaves 32
        // lowercase hex characters, new on each call.
        return UUID.randomUUID().toString().toLowerCase().replaceAll("\\-", "");
    }
}

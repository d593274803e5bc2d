/*
 * Process-wide singleton that owns one Connection and drives its paho client: connect, disconnect,
 * close, subscribe, unsubscribe and publish, each passing results to a listener the caller
 * supplies. The first getInstance call fixes the context and MqttConfig, and later calls return
 * the same instance. connect rereads the client, options and handle from the Connection on every
 * call. Topic lists are turned into arrays of names and QoS values and passed to the client in a
 * single call.
 */
package net.cynefen.ares.chat.core.mqtt;

import android.content.Context;
import android.util.Log;

import java.util.List;

import net.cynefen.ares.chat.core.mqtt.bean.MqttConfig;
import net.cynefen.ares.chat.core.mqtt.bean.MqttMsg;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;
import net.cynefen.ares.chat.core.mqtt.listener.MQTTCallback;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttManager {
    public static final String TAG_MQTT = "MQTT";

    /**
     * Assigned only in getInstance, so the first config is kept for the life of the process.
     */
    private static MqttManager instance;

    private final Context mContext;
    private Connection mConnection;
    private MqttAndroidClient mMqttAndroidClient;
    private String mClientHandle;
    private MqttConfig mMqttonfig;//Mqtt 配置参数
    private MqttConnectOptions mMqttConnectOptions; //Mqtt 连接属性对象 作用于连接参数匹配初始化

    /**
     * setup MQTTService
     *
     * @param context
     * @return
     */
    public static synchronized MqttManager getInstance(Context context, MqttConfig mqttonfig) {
        // Later calls ignore both arguments and return the existing instance.
        if (instance == null) {
            instance = new MqttManager(context, mqttonfig);
        }
        return instance;
    }


    /**
     * 初始化 MQTTService
     * @param context
     * @param mqttonfig
     */
    private MqttManager(Context context, MqttConfig mqttonfig) {
        mContext = context;
        mMqttonfig = mqttonfig;
        // 初始化 MQTT Connection
        mConnection = new Connection(mContext, mMqttonfig);
        // MQTT 服务源对象 用于创建连接
        mMqttAndroidClient = mConnection.getClient();
    }


    /**
     * Asks the paho client directly; the Connection's own status field is not consulted.
     */
    public boolean isConnected() {
        return mMqttAndroidClient.isConnected();
    }

    private void subscribeToTopics(IMqttTopic[] topics, MQTTCallback callback) throws IllegalArgumentException, MqttException {
        int len = topics.length;

        String[] topicName = new String[len];
        int[] QoS = new int[len];

        // A null entry anywhere makes the method return before anything is subscribed, e.g. [a,
        // null] subscribes neither topic.
        for (int i = 0; i < len; i++) {
            if (topics[i] == null) {
                return;
            }
            topicName[i] = topics[i].getName();
            QoS[i] = topics[i].getQoS();

        }
        // Names and QoS values are parallel arrays: index i of each comes from topics[i].
        mMqttAndroidClient.subscribe(topicName, QoS, null, callback);

    }

    /**
     * 取消订阅MQTT Topics ，用户通过 MQTTCallback 回调结果信息
     *
     * @param topics   待取消订阅的Topic数组
     * @param callback mqtt回调处理类
     */
    private void unsubscribeToTopics(IMqttTopic[] topics, MQTTCallback callback) throws IllegalArgumentException, MqttException {
        int len = topics.length;
        String[] topicName = new String[len];
        for (int i = 0; i < len; i++) {
            topicName[i] = topics[i].getName();
            Log.d(TAG_MQTT, ">>>unsubscribe(topics name::" + i + ">" + topics[i].getName() + ")");
        }
        mMqttAndroidClient.unsubscribe(topicName, null, callback);
    }

    // 发布消息
    private void publishMessages(IMqttTopic topic, MqttMsg mqttMsg, MQTTCallback callback) throws MqttException {
        Log.d(TAG_MQTT, ">>>publishMessages(topic=" + topic.getName() + ")");
        // Messages are never retained, and the QoS comes from the topic rather than the message.
        mMqttAndroidClient.publish(topic.getName(), mqttMsg.getPayload(), topic.getQoS(), false, null, callback);
    }


    /**
     * MQTT Server connection
     *
     * @param callback callback
     */
    public MqttAndroidClient connect(MQTTCallback callback) {
        // Rereads the options, client and handle on each call, so options set through
        // Connection.setConnectionOptions apply here; getClientHandle and getMqttConnectOptions
        // return null until the first connect.
        mMqttConnectOptions = mConnection.getConnectionOptions();
        mMqttAndroidClient = mConnection.getClient();
        mClientHandle = mConnection.getClientHandle();
        try {
            Log.d(TAG_MQTT, ">>>Connecting to mqtt start...");
            mMqttAndroidClient.connect(mMqttConnectOptions, null, callback);
        } catch (MqttSecurityException e) {
            Log.e(this.getClass().getCanonicalName(), "Failed to reconnect the client with the handle " + mClientHandle, e);
            mConnection.addAction("Client failed to connect");
        } catch (MqttException e) {
            // Any other MqttException is only logged as a connect already in progress. The client
            // is returned either way, and the result arrives through the callback.
            Log.d(TAG_MQTT, ">>>Connecting already in progress.");
        }

        return mMqttAndroidClient;
    }


    /**
     * MQTT 与服务端断开链接
     */
    public void disconnect(long quiesceTimeout, IMqttActionListener iMqttActionListener) {
        // Does nothing unless the client reports that it is connected.
        if (mMqttAndroidClient != null && isConnected()) {
            try {
                //断开连接
                if (iMqttActionListener != null) {
                    Log.d(TAG_MQTT, ">>>disconnect  start...");
                    mMqttAndroidClient.disconnect(quiesceTimeout, null, iMqttActionListener);
                } else {
                    mMqttAndroidClient.disconnect();
                }
            } catch (MqttException e) {
                e.printStackTrace();
                Log.e(this.getClass().getCanonicalName(), "Failed to disconnect the client with the handle " + mClientHandle, e);
                mConnection.addAction("Client failed to disconnect");
            }
        }
    }

    /**
     * 关闭 MQTT 客户端
     */
    public void close() {
        // close is skipped when the client is not connected.
        if (mMqttAndroidClient != null && isConnected()) {
            mMqttAndroidClient.close();
        }
    }


    /**
     * 设置回调
     *
     * @param callback
     */
    public void setResponMesCallBack(MqttCallback callback) {
        mMqttAndroidClient.setCallback(callback);
    }


    /**
     * 发送订阅消息
     *
     * @param responseCallback 回调函数
     * @param topics           待订阅的主题
     */
    public void subscribe(List<IMqttTopic> topics, MQTTCallback responseCallback) throws MqttException {
        // A null or empty list subscribes nothing and raises no error.
        if (topics != null && topics.size() > 0) {
            IMqttTopic[] t = topics.toArray(new IMqttTopic[topics.size()]);

            subscribeToTopics(t, responseCallback);
        }

    }

    public void subscribe(IMqttTopic topic, MQTTCallback responseCallback) throws IllegalArgumentException, MqttException {
        IMqttTopic[] t = new IMqttTopic[1];
        t[0] = topic;
        // A null topic stays in the array, so subscribeToTopics returns without subscribing.
        subscribeToTopics(t, responseCallback);

    }

    public void unsubscribe(IMqttTopic topic, MQTTCallback responseCallback) throws MqttException {
        IMqttTopic[] t = new IMqttTopic[1];
        t[0] = topic;
        unsubscribeToTopics(t, responseCallback);
    }

    public void unsubscribe(List<IMqttTopic> topics, MQTTCallback responseCallback) throws MqttException {
        IMqttTopic[] t = topics.toArray(new IMqttTopic[topics.size()]);

        unsubscribeToTopics(t, responseCallback);
    }


    public void publish(IMqttTopic topic, MqttMsg mqttMsg, MQTTCallback responseCallback) throws MqttException {
        publishMessages(topic, mqttMsg, responseCallback);
    }

    public void publish(List<IMqttTopic> topics, MqttMsg mqttMsg, MQTTCallback responseCallback) throws MqttException {
        if (topics == null || topics.size() <= 0) {
            return;
        }
        // Publishes topics one by one with a 50 ms pause after each, blocking the caller (about
        // 150 ms for three topics). An exception stops the loop, and the remaining topics are not
        // sent.
        for (int i=0;i<topics.size();i++) {
            publishMessages(topics.get(i), mqttMsg, responseCallback);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }


    public String getClientHandle() {
        return mClientHandle;
    }


    public Connection getConnection() {
        return mConnection;
    }

    public MqttConnectOptions getMqttConnectOptions() {
        return mMqttConnectOptions;
    }

    public MqttService getMqttService() {
        // paho's client keeps the bound service in a private field and has no getter for it.
        try {
            // Looks the field up by name and returns null if it is missing or cannot be read.
            java.lang.reflect.Field field = MqttAndroidClient.class.getDeclaredField("mqttService");
            field.setAccessible(true);
            return (MqttService) field.get(mMqttAndroidClient);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

/*
 * Wraps one paho MqttAndroidClient together with its connect options, a connection status and an
 * in-memory action history. The constructor reads a MqttConfig, builds the broker URI, client
 * handle, client and options, records a creation entry and then moves the status to CONNECTING.
 * Status changes and history additions notify the registered PropertyChangeListeners synchronously
 * on the caller's thread. addAction also sends a status broadcast Intent built from the current
 * status and the time of its last change. Two connections are equal when their client handles
 * match.
 */
package net.cynefen.ares.chat.core.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.mqtt.bean.MqttConfig;
import net.cynefen.ares.chat.core.mqtt.listener.MqttTraceCallback;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Connection {
    /**
     * Action and extra keys of the Intent sent by broadcastServiceStatus; receivers must use the
     * same strings.
     */
    public static final String MQTT_STATUS_INTENT = "org.eclipse.paho.android.service.STATUS";
    public static final String MQTT_STATUS_MSG = "org.eclipse.paho.android.service.STATUS_MSG";
    public static final String MQTT_STATUS_CODE = "org.eclipse.paho.android.service.STATUS_CODE";
    private String TAG = Connection.class.getSimpleName();
    private MqttConnectOptions mMqttConnectOptions;


    /**
     * broadcastServiceStatus sends ordinal(), so reordering these constants changes the numeric
     * code receivers see: INITIAL is 0, CONNECTING 1, CONNECTED 2, DISCONNECTING 3, DISCONNECTED
     * 4, ERROR 5, NONE 6.
     */
    public enum ConnectionStatus {
        /**
         * 初始化连接状态 对象刚刚创建时 发送
         */
        INITIAL,
        /**
         * 正在连接 调用connect时发送
         */
        CONNECTING,
        /**
         * 连接成功 收到连接成功时发送
         */
        CONNECTED,
        /**
         * 断开链接 调用 disconnect () 时发送
         */
        DISCONNECTING,
        /**
         * 链接以关闭或不可用 disconnect () 调用结果
         */
        DISCONNECTED,
        /**
         * 连接出现异常 异常情况下发送
         */
        ERROR,
        NONE
    }

    /**
     * Set by changeConnectionStatus and null before the first change; rebroadcastStatus reads it
     * for every status except INITIAL.
     */
    private Timestamp connectionStatusChangeTime;

    //客户端标识符,这是一个应用ID 。
    private String mClientHandle = null;
    private String clientId = null;
    private String host = null;
    private int port = 0;
    private ConnectionStatus connectionStatus = ConnectionStatus.INITIAL;

    private ArrayList<String> history = null;
    private MqttAndroidClient mMqttAndroidClient = null;
    private ArrayList<PropertyChangeListener> listeners = new ArrayList<>();
    private Context mContext = null;
    private boolean isUseSsl = false;
    /**
     * Stays -1 until assignPersistenceId is called.
     */
    private long persistenceId = -1;

    public Connection(Context context, MqttConfig config) {
        // 初始化 Context
        mContext = context;
        //初始化MqttAndroidClient 和配置参数
        initOptionsAndCreateMqttAndroidClient(config);
        // history must exist before addAction below, which appends to it.
        history = new ArrayList<String>();

        // addAction runs while the status is still INITIAL, so its broadcast is "Please wait" and
        // never reads the still-null change time; only after that does the status move to
        // CONNECTING.
        addAction("Client: " + clientId + " created");
        changeConnectionStatus(ConnectionStatus.CONNECTING);
    }

    /**
     * 初始化MqttAndroidClient 和 MqttConnectOptions 对象
     */
    public void initOptionsAndCreateMqttAndroidClient(MqttConfig config) {
        //初始化获取 配置参数 Host和 Port
        host = config.getHost();
        // mContext must already be set, because the client handle below reads the package name
        // from it.
        port = config.getPort();
        clientId = config.getClientId();

        InputStream sslInputStream = config.getSslInputStream();
        String sslPassword = config.getSslPassword();
        isUseSsl = config.isSslConnection();

        String scheme = "tcp://";
        if (isUseSsl == true) {
            Log.d(TAG, ">>> Doing an SSL Connect");
            scheme = "ssl://";
        } else {
            Log.d(TAG, ">>> Doing an TCP Connect");
        }

        //生成客户端 uri
        String uri = scheme + host + ":" + port;

        mClientHandle = uri + ":" + clientId + ":" + mContext.getApplicationInfo().packageName;
        Log.d(TAG, ">>> uri=" + uri);


        // 初始化 MQTT Android Client
        mMqttAndroidClient = this.createMqttAndroidClient(mContext, uri, clientId);
        //初始化客户端配置参数
        mMqttConnectOptions = createMqttConnectOptions(config);

        if (isUseSsl == true) {
            // A socket factory is installed only when SSL is on, the password is non-empty and a
            // stream is present; otherwise, or when building the factory throws, the options keep
            // paho's default socket factory.
            if (sslPassword != null && !sslPassword.equalsIgnoreCase("") && sslInputStream != null) {
                try {
                    mMqttConnectOptions.setSocketFactory(mMqttAndroidClient.getSSLSocketFactory(sslInputStream, sslPassword));
                } catch (MqttSecurityException e) {
                    Log.e(TAG, "MqttException Occured: ", e);
                }
            }
        }
        Log.d(TAG, ">>>connect(options" + mMqttConnectOptions + ")");

    }

    private MqttConnectOptions createMqttConnectOptions(MqttConfig config) {
        // The config's clean-session flag is passed through unchanged.
        boolean isDurableSubscription = config.isCleanSession();
        String username = config.getUsername();
        String password = config.getPassword();
        int timeout = config.getTimeout();
        int keepalive = config.getKeepalive();
        boolean automaticReconnect = config.isAutomaticReconnect();

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(isDurableSubscription);
        options.setConnectionTimeout(timeout);
        options.setKeepAliveInterval(keepalive);
        options.setAutomaticReconnect(automaticReconnect);

        // A null or empty username or password is left unset rather than sent as an empty value.
        if (!TextUtils.isEmpty(username)) {
            options.setUserName(username);
        }
        if (!TextUtils.isEmpty(password)) {
            options.setPassword(password.toCharArray());
        }

        // A last will is set only when the config has a topic. Its message must then be non-null,
        // and getBytes() encodes it with the platform default charset.
        if (config.getTopic() != null) {
            options.setWill(config.getTopic(), config.getMessage().getBytes(), config.getQos(), config.isRetained());
        }
        return options;
    }

    /**
     * 创建MqttAndroidClient 实例
     * @param context  上下文
     * @param uri      MQTT broker链接的uri
     * @param clientId e客户端ID
     * @return
     */
    public MqttAndroidClient createMqttAndroidClient(Context context, String uri, String clientId) {
        Log.d(TAG, ">>>ClientId ::" + clientId);
        // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so that state does
        // not survive the process.
        MqttAndroidClient client = new MqttAndroidClient(context, uri, clientId, new MemoryPersistence());
        // A trace callback is attached, but tracing stays off until setTraceEnabled(true) is
        // called.
        client.setTraceCallback(new MqttTraceCallback());
        client.setTraceEnabled(false);
        return client;
    }

    /**
     * add history
     */
    public void addAction(String message) {

        String timestamp = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date());

        mContext.getString(R.string.timestamp, timestamp);
        history.add(message);
        //所有注册的监听器中传递那些消息,以便让他们进行更新
        notifyListeners(new PropertyChangeEvent(this, "history", null, null));
        //将状态传递出去
        rebroadcastStatus();
    }


    /**
     * Parses each stored string as HTML into a Spanned, in insertion order.
     */
    public Spanned[] history() {
        Spanned[] messages = new Spanned[history.size()];
        int i = 0;
        for (String item : history) {
            if (item != null) {
                messages[i++] = Html.fromHtml(item);
            }
        }
        return messages;
    }

    public String getClientHandle() {
        return mClientHandle;
    }

    public boolean isConnected() {
        return connectionStatus == ConnectionStatus.CONNECTED;
    }

    /**
     * Listeners run before the change time is stored, so inside their callback the time still
     * belongs to the previous change. Setting the same status again still notifies them.
     */
    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        //发送链接状态更改
        notifyListeners(new PropertyChangeEvent(this, "connectionStatus", null, null));
        connectionStatusChangeTime = new Timestamp(new Date().getTime());
    }


    @Override
    public String toString() {
        StringBuffer currentStatus = new StringBuffer();
        currentStatus.append(clientId);
        currentStatus.append("\n ");
        //将连接状态设置到 StringBuffer 同时将其传递给正在订阅 UI 服务上
        switch (connectionStatus) {
            case CONNECTED:
                currentStatus.append(mContext.getString(R.string.connectedto));
                break;
            case DISCONNECTED:
                currentStatus.append(mContext.getString(R.string.disconnected));
                break;
            case NONE:
                currentStatus.append(mContext.getString(R.string.no_status));
                break;
            case CONNECTING:
                currentStatus.append(mContext.getString(R.string.connecting));
                break;
            case DISCONNECTING:
                currentStatus.append(mContext.getString(R.string.disconnecting));
                break;
            case ERROR:
                currentStatus.append(mContext.getString(R.string.connectionError));
                break;
        }
        currentStatus.append(" ");
        currentStatus.append(host);
        return currentStatus.toString();
    }

    public boolean isHandle(String clientHandle) {
        return mClientHandle.equals(clientHandle);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the client handle, so two connections with the same URI, client id
        // and package compare equal even when their status or options differ.
        if (!(o instanceof Connection)) {
            return false;
        }
        Connection c = (Connection) o;
        return mClientHandle.equals(c.mClientHandle);
    }


    public String getId() {
        return clientId;
    }

    public String getHostName() {
        return host;
    }


    public boolean isConnectedOrConnecting() {
        return connectionStatus == ConnectionStatus.CONNECTED || connectionStatus == ConnectionStatus.CONNECTING;
    }


    public boolean noError() {
        return connectionStatus != ConnectionStatus.ERROR;
    }

    public MqttAndroidClient getClient() {
        return mMqttAndroidClient;
    }

    public MqttConnectOptions getConnectionOptions() {
        return mMqttConnectOptions;
    }

    /**
     * Listeners are called in registration order, and a listener added twice is called twice.
     */
    public void registerChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }


    public void removeChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * 发送通知
     */
    private void notifyListeners(PropertyChangeEvent event) {
        // Iterates the live list, so a listener must not register or remove listeners from inside
        // propertyChange.
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns 1 for SSL and 0 otherwise, not a boolean.
     */
    public int isSSL() {
        return isUseSsl ? 1 : 0;
    }

    public void assignPersistenceId(long id) {
        persistenceId = id;
    }

    public long persistenceId() {
        return persistenceId;
    }

    /**
     * MqttManager.connect rereads the options on every call, so a replacement takes effect on the
     * next connect.
     */
    public void setConnectionOptions(MqttConnectOptions mqttConnectOptions) {
        mMqttConnectOptions = mqttConnectOptions;
    }

    private String getConnectionChangeTimestamp() {
        return connectionStatusChangeTime.toString();
    }

    /**
     * 将连接状态传递到 UI 上 正在订阅 UI 服务上
     */
    public void rebroadcastStatus() {
        // Every status except INITIAL reads the change time, so changeConnectionStatus must have
        // run at least once; the constructor does this before it returns.
        String state = "";
        switch (connectionStatus) {
            case DISCONNECTING:
                state = "Disconnecting @ " + getConnectionChangeTimestamp();
                break;
            case DISCONNECTED:
                state = "Disconnected @ " + getConnectionChangeTimestamp();
                break;
            case ERROR:
                state = "Client has encountered an Error @ " + getConnectionChangeTimestamp();
                break;
            case CONNECTED:
                state = "Connected @ " + getConnectionChangeTimestamp();
                break;
            case CONNECTING:
                state = "Connecting @ " + getConnectionChangeTimestamp();
                break;
            case NONE:
                state = "Status is unknown @ " + getConnectionChangeTimestamp();
                break;
            case INITIAL:
                state = "Please wait";
        }
        broadcastServiceStatus(state);
    }

    /**
     * 将连接状态传递到 UI 上正在订阅 UI 服务上
     */
    public void broadcastServiceStatus(String statusMessage) {
        //发布通知
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Connection.MQTT_STATUS_INTENT);
        // The code is the enum ordinal, e.g. 2 for CONNECTED.
        broadcastIntent.putExtra(MQTT_STATUS_CODE, connectionStatus.ordinal());
        broadcastIntent.putExtra(MQTT_STATUS_MSG, statusMessage);
        // Sent as an implicit broadcast to every receiver registered for MQTT_STATUS_INTENT.
        mContext.sendBroadcast(broadcastIntent);
    }


}

/*
 * Paho action listener that turns the result of one asynchronous MQTT operation into a Connection
 * status change and a call on IMqttCallBack. Each instance tracks a single action fixed at
 * construction. onSuccess and onFailure switch on that action: for connect, disconnect and
 * subscribe they first update the Connection's status or action log, log a marker, then call the
 * matching callback. Publish and unsubscribe only log and forward. The store and pending message
 * are passed through untouched, so a listener built with the four-argument constructor hands null
 * for both.
 */
package net.cynefen.ares.chat.core.mqtt.listener;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.mqtt.Connection;
import net.cynefen.ares.chat.core.mqtt.bean.PendingMqttMessage;
import net.cynefen.ares.chat.core.mqtt.contants.MqttAction;
import net.cynefen.ares.chat.db.ChatLocalStore;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * 跟踪一次MQTT操作的结果，并转交给IMqttCallBack
 */
public class MQTTCallback implements IMqttActionListener {
    static final String TAG = "MQTT";
    private MqttAction mAction;
    private Connection mConnection;
    private Context mContext;
    private IMqttCallBack mCallBack;
    private ChatLocalStore mLocalStore;
    /**
     * Stays null under the four-argument constructor and is then handed to the callback as null.
     */
    private PendingMqttMessage mPendingMqttMessage;

    /**
     * Construct a listener that will be passed into mqttv3 as IMqttActionListener
     *
     * @param context            application's context
     * @param conn               connection that created this listener
     * @param action             the action that is being tracked by this listener
     * @param localStore         数据库实例
     * @param callBack           MQTT操作结果的回调
     * @param pendingMqttMessage the message this action belongs to
     */

    public MQTTCallback(Context context, Connection conn, MqttAction action, ChatLocalStore localStore, IMqttCallBack callBack, PendingMqttMessage pendingMqttMessage) {
        this.mContext = context;
        this.mConnection = conn;
        this.mAction = action;
        this.mLocalStore = localStore;
        this.mCallBack = callBack;
        this.mPendingMqttMessage =pendingMqttMessage;
    }

    /**
     * Leaves the store and pending message null, so every callback reached through this listener
     * gets null for them, including connectFail.
     */
    public MQTTCallback(Context context, Connection conn, MqttAction action, IMqttCallBack callBack) {
        this.mContext = context;
        this.mConnection = conn;
        this.mAction = action;
        this.mCallBack = callBack;
    }

    /**
     * @Describe:This method is invoked when an action has completed successfully.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Connection state is updated before the callback runs, so the receiver already sees
        // CONNECTED or DISCONNECTED when it is notified.
        switch (mAction) {
            case CONNECT:
                this.connectSuccess();
                Log.d(TAG, "====================connect onSuccess end======================");
                mCallBack.connectSuccess();
                break;
            case DISCONNECT:
                this.disconnectSuccess();
                Log.d(TAG, "====================disconnect onSuccess end======================");
                mCallBack.disConnectSuccess();
                break;
            case SUBSCRIBE:
                this.subscribeSuccess();
                Log.d(TAG, "====================subscribe onSuccess end======================");
                // Logs the topics the token was issued for, showing which subscription completed.
                Log.d(TAG, String.valueOf(Arrays.asList(asyncActionToken.getTopics())));
                mCallBack.subscribeSuccess(mLocalStore, mPendingMqttMessage);
                break;
            case PUBLISH:
                Log.d(TAG, "====================publish onSuccess end======================");
                mCallBack.publishSuccess(mLocalStore, mPendingMqttMessage);
                break;
            case UNSUBSCRIBE:
                Log.d(TAG, "====================unsubscribe onSuccess end======================");
                mCallBack.unSubscribeSuccess(mLocalStore, mPendingMqttMessage);
                break;
        }
    }

    /**
     * @Describe:This method is invoked when an action fails.
     */
    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // Mirrors onSuccess: status and log first, then the matching fail callback; the exception
        // reaches the Connection log but is not passed to IMqttCallBack.
        switch (mAction) {
            case CONNECT:
                this.connectFailed(exception);
                Log.d(TAG, "====================connect onFailure end======================");
                mCallBack.connectFail(mPendingMqttMessage);
                break;
            case DISCONNECT:
                this.disconnect(exception);
                Log.d(TAG, "====================disconnect onFailure end======================");
                mCallBack.disConnectFail();
                break;
            case SUBSCRIBE:
                this.subscribeFailed(exception);
                Log.d(TAG, "====================subscribe onFailure end======================");
                mCallBack.subscribeFail(mLocalStore, mPendingMqttMessage);
                break;
            case PUBLISH:
                Log.d(TAG, "====================publish onFailure end======================");
                mCallBack.publishFail(mLocalStore, mPendingMqttMessage);
                break;
            case UNSUBSCRIBE:
                Log.d(TAG, "====================unsubscribe onFailure end======================");
                mCallBack.unSubscribeFail(mLocalStore, mPendingMqttMessage);
                break;
        }
    }

    private void disconnect(Throwable exception) {
        // A failed disconnect still marks the connection DISCONNECTED and records the failure text
        // in its action list.
        mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
        mConnection.addAction("Disconnect Failed - an error occured");
    }

    private void connectFailed(Throwable exception) {
        Log.e("qxian", ">>>>" + exception.toString());
        // Failure sets ERROR rather than DISCONNECTED, and the log entry shows the exception's
        // cause, which prints as "null" when there is none.
        mConnection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
        mConnection.addAction("Client failed to connect\r\n>" + exception.getCause());
    }

    private void connectSuccess() {
        mConnection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
        mConnection.addAction("Client Connected");
    }

    private void disconnectSuccess() {
        mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);

        // Text comes from string resources, so it follows the device language.
        String message = mContext.getString(R.string.toast_disconnected);
        mConnection.addAction(message);
    }

    private void subscribeFailed(Throwable exception) {
        // Writes nothing when the connection or the exception is null, so neither is dereferenced.
        if (mConnection != null && exception != null) {
            // subscribe failed
            String message = mContext.getString(R.string.toast_sub_failed, "");
            mConnection.addAction(message + "\r\n>" + exception.getCause());
        }
    }

    private void subscribeSuccess() {
        String message = mContext.getString(R.string.toast_sub_success, "");
        mConnection.addAction(message);
    }
}

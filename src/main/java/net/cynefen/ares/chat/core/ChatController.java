/*
 * Process-wide singleton that owns the chat's MQTT session and carries out every chat operation
 * for the screens. Most public methods hand their work to execute(...) and report to the
 * ChatControllerCallBack listeners from there; the few that run on the caller's thread say so.
 * Arriving messages flow from mMqttCallback to messageReceived and on to the chat, group-command
 * or system handler, once for each IM account. Outgoing ones go through saveOutgoing, an optional
 * OSS upload and publishChatMessage, and the MQTT publish callbacks set the final send state.
 * Server queries go through post and checkResult, while mOwnClearings and mOwnGroupCmds let the
 * controller recognise its own publications when they come back.
 */
package net.cynefen.ares.chat.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.ChatNotificationManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.api.HttpJsonParser;
import net.cynefen.ares.chat.api.IMJsonCreater;
import net.cynefen.ares.chat.api.IMJsonParser;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.callback.HandleImageCallback;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.constant.ChatConstant;
import net.cynefen.ares.chat.core.mqtt.MqttManager;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.core.mqtt.bean.MqttConfig;
import net.cynefen.ares.chat.core.mqtt.bean.MqttMsg;
import net.cynefen.ares.chat.core.mqtt.bean.PendingMqttMessage;
import net.cynefen.ares.chat.core.mqtt.contants.MqttAction;
import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttCallBack;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;
import net.cynefen.ares.chat.core.mqtt.listener.MQTTCallback;
import net.cynefen.ares.chat.db.ChatLocalStore;
import net.cynefen.ares.chat.http.parser.GroupJsonParser;
import net.cynefen.ares.chat.http.parser.PushParser;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupCmdMsg;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.Notice;
import net.cynefen.ares.chat.model.SingleChat;
import net.cynefen.ares.chat.model.SystemMsg;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ClientTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ClentStateEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.model.chatenum.PushTypeEnum;
import net.cynefen.ares.chat.push.MessageArrivedManager;
import net.cynefen.ares.chat.push.PushMessage;
import net.cynefen.ares.chat.service.PendingService;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.base.BaseFrameworkController;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.model.PicUrls;
import net.cynefen.ares.framework.oss.download.OSSDownloadFile;
import net.cynefen.ares.framework.oss.download.OSSFileDownloadCallback;
import net.cynefen.ares.framework.oss.upload.OSSFileUploadCallback;
import net.cynefen.ares.framework.oss.upload.OSSUploadFile;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.Md5Utils;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

/**
 * The chat's controller: every chat job of the screens runs through it. It keeps one MQTT
 * connection for the accounts that have the IM module (their topics, and those of their groups,
 * are subscribed on it), sends and receives the chat's messages over it, asks the chat HTTP API of
 * the account's server for what the server keeps (conversations, history, groups, clients, push
 * settings, recall), moves attachments through the OSS object store, keeps everything in each
 * account's ChatLocalStore and reports results through ChatControllerCallBack.
 */
public class ChatController extends BaseFrameworkController<ChatControllerCallBack> implements IMqttCallBack {

    private static final String TAG = "ChatController";

    /**
     * Created by the first getInstance call and kept for the life of the process; its constructor
     * already tries to connect.
     */
    private static ChatController instance;

    private final Context mContext;
    /**
     * Stays null until connect() finds an IM account; the subscribe and publish helpers call it
     * directly, so they presume connect has built it.
     */
    private MqttManager mMqttManager;
    // attachment id -> the OSS task that uploads or downloads it, for cancelling
    private final Map<String, OSSAsyncTask> mUploadTasks = new ConcurrentHashMap<>();
    private final Map<String, OSSAsyncTask> mDownloadTasks = new ConcurrentHashMap<>();
    // ids of the unread clearings sent from here, which come back on the account's system topic
    private final Set<String> mOwnClearings = Collections.synchronizedSet(new HashSet<String>());
    // ids of the group commands sent from here, which come back on the group's system topic
    private final Set<String> mOwnGroupCmds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * synchronized, so two first callers cannot build two controllers, each with its own
     * connection attempt and account listener.
     */
    public static synchronized ChatController getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton holds no Activity.
            instance = new ChatController(context.getApplicationContext());
        }
        return instance;
    }

    private ChatController(Context context) {
        mContext = context;
        // With no IM account yet, connect returns at once and the account listener below tries
        // again on each account change.
        connect();
        // An account that signs in becomes the default one: its topics are subscribed then.
        AccountManager.getInstance(context).addCallback(new AccountManagerListener() {
            @Override
            public void changeAccount(Account account) {
                connect();
            }
        });
    }

    public MqttManager getMqttManager() {
        return mMqttManager;
    }

    /*************************************
     * MQTT connection and push intake
     ************************************/

    /**
     * Connects to the broker named by the "mqtt" item of the first account with the IM module;
     * when already connected, subscribes the topics of the accounts (one may have signed in since);
     * does nothing while no account has one.
     */
    public synchronized void connect() {
        // Only accounts with the IM module and an "mqtt" ConfigItem count, as getImAccounts
        // filters them.
        List<ChatAccount> accounts = getImAccounts();
        if (accounts.isEmpty()) {
            return;
        }
        // The broker is chosen once, from the first IM account; accounts that appear later share
        // this connection and only add their topics.
        if (mMqttManager == null) {
            ConfigItem mqtt = accounts.get(0).getBaseAccount().getConfig().getMqtt();
            // The static MqttConstants fields are written first and MqttConfig is then built from
            // them, so other code reading MqttConstants sees the same broker.
            MqttConstants.MQTT_HOST = mqtt.getHost();
            // A configured port of 0 or below falls back to MqttConstants.defaultPort.
            MqttConstants.MQTT_PORT = mqtt.getPort() > 0 ? mqtt.getPort() : MqttConstants.defaultPort;
            MqttConstants.SSL = mqtt.getSsl();
            String userName = MqttConstants.getMqttUserName();
            // The client id is MQTT_CLIENT_ID_PREFIX followed by the same user name that is passed
            // as the login name.
            mMqttManager = MqttManager.getInstance(mContext, new MqttConfig(MqttConstants.MQTT_HOST,
                    MqttConstants.MQTT_PORT, MqttConstants.SSL == 1,
                    MqttConstants.MQTT_CLIENT_ID_PREFIX + userName, userName));
            // mMqttCallback receives every arrival and connection event of the session; it is
            // attached once, when the manager is made.
            mMqttManager.setResponMesCallBack(mMqttCallback);
        }
        if (!mMqttManager.isConnected()) {
            // The MQTTCallback reports back to this controller: connectSuccess subscribes every
            // topic, connectFail tells the screens that connecting failed.
            mMqttManager.connect(new MQTTCallback(mContext, mMqttManager.getConnection(), MqttAction.CONNECT, this));
        } else {
            // Already connected: subscribing again covers accounts and groups added since the last
            // subscription.
            subscribeAll();
        }
    }

    /**
     * Connects again after the given number of seconds.
     */
    public void reConnect(long seconds) {
        alarmStartMqttService2Connection(seconds);
    }

    /**
     * Sets an alarm that starts PendingService, which connects, after the given number of seconds.
     */
    public void alarmStartMqttService2Connection(long seconds) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
        // AlarmManager.set with the same PendingIntent replaces the earlier alarm, so only the
        // latest delay fires.
        PendingIntent operation = PendingIntent.getService(mContext, ChatConstant.MQTT_CONNECT_ALARM_REQUESTCODE,
                new Intent(mContext, PendingService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, sleep included, and wakes the device; seconds
        // * 1000 gives milliseconds, e.g. 30 schedules the service 30,000 ms from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000, operation);
    }

    /**
     * Pushed mail and app (OA) notices: {"t": PushTypeEnum ordinal, "to": account, "b": content}.
     * A mail goes to the mail side through ChatManager; an OA notice is shown as a notification.
     */
    public void addPushMessage(final PushMessage pushMessage) {
        execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = pushMessage.messagejson;
                if (json == null) {
                    return;
                }
                // Types are compared by ordinal, so reordering PushTypeEnum changes which pushes
                // count as mail or OA; a missing "t" reads as 0.
                int type = json.optInt("t");
                if (type == PushTypeEnum.MAIL.ordinal()) {
                    ChatManager.getInstance().newMailArrived(json);
                } else if (type == PushTypeEnum.OA.ordinal()) {
                    ChatAccount account = getImAccountByEmail(json.optString("to"));
                    JSONObject body = json.optJSONObject("b");
                    // An OA push for an address with no IM account here, or one without a "b"
                    // object, is dropped without a log.
                    if (account == null || body == null) {
                        return;
                    }
                    ChatMessage oaMessage = IMJsonParser.parseOA2Dmessage(mContext, body, account.getEmail());
                    // The message keeps the channel the push arrived by.
                    oaMessage.setPushMessageType(pushMessage.getPushMessageType());
                    Notice notice = ChatHelper.createAppPushMsg(account, oaMessage);
                    // createAppPushMsg may give null, and then no notification is shown.
                    if (notice != null) {
                        ChatNotificationManager.getInstance(mContext).appPushMessageNotice(account, notice);
                    }
                }
            }
        });
    }

    /**
     * Forgets the push token of the old push service once, so that the push set-up registers anew.
     */
    public void clearOldPush() {
        // The flag makes this run once: later calls find it set and leave the current push token
        // alone.
        if (!GlobalPreferences.isClearOldPushSuccess()) {
            GlobalPreferences.setPushToken(null);
            GlobalPreferences.setClearOldPushSuccess(true);
        }
    }

    /**
     * The session-wide MQTT listener attached in connect(). messageArrived runs on the MQTT
     * client's thread, so chat JSON is parsed and handled inside execute(), while pushes go
     * straight to MessageArrivedManager.
     */
    private final MqttCallbackExtended mMqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // A clean session loses its subscriptions, so an automatic reconnect subscribes again.
            if (reconnect) {
                subscribeAll();
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Only logged; screens hear nothing and nothing is resubscribed until connectComplete
            // reports a reconnect.
            MLog.d(TAG, "MQTT connection lost: " + cause);
        }

        @Override
        public void messageArrived(final String topic, MqttMessage message) {
            // Topics ending in "/push" carry pushes and go to MessageArrivedManager as MQTT_PUSH;
            // every other topic carries chat JSON.
            if (topic.endsWith("/push")) {
                MessageArrivedManager.getInstance(mContext).messageArrived(PushMessage.PushMessageType.MQTT_PUSH, message);
            } else {
                // The payload is decoded with the platform charset, UTF-8 on Android, before the
                // message leaves the callback.
                final String payload = new String(message.getPayload());
                execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // messageReceived is synchronized, so even if several of these
                            // Runnables run at once the messages are applied one at a time.
                            messageReceived(topic, new JSONObject(payload));
                        } catch (JSONException e) {
                            // A payload that is not a JSON object is logged and dropped.
                            MLog.e(TAG, "unreadable MQTT message", e);
                        }
                    }
                });
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Builds one topic list, the user topics, then each IM account's topics and the topics of
     * every group in its local store, and subscribes the whole list in a single call.
     */
    private void subscribeAll() {
        List<IMqttTopic> topics = new ArrayList<>();
        TopicHelper.createUserTopic(topics);
        for (ChatAccount account : getImAccounts()) {
            topics.addAll(TopicHelper.createAccountTopic(account.getEmail()));
            try {
                // A store that cannot list its groups only loses those groups' topics; the
                // account's own topics are still in the list.
                for (Group group : account.getChatLocalStore(mContext).listLocalGroupList(false)) {
                    TopicHelper.createGroupTopic(topics, group.getGid());
                }
            } catch (MailChatException e) {
                MLog.e(TAG, "groups of " + account.getEmail(), e);
            }
        }
        try {
            // The callback leads to subscribeSuccess or subscribeFail, which tell the screens
            // whether connecting worked.
            mMqttManager.subscribe(topics, new MQTTCallback(mContext, mMqttManager.getConnection(), MqttAction.SUBSCRIBE, null, this, null));
        } catch (MqttException e) {
            MLog.e(TAG, "subscribe", e);
            // A subscribe that throws at once is reported to the screens as a failed connection.
            notifyConnectFailed();
        }
    }

    /**
     * Subscribes or unsubscribes one group's topics without a callback; every exception is only
     * logged, so callers carry on with their local changes.
     */
    private void subscribeGroup(String gid, boolean subscribe) {
        List<IMqttTopic> topics = new ArrayList<>();
        TopicHelper.createGroupTopic(topics, gid);
        try {
            if (subscribe) {
                mMqttManager.subscribe(topics, null);
            } else {
                mMqttManager.unsubscribe(topics, null);
            }
        } catch (Exception e) {
            MLog.e(TAG, "group topics of " + gid, e);
        }
    }

    @Override
    public void connectSuccess() {
        // Every connection that reports success subscribes all topics afresh.
        subscribeAll();
    }

    @Override
    public void connectFail(PendingMqttMessage pendingMqttMessage) {
        notifyConnectFailed();
    }

    /**
     * Connect, subscribe and early subscribe failures all end here, so screens get a single
     * connect-failed signal.
     */
    private void notifyConnectFailed() {
        for (ChatControllerCallBack callBack : getCallbacks()) {
            callBack.connectMqttServerFailed();
        }
    }

    @Override
    public void subscribeSuccess(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage) {
        for (ChatControllerCallBack callBack : getCallbacks()) {
            // Screens hear of a working connection only once the subscription has succeeded, not
            // at connect time.
            callBack.connectMqttServerSuccess();
        }
    }

    @Override
    public void subscribeFail(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage) {
        notifyConnectFailed();
    }

    @Override
    public void disConnectSuccess() {
    }

    @Override
    public void disConnectFail() {
    }

    @Override
    public void unSubscribeSuccess(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage) {
    }

    @Override
    public void unSubscribeFail(ChatLocalStore localStore, PendingMqttMessage pendingMqttMessage) {
    }

    @Override
    public void publishSuccess(final ChatLocalStore localStore, final PendingMqttMessage pending) {
        // Group commands, hello messages from sendMessageToHelpAccount and publishes without a
        // pending record leave every stored send state as it is; only ordinary chat messages go
        // on.
        if (pending == null || pending.getGroupCmdEnum() != null || pending.isHelloMsg()) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message and conversation both become SUCCESS, so the conversation list's
                    // send marker matches its last message.
                    localStore.updateChatMessageSendState(pending.getMsgId(), ChatSendStatusEnum.SUCCESS);
                    localStore.updateConversationSendState(pending.getConversationId(), ChatSendStatusEnum.SUCCESS);
                } catch (MailChatException e) {
                    MLog.e(TAG, "send state", e);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.sendMessageSuccess(pending.getMsgId());
                }
            }
        });
    }

    @Override
    public void publishFail(final ChatLocalStore localStore, final PendingMqttMessage pending) {
        // Same filter as publishSuccess; an ordinary chat message and its conversation then become
        // FAIL through markSendFailed.
        if (pending == null || pending.getGroupCmdEnum() != null || pending.isHelloMsg()) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                markSendFailed(localStore, pending.getConversationId(), pending.getMsgId());
            }
        });
    }

    /*************************************
     * Conversations
     ************************************/

    public void listLocalConversation(final ChatAccount chatAccount) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Start is announced first, then exactly one of success or failure, all from the
                // same Runnable.
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.listLocalConversationStart(chatAccount);
                }
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    List<Conversation> conversations = store.listLocalConversation();
                    // ChatHelper.setConversationInfo completes the conversations from the store
                    // before any listener sees them.
                    ChatHelper.setConversationInfo(conversations, store);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.listLocalConversationSuccess(chatAccount, conversations);
                    }
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        // Any exception, not only store errors, is reported as a failure with its
                        // message.
                        callBack.listLocalConversationFailed(chatAccount, e.getMessage());
                    }
                }
            }
        });
    }

    public void listForwardConversation(final ChatAccount chatAccount) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // Same steps as the local list but from listForwardConversation; failures are
                    // only logged and no failure callback fires.
                    List<Conversation> conversations = store.listForwardConversation();
                    ChatHelper.setConversationInfo(conversations, store);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.listForwardConversationSuccess(chatAccount, conversations);
                    }
                } catch (MailChatException e) {
                    MLog.e(TAG, "listForwardConversation", e);
                }
            }
        });
    }

    /**
     * Takes the server's conversation list and its groups into the local store, keeping the local
     * draft and alert settings, then lists the local conversations.
     */
    public void syncRemoteConversationList(final ChatAccount chatAccount) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // Groups are synced before conversations. A gid not yet in the store has its
                    // topics subscribed here, since subscribeAll only covered the groups stored at
                    // the time.
                    for (Group group : HttpJsonParser.parseRemoteGroupList(post(chatAccount, "/chat/group/list"))) {
                        if (store.getChatGroupByGroupUid(group.getGid()) == null) {
                            subscribeGroup(group.getGid(), true);
                        }
                        store.saveOrUpdateGroup(group);
                        // One "/chat/group/info" request per group; saveMembers then replaces the
                        // stored members with the answer's.
                        Group remote = GroupJsonParser.parserGroup(post(chatAccount, "/chat/group/info", "gid", group.getGid()));
                        saveMembers(store, group.getGid(), remote.getMembers());
                    }
                    JSONObject response = post(chatAccount, "/chat/conversations");
                    // Remote conversations overwrite local ones by peer id, but draft, voice alert
                    // and notification-bar alert are copied from the stored row first, so a sync
                    // keeps them.
                    for (Conversation remote : HttpJsonParser.parseRemoteConversationList(response, chatAccount)) {
                        Conversation local = store.getChatConversationByPeerId(remote.getPeerId());
                        if (local != null) {
                            remote.setDraft(local.getDraft());
                            remote.setVoiceAlert(local.getVoiceAlert());
                            remote.setNotificationBarAlert(local.getNotificationBarAlert());
                        }
                        store.saveOrUpdateChatConversation(remote);
                    }
                    // Set only when the whole sync succeeded; any failure skips it.
                    chatAccount.setConversationLastMagTime(System.currentTimeMillis());
                } catch (Exception e) {
                    // Any failure, HTTP, JSON or store, is reported as a failed local listing, and
                    // no list is sent.
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.listLocalConversationFailed(chatAccount, e.getMessage());
                    }
                    return;
                }
                // After a successful sync the fresh local list goes out through
                // listLocalConversation's own Runnable.
                listLocalConversation(chatAccount);
            }
        });
    }

    public void searchConversation(final ChatAccount chatAccount, final String key) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // Local search only, with no server request; store errors are only logged and
                    // no callback fires.
                    List<Conversation> conversations = store.searchConversation(key);
                    ChatHelper.setConversationInfo(conversations, store);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.searchConversationSuccess(chatAccount, conversations);
                    }
                } catch (MailChatException e) {
                    MLog.e(TAG, "searchConversation", e);
                }
            }
        });
    }

    /**
     * Pins (1) or unpins (0) a conversation on the server, then locally.
     */
    public void setStickedState(final ChatAccount chatAccount, final ChatTypeEnum chatType, final String peerId,
                                final int sticked, final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // chat_type is sent as ChatTypeEnum's ordinal, so the server depends on the
                    // enum's order. The local pin changes only after checkResult has seen "result"
                    // 1.
                    checkResult(post(chatAccount, "/chat/conversation/set", "peer_id", peerId,
                            "chat_type", String.valueOf(chatType.ordinal()), "top", String.valueOf(sticked)));
                    chatAccount.getChatLocalStore(mContext).updateConversationStickedState(peerId, sticked);
                } catch (Exception e) {
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.setRemoteStickedStateFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack c : getCallbacks(callBack)) {
                    c.setRemoteStickedStateSuccess(chatAccount);
                }
            }
        });
    }

    /**
     * Deletes (1) a conversation on the server, then locally.
     */
    public void setConversationDeleteState(final ChatAccount chatAccount, final ChatTypeEnum chatType, final String peerId,
                                           final int deleteState, final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same request as pinning but with "deleted"; the local row changes only if
                    // the server accepted.
                    checkResult(post(chatAccount, "/chat/conversation/set", "peer_id", peerId,
                            "chat_type", String.valueOf(chatType.ordinal()), "deleted", String.valueOf(deleteState)));
                    chatAccount.getChatLocalStore(mContext).updateConversationDeleteState(peerId, deleteState);
                } catch (Exception e) {
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.setRemoteDeleteStateFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack c : getCallbacks(callBack)) {
                    c.setRemoteDeleteStateSuccess(chatAccount);
                }
            }
        });
    }

    public void updateConversationDeleteState(final ChatAccount chatAccount, final String peerId, final int deleteState) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local change only, with no server request; errors are logged and no callback
                    // fires.
                    chatAccount.getChatLocalStore(mContext).updateConversationDeleteState(peerId, deleteState);
                } catch (MailChatException e) {
                    MLog.e(TAG, "updateConversationDeleteState", e);
                }
            }
        });
    }

    public void updateConversationNotifyState(final ChatAccount chatAccount, final String peerId, final int notify) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local change only, with no server request; errors are logged and no callback
                    // fires.
                    chatAccount.getChatLocalStore(mContext).updateConversationNotifyState(peerId, notify);
                } catch (MailChatException e) {
                    MLog.e(TAG, "updateConversationNotifyState", e);
                }
            }
        });
    }

    /**
     * Clears the unread count here and, through a CLEAR_CHAT_UNREAD message, on the server and the
     * account's other clients.
     */
    public void setConversationAsRead(final ChatAccount chatAccount, final String peerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The local clear comes first; publishCleanUnread then tells the server and
                    // the account's other clients, and remembers the id so that the echo on this
                    // account's system topic is skipped.
                    chatAccount.getChatLocalStore(mContext).markConversationAsRead(peerId);
                    publishCleanUnread(chatAccount, peerId);
                } catch (MailChatException e) {
                    MLog.e(TAG, "setConversationAsRead", e);
                }
                // Runs even after a store failure, so the list is refreshed either way.
                listLocalConversation(chatAccount);
            }
        });
    }

    public void setConversationAsunRead(final ChatAccount chatAccount, final String peerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local only: the server and the other clients are not told.
                    chatAccount.getChatLocalStore(mContext).markConversationAsunRead(peerId);
                } catch (MailChatException e) {
                    MLog.e(TAG, "setConversationAsunRead", e);
                }
                listLocalConversation(chatAccount);
            }
        });
    }

    public void updateConversationLastMessage(final ChatAccount chatAccount, final Conversation conversation) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local only; store errors are logged and no callback fires.
                    chatAccount.getChatLocalStore(mContext).updateConversationLastMessage(conversation);
                } catch (MailChatException e) {
                    MLog.e(TAG, "updateConversationLastMessage", e);
                }
            }
        });
    }

    public void updateChatDraft(final ChatAccount chatAccount, final String peerId, final String draft, final boolean hasDraft) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // hasDraft is stored alongside the text; local only, with errors logged.
                    chatAccount.getChatLocalStore(mContext).updateChatDraft(peerId, draft, hasDraft);
                } catch (MailChatException e) {
                    MLog.e(TAG, "updateChatDraft", e);
                }
            }
        });
    }

    /*************************************
     * Messages
     ************************************/

    /**
     * A page of the local messages of lastMessage's conversation older than time.
     */
    public void loadChatMessageWithLastMessage(final ChatAccount chatAccount, final ChatMessage lastMessage, final int limit,
                                               final long time, ChatTypeEnum chatType, long syncId,
                                               final boolean isLoadMore, final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                for (ChatControllerCallBack c : getCallbacks(callBack)) {
                    c.loadChatMessageListStart();
                }
                try {
                    List<ChatMessage> messages = chatAccount.getChatLocalStore(mContext)
                            .listLocalChatMessage(lastMessage.getConversationId(), limit, time);
                    // Sender names and avatars are filled from the account's contacts before the
                    // page is handed on.
                    ChatHelper.getChatMessageWithContactAvatarAndName(messages, chatAccount.getEmail());
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.loadChatMessageListSuccess(messages, isLoadMore);
                    }
                } catch (MailChatException e) {
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.loadChatMessageListFailed();
                    }
                }
            }
        });
    }

    /**
     * Takes the server's history of a conversation (up to limit messages before beforeTime) into
     * the local store, then hands on the newest local page.
     */
    public void syncChatMessage(final ChatAccount chatAccount, final ChatTypeEnum chatType, final String peerId,
                                final int limit, boolean isRecent, final long beforeTime, int syncId,
                                boolean saveLocal, boolean notifyList, final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // The server is asked for up to limit messages of the peer before beforeTime;
                    // chat_type is ChatTypeEnum's ordinal.
                    JSONObject response = post(chatAccount, "/chat/messages", "peer_id", peerId,
                            "chat_type", String.valueOf(chatType.ordinal()), "limit", String.valueOf(limit),
                            "before", String.valueOf(beforeTime));
                    // A missing "data" array means nothing came back, and the loop does not run.
                    JSONArray data = response.optJSONArray("data");
                    HashSet<ChatMessage> newMessages = new HashSet<>();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        ChatMessage message = IMJsonParser.parseMessage(data.getJSONObject(i));
                        // Only chat messages are kept: commands, system messages and REPEAL
                        // notices are skipped, as are ids already stored, so syncing the same
                        // range twice adds nothing.
                        if (message.getChatTypeServerEnum() == ChatTypeServerEnum.CHAT_MSG
                                && message.getMessageType() != ChatMessageTypeEnum.REPEAL
                                && !store.isChatMessageExists(message.getMsgId())) {
                            // setDirection fixes send or receive and the conversation id for this
                            // account before saving.
                            setDirection(chatAccount, message);
                            // History counts as read, so a sync never raises unread counts.
                            message.setRead(true);
                            // For a voice message this writes the sound to disk; other attachments
                            // are only recorded.
                            if (message.getAttachment() != null) {
                                saveArrivedAttachment(chatAccount, store, message);
                            }
                            newMessages.add(message);
                        }
                    }
                    // All new messages are saved in a single call after the loop.
                    store.saveChatMessageList(newMessages);
                    // The screen then gets the newest limit stored rows of the peer, whether or
                    // not the sync added any.
                    List<ChatMessage> messages = store.listLocalChatMessage(peerId, limit);
                    ChatHelper.getChatMessageWithContactAvatarAndName(messages, chatAccount.getEmail());
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.loadChatMessageListSuccess(messages, false);
                    }
                } catch (Exception e) {
                    // Any exception, including HTTP and JSON errors, ends in
                    // loadChatMessageListFailed.
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.loadChatMessageListFailed();
                    }
                }
            }
        });
    }

    /**
     * The name of the other side of a chat: the contact's name, or the group's name and whether it
     * is deleted.
     */
    public void getReceiverName(final ChatAccount chatAccount, final String receiver, final ChatTypeEnum chatType,
                                final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                String name;
                boolean isDeleted = false;
                if (chatType == ChatTypeEnum.CHAT_GROUP) {
                    Group group = null;
                    try {
                        group = chatAccount.getChatLocalStore(mContext).getChatGroupByGroupUid(receiver);
                    } catch (MailChatException e) {
                        MLog.e(TAG, "getReceiverName", e);
                    }
                    // For a group, a missing group shows the group_no_name string, and a missing
                    // group or any state other than 0 counts as deleted.
                    name = group == null ? mContext.getString(R.string.group_no_name) : group.getName();
                    isDeleted = group == null || group.getState() != 0;
                } else {
                    // For a single chat the name comes from the account's contacts through
                    // nickName.
                    name = nickName(chatAccount, receiver);
                }
                for (ChatControllerCallBack c : getCallbacks(callBack)) {
                    c.getReceiverNameSuccess(receiver, name, isDeleted, chatType);
                }
            }
        });
    }

    /**
     * Marks the conversation's messages read; with syncServer, also on the server and the account's
     * other clients.
     */
    public void markAllMessagesAsRead(final ChatAccount chatAccount, ChatTypeEnum chatType, final String peerId,
                                      final boolean syncServer) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    chatAccount.getChatLocalStore(mContext).markAllMessagesAsRead(peerId);
                    // Without syncServer only this device is cleared; the server and other clients
                    // are not told.
                    if (syncServer) {
                        publishCleanUnread(chatAccount, peerId);
                    }
                } catch (MailChatException e) {
                    MLog.e(TAG, "markAllMessagesAsRead", e);
                }
                // Runs even after a store failure, so the list is refreshed either way.
                listLocalConversation(chatAccount);
            }
        });
    }

    public void saveMessageToDbAndSend(ChatAccount chatAccount, ChatMessage chatMessage) {
        saveMessageToDbAndSend(chatAccount, chatMessage, null);
    }

    /**
     * Saves an outgoing message and its conversation, uploads its image or file to the object store
     * first, then publishes it on the chat's topic. Voice goes inline in the message.
     */
    public void saveMessageToDbAndSend(final ChatAccount chatAccount, final ChatMessage chatMessage,
                                       final ProgressListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                ChatLocalStore store;
                try {
                    store = chatAccount.getChatLocalStore(mContext);
                    // The message and its conversation are stored as INPROGRESS before any upload,
                    // so the screens show the message at once and markSendFailed later has a row
                    // to mark.
                    saveOutgoing(chatAccount, store, chatMessage);
                } catch (MailChatException e) {
                    MLog.e(TAG, "saveMessageToDbAndSend", e);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        // A store failure reports sendMessageFail with the message object;
                        // markSendFailed reports by message id instead.
                        callBack.sendMessageFail(chatMessage);
                    }
                    return;
                }
                ChatAttachmentMsg attachment = chatMessage.getAttachment();
                // Only images and files go through OSS; voice, whose bytes saveOutgoing loaded
                // into the attachment, travels inside the MQTT message along with text and every
                // other type.
                if (attachment != null && (chatMessage.getMessageType() == ChatMessageTypeEnum.IMAGE
                        || chatMessage.getMessageType() == ChatMessageTypeEnum.FILE)) {
                    upload(chatAccount, store, chatMessage, listener);
                } else {
                    // For uploads the publish happens in upload's onFinished; everything else is
                    // published here.
                    publishChatMessage(chatAccount, store, chatMessage, false);
                }
            }
        });
    }

    public void sendMessageToHelpAccount(final ChatAccount chatAccount, final ChatMessage chatMessage) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    saveOutgoing(chatAccount, store, chatMessage);
                    // isHello marks the pending publish, so publishSuccess and publishFail leave
                    // this message's send state alone.
                    publishChatMessage(chatAccount, store, chatMessage, true);
                } catch (MailChatException e) {
                    MLog.e(TAG, "sendMessageToHelpAccount", e);
                }
            }
        });
    }

    /**
     * Asks the server to recall one of the account's messages; the server refuses once the recall
     * time has passed. The screen then sends the REPEAL message that recalls it on the other side.
     */
    public void repealChatMessage(final ChatAccount chatAccount, final ChatMessage chatMessage) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing changes locally unless the server answers "result" 1; the local copy
                    // then becomes a REPEAL row showing chat_recall_self.
                    checkResult(post(chatAccount, "/chat/recall", "mid", chatMessage.getMsgId()));
                    chatMessage.setRecall(true);
                    chatMessage.setMessageType(ChatMessageTypeEnum.REPEAL);
                    chatMessage.setMessageContent(mContext.getString(R.string.chat_recall_self));
                    chatAccount.getChatLocalStore(mContext).updateChatMessageWithRecall(chatMessage);
                } catch (Exception e) {
                    // Any failure, the server's refusal included, reports repealChatMessageFailed
                    // and skips the success callback.
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.repealChatMessageFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.repealChatMessageSuccess(chatAccount, chatMessage.getMsgId());
                }
            }
        });
    }

    public void deleteChatMessageByMsgId(final ChatAccount chatAccount, final String msgId) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local delete only, with no server request.
                    chatAccount.getChatLocalStore(mContext).deleteChatMessageByMsgId(msgId);
                } catch (MailChatException e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.deleteChatMessageByMsgIdFailed();
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.deleteChatMessageByMsgIdSuccess(msgId);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, as the search screen takes its result: it fills its list from
     * the callback directly.
     */
    public void searchLocalChatMessage(final ChatAccount chatAccount, final String conversationId, final String key) {
        try {
            List<ChatMessage> messages = chatAccount.getChatLocalStore(mContext)
                    .searchLocalChatMessage(conversationId, key);
            for (ChatControllerCallBack callBack : getCallbacks()) {
                callBack.searchLocalChatMessageFinish(chatAccount, messages, key);
            }
        } catch (MailChatException e) {
            // Store errors are only logged, and then no callback fires.
            MLog.e(TAG, "searchLocalChatMessage", e);
        }
    }

    /**
     * Runs on the caller's thread, as the chat and settings screens take its result: they clear
     * the list and show a toast from the callback directly.
     */
    public void cleanAllChatMessage(final ChatAccount chatAccount, final String peerId) {
        try {
            ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
            store.cleanChatMessageByPeerId(peerId);
            // The conversation stays but its last-message text is emptied, so the list no longer
            // previews a cleared message.
            store.updateConversationLastMessageContent(peerId, "");
        } catch (MailChatException e) {
            for (ChatControllerCallBack callBack : getCallbacks()) {
                callBack.cleanAllChatMessageFail(chatAccount, e.getMessage());
            }
            return;
        }
        for (ChatControllerCallBack callBack : getCallbacks()) {
            callBack.cleanAllChatMessageSuccess(chatAccount, peerId);
        }
    }

    public void markVoiceMessagesAsReadById(final ChatAccount chatAccount, final String attachmentId) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Keyed by attachment id, not message id.
                    chatAccount.getChatLocalStore(mContext).markVoiceMessagesAsReadById(attachmentId);
                } catch (MailChatException e) {
                    MLog.e(TAG, "markVoiceMessagesAsReadById", e);
                }
            }
        });
    }

    /*************************************
     * Attachments
     ************************************/

    /**
     * Hands on the image to send: the picture itself when full, else a JPEG copy scaled to at most
     * 1280 pixels a side in the account's chat image folder.
     */
    public void handleSendImage(final ChatAccount chatAccount, final String path, final boolean isFull,
                                final HandleImageCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (isFull) {
                    // Full size: the original path is handed on unchanged, with no copy made.
                    callback.success(path);
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, allocating no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sample = 1;
                // The sample doubles until the longer side divided by it is at most 1280, e.g.
                // 4000×3000: 4000/1 and 4000/2 are over 1280, 4000/4 = 1000 is not, so sample 4
                // decodes about 1000×750.
                while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // The copy is named by the current time in milliseconds and placed in the
                // account's chat image folder.
                File target = new File(PathUtil.getInstance().getChatImageDir(mContext, chatAccount.getUuid()),
                        System.currentTimeMillis() + ".jpg");
                try {
                    if (FileUtil.saveImageToSD(mContext, target.getPath(), bitmap, 80)) {
                        callback.success(target.getPath());
                        return;
                    }
                } catch (IOException e) {
                    MLog.e(TAG, "handleSendImage", e);
                }
                // Reached when saving returned false or threw; the callback gets fail() and no
                // path.
                callback.fail();
            }
        });
    }

    /**
     * Downloads a received image or file from the object store into the account's chat folders;
     * the listener hears of it by the object's key, which the chat rows match.
     */
    public void downloadChatAttachment(final ChatAccount chatAccount, final ChatMessage chatMessage,
                                       final ProgressListener listener) {
        final ChatAttachmentMsg attachment = chatMessage.getAttachment();
        final String attachmentId = attachment.getAttachmentId();
        // The object key, checksum and length stored with the attachment go to OSSDownloadFile.
        OSSDownloadFile downloadFile = new OSSDownloadFile(mContext, chatAccount.getUuid(), MailChatApplication.getOSSClient(),
                attachment.getAttachmentOSSObjectKey(), attachment.getAttachmentChecksum(), attachment.getAttachmentLength());
        OSSAsyncTask task = downloadFile.download(new OSSFileDownloadCallback() {
            @Override
            public void onStart(String uri) {
                // DOWNLOADING is written to the attachment object and the store before any
                // listener hears of the start.
                updateAttachmentState(chatAccount, attachment, ChatAttachmentStateEnum.DOWNLOADING);
                if (listener != null) {
                    listener.onStart(uri);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.loadAttachmentStart(chatMessage.getMsgId(), attachment);
                }
            }

            @Override
            public void onProgress(String uri, int progress) {
                if (listener != null) {
                    listener.onProgress(uri, progress);
                }
            }

            @Override
            public void onFinished(String uri, File downloadedFile) {
                // The task is dropped from the map first, so a later cancel finds nothing to stop.
                mDownloadTasks.remove(attachmentId);
                // The path is set on the attachment object and in the store, so later opens of the
                // message find the file.
                attachment.setAttachmentLocalPath(downloadedFile.getPath());
                try {
                    chatAccount.getChatLocalStore(mContext).updateAttachmentLocalPathByAttchmentId(attachmentId, downloadedFile.getPath());
                } catch (MailChatException e) {
                    MLog.e(TAG, "downloadChatAttachment", e);
                }
                // The state follows the path, so a row that shows DOWNLOAD_SUCCESSED already has
                // its file recorded.
                updateAttachmentState(chatAccount, attachment, ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                if (listener != null) {
                    listener.onFinished(uri, attachment);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.loadAttachmentSuccess(chatMessage.getMsgId(), attachment);
                }
            }

            @Override
            public void onError(String uri, ClientException clientException, ServiceException serviceException) {
                mDownloadTasks.remove(attachmentId);
                updateAttachmentState(chatAccount, attachment, ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                if (listener != null) {
                    listener.onError(uri);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.loadAttachmentFailed(chatMessage.getMsgId(), attachment);
                }
            }
        });
        // Kept by attachment id so that cancelDownloadFile and cancelAllFileDownload can stop it;
        // a second download of the same attachment replaces the entry.
        mDownloadTasks.put(attachmentId, task);
    }

    /**
     * Downloads the original of an image that the image browser shows.
     */
    public void downloadImage(final PicUrls picUrls, final ProgressListener listener) {
        // This task is not kept in mDownloadTasks and no attachment state is stored, so only the
        // listener hears of it.
        OSSDownloadFile downloadFile = new OSSDownloadFile(mContext, Md5Utils.getMd5(picUrls.getAccountUUID()),
                MailChatApplication.getOSSClient(), picUrls.getOssObjectKey(), picUrls.getChecksum(), picUrls.getImgSize());
        downloadFile.download(new OSSFileDownloadCallback() {
            @Override
            public void onStart(String uri) {
                // Every event is reported under the image's UUID rather than the OSS uri.
                listener.onStart(picUrls.getImgUUID());
            }

            @Override
            public void onProgress(String uri, int progress) {
                listener.onProgress(picUrls.getImgUUID(), progress);
            }

            @Override
            public void onFinished(String uri, File downloadedFile) {
                // The path is recorded on the PicUrls object that the caller passed in.
                picUrls.setLocalPath(downloadedFile.getPath());
                // The image browser shows the file that the attachment names.
                ChatAttachmentMsg attachment = new ChatAttachmentMsg();
                attachment.setAttachmentId(picUrls.getImgUUID());
                attachment.setAttachmentLocalPath(downloadedFile.getPath());
                listener.onFinished(picUrls.getImgUUID(), attachment);
            }

            @Override
            public void onError(String uri, ClientException clientException, ServiceException serviceException) {
                listener.onError(picUrls.getImgUUID());
            }
        });
    }

    public void cancelUploadFile(ChatAccount chatAccount, ChatAttachmentMsg attachment) {
        // A cancelled upload is marked UPLOAD_FAILED.
        cancel(mUploadTasks, chatAccount, attachment, ChatAttachmentStateEnum.UPLOAD_FAILED);
    }

    public void cancelDownloadFile(ChatAccount chatAccount, ChatAttachmentMsg attachment) {
        // A cancelled download returns to NO_DOWNLOAD.
        cancel(mDownloadTasks, chatAccount, attachment, ChatAttachmentStateEnum.NO_DOWNLOAD);
    }

    public void cancelAllFileDownload(ChatAccount chatAccount) {
        // Walks a copy of the keys and removes each task before cancelling it; attachment states
        // are not changed here.
        for (String attachmentId : new ArrayList<>(mDownloadTasks.keySet())) {
            OSSAsyncTask task = mDownloadTasks.remove(attachmentId);
            if (task != null) {
                task.cancel();
            }
        }
    }

    private void cancel(Map<String, OSSAsyncTask> tasks, ChatAccount chatAccount, ChatAttachmentMsg attachment,
                        ChatAttachmentStateEnum state) {
        // The state is written even when no task was running for this attachment.
        OSSAsyncTask task = tasks.remove(attachment.getAttachmentId());
        if (task != null) {
            task.cancel();
        }
        updateAttachmentState(chatAccount, attachment, state);
    }

    /*************************************
     * Single and group chats
     ************************************/

    public void createSingleChatting(final ChatAccount chatAccount, final List<Conversation> conversations,
                                     final CreateChattingCallback callback) {
        // createChattingStart is called on the caller's thread before the work is queued; success
        // or failure come from execute().
        callback.createChattingStart();
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // Only the first conversation of the list is used.
                    Conversation conversation = conversations.get(0);
                    Conversation local = store.getChatConversationByPeerId(conversation.getPeerId());
                    // A new peer's conversation is saved as given; an existing one is reused and
                    // set back to NORMAL, so a deleted chat reappears.
                    if (local == null) {
                        store.saveOrUpdateChatConversation(conversation);
                    } else {
                        conversation = local;
                        store.updateConversationDeleteState(conversation.getPeerId(), ChatStateEnum.NORMAL.ordinal());
                    }
                    callback.createChattingSuccess(conversation);
                } catch (MailChatException e) {
                    callback.createChattingFailed();
                }
            }
        });
    }

    /**
     * Creates the group on the server, keeps it and its conversation, subscribes its topics and
     * invites the other members through their system topics.
     */
    public void createGroupChatting(final ChatAccount chatAccount, final List<GroupMember> members,
                                    final CreateChattingCallback callback) {
        callback.createChattingStart();
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    // The gid and name are made locally first and the server then creates the
                    // group with the members' addresses; the server's answer, checked by
                    // checkResult, is what gets stored.
                    Group local = ChatHelper.createGroup(chatAccount, members);
                    Group group = GroupJsonParser.parserGroup(checkResult(post(chatAccount, "/chat/group/create",
                            "gid", local.getGid(), "name", local.getName(), "members", ChatHelper.getMembersEmail(members))));
                    store.saveOrUpdateGroup(group);
                    saveMembers(store, group.getGid(), group.getMembers());
                    // Subscribed at once, so the group's messages reach this device from the
                    // start.
                    subscribeGroup(group.getGid(), true);
                    // A TIPS message announcing creation becomes the conversation's first message
                    // and last-message preview.
                    ChatMessage tips = ChatHelper.create1ParmsTips(chatAccount, group.getGid(),
                            ChatHelper.getGroupMemberName(members), mContext.getString(R.string.chat_group_created));
                    Conversation conversation = ChatHelper.createConversation(group.getGid(), ChatTypeEnum.CHAT_GROUP,
                            tips.getMessageContent(), ChatMessageTypeEnum.TIPS, tips.getTime());
                    store.saveOrUpdateChatConversation(conversation);
                    store.saveOrUpdateChatMessage(tips);
                    for (GroupMember member : members) {
                        // The creator is skipped; each other member gets an invite on the group's
                        // topic and on their own system topic.
                        if (!member.getEmail().equals(chatAccount.getEmail())) {
                            publishGroupCmd(chatAccount, group, GroupCmdEnum.CMD_JOIN_GROUP_INVITE, member.getEmail(), true);
                        }
                    }
                    // Only the conversation handed back gets the group name; the stored row was
                    // saved before this line.
                    conversation.setUserNickName(group.getName());
                    callback.createChattingSuccess(conversation);
                } catch (Exception e) {
                    MLog.e(TAG, "createGroupChatting", e);
                    callback.createChattingFailed();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, as the settings screens take its result: they fill their views
     * from the callback directly.
     */
    public void loadLocalSingleChatInfo(final ChatAccount chatAccount, final String email) {
        try {
            Conversation conversation = chatAccount.getChatLocalStore(mContext).getChatConversationByPeerId(email);
            // With no stored conversation a new bean takes its place, so the settings screen still
            // gets an answer.
            if (conversation == null) {
                conversation = ChatHelper.creataConversationBean(email);
            }
            SingleChat singleChat = ChatHelper.chatConversationBean2SingleChat(new SingleChat(), conversation);
            singleChat.setName(nickName(chatAccount, email));
            BaseContact contact = BaseContactManager.getInstance().getContact(email, chatAccount.getEmail());
            // The avatar is the contact's getAvatarUrl_S value, set only when the contact is
            // known.
            if (contact != null) {
                singleChat.setAvatar(contact.getAvatarUrl_S());
            }
            for (ChatControllerCallBack callBack : getCallbacks()) {
                callBack.loadLocalSingleChatInfoSuccess(chatAccount, singleChat);
            }
        } catch (MailChatException e) {
            MLog.e(TAG, "loadLocalSingleChatInfo", e);
        }
    }

    /**
     * Runs on the caller's thread, as the settings screens take its result: they fill their views
     * from the callback directly.
     */
    public void loadLocalGroupInfo(final ChatAccount chatAccount, final String gid) {
        Group group = localGroup(chatAccount, gid);
        // An unknown group, or a store error in localGroup, gives no callback at all.
        if (group != null) {
            for (ChatControllerCallBack callBack : getCallbacks()) {
                callBack.loadLocalGroupInfoSuccess(chatAccount, group);
            }
        }
    }

    /**
     * Reads the group and its members from the server into the local store.
     */
    public void asynloadGroupInfo(final ChatAccount chatAccount, final String gid) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadRemoteGroup keeps the local state, so a group that was left here stays
                    // marked as left.
                    loadRemoteGroup(chatAccount, gid);
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.asynloadGroupInfoFail(chatAccount, e.getMessage());
                    }
                    return;
                }
                // Read back through localGroup, so members carry contact names and the group
                // carries its conversation settings.
                Group group = localGroup(chatAccount, gid);
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.asynloadGroupInfoSuccess(chatAccount, group);
                }
            }
        });
    }

    public void getChatGroupByGroupUid(final ChatAccount chatAccount, final String gid, final ChatControllerCallBack callBack) {
        execute(new Runnable() {
            @Override
            public void run() {
                Group group = localGroup(chatAccount, gid);
                // No callback fires when the group is unknown.
                if (group != null) {
                    for (ChatControllerCallBack c : getCallbacks(callBack)) {
                        c.getChatGroupByGroupUidSuccess(chatAccount, group);
                    }
                }
            }
        });
    }

    /**
     * Invites the addresses that are not members yet, through the group's and their own system
     * topics.
     */
    public void addGroupMembers(final ChatAccount chatAccount, final Group group, final String[] emails) {
        execute(new Runnable() {
            @Override
            public void run() {
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.addGroupMemberStart(chatAccount, group);
                }
                try {
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    List<GroupMember> members = store.listGroupMembers(group.getGid());
                    // Addresses already among the stored members are removed first, so they get no
                    // second invite.
                    for (String email : ChatHelper.removeExistMembersEmail(members, emails)) {
                        // The invite goes out before the member is stored; if a publish throws,
                        // the remaining addresses are skipped, addGroupMemberFail fires, and
                        // invites already sent stay sent.
                        publishGroupCmd(chatAccount, group, GroupCmdEnum.CMD_JOIN_GROUP_INVITE, email, true);
                        // The new member is stored right away, without waiting for any reply from
                        // the invitee.
                        GroupMember member = ChatHelper.createGroupMember(email, false, false, chatAccount);
                        store.saveOrUpdateGroupMember(group.getGid(), member);
                    }
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.addGroupMemberFail(chatAccount, group);
                    }
                    return;
                }
                // Re-read so the success callback carries the group with its new members.
                Group updated = localGroup(chatAccount, group.getGid());
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.addGroupMemberSuccess(chatAccount, updated);
                }
            }
        });
    }

    public void deleteGroupMembers(final ChatAccount chatAccount, final Group group, final List<GroupMember> members) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (GroupMember member : members) {
                        // Each kick goes only on the group's command topic, with no copy to the
                        // member's system topic.
                        publishGroupCmd(chatAccount, group, GroupCmdEnum.CMD_KICKEDOFF_GROUP, member.getEmail(), false);
                    }
                    // Local removal happens after every kick was published, by the members' uids.
                    chatAccount.getChatLocalStore(mContext).deleteGroupMemberByGroupId(group.getGid(), ChatHelper.getGroupMemberUidsArray(members));
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.deleteGroupMembersFail(chatAccount, e.getMessage());
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.deleteGroupMembersSuccess(chatAccount, group, members);
                }
            }
        });
    }

    /**
     * Renames the group for all its members.
     */
    public void changeGroupName(final ChatAccount chatAccount, final Group group, final String name) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Renamed from the stored group, not the passed one, so its current members
                    // and settings go with it.
                    Group renamed = localGroup(chatAccount, group.getGid());
                    renamed.setName(name);
                    publishGroupCmd(chatAccount, renamed, GroupCmdEnum.CMD_RENAME, null, false);
                    // setRename(1) is also what a received CMD_RENAME sets.
                    renamed.setRename(1);
                    chatAccount.getChatLocalStore(mContext).updateGroupName(renamed);
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.changeGroupNameFailed(chatAccount, group, e.getMessage());
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.changeGroupNameSuccess(chatAccount, group.getGid(), name);
                }
            }
        });
    }

    public void deleteGroupChat(ChatAccount chatAccount, Group group) {
        quitGroup(chatAccount, group, GroupCmdEnum.CMD_DELETE_GROUP);
    }

    public void leaveGroupChat(ChatAccount chatAccount, Group group) {
        quitGroup(chatAccount, group, GroupCmdEnum.CMD_LEAVE_GROUP);
    }

    private void quitGroup(final ChatAccount chatAccount, final Group group, final GroupCmdEnum cmd) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The command is published first; only if that does not throw is the group
                    // marked deleted (state 1), its conversation hidden and its topics dropped.
                    publishGroupCmd(chatAccount, group, cmd, null, false);
                    ChatLocalStore store = chatAccount.getChatLocalStore(mContext);
                    store.updateGroupDeleteStateById(group.getGid(), 1);
                    store.updateConversationDeleteState(group.getGid(), ChatStateEnum.DELETE.ordinal());
                    subscribeGroup(group.getGid(), false);
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.deleteOrLeaveGroupFail(chatAccount, cmd);
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.deleteOrLeaveGroupSuccess(chatAccount, cmd);
                }
            }
        });
    }

    /*************************************
     * The Windows client
     ************************************/

    /**
     * Whether a Windows client of the account is online, as the server knows it.
     */
    public void checkWindowsClientLogined(final ChatAccount chatAccount, boolean notify) {
        execute(new Runnable() {
            @Override
            public void run() {
                boolean online = false;
                try {
                    for (Client client : HttpJsonParser.parseOnlineClient(checkResult(post(chatAccount, "/chat/clients")))) {
                        // online becomes true when any listed client is a WINDOW client.
                        online |= client.getClientTypeEnum() == ClientTypeEnum.WINDOW;
                    }
                } catch (Exception e) {
                    // Any error, a "result" other than 1 included, reports failure rather than
                    // offline.
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.checkWindowsClientLoginedFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.checkWindowsClientLoginedSuccess(chatAccount, online);
                }
            }
        });
    }

    /**
     * Reads from the server whether this phone still gets notices while the Windows client is on.
     */
    public void getNotificationStateWhenWinClientLogined(final ChatAccount chatAccount) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject config = checkResult(post(chatAccount, "/chat/push_config"));
                    // The config goes to PushParser as a string and is read for this account's
                    // address.
                    chatAccount.setWindowsClientLoginedTurnOnNotice(
                            PushParser.parserPushConfigWindowsOnlinePushState(config.toString(), chatAccount.getEmail()));
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.getNotificationStateWhenWinClientLoginedFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.getNotificationStateWhenWinClientLoginedSuccess(chatAccount);
                }
            }
        });
    }

    /**
     * Turns the notices while the Windows client is on over, on the server and then here.
     */
    public void setNotificationStateWhenWinClientLogined(final ChatAccount chatAccount) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The new value is the opposite of the cached one, and the server gets its
                // negation: turning notices on sends disabled_when_pc_online "false".
                boolean turnOn = !chatAccount.isWindowsClientLoginedTurnOnNotice();
                try {
                    checkResult(post(chatAccount, "/chat/push_config/set",
                            "disabled_when_pc_online", String.valueOf(!turnOn)));
                    // The cached flag changes only after the server accepted.
                    chatAccount.setWindowsClientLoginedTurnOnNotice(turnOn);
                } catch (Exception e) {
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.setNotificationStateWhenWinClientLoginedFailed(chatAccount);
                    }
                    return;
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.setNotificationStateWhenWinClientLoginedSuccess(chatAccount);
                }
            }
        });
    }

    /*************************************
     * Private: receiving
     ************************************/

    /**
     * One message at a time: the connection may hand on the same message twice (it matches the
     * topics of both its sender and its receiver when both are accounts here).
     */
    private synchronized void messageReceived(String topic, JSONObject json) {
        // A clearing this device published comes back on its system topic; its id is removed at
        // first sight, so it is skipped once and the set does not keep growing.
        if (mOwnClearings.remove(json.optString("mid"))) {
            return;
        }
        for (ChatAccount account : getImAccounts()) {
            // each account gets its own copy, since each gives it its own direction and conversation
            ChatMessage message = IMJsonParser.parseMessage(json);
            // An unknown server type stops handling for every account, since all accounts parse
            // the same JSON.
            if (message.getChatTypeServerEnum() == null) {
                return;
            }
            try {
                switch (message.getChatTypeServerEnum()) {
                    case CHAT_MSG:
                        chatMessageReceived(account, message);
                        break;
                    case CHAT_GROUP_CMD_MSG:
                        // the account's own commands sent from here are already applied; those from its other clients are not
                        if (!(account.getEmail().equals(message.getGroupCmdMsg().getCmdSender())
                                && mOwnGroupCmds.remove(message.getMsgId()))) {
                            groupCmdReceived(account, message.getGroupCmdMsg());
                        }
                        break;
                    case CHAT_SYSTEM_MSG:
                        // system messages come on the system topic of the account they are for
                        if (topic.equals(TopicHelper.createTopic(MqttConstants.MQTT_SYSTEM_TOPIC, account.getEmail()).getName())) {
                            systemMessageReceived(account, message.getSystemMsg());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // An error for one account is logged, and the next account still gets its copy.
                MLog.e(TAG, "message for " + account.getEmail(), e);
            }
        }
    }

    private void chatMessageReceived(ChatAccount account, ChatMessage message) throws MailChatException {
        String email = account.getEmail();
        ChatLocalStore store = account.getChatLocalStore(mContext);
        // A group message needs a stored group in state 0; a single message must have this account
        // as sender or receiver, so another local account's chat is not stored here.
        if (message.getChatType() == ChatTypeEnum.CHAT_GROUP) {
            Group group = store.getChatGroupByGroupUid(message.getReceiver());
            if (group == null || group.getState() != 0) {
                return;
            }
        } else if (!email.equals(message.getReceiver()) && !email.equals(message.getSender())) {
            return;
        }
        // Duplicates, such as the same message on two topics or one already synced, stop here.
        if (store.isChatMessageExists(message.getMsgId())) {
            return;
        }
        setDirection(account, message);
        boolean received = message.getDirect() == ChatDirectEnum.RECEIVE;
        // Own messages, from this or another client, arrive read; received ones arrive unread.
        message.setRead(!received);
        message.setNickName(nickName(account, message.getSender()));
        // A recall updates the message it names rather than adding a visible one, and only when
        // the recall's sender also sent that message.
        if (message.getMessageType() == ChatMessageTypeEnum.REPEAL) {
            ChatMessage recalled = store.getChatMessageByMsgId(message.getRepealId());
            if (recalled == null || !recalled.getSender().equals(message.getSender())) {
                return;
            }
            recalled.setRecall(true);
            recalled.setMessageType(ChatMessageTypeEnum.REPEAL);
            // A received recall names its sender through the nickname set above; the account's own
            // recall shows chat_recall_self.
            recalled.setMessageContent(received
                    ? mContext.getString(R.string.chat_recall_other, message.getNickName())
                    : mContext.getString(R.string.chat_recall_self));
            store.updateChatMessageWithRecall(recalled);
            // The REPEAL message itself is stored as well, so isChatMessageExists turns away its
            // repeat.
            store.saveOrUpdateChatMessage(message);
            // The conversation's preview becomes the recall text.
            store.updateConversationLastMessageContent(recalled.getConversationId(), recalled.getMessageContent());
            for (ChatControllerCallBack callBack : getCallbacks()) {
                callBack.chatMessageArrived(account, recalled);
            }
            listLocalConversation(account);
            return;
        }
        if (message.getAttachment() != null) {
            // For voice this writes the sound to disk before the message row is saved.
            saveArrivedAttachment(account, store, message);
        }
        store.saveOrUpdateChatMessage(message);
        // Adds one unread only for received messages and brings back a deleted conversation.
        Conversation conversation = saveConversation(store, message, received);
        for (ChatControllerCallBack callBack : getCallbacks()) {
            callBack.chatMessageArrived(account, message);
            if (received) {
                callBack.receiveNewMessage(account);
            }
        }
        if (received) {
            String groupTitle = null;
            if (message.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                // The group title is read for the notification; the check at the top of the method
                // makes sure the group exists.
                groupTitle = store.getChatGroupByGroupUid(message.getConversationId()).getName();
            }
            Notice notice = ChatHelper.createChatNotice(mContext, account, message, groupTitle, conversation);
            // Only received messages notify; own messages sent from other clients only update the
            // list.
            ChatNotificationManager.getInstance(mContext).chatMessageReceive(account, notice);
        }
        listLocalConversation(account);
    }

    private void groupCmdReceived(ChatAccount account, GroupCmdMsg cmd) throws Exception {
        String email = account.getEmail();
        String gid = cmd.getGid();
        ChatLocalStore store = account.getChatLocalStore(mContext);
        Group group = store.getChatGroupByGroupUid(gid);
        boolean toMe = email.equals(cmd.getCmdReceiver());
        // For an unknown group only an invite addressed to this account goes on.
        if (group == null && !(toMe && cmd.getGroupCmdEnum() == GroupCmdEnum.CMD_JOIN_GROUP_INVITE)) {
            // these are for groups one is not in
            return;
        }
        switch (cmd.getGroupCmdEnum()) {
            case CMD_JOIN_GROUP_INVITE:
                if (toMe) {
                    // known means already an active member. The group is reloaded from the server
                    // either way, but only a new or renewed membership sets state 0, subscribes,
                    // adds a TIPS message and fires joinGroupSuccess.
                    boolean known = group != null && group.getState() == 0;
                    loadRemoteGroup(account, gid);
                    if (known) {
                        return;
                    }
                    // State 0 is set after loadRemoteGroup, which carried over any earlier deleted
                    // state.
                    store.updateGroupDeleteStateById(gid, 0);
                    subscribeGroup(gid, true);
                    Group joined = localGroup(account, gid);
                    ChatMessage tips = ChatHelper.create1ParmsTips(account, gid, nickName(account, cmd.getCmdSender()),
                            mContext.getString(R.string.chat_group_invited));
                    store.saveOrUpdateChatMessage(tips);
                    // The tip is saved as not received, so it adds no unread count.
                    saveConversation(store, tips, false);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.joinGroupSuccess(account, joined);
                    }
                } else {
                    // Someone else was invited: the address is added locally as a member.
                    store.saveOrUpdateGroupMember(gid, ChatHelper.createGroupMember(cmd.getCmdReceiver(), false, false, account));
                    // the group's news; addGroupMemberSuccess answers the account's own add
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.asynloadGroupInfoSuccess(account, localGroup(account, gid));
                    }
                }
                break;
            case CMD_KICKEDOFF_GROUP:
            case CMD_LEAVE_GROUP:
                // For a leave the leaver is the command's sender; for a kick, its receiver.
                String leaver = cmd.getGroupCmdEnum() == GroupCmdEnum.CMD_LEAVE_GROUP ? cmd.getCmdSender() : cmd.getCmdReceiver();
                if (email.equals(leaver)) {
                    // This account left or was kicked: the group is marked deleted and its topics
                    // dropped, while its conversation stays.
                    store.updateGroupDeleteStateById(gid, 1);
                    subscribeGroup(gid, false);
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.kickedOutMemberSuccess(account, group);
                    }
                } else {
                    // A member's uid is the MD5 of the address, so the leaver is removed by that
                    // value.
                    store.deleteGroupMemberByGroupId(gid, new String[]{Md5Utils.getMd5(leaver)});
                    // the group's news; deleteGroupMembersSuccess answers the account's own removal
                    for (ChatControllerCallBack callBack : getCallbacks()) {
                        callBack.asynloadGroupInfoSuccess(account, localGroup(account, gid));
                    }
                }
                break;
            case CMD_RENAME:
                // group is non-null here: only invites pass the check above without a stored
                // group.
                group.setName(cmd.getGroupName());
                group.setRename(1);
                store.updateGroupName(group);
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.changeGroupNameSuccess(account, gid, cmd.getGroupName());
                }
                break;
            case CMD_DELETE_GROUP:
                // Applies for every member, the deleting account's other clients included.
                store.updateGroupDeleteStateById(gid, 1);
                subscribeGroup(gid, false);
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.deleteGroupSuccess(account.getUuid(), gid);
                }
                break;
            default:
                // Unknown commands return without refreshing the list.
                return;
        }
        listLocalConversation(account);
    }

    private void systemMessageReceived(ChatAccount account, SystemMsg systemMsg) throws MailChatException {
        switch (systemMsg.getChatSystemMessageEnum()) {
            case CLIENT_STATE:
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.windowsClientState(account, systemMsg.getClient());
                }
                break;
            case CLEAR_CHAT_UNREAD:
                ChatLocalStore store = account.getChatLocalStore(mContext);
                if (systemMsg.getCleanConversationUnreadTypeEnum() == CleanConversationUnreadTypeEnum.ALL_CONVERSATION) {
                    // ALL_CONVERSATION zeroes every unread count; otherwise only the named peer's
                    // messages are marked read.
                    store.updateAllConversationUnreadMsgCount(0);
                } else {
                    store.markAllMessagesAsRead(systemMsg.getCleanPeerId());
                }
                listLocalConversation(account);
                break;
            default:
                break;
        }
    }

    /**
     * Sends of the account itself (from here or its other clients) go into the receiver's
     * conversation; the rest are received into the sender's, or the group's.
     */
    private void setDirection(ChatAccount account, ChatMessage message) {
        boolean sent = account.getEmail().equals(message.getSender());
        message.setDirect(sent ? ChatDirectEnum.SEND : ChatDirectEnum.RECEIVE);
        message.setFromSameAccount(sent);
        // Example for account a: a→b is SEND in conversation b, b→a is RECEIVE in conversation b,
        // and a group message keeps its gid, the receiver, either way.
        message.setConversationId(sent || message.getChatType() == ChatTypeEnum.CHAT_GROUP
                ? message.getReceiver() : message.getSender());
        // Every message handled here counts as delivered.
        message.setDelivered(true);
    }

    /**
     * Keeps an arrived attachment; a voice message comes with its sound, which is written to the
     * account's voice folder.
     */
    private void saveArrivedAttachment(ChatAccount account, ChatLocalStore store, ChatMessage message)
            throws MailChatException {
        ChatAttachmentMsg attachment = message.getAttachment();
        // Only voice carries its bytes in the message; other kinds are stored without a local file
        // until downloadChatAttachment fetches them.
        if (message.getMessageType() == ChatMessageTypeEnum.SOUND) {
            File voice = new File(PathUtil.getInstance().getChatVoiceDir(mContext, account.getUuid()),
                    FileUtil.getVoiceFileName(message.getMsgId()));
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(voice);
                out.write(attachment.getFileByteArray());
                attachment.setAttachmentLocalPath(voice.getPath());
                attachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
            } catch (IOException e) {
                // A write failure still stores the attachment, marked DOWNLOAD_FAILED.
                attachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        store.saveOrUpdateAttachment(attachment);
    }

    /**
     * Updates (or makes) the message's conversation: last message, sender, and one more unread when
     * received; a deleted conversation comes back.
     */
    private Conversation saveConversation(ChatLocalStore store, ChatMessage message, boolean received)
            throws MailChatException {
        Conversation conversation = store.getChatConversationByPeerId(message.getConversationId());
        // A first message creates the conversation with the message's chat type.
        if (conversation == null) {
            conversation = ChatHelper.creataConversationBean(message.getConversationId());
            conversation.setChatType(message.getChatType());
        }
        conversation.setLastMsgContent(message.getMessageContent());
        conversation.setLastMsgType(message.getMessageType());
        conversation.setLastMsgSendTime(message.getTime());
        // The sender name stays empty for the account's own messages.
        conversation.setLastMsgSenderName(message.getDirect() == ChatDirectEnum.SEND ? "" : message.getNickName());
        // A message without a state, such as one received, counts as SUCCESS.
        conversation.setSendState(message.getMessageState() == null ? ChatSendStatusEnum.SUCCESS : message.getMessageState());
        // Any new message brings back a deleted conversation.
        conversation.setDeleteState(ChatStateEnum.NORMAL);
        if (received) {
            conversation.setUnreadCount(conversation.getUnreadCount() + 1);
        }
        store.saveOrUpdateChatConversation(conversation);
        return conversation;
    }

    /*************************************
     * Private: sending
     ************************************/

    private void saveOutgoing(ChatAccount account, ChatLocalStore store, ChatMessage message) throws MailChatException {
        // No state or CREATE becomes INPROGRESS; a message that already carries another state
        // keeps it.
        if (message.getMessageState() == null || message.getMessageState() == ChatSendStatusEnum.CREATE) {
            message.setMessageState(ChatSendStatusEnum.INPROGRESS);
        }
        if (message.getMessageType() == ChatMessageTypeEnum.REPEAL) {
            // the recall itself is not shown; the recalled message shows it
            message.setDelete(true);
            // Recalls return here: no nickname, no attachment and no conversation update.
            store.saveOrUpdateChatMessage(message);
            return;
        }
        message.setNickName(ChatHelper.getDefaultAccountNickName(account));
        ChatAttachmentMsg attachment = message.getAttachment();
        if (attachment != null) {
            // Voice bytes are read from the local file once, so the MQTT JSON can carry them.
            if (message.getMessageType() == ChatMessageTypeEnum.SOUND && attachment.getFileByteArray() == null) {
                attachment.setFileByteArray(FileUtil.file2ByteArray(new File(attachment.getAttachmentLocalPath())));
            }
            // The message points at its attachment by id, and the attachment is stored before the
            // message.
            message.setAttachmentId(attachment.getAttachmentId());
            store.saveOrUpdateAttachment(attachment);
        }
        store.saveOrUpdateChatMessage(message);
        // A message flagged as deleted leaves the conversation untouched.
        if (!message.getDelete()) {
            saveConversation(store, message, false);
        }
    }

    private void upload(final ChatAccount account, final ChatLocalStore store, final ChatMessage message,
                        final ProgressListener listener) {
        final ChatAttachmentMsg attachment = message.getAttachment();
        final String attachmentId = attachment.getAttachmentId();
        // UPLOADING is stored and the start reported before OSS is touched.
        updateAttachmentState(account, attachment, ChatAttachmentStateEnum.UPLOADING);
        if (listener != null) {
            listener.onStart(attachmentId);
        }
        for (ChatControllerCallBack callBack : getCallbacks()) {
            callBack.loadAttachmentStart(message.getMsgId(), attachment);
        }
        OSSUploadFile uploadFile = new OSSUploadFile(mContext, account.getUuid(), MailChatApplication.getOSSClient(),
                attachment.getAttachmentOSSObjectKey(), attachment.getAttachmentLocalPath());
        OSSFileUploadCallback callback = new OSSFileUploadCallback() {
            @Override
            public void onProgress(String uri, int progress) {
                if (listener != null) {
                    listener.onProgress(attachmentId, progress);
                }
            }

            @Override
            public void onFinished(String uri, String eTag) {
                mUploadTasks.remove(attachmentId);
                // the file's own md5, which the receiver checks the download against
                attachment.setAttachmentChecksum(attachment.getAttachmentMd5());
                updateAttachmentState(account, attachment, ChatAttachmentStateEnum.UPLOAD_SUCCESSED);
                if (listener != null) {
                    listener.onFinished(attachmentId, attachment);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.loadAttachmentSuccess(message.getMsgId(), attachment);
                }
                // The message is published only once its object is in the store, so receivers
                // never get a message whose file is not there.
                publishChatMessage(account, store, message, false);
            }

            @Override
            public void onError(String uri, ClientException clientException, ServiceException serviceException) {
                mUploadTasks.remove(attachmentId);
                updateAttachmentState(account, attachment, ChatAttachmentStateEnum.UPLOAD_FAILED);
                if (listener != null) {
                    listener.onError(attachmentId);
                }
                for (ChatControllerCallBack callBack : getCallbacks()) {
                    callBack.loadAttachmentFailed(message.getMsgId(), attachment);
                }
                // A failed upload fails the message too, and nothing is published.
                markSendFailed(store, message.getConversationId(), message.getMsgId());
            }
        };
        // files may be large, so they go in parts that a broken upload can resume from
        OSSAsyncTask task = message.getMessageType() == ChatMessageTypeEnum.FILE
                ? uploadFile.resumableUpload(callback) : uploadFile.upload(callback);
        // A null task is not kept and so cannot be cancelled.
        if (task != null) {
            mUploadTasks.put(attachmentId, task);
        }
    }

    private void publishChatMessage(ChatAccount account, ChatLocalStore store, ChatMessage message, boolean isHello) {
        // A group message goes to the group chat topic of its gid; a single message to the pair
        // topic TopicHelper.getSingleChatTopic builds from sender and receiver.
        IMqttTopic topic = message.getChatType() == ChatTypeEnum.CHAT_GROUP
                ? TopicHelper.createTopic(MqttConstants.MQTT_GROUP_CHAT_TOPIC, message.getReceiver())
                : TopicHelper.getSingleChatTopic(message.getSender(), message.getReceiver());
        String json = IMJsonCreater.createChatMessage(message).toString();
        // The pending record carries the conversation and message ids that the publish callbacks
        // use to set the send state.
        PendingMqttMessage pending = new PendingMqttMessage(message.getConversationId(), message.getMsgId(), topic, json);
        pending.setMqttAction(MqttAction.PUBLISH);
        pending.setHelloMsg(isHello);
        try {
            // The MQTTCallback hands the store and the pending record to publishSuccess or
            // publishFail.
            mMqttManager.publish(topic, new MqttMsg(json),
                    new MQTTCallback(mContext, mMqttManager.getConnection(), MqttAction.PUBLISH, store, this, pending));
        } catch (Exception e) {
            MLog.e(TAG, "publish", e);
            // A publish that throws at once is handled like a failed delivery, but on this thread.
            publishFail(store, pending);
        }
    }

    /**
     * Publishes a group command on the group's system topic and, when asked, on the receiver's own
     * system topic too (an invitee does not listen on the group's yet).
     */
    private void publishGroupCmd(ChatAccount account, Group group, GroupCmdEnum cmd, String receiver,
                                 boolean toReceiverToo) throws MqttException, MailChatException {
        ChatMessage message = ChatHelper.createGroupCmdMsg(account, group.getGid(), group.getName(), cmd);
        // receiver is null for rename, leave and delete.
        message.getGroupCmdMsg().setCmdReceiver(receiver);
        String json = IMJsonCreater.createGroupCmdMsg(message).toString();
        // The id is recorded before publishing, so even an echo that comes back at once is
        // recognised in messageReceived.
        mOwnGroupCmds.add(message.getMsgId());
        List<IMqttTopic> topics = new ArrayList<>();
        topics.add(TopicHelper.createTopic(MqttConstants.MQTT_GROUP_CMD_TOPIC, group.getGid()));
        if (toReceiverToo) {
            topics.add(TopicHelper.createTopic(MqttConstants.MQTT_SYSTEM_TOPIC, receiver));
        }
        // The pending record carries the command, which makes publishSuccess and publishFail
        // ignore it.
        PendingMqttMessage pending = new PendingMqttMessage(group.getGid(), message.getMsgId(), topics.get(0), json, cmd);
        // All topics go out in one call; an exception reaches the caller, which then reports its
        // failure callback and skips its local changes.
        mMqttManager.publish(topics, new MqttMsg(json), new MQTTCallback(mContext, mMqttManager.getConnection(),
                MqttAction.PUBLISH, account.getChatLocalStore(mContext), this, pending));
    }

    private void publishCleanUnread(ChatAccount account, String peerId) {
        // Sent on this account's own system topic, which its other clients and this device receive
        // as CLEAR_CHAT_UNREAD.
        ChatMessage message = ChatHelper.createCleanConversationSystemMsg(account.getEmail(),
                CleanConversationUnreadTypeEnum.SINGLE_CONVERSATION, peerId);
        String json = IMJsonCreater.createSystemMsg(message).toString();
        // Added before publishing, so messageReceived drops the echo.
        mOwnClearings.add(message.getMsgId());
        try {
            mMqttManager.publish(TopicHelper.createTopic(MqttConstants.MQTT_SYSTEM_TOPIC, account.getEmail()), new MqttMsg(json),
                    new MQTTCallback(mContext, mMqttManager.getConnection(), MqttAction.PUBLISH, this));
        } catch (Exception e) {
            // Only logged; the local clear has already happened.
            MLog.e(TAG, "clear unread", e);
        }
    }

    private void markSendFailed(ChatLocalStore store, String conversationId, String msgId) {
        try {
            store.updateChatMessageSendState(msgId, ChatSendStatusEnum.FAIL);
            store.updateConversationSendState(conversationId, ChatSendStatusEnum.FAIL);
        } catch (MailChatException e) {
            MLog.e(TAG, "send state", e);
        }
        // Listeners are told with the message id even when the store update failed.
        for (ChatControllerCallBack callBack : getCallbacks()) {
            callBack.sendMessageFail(msgId);
        }
    }

    /*************************************
     * Private: helpers
     ************************************/

    /**
     * Posts the form to the chat HTTP API of the account's server, with the account's login, and
     * returns the JSON answer.
     */
    private JSONObject post(ChatAccount account, String path, String... keyValues) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        // Every request carries the account's email and password as form fields, followed by the
        // given pairs.
        params.put("email", account.getEmail());
        params.put("password", account.getPassword());
        // keyValues are read as key, value pairs, and an unpaired last entry is ignored, e.g.
        // ("gid", "g1", "x") sends only gid=g1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // A blocking call on the current thread, so callers run it inside execute().
        Response response = OkHttpUtils.post().url(account.getServerUrl() + path).params(params).build().execute();
        try {
            if (!response.isSuccessful()) {
                // A status outside 2xx throws an IOException naming the path and the code.
                throw new IOException(path + ": HTTP " + response.code());
            }
            return new JSONObject(response.body().string());
        } finally {
            // The response is closed whether reading the body succeeded or not.
            response.close();
        }
    }

    private static JSONObject checkResult(JSONObject response) throws IOException {
        // Only "result" 1 passes; a missing result reads as 0 and fails, with the server's "error"
        // text, or "", as the message.
        if (response.optInt("result") != 1) {
            throw new IOException(response.optString("error"));
        }
        return response;
    }

    private void loadRemoteGroup(ChatAccount account, String gid) throws Exception {
        Group group = GroupJsonParser.parserGroup(checkResult(post(account, "/chat/group/info", "gid", gid)));
        ChatLocalStore store = account.getChatLocalStore(mContext);
        Group local = store.getChatGroupByGroupUid(gid);
        // The local state, joined or deleted, survives the reload; the server copy supplies the
        // name and members.
        if (local != null) {
            group.setState(local.getState());
        }
        store.saveOrUpdateGroup(group);
        saveMembers(store, gid, group.getMembers());
    }

    private void saveMembers(ChatLocalStore store, String gid, List<GroupMember> members) throws MailChatException {
        // Delete then save: the members are replaced, not merged, so removed members disappear.
        store.deleteGroupMemberRelationByGroupId(gid);
        store.saveOrUpdateGroupMembers(gid, members);
    }

    /**
     * The local group with its members (named after the account's contacts) and its conversation's
     * settings; null when unknown.
     */
    private Group localGroup(ChatAccount account, String gid) {
        try {
            ChatLocalStore store = account.getChatLocalStore(mContext);
            Group group = store.getChatGroupByGroupUid(gid);
            if (group == null) {
                return null;
            }
            List<GroupMember> members = store.listGroupMembers(gid);
            for (GroupMember member : members) {
                // Member names come from this account's contacts.
                member.setName(nickName(account, member.getEmail()));
            }
            group.setMembers(members);
            Conversation conversation = store.getChatConversationByPeerId(gid);
            if (conversation != null) {
                // The conversation's settings are copied onto the group when a conversation
                // exists.
                ChatHelper.chatConversationBean2Group(group, conversation);
            }
            return group;
        } catch (MailChatException e) {
            MLog.e(TAG, "group " + gid, e);
            // A store error reads as an unknown group.
            return null;
        }
    }

    private void updateAttachmentState(ChatAccount account, ChatAttachmentMsg attachment, ChatAttachmentStateEnum state) {
        // The attachment object changes even when the store write fails.
        attachment.setAttachmentState(state);
        try {
            account.getChatLocalStore(mContext).updateAttachmentStateByAttchmentId(attachment.getAttachmentId(), state);
        } catch (MailChatException e) {
            MLog.e(TAG, "attachment state", e);
        }
    }

    private static String nickName(ChatAccount account, String email) {
        return ChatHelper.getUserNickName(email, BaseContactManager.getInstance().getContact(email, account.getEmail()));
    }

    private List<ChatAccount> getImAccounts() {
        List<ChatAccount> accounts = new ArrayList<>();
        // Built anew on each call from ChatAccountManager, so accounts added or removed count at
        // once.
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            Account base = account.getBaseAccount();
            // connect() reads the "mqtt" item of the first account in this list, which this check
            // makes sure is present.
            if (base.isImModule() && base.getConfig() != null && base.getConfig().getMqtt() != null) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    private ChatAccount getImAccountByEmail(String email) {
        for (ChatAccount account : getImAccounts()) {
            // An exact, case-sensitive match of the whole address.
            if (account.getEmail().equals(email)) {
                return account;
            }
        }
        return null;
    }
}

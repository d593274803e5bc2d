package net.cynefen.ares.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.chat.model.Notice;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.service.ChatNotificationActionService;
import net.cynefen.ares.chat.service.PendingService;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.Md5Utils;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.SystemTool;

/***************
 *自定义邮聊状态栏通知类
 *实现Singleton模式 DO NOT CHANGE
 */
public class ChatNotificationManager {
    //通知栏ID 聊天
    public static final int CHAT_NOTIFICATION_ID = 9000;
    //通知栏ID 审批
    public static final int OA_NEW_TRANS_NOTIFICATION_ID = 9001;
    //通知栏ID 公告
    public static final int OA_ANNOUNCE_NOTIFICATION_ID = 9002;

    private static ChatNotificationManager instance;
    private NotificationManager notificationManager;
    private Context mContext;
    private static final String TAG = "notify";
    //未读消息列表
    private Map<Integer, List<String>> notificationData;

    private ChatNotificationManager(Context context) {
        mContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationData = new HashMap<>();
    }

    /**
     * The first context is kept for good, so an application context avoids holding an activity.
     */
    public static synchronized ChatNotificationManager getInstance(Context context) {
        if (null == instance) {
            instance = new ChatNotificationManager(context);
        }
        return instance;
    }

    public synchronized void chatMessageReceive(final ChatAccount account, Notice notice) {
        if (canNotify(account, notice)) {
            buildNoticeData(notice);
            chatNotify(notice);
        }
    }


    /**
     * 发出消息通知
     * DO NOT CHANGE
     */
    private void chatNotify(Notice notice) {
        int nid = notice.getNotifyId();
        String accountStr = notice.getSubText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        // Below Lollipop a coloured small icon is used; later versions get a transparent one
        // because the system tints small icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Android 5.0 以下
            builder.setSmallIcon(R.mipmap.icon_notification_mail_small);
        } else {
            //5.0 以上
            builder.setSmallIcon(R.mipmap.icon_notification_transparent_small);
        }

        if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_OA) {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_notification_oa));
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_notification_msg));
        }
        builder.setWhen(System.currentTimeMillis());
        if (notice.isDetails()) {
            builder.setTicker(notice.getTicker());
        }
        List<String> data = notice.getNotificationIdData();
        int msgNum = data.size();
        if (notice.isDetails()) {
            //显示详情
            if (msgNum > 1) {
                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder);
                for (String info : data) {
                    // Entries are stored as "sender:message"; text after a second colon is dropped
                    // by taking only index 1.
                    String[] infoArr = info.split(":");
                    inbox.addLine(buildMessageSummary(mContext, infoArr[0], infoArr[1]));
                    inbox.setSummaryText(accountStr);
                }
                String notifyTile = formatString(R.string.notify_chat_count, msgNum);
                builder.setContentTitle(notifyTile);
                String[] headerInfo = data.get(0).split(":");
                // The first entry is the newest because buildNoticeData inserts at index 0.
                builder.setContentText(buildMessageSummary(mContext, headerInfo[0] + ":", headerInfo[1]));
                builder.setSubText(accountStr);
                inbox.setBigContentTitle(notifyTile);
                builder.setStyle(inbox);
            } else {
                //只有单条消息
                builder.setContentTitle(notice.getTitle());
                builder.setContentText(notice.getMsgDescribe());
                builder.setSubText(accountStr);
            }
        } else {
            //不显示详情
            builder.setContentTitle(formatString(R.string.notify_chat_count, msgNum));
            builder.setContentText(accountStr);
        }

        builder.setContentIntent(buildNotifyPending(mContext, notice));
        // The delete intent lets the clean service clear this account's unread list when the user
        // swipes the notification away.
        builder.setDeleteIntent(ChatNotificationActionService.getCleanIntent(mContext, Md5Utils.getMd5(notice.getSubText()), notice.getNotifyId()));
        noticeConfigureNotification(builder, notice.isSound(), notice.isVibrate());
        Notification notification = builder.build();
        notificationManager.notify(nid, notification);
    }

    private CharSequence buildMessageSummary(Context context,
                                             CharSequence sender, CharSequence body) {
        if (sender == null) return body;
        SpannableStringBuilder summary = new SpannableStringBuilder();
        summary.append(sender);
        summary.append(" ");
        summary.append(body);
        return summary;
    }

    private TextAppearanceSpan getEmphasizedSpan(Context context) {
        return new TextAppearanceSpan(context, R.style.emphasized);
    }
    /**
     * 格式化出字符串
     *
     * @param resID    资源ID
     * @param msgCount 消息数量
     * @return 已格式化的字符串
     */
    private String formatString(int resID, int msgCount) {
        return String.format(mContext.getString(resID), msgCount);
    }

    private PendingIntent buildNotifyPending(Context context, Notice notice) {
        Intent intent;
        // With several messages a tap opens the main screen; with one it opens that conversation
        // directly.
        if (notice.getNotificationIdData().size() > 1) {
            intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'm');
        } else {
            intent = ChatHelper.createChatingActivityIntent(context, notice.getChatTypeEnum(), notice.getPeerId(), 1, Md5Utils.getMd5(notice.getSubText()));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notify ID is used as the request code, so each account and type gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces the extras of an older one.
        return PendingIntent.getActivity(context, notice.getNotifyId(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * 是否可以发起通知
     *
     * @param notice
     * @return
     */
    private boolean canNotify(ChatAccount mailChatAccount, Notice notice) {
        // Notifies only when the app is in the background or the screen is off, the global chat
        // switch is on, and the notice asks to be shown.
        return (SystemTool.isAppIsInBackground(mContext) || !PendingService.screenOn) && GlobalPreferences.isChatNotify()
                && notice.isShow();
    }

    /**
     * 重置未读数据
     *
     * @param account
     */
    public synchronized void reset(ChatAccount account) {
        resetNotificationCount(account);
        cancelNotificaton(account);
    }

    void resetNotificationCount(ChatAccount account) {
        // IDs are the account number plus the base ID, e.g. account 2 gives 9002 for chat, which
        // equals account 0's announcement ID.
        notificationData.remove(account.getAccountNumber() + CHAT_NOTIFICATION_ID);
        notificationData.remove(account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID);
        notificationData.remove(account.getAccountNumber() + OA_ANNOUNCE_NOTIFICATION_ID);
    }

    void cancelNotificaton(ChatAccount account) {
        // Only the first cancel is null-guarded; the next two would throw if the manager were
        // null.
        if (notificationManager != null) {
            notificationManager.cancel(account.getAccountNumber() + CHAT_NOTIFICATION_ID);
        }
        notificationManager.cancel(account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID);
        notificationManager.cancel(account.getAccountNumber() + OA_ANNOUNCE_NOTIFICATION_ID);
    }

    /**
     * 把数据进行匹配
     *
     * @param notice
     */
    private void buildNoticeData(Notice notice) {
        int nid = notice.getNotifyId();
        List<String> data;
        if (notificationData.get(nid) != null) {
            data = notificationData.get(nid);
        } else {
            data = new ArrayList<>();
        }
        String info = "";
        String msg = "";
        switch (notice.getChatTypeEnum()) {
            case CHAT_SINGLE:
            case CHAT_OA:
                info = notice.getTitle();
                msg = notice.getMsgDescribe();
                break;
            case CHAT_GROUP:
                // Group notices carry "sender:text" in the description; with no colon, infoArr[1]
                // throws ArrayIndexOutOfBoundsException.
                String infoArr[] = notice.getMsgDescribe().split(":");
                // Long group names are shortened before the sender is added, giving
                // "[group]sender".
                info = "[" + StringUtils.stringEllipsize(notice.getTitle(), 10, 5) + "]" + infoArr[0];
                msg = infoArr[1];
                break;
        }
        // Newest first, and the list is never trimmed, so it grows until reset or the delete
        // intent clears it.
        data.add(0, info + ":" + msg);
        //添加到notificationData中，方便获取
        notificationData.put(nid, data);
        notice.setNotificationIdData(data);
    }

    /**
     * @param b
     * @param sound
     * @param vibrate
     */
    private void noticeConfigureNotification(NotificationCompat.Builder b, boolean sound, boolean vibrate) {
        // Blue light, 500 ms on and 2000 ms off.
        b.setLights(Color.BLUE, 500, 2000);
        if (!isBetween()) {
            if (sound) {
                Uri soundUri;
                int notifyRingTone = GlobalPreferences.getSelectNotifyRingtone();
                // A ringtone setting of 0 means the bundled sound; otherwise the value is a
                // 1-based position in the system notification list.
                if (notifyRingTone == 0) {
                    soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.default_notify);
                } else {
                    RingtoneManager mRingtone = new RingtoneManager(mContext);
                    mRingtone.setType(RingtoneManager.TYPE_NOTIFICATION);
                    // getRingtoneUri needs the cursor to be loaded first.
                    mRingtone.getCursor();
                    soundUri = mRingtone.getRingtoneUri(notifyRingTone - 1);
                }

                // Falls back to the first system tone when the chosen position has no URI.
                if (soundUri == null) {
                    RingtoneManager mRingtone = new RingtoneManager(mContext);
                    mRingtone.setType(RingtoneManager.TYPE_NOTIFICATION);
                    mRingtone.getCursor();
                    soundUri = mRingtone.getRingtoneUri(0);
                }
                b.setSound(soundUri);
            }
            if (vibrate) {
                // Alternating off/on times in milliseconds, starting with a 300 ms wait.
                long[] vibrateParttern = {300, 300, 300, 300};
                b.setVibrate(vibrateParttern);
            }
        }
    }

    /**
     * Throttles sound and vibration: within 3 s of the last alerting notification it returns true;
     * otherwise it saves the time and returns false.
     */
    private boolean isBetween() {
        boolean ret;
        long tsLong = System.currentTimeMillis();
        long date = GlobalPreferences.getNotifyTimeStamp();
        long result = tsLong - date;
        // Suppressed notices do not update the timestamp, so a steady stream still alerts once
        // every 3 s.
        if (result < 3000) {
            //间隔少于 3 秒，不震动、不响铃
            ret = true;
        } else {
            GlobalPreferences.setNotifyTimeStamp(System.currentTimeMillis());
            ret = false;
        }
        return ret;
    }


    /**
     * 应用推送消息，通知栏提醒
     *
     * @param mailChatAccount
     * @param notice
     */
    public void appPushMessageNotice(final ChatAccount mailChatAccount, Notice notice) {
        // Same flow as chatMessageReceive but not synchronized, so it can race with it on
        // notificationData.
        if (canNotify(mailChatAccount, notice)) {
            buildNoticeData(notice);
            chatNotify(notice);
        }
    }


}

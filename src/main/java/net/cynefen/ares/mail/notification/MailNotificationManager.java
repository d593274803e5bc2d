/*
 * Turns pushed mail into one system notification per notification id. For each id it keeps a
 * newest-first list of pushed mails, so the notification can be rebuilt with a count and, when
 * details are on, a line per sender and subject. notifyReceivePushMailInfo first informs every
 * registered PushMailAware listener. Then, only when the app is in the background and both the
 * global and the account notification switches are on, it adds the mail, builds the notification
 * with icons, text, tap and delete intents, sound, vibration and lights, and posts it. reset
 * clears an id's list and cancels its notification, and NotificationService calls it when the
 * notification is dismissed.
 */
package net.cynefen.ares.mail.notification;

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
import java.util.concurrent.CopyOnWriteArrayList;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;

/**
 * app 邮件通知管理器 全局唯一
 */
public class MailNotificationManager {


    private static MailNotificationManager sInstance;
    /**
     * Listeners are told of every push. The copy-on-write list lets notifyPushMail iterate while
     * another thread registers or releases. Registering the same listener twice makes it called
     * twice, and release drops one occurrence.
     */
    private static List<PushMailAware> sPushMailAwares = new CopyOnWriteArrayList<>();
    //系统通知栏 id
    public static final int MAIL_NOTIFICATION_ID = 8000;
    //通知led熄灭时长
    public static final int NOTIFICATION_LED_OFF_TIME = 2000;
    //通知led亮起时长
    public static final int NOTIFICATION_LED_ON_TIME = 500;

    private BaseContactManager baseContactManager;

    private Context context;
    //通知管理器
    private NotificationManager notificationManager;

    //一个集合： 包含所有账户的所有未读邮件 以便构建 完整的 Notification
    private
    Map<Integer, List<PushMailInfo>> mailNotificationData;

    /**
     * Lazily creates the single instance; synchronized so two threads cannot both construct it.
     * The context passed on the first call is the one kept for resources, intents and the system
     * service; later contexts are ignored.
     */
    public static synchronized MailNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailNotificationManager(context);
        }
        return sInstance;
    }

    private MailNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mailNotificationData =
                new HashMap<>();
        baseContactManager = BaseContactManager.getInstance();
    }

    /**
     * Account of the mail being handled. It is set at the start of notifyReceivePushMailInfo and
     * read by needNotify, so needNotify only gives a meaningful answer after that assignment.
     */
    private Account account;

    /**
     * 接收到推送邮件 notify
     *
     * @param info 推送邮件
     */
    public synchronized void notifyReceivePushMailInfo(PushMailInfo info) {
        // Mail whose email address matches no known account is dropped before listeners are told.
        account = AccountManager.getInstance(MailChatApplication.getInstance()).getAccountByEmail(info.getBelongAccountEmail());
        if (account == null) {
            return;
        }
        //通知邮件
        notifyPushMail(account);
        //推送邮件账户是否开启了邮件通知
        if (needNotify()) {
            // Listeners have already been told by this point, whether or not a notification
            // follows, so they hear of mail even while the app is in the foreground.
            int notifyId = info.getNotifyId();
            //获取该通知已有的邮件列表
            List<PushMailInfo> list = null;
            if (mailNotificationData.get(notifyId) != null) {
                list = mailNotificationData.get(notifyId);
            } else {
                list = new ArrayList<>();
            }
            // The newest mail goes to index 0, so inbox lines list newest first and len counts
            // every mail collected under this id since the last reset. For example, a third mail
            // for one id gives len 3 and the multi-mail layout.
            list.add(0, info);
            mailNotificationData.put(notifyId, list);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            //Android 5.0 以下 小图标 取背景为 彩色的
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.icon_notification_mail_small);
            } else {//Android 5.0及以上
                builder.setSmallIcon(R.drawable.icon_notification_transparent_small);
            }
            //大图标
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notification));
            //当前时间
            builder.setWhen(System.currentTimeMillis());
            int len = list.size();
            //根据详情设置不同的 通知内容
            if (GlobalPreferences.isNotifyDetails()) {
                // A single mail shows its sender's display name and subject; devices below API 24
                // also get the mail body as sub text.
                if (len == 1) {
                    // Only the first address parsed from the sender string is used. An unknown
                    // sender gets a temporary contact carrying the name from the address, so a
                    // display name can still be shown.
                    MailAddress mailaddress = MailBean.parseAddressString(info.getSenderEmail()).get(0);
                    BaseContact contact = baseContactManager.getContact(mailaddress.getAddress(), account.getEmail());
                    if (contact == null) {
                        contact = baseContactManager.buildTempContact(mailaddress.getAddress());
                        contact.setMailName(mailaddress.getName());
                    }
                    //单封邮件 7.0+
                    if (Build.VERSION.SDK_INT >= 24) {
                        builder.setContentTitle(contact.getDisplayName());
                        builder.setContentText(info.getSubject());
                    } else {
                        builder.setContentTitle(contact.getDisplayName());
                        builder.setContentText(info.getSubject());
                        builder.setSubText(info.getContent());
                    }
                } else {
                    // For several mails, an inbox style holds one sender:subject line per
                    // collected mail and is headed by the count, while the collapsed view shows
                    // the newest mail.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                    for (PushMailInfo item : list) {
                        MailAddress mailaddress = MailBean.parseAddressString(item.getSenderEmail()).get(0);
                        BaseContact contact = baseContactManager.getContact(mailaddress.getAddress(), account.getEmail());
                        if (contact == null) {
                            contact = baseContactManager.buildTempContact(mailaddress.getAddress());
                            contact.setMailName(mailaddress.getName());
                        }
                        inboxStyle.addLine(buildMessageSummary(contact.getDisplayName(), item.getSubject()));
                    }
                    String title = formteString(R.string.notify_mail_count, len);
                    inboxStyle.setBigContentTitle(title);
                    //取最新一封邮件的信息
                    MailAddress mailaddress = MailBean.parseAddressString(info.getSenderEmail()).get(0);
                    // info is the newest mail, the same one held at list index 0.
                    BaseContact contact = baseContactManager.getContact(mailaddress.getAddress(), account.getEmail());
                    if (contact == null) {
                        contact = baseContactManager.buildTempContact(mailaddress.getAddress());
                        contact.setMailName(mailaddress.getName());
                    }
                    if (Build.VERSION.SDK_INT >= 24) {
                        builder.setContentTitle(title);
                        builder.setContentText(buildMessageSummary(contact.getDisplayName(), info.getSubject()));
                        builder.setStyle(inboxStyle);
                    } else {
                        // Below API 24 the account address appears as the summary and the newest
                        // body as sub text.
                        inboxStyle.setSummaryText(info.getBelongAccountEmail());
                        builder.setContentTitle(title);
                        builder.setContentText(buildMessageSummary(contact.getDisplayName(), info.getSubject()));
                        builder.setSubText(info.getContent());
                        builder.setStyle(inboxStyle);
                    }
                }
            } else {//不显示详情则只显示多少封未读邮件
                // Without details only the count shows; for example, len 2 fills the count string
                // with 2.
                builder.setContentTitle(formteString(R.string.notify_mail_count, len));
            }
            // Tapping opens one mail or the folder list depending on len. Dismissing fires
            // NotificationService, which resets this account's collected mails.
            builder.setContentIntent(buildNotifyPending(len, info));
            builder.setDeleteIntent(NotificationService.getCleanIntent(context, info.getBelongAccountUuid(), info.getNotifyId()));
            //声音震动处理
            setNotificationSoundVibrate(builder, GlobalPreferences.isNotifySound(), GlobalPreferences.isNotifyVibrate());
            // Posting under the same notifyId replaces the previous notification, so the count and
            // lines update in place.
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * 重置某个账户的 未读邮件通知
     *
     * @param account
     */
    public synchronized void reset(Account account) {
        if (account == null) {
            return;
        }
        // Clears the stored list first so the next push starts a new count at 1, then removes the
        // visible notification. Both steps use the id from createNotificationId.
        resetNotificationCount(account);
        cancelNotificaton(account);
    }

    /**
     * 重置特定账户的未读邮件通知 标识
     *
     * @param account 当前账户
     */
    void resetNotificationCount(Account account) {
        mailNotificationData.remove(createNotificationId(account));
    }

    /**
     * 取消某个账户的 通知
     *
     * @param account
     */
    void cancelNotificaton(Account account) {
        if (notificationManager != null) {
            notificationManager.cancel(createNotificationId(account));
        }
    }

    /**
     * 设置 通知的 铃声以及震动
     *
     * @param builder
     * @param ring
     * @param vibrator
     */
    private void setNotificationSoundVibrate(NotificationCompat.Builder builder, boolean ring, boolean vibrator) {
        //默认蓝灯
        builder.setLights(Color.BLUE, NOTIFICATION_LED_ON_TIME, NOTIFICATION_LED_OFF_TIME);
        // Lights are always set. Sound and vibration are skipped when the last sounded
        // notification was less than three seconds ago, so pushes within that window stay silent.
        if (!isBetween()) {
            //声音
            if (ring) {
                Uri uri = null;
                int select = GlobalPreferences.getSelectNotifyRingtone();
                // Setting 0 means the sound bundled in the app's raw resources. Any other value n
                // picks position n-1 of the system notification ringtones; for example, 3 picks
                // position 2.
                if (select == 0) {
                    //默认铃声
                    uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.default_notify);
                } else {
                    RingtoneManager ringtoneManager = new RingtoneManager(context);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    // Loading the cursor before getRingtoneUri lets the manager resolve a
                    // position.
                    ringtoneManager.getCursor();
                    uri = ringtoneManager.getRingtoneUri(select - 1);
                }
                // If the chosen position gives no URI, position 0 of the system notification
                // ringtones is used instead.
                if (uri == null) {
                    RingtoneManager ringtoneManager = new RingtoneManager(context);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneManager.getCursor();
                    //Sp设置的铃声找不到 则设置手机默认的通知铃声
                    uri = ringtoneManager.getRingtoneUri(0);
                }
                builder.setSound(uri);
            }
            //震动
            if (vibrator) {
                // The pattern is delay, vibrate, pause, vibrate, each 300 ms.
                long[] vibration = new long[]{300, 300, 300, 300};
                builder.setVibrate(vibration);
            }
        }
    }

    /**
     * 3秒内的通知
     *
     * @return
     */
    private boolean isBetween() {
        // Returns true while less than 3000 ms have passed since the stored stamp. Otherwise it
        // stores now and returns false, so the stamp only moves when sound is allowed. For
        // example, with stamp 0: at 2000 ms it returns true; at 3500 ms it returns false and the
        // stamp becomes 3500.
        long time = GlobalPreferences.getNotifyTimeStamp();
        long nowTime = System.currentTimeMillis();
        if (nowTime - time < 3000) {
            return true;
        } else {
            GlobalPreferences.setNotifyTimeStamp(System.currentTimeMillis());
            return false;
        }
    }

    /**
     * 创建通知标识
     *
     * @param account 当前账户
     * @return 通知id
     */
    public int createNotificationId(Account account) {
        // Base id plus account number; for example, account number 2 gives 8002. reset uses this
        // to find both the stored list and the notification.
        return MAIL_NOTIFICATION_ID + account.getAccountNumber();
    }

    /**
     * 构建 消息
     *
     * @param sender
     * @param subject
     * @return
     */
    private CharSequence buildMessageSummary(CharSequence sender, CharSequence subject) {
        // Without a sender the subject stands alone. Otherwise the result is sender, colon,
        // subject, with no space.
        if (sender == null) {
            return subject;
        }

        SpannableStringBuilder spanText = new SpannableStringBuilder();
        spanText.append(sender);
        spanText.append(":");
        spanText.append(subject);
        return spanText;
    }

    /**
     * 点击通知后进入邮件详情
     *
     * @param count
     * @param info
     * @return
     */
    private PendingIntent buildNotifyPending(int count, PushMailInfo info) {
        Intent intent = null;
        // More than one mail opens the main screen for the account and folder. A single mail opens
        // its detail view, with the mail's identifiers, addresses, date in milliseconds, subject
        // and plain text as extras.
        if (count > 1) {
            intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, info.getBelongAccountUuid(), 'a', info.getBelongFolder());
        } else {
            intent = new Intent(context, MailDetailActivity.class);
            intent.putExtra("notify_into_mail", 1);
            intent.putExtra("notify_account_mail", info.getBelongAccountEmail());
            intent.putExtra("notify_mail_id", info.getMail().getId());
            intent.putExtra("notify_mail_uid", info.getMail().getUid());
            intent.putExtra("notify_mail_mid", info.getMail().getMaId());
            intent.putExtra("notify_mail_date", info.getMail().getDate().getTime());
            intent.putExtra("notify_mail_from", info.getSenderEmail());
            intent.putExtra("notify_mail_to", info.getBelongAccountEmail());
            intent.putExtra("notify_mail_subject", info.getMail().getSubject());
            intent.putExtra("notify_mail_plain", info.getMail().getPlain());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code notifyId keeps each id's PendingIntent apart. FLAG_CANCEL_CURRENT replaces
        // an older one so the newest extras are used, and FLAG_ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(context, info.getNotifyId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * 格式化数据
     *
     * @param resId
     * @param count
     * @return
     */
    private String formteString(int resId, int count) {
        return String.format(context.getString(resId), count);
    }

    private TextAppearanceSpan getEmphasizedSpan(Context context) {
        return new TextAppearanceSpan(context, R.style.emphasized);
    }

    /**
     * 是否需要邮件通知
     *
     * @return
     */
    private boolean needNotify() {
        // Notify only when all three hold: the app is in the background, global mail notification
        // is on, and the current account's own switch is on.
        return SystemTool.isAppIsInBackground(context)//app在后台
                && GlobalPreferences.isMailNotify()//全局邮件通知开启
                && account.isMailNotify();
    }

    // ---------------------以下为父类Adapter的事件订阅
    public static synchronized void regiester(PushMailAware adapter) {
        sPushMailAwares.add(adapter);
    }

    public static synchronized void release(PushMailAware adapter) {
        sPushMailAwares.remove(adapter);
    }

    public static synchronized void notifyPushMail(Account account) {
        // Each listener is called on the caller's thread while the class lock is held.
        for (PushMailAware pushMailAware : sPushMailAwares) {
            pushMailAware.onPushMail(account);
        }
    }
}

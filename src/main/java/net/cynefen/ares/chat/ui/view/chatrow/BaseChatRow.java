/*
 * Base view for one row of the chat message list. Each subclass supplies the layout and its own
 * sub-views, while this class looks up and fills the parts every row shares: time stamp, avatar,
 * nickname, bubble, and send and receipt markers. The constructor builds the views once, and
 * setUpView later binds the row to a message and position, fills the shared fields, lets the
 * subclass bind its content and attaches click handlers that forward to the list's listener.
 * Message, position and listener are kept as fields that the handlers read at click time.
 * updateView runs the subclass refresh on the activity's UI thread.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.cynefen.aotolink.AutoLinkTextView;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.ares.chat.util.TimeUtils;
import net.cynefen.ares.framework.util.TimeShowHelper;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.chat.keyboard.ChatKeyboardManager;

/**
 * Subclasses implement five abstract hooks: onInflatView, onFindViewById, onBindView,
 * onBubbleClick and onUpdateView. This class fixes the order in which they are called.
 */
public abstract class BaseChatRow extends LinearLayout {

    protected static final String TAG = BaseChatRow.class.getSimpleName();

    protected LayoutInflater inflater;
    // 上下文对象
    protected Context context;
    /**
     * Account whose email, nickname and avatar represent sent messages; when null, sent rows keep
     * their current avatar and avatar clicks fall back to the message sender.
     */
    protected ChatAccount mAccount;
    // activity 对象，更新UI界面的时候需要用到
    protected Activity activity;
    // 消息对象
    protected ChatMessage message;
    // item 位置
    protected int position;
    // adapter 对象
    protected ChattingViewAdapter adapter;
    // 消息信息显示时间
    protected TextView timeStampView;
    // 显示头像
    protected AvatarCircleView userAvatarView;
    // 消息发件人的昵称
    protected TextView usernickView;
    // 消息的发送时间
    private TextView userTimeView;
    // 气泡view
    protected View bubbleLayout;
    // 查看百分比
    protected TextView percentageView;
    // 消息发送是否成功
    protected ImageView statusView;
    // 消息发送进度条
    protected ProgressBar progressBar;
    // 消息确认
    protected TextView ackedView;
    // 消息送达
    protected TextView deliveredView;
    // 管理回调接口，可用于识别用户点击事件
    protected ChattingView.ChatViewListItemClickListener itemClickListener;

    /**
     * initView is called from this constructor, so a subclass's onInflatView and onFindViewById
     * run before that subclass's own field initializers and constructor body; those hooks must not
     * rely on subclass fields being set.
     */
    public BaseChatRow(Context context, ChatAccount mAccount,ChatMessage message, int position,
                       ChattingViewAdapter adapter) {
        super(context);

        this.context = context;
        this.mAccount=mAccount;
        // The cast throws ClassCastException unless the context is an Activity; the activity is
        // needed later for runOnUiThread.
        this.activity = ((Activity) context);
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);

        initView();

    }

    /**
     * onInflatView must come first so that the shared ids exist when they are looked up; an id
     * missing from a subclass layout leaves its field null, which is why most later uses check for
     * null.
     */
    private void initView() {
        // 获取layout布局
        onInflatView();
        // 时间显示
        timeStampView = (TextView) findViewById(R.id.textview_chatting_item_time);
        // 头像显示
        userAvatarView = (AvatarCircleView) findViewById(R.id.chatting_item_head);
        // 气泡view
        bubbleLayout = findViewById(R.id.relativelayout_bubble);
        // 发送方昵称
        usernickView = (TextView) findViewById(R.id.chatting_item_name);
        // 发送时间（暂时没用）
        userTimeView = (TextView) findViewById(R.id.chatting_item_msg_time);
        // 发送进度
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // 消息状态（发送失败）
        statusView = (ImageView) findViewById(R.id.msg_status);
        // 已确认
        ackedView = (TextView) findViewById(R.id.tv_ack);
        // 已送达
        deliveredView = (TextView) findViewById(R.id.tv_delivered);

        // Runs after the shared lookups, so subclasses find their own views last.
        onFindViewById();
    }

    /**
     * 调用BaseChatRow的方法，使其能够设定View的显示值
     */
    public void setUpView(ChatMessage message, int position,
                          ChattingView.ChatViewListItemClickListener itemClickListener) {
        // These fields replace the values given to the constructor, so a row reused for another
        // message reports the newly bound message and position to its click handlers.
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;

        // Shared fields are filled before the subclass binds its content, and listeners are
        // attached last so they capture the current listener.
        initViewData();
        onBindView();
        setClickListener();
    }

    /**
     * 初始化View数据
     */
    private void initViewData() {

        // 时间显示
        if (timeStampView != null) {
            // The first item has no previous message to compare with, so its time is always shown.
            if (position == 0) {
                timeStampView.setText(TimeShowHelper.getTimeShowString(message.getTime()));
                timeStampView.setVisibility(View.VISIBLE);
            } else {
                // 和上一条消息时间接近时不显示消息时间
                ChatMessage prevMessage = adapter.getItem(position - 1);
                if (prevMessage != null
                        && TimeUtils.isCloseEnough(message.getTime(), prevMessage.getTime())) {
                    timeStampView.setVisibility(View.GONE);
                } else {
                    timeStampView.setText(TimeShowHelper.getTimeShowString(message.getTime()));
                    timeStampView.setVisibility(View.VISIBLE);
                }
            }
        }

        // For unknown, tips, jitter, repeal and notice messages the whole block below is skipped,
        // so avatar, nickname, receipt labels and bubble background keep whatever state the view
        // already had.
        if (message.getMessageType()==ChatMessageTypeEnum.UNKNOWN
                ||message.getMessageType()==ChatMessageTypeEnum.TIPS
                ||message.getMessageType()==ChatMessageTypeEnum.JITTER
                ||message.getMessageType()==ChatMessageTypeEnum.REPEAL
                || message.getMessageType()==ChatMessageTypeEnum.NOTICE){
        }else{
            // Sent messages show the "me" string and the account's own avatar instead of the
            // message's sender data.
            if (message.getDirect() == ChatDirectEnum.SEND) {
                // 设置发送方显示我
                if (usernickView != null) {
                    usernickView.setText(context.getString(R.string.me));
                }
                // 设置发送方头像显示自己头像
                if (mAccount!=null&&userAvatarView != null) {
                    userAvatarView.setUserAvatarUrl(mAccount.getEmail(),
                            context.getString(R.string.me), mAccount.getAvatar());
                }
            } else {
                // 设置接收方显示发送方昵称和头像
                if (usernickView != null && userAvatarView != null) {
                    // Nickname and avatar are only set when both views exist in the layout.
                    usernickView.setText(message.getNickName());
                    userAvatarView.setUserAvatarUrl(message.getSender(),
                            message.getNickName(), message.getAvatar());
                }
            }

            //已送达确认，没有就不显示
            if (deliveredView != null&&message.getDirect() == ChatDirectEnum.SEND) {
                if (message.isDelivered()) {
                    deliveredView.setVisibility(View.VISIBLE);
                } else {
                    deliveredView.setVisibility(View.INVISIBLE);
                }
            }

            //已确认
            if (ackedView != null&&message.getDirect() == ChatDirectEnum.SEND) {
                // The acked label takes precedence: a sent message that is both delivered and
                // acked ends with delivered hidden and acked visible.
                if (message.isAcked()) {
                    if (deliveredView != null) {
                        deliveredView.setVisibility(View.INVISIBLE);
                    }
                    ackedView.setVisibility(View.VISIBLE);
                } else {
                    ackedView.setVisibility(View.INVISIBLE);
                }
            }

        // The field is typed ChattingViewAdapter, so this check only excludes a null adapter.
        if (adapter instanceof ChattingViewAdapter) {
            ChattingViewAdapter normalAdapter = adapter;
            // 是否显示头像
            if (normalAdapter.isShowAvatar())
                userAvatarView.setVisibility(View.VISIBLE);
            else
                userAvatarView.setVisibility(View.GONE);
            // 是否显示昵称
            if (usernickView != null) {
                // Own nickname follows isShowMyNick; another user's nickname also needs a chat
                // type other than CHAT_SINGLE, so one-to-one chats never show it.
                if (message.getDirect() == ChatDirectEnum.SEND) {
                    if (normalAdapter.isShowMyNick()) {
                        usernickView.setVisibility(View.VISIBLE);
                    } else {
                        usernickView.setVisibility(View.GONE);
                    }
                } else {
                    if (normalAdapter.isShowOtherNick()
                            && message.getChatType() != ChatTypeEnum.CHAT_SINGLE) {
                        usernickView.setVisibility(View.VISIBLE);
                    } else {
                        usernickView.setVisibility(View.GONE);
                    }
                }
            }
            // 设置背景xml
            if (message.getDirect() == ChatDirectEnum.SEND) {
                // The bubble background is replaced only when the adapter provides a drawable;
                // otherwise the layout's own background stays, and directions other than SEND and
                // RECEIVE keep it too.
                if (normalAdapter.getMyBubbleBg() != null) {
                    bubbleLayout.setBackgroundDrawable(normalAdapter.getMyBubbleBg());
                }
            } else if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                if (normalAdapter.getOtherBuddleBg() != null) {
                    bubbleLayout.setBackgroundDrawable(normalAdapter.getOtherBuddleBg());
                }
            }
        }

        }

    }

    /**
     * 各自view处理逻辑实现方法
     */
    protected abstract void onInflatView();

    /**
     * 子View的OnFindViewById被调用
     */
    protected abstract void onFindViewById();

    /**
     * 在布局View初始化后，刷新子View的BindView
     */
    protected abstract void onBindView();

    /**
     * 监听view 的OnClickListener
     */
    protected abstract void onBubbleClick();

    /**
     * Base 设置view 的OnClickListener
     */
    private void setClickListener() {
        // New listener objects are attached on every setUpView call, replacing the ones from the
        // previous binding.
        if (bubbleLayout != null) {
            bubbleLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The subclass's onBubbleClick runs only when a listener exists and
                        // returns false; true means the listener handled the click, and with no
                        // listener nothing happens.
                        if (!itemClickListener.onBubbleClick(message)) {
                            onBubbleClick();
                        }
                    }
                }
            });

            // Long press calls the subclass hook first, then the listener, and always returns
            // true, so the press is consumed even when no listener is set.
            if (bubbleLayout != null)
                bubbleLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (itemClickListener != null) {
                            onBubbleLongClick();
                            itemClickListener.onBubbleLongClick(message);
                        }
                        return true;
                    }
                });
        }

        // Tapping the status icon asks the listener to resend the bound message.
        if (statusView != null) {
            statusView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onResendClick(message);
                    }
                }
            });
        }

        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // A sent message reports the account's email; if the account is null it
                        // falls back to the message's sender.
                        if (message.getDirect() == ChatDirectEnum.SEND && mAccount != null) {
                            itemClickListener.onUserAvatarClick(mAccount.getEmail());
                        } else {
                            itemClickListener
                                    .onUserAvatarClick(message.getSender());
                        }
                    }
                }
            });
            userAvatarView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        if (message.getDirect() == ChatDirectEnum.SEND && mAccount != null) {
                            itemClickListener.onUserAvatarLongClick(
                                    mAccount.getEmail(), mAccount.getNickName());
                        } else {
                            itemClickListener.onUserAvatarLongClick(
                                    message.getSender(),
                                    message.getNickName());
                        }
                        // Returning false when no listener is set leaves the long press
                        // unconsumed, so it is not swallowed by the avatar.
                        return true;
                    } else {
                        return false;
                    }

                }
            });
        }
    }

    /**
     * 更新Item view
     */
    protected void updateView() {

        // Posting to the UI thread lets callers, such as send-status callbacks on other threads,
        // request a refresh, while onUpdateView always runs on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                message.getMessageState();
                ChatSendStatusEnum usl = ChatSendStatusEnum.FAIL;
                onUpdateView();
            }
        });


    }

    /**
     * Called on the UI thread from updateView to refresh the row, for example after its send state
     * changes.
     */
    protected abstract void onUpdateView();

    /**
     * Passes the text view and raw content to the keyboard library's emoticon filter, so every
     * subclass handles message text the same way.
     */
    public void setContent(AutoLinkTextView contentView, String content) {
        ChatKeyboardManager.spannableEmoticonFilter(contentView, content);
    }

    /**
     * bubble view
     * 支持长按
     */
    protected void onBubbleLongClick() {
    }

}

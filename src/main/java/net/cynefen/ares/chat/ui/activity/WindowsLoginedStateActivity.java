/*
 * Screen for the state where a Windows client is logged in on the user's account. It offers three
 * actions: close, open a chat for sending files, and toggle the notification setting for that
 * state. The notification icon is drawn from mChatAccount.isWindowsClientLoginedTurnOnNotice()
 * when data loads and again after replies from the shared ChatController. The callback registered
 * in initData is removed in onDestroy.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.uitools.ToastUtil;

public class WindowsLoginedStateActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    public static void actionIntent(Context context) {
        Intent intent = new Intent(context, WindowsLoginedStateActivity.class);
        context.startActivity(intent);
    }

    protected TextView mTvClose;
    protected TextView mTvSendFile;
    protected TextView mTvSetNotification;
    private ChatAccount mChatAccount;
    private ChatController mChatController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_logined_state);
        setSwipeBack();
        // Order matters: the views must exist before initData draws the icon into
        // mTvSetNotification, and setListener attaches to those same views.
        initView();
        initData();
        setListener();
    }

    public void initView() {
        mTvClose = (TextView) findViewById(R.id.tv_close);
        mTvSendFile = (TextView) findViewById(R.id.tv_send_file);
        mTvSetNotification = (TextView) findViewById(R.id.tv_set_notifications);
    }

    public void initData() {
        // Wraps the default base account; the icon reads from this instance, and the same instance
        // is sent to the controller.
        mChatAccount = new ChatAccount(this, AccountManager.getInstance(this).getDefaultAccount());
        // Draws the locally held state at once, before the controller's reply refreshes it.
        setNotificationState();
        mChatController = ChatController.getInstance(this);
        mChatController.addCallback(callback);
        mChatController.getNotificationStateWhenWinClientLogined(mChatAccount);
    }

    /**
     * Every handler compares emails, so replies for other accounts are ignored; the set replies
     * reach the views through runOnUiThread.
     */
    ChatControllerCallBack callback = new ChatControllerCallBack() {
        @Override
        public void setNotificationStateWhenWinClientLoginedSuccess(ChatAccount chatAccount) {
            if (mChatAccount.getEmail().equals(chatAccount.getEmail())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNotificationState();
                    }
                });
            }
        }

        @Override
        public void setNotificationStateWhenWinClientLoginedFailed(ChatAccount chatAccount) {
            if (mChatAccount.getEmail().equals(chatAccount.getEmail())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(WindowsLoginedStateActivity.this, getString(R.string.set_notification_failed));
                    }
                });
            }
        }

        @Override
        public void getNotificationStateWhenWinClientLoginedSuccess(ChatAccount chatAccount) {
            if (mChatAccount.getEmail().equals(chatAccount.getEmail())) {
                setNotificationState();
            }
        }

        @Override
        public void getNotificationStateWhenWinClientLoginedFailed(ChatAccount chatAccount) {
            // On failure the icon is still redrawn from whatever state mChatAccount currently
            // holds.
            if (mChatAccount.getEmail().equals(chatAccount.getEmail())) {
                setNotificationState();
            }
        }
    };

    public void setListener() {
        mTvClose.setOnClickListener(this);
        mTvSendFile.setOnClickListener(this);
        mTvSetNotification.setOnClickListener(this);
    }

    private void setNotificationState() {
        // Top drawable of the text view: the on icon when the flag is true, the off icon
        // otherwise.
        Drawable drawable = mChatAccount.isWindowsClientLoginedTurnOnNotice() ? getResources().getDrawable(R.mipmap.icon_turn_on_notice) : getResources().getDrawable(R.mipmap.icon_turn_off_notice);
        mTvSetNotification.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_close) {
            finish();
        } else if (id == R.id.tv_send_file) {
            actionSendFileChat();
        } else if (id == R.id.tv_set_notifications) {
            // When offline, the toggle is refused with a toast and nothing is sent.
            if (!NetUtil.isActive(this)) {
                ToastUtil.showToast(this, getString(R.string.item_net_err_title));
                return;
            }
            // The result comes back through setNotificationStateWhenWinClientLoginedSuccess or
            // setNotificationStateWhenWinClientLoginedFailed.
            mChatController.setNotificationStateWhenWinClientLogined(mChatAccount);
        }
    }

    /**
     * Creates a chat whose only member is the account's own email and opens it on success; it
     * passes a fresh ChatAccount built over the same base account.
     */
    private void actionSendFileChat() {
        String email = mChatAccount.getEmail();
        String[] emails = new String[]{email};
        ChatHelper.createChatting(new ChatAccount(this, mChatAccount.getBaseAccount()), mChatController, emails, new CreateChattingCallback() {
            @Override
            public void createChattingStart(){}

            @Override
            public void createChattingSuccess(final Conversation conversationBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHelper.actionChatingActivity(WindowsLoginedStateActivity.this, conversationBean);
                    }
                });
            }

            @Override
            public void createChattingFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(WindowsLoginedStateActivity.this, R.string.create_chatting_failed);
                    }
                });
            }
        });
        // The screen finishes right after the request starts, without waiting for either callback.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the shared controller from calling back into
        // this activity.
        mChatController.removeCallback(callback);
        super.onDestroy();
    }
}

/*
 * Hosts one conversation. initData picks the chat account: the one named by a notification, which
 * also becomes the default account, or else the default chat account. It then reads the receiver,
 * chat type and unread count from the BUNDLE_KEY_ARGS bundle and places a ChattingListFragment
 * built from that same bundle. The fragment drives the toolbar through mFragmentListener, and in
 * full-screen keyboard mode it sees key events first. Resuming clears the account's chat
 * notifications; finishing marks the conversation read and cancels its file downloads.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatNotificationManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.fragment.ChattingListFragment;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.view.swipeback.SwipeBackLayout;
import net.cynefen.chat.keyboard.util.KeyboardUtils;

public class ChattingActivity extends BaseActivity {

    /**
     * EXTRA_RECEIVER_ID, EXTRA_CHAT_TYPE and EXTRA_UNREAD_COUNT are read from the nested
     * BUNDLE_KEY_ARGS bundle. ACTION_ACCOUNT_UUID and TAG_NOTIFY_CHATTING_FLAG are read directly
     * from the intent.
     */
    public static final String EXTRA_USER_NICKNAME = "user_nickname";
    public static final String EXTRA_RECEIVER_ID = "receiver_id";
    public static final String EXTRA_DRAFT_CONTENT = "draft_content";
    public static final String EXTRA_RECEIVER_NAME = "receiver_name";
    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_LOGIN_FAILED_EMAIL = "login_falied_email";
    public static final String EXTRA_UNREAD_COUNT = "unread_count";
    public static final String EXTRA_FORWARD_CHAT_MESSAGE = "forward_chat_message";
    public static final String ACTION_ACCOUNT_UUID = "account_uuid";
    public static final String TAG_NOTIFY_CHATTING_FLAG = "notify_into_chat";
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";

    private ChatAccount mChatAccount;
    private ChatAccountManager mChatAccountManager;
    protected String mReceiverId;
    private ChatTypeEnum chatType;
    private int mUnreadCount;
    private ChattingListFragment mChattingListFragment;
    /**
     * True only when the launch intent had TAG_NOTIFY_CHATTING_FLAG equal to 1. In that case
     * onBackPressed also routes to the main screen.
     */
    private boolean isNotiftJoin;
    private BaseActionManager mBaseActionManager;

    /**
     * Lets the fragment change the toolbar. A null title or subtitle leaves the current text as it
     * is. rightBtnTitle is only tested for null to show or hide the settings icon; its text is
     * never displayed.
     */
    FragmentListener mFragmentListener = new FragmentListener() {

        @Override
        public void setTitle(String title, String subTitle, String rightBtnTitle, boolean canEdtor) {

            if (title != null) {
                setToolBarTitle(title);
            }
            if (subTitle != null) {
                setSubTitle(subTitle);
            }
            if (rightBtnTitle != null) {
                setToolBarRightDrawable(R.mipmap.icon_toolbar_chat_setting,true);
            } else {
                setToolBarRightDrawable(R.mipmap.icon_toolbar_chat_setting,false);
            }
        }

        @Override
        public void setVoicePlayModle(boolean moddle) {
            // The flag shows or hides the earphone icon beside the title.
            setToolBarTitleRightIcon(getResources().getDrawable(R.mipmap.icon_earphone), moddle);
        }
    };

    @Override
    public void initView() {

    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.layout_chatting;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle mBundle = intent.getBundleExtra(BUNDLE_KEY_ARGS);
        // The receiver comes from the nested bundle, but the account UUID comes from the top-level
        // extra. A match on both keeps this screen. Any other conversation or account finishes it
        // and relaunches with the new intent, so initData runs again for it.
        if (mReceiverId.equals(mBundle.getString(EXTRA_RECEIVER_ID))
                && mChatAccount.getUuid().equals(intent.getStringExtra(
                ACTION_ACCOUNT_UUID))) {
            // 同一会话同一账号，沿用当前界面
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        mChatAccountManager = ChatAccountManager.getInstance(this);
        // Normal launches lack the flag and get the default of 0, taking the else branch. For a
        // notification launch, the notified account becomes the app's default, and a toast tells
        // the user which account was switched to.
        if (getIntent().getIntExtra(TAG_NOTIFY_CHATTING_FLAG, 0) == 1) {
            isNotiftJoin = true;
            mChatAccount = mChatAccountManager.getAccountByUuid(intent
                    .getStringExtra(ACTION_ACCOUNT_UUID));
            AccountManager mAccountManager = AccountManager.getInstance(this);
            mAccountManager.setDefaultAccount(mChatAccount.getBaseAccount());
            showCoustomToast(mChatAccount.getNickName(),mChatAccount.getEmail());
        } else {
            mChatAccount = mChatAccountManager.getDefaultAccount();
        }

        // The unread count falls back to 0 when the bundle lacks it.
        mReceiverId = intent.getBundleExtra(BUNDLE_KEY_ARGS).getString(EXTRA_RECEIVER_ID);
        chatType = (ChatTypeEnum) intent.getBundleExtra(BUNDLE_KEY_ARGS).getSerializable(EXTRA_CHAT_TYPE);
        mUnreadCount = intent.getBundleExtra(BUNDLE_KEY_ARGS).getInt(EXTRA_UNREAD_COUNT, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mChattingListFragment = new ChattingListFragment();
        mChattingListFragment.setFragmentListener(mFragmentListener);
        // The fragment receives the same bundle, so it works on the same receiver and chat type as
        // this activity.
        mChattingListFragment.setArguments(intent.getBundleExtra(BUNDLE_KEY_ARGS));
        // replace() rather than add(), so the container holds only this fragment, tagged with its
        // class name.
        transaction.replace(R.id.frameLayout_container, mChattingListFragment, mChattingListFragment
                .getClass().toString());
        transaction.commit();

        mBaseActionManager = BaseActionManager.getInstance();
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void setListener() {
        // A completed swipe goes through onBackPressed, so the fragment and the notification
        // routing behave as they do for the back key.
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {

            @Override
            public void onfinish() {
                onBackPressed();
            }

            @Override
            public void onEdgeTouch(int edgeFlg) {
            }

            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }
            @Override
            public void onScrollOverThreshold() {
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so notifications for this account are cleared each time the
        // chat comes back into view.
        ChatNotificationManager.getInstance(this).reset(mChatAccount);
    }

    /**
     * super.onBackPressed is not called. Leaving the screen therefore rests on the fragment's
     * onBackPressed and, for notification launches, on actionMainByPrompt.
     */
    @Override
    public void onBackPressed() {
        AccountManager mAccountManager = AccountManager.getInstance(this);
        if (mChattingListFragment != null) {
            mChattingListFragment.onBackPressed();
        }
        // The main screen opens only when at least one account is shown and the chat was entered
        // from a notification.
        if (mAccountManager.getShowAccounts().size() > 0) {
            if (isNotiftJoin) {
                mBaseActionManager.actionMainByPrompt(this, isNotiftJoin);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Either the sure text or the toolbar's right button opens settings. CHAT_SINGLE goes to
        // single-chat settings, and any other chat type goes to group settings, each after logging
        // an analytics event.
        if (id == R.id.textView_sure || id == R.id.layout_toolbar_right_summit) {
            if (chatType == ChatTypeEnum.CHAT_SINGLE) {
                MobclickAgent.onEvent(this, "single_chat_jump_set");
                SingleChatSettingActivity.actionSingleChatSet(this, mReceiverId);
            } else {
                MobclickAgent.onEvent(this, "group_chat_jump_set");
                GroupChatSettingActivity.actionGroupChatSet(this, mReceiverId);
            }
        }
    }

    private void showCoustomToast(String nickName, String email) {
        View toastRoot = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id
                .toast_layout_root));
        TextView tvNickname = (TextView) toastRoot.findViewById(R.id.tv_nickname);
        TextView tvEmail = (TextView) toastRoot.findViewById(R.id.tv_email);
        tvNickname.setText(nickName);
        tvEmail.setText(email);
        Toast toast = new Toast(getApplicationContext());
        // Shown near the top, 300 pixels down, for the long duration, displaying the nickname and
        // email of the account just made default.
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // In full screen, the fragment gets the event first. A true result consumes it; false
        // falls back to normal dispatch.
        if (KeyboardUtils.isFullScreen(this)) {
            boolean isFinish = mChattingListFragment.dispatchKeyEventInFullScreen(event);
            if (!isFinish) {
                return super.dispatchKeyEvent(event);
            }
            return isFinish;

        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when the activity is really finishing, not when it is destroyed for
        // recreation. This way the conversation is marked read and the account's downloads are
        // cancelled once.
        if (isFinishing()) {
            //服务做和清理
            ChatController.getInstance(this).markAllMessagesAsRead(
                    mChatAccount, chatType, mReceiverId, true);
            ChatController.getInstance(this).cancelAllFileDownload(mChatAccount);

        }
        super.onDestroy();
    }
}

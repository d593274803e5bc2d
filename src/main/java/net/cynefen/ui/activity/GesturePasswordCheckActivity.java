/*
 * Checks a drawn lock pattern against the stored gesture password, and on a match closes, resets
 * or unlocks it according to the intent action. The remaining tries live in mInputCount and are
 * written into GesturePasswordManager after each try or success. onStart reads them back, so a
 * restart of the screen keeps the same count. Three wrong patterns in a row lock drawing and open
 * a dialog asking for the default account's email password, and the forget link opens the same
 * dialog. A correct password there clears the gesture password and resets the count. When
 * GlobalPreferences reports the gesture not unlocked, the screen runs full screen with a logo and
 * no toolbar.
 */
package net.cynefen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.lockview.LockPatternView;
import net.cynefen.uitools.ToastUtil;

public class GesturePasswordCheckActivity extends AppCompatActivity {

    /**
     * The intent action picks what a correct pattern does; it is compared in onPatternDetected,
     * checkPasswordError, forgetGPasswordDialog and back.
     */
    public static final String ACTION_CHECK_GESTURE_PASSWORD = "ACTION_CHECK_GESTURE_PASSWORD";
    public static final String ACTION_RESET_GESTURE_PASSWORD = "ACTION_RESET_GESTURE_PASSWORD";

    public static final String ACTION_CLOSE_GESTURE_PASSWORD = "ACTION_CLOSE_GESTURE_PASSWORD";

    private final int MAX_INPUT_TIMES = 3;
    /**
     * Holds the tries left, from 3 down to 1. A value of -1 marks lockout, and 0 is stored after a
     * success so the next onStart starts afresh with 3.
     */
    private int mInputCount = MAX_INPUT_TIMES;
    private GesturePasswordManager mGesturePasswordManager;
    private String mIntentAction;
    private TextView mGesturePromptTv;
    private LockPatternView mLockPatternView;
    private TextView mForgetPasswordTv;
    private Toolbar mToolbar;
    public static void actionGesturePasswordCheckActivity(Context context, String action) {
        Intent intent = new Intent(context, GesturePasswordCheckActivity.class);
        intent.setAction(action);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //未解锁时无标题全屏显示
        if (!GlobalPreferences.isGestureUnlock()) {
            // requestWindowFeature has to run before setContentView below, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_gesture_password);

        // initView must come first, because initData and setListener use the views it looks up.
        initView();
        initData();
        setListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and on every return to the screen, reloading the shared count so it
        // overrides the starting value of 3.
        initCount2Set();
    }

    private void initView() {
        mGesturePromptTv = (TextView) findViewById(R.id.tv_gesture_prompt);
        mLockPatternView = (LockPatternView) findViewById(R.id.view_lock);
        mForgetPasswordTv = (TextView) findViewById(R.id.tv_forget_password);
        mForgetPasswordTv.setVisibility(View.VISIBLE);
        mGesturePromptTv.setText(getResources().getText(R.string.text_check_password));
        initActionBar();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
        mToolbar.setTitle("");

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.text_check_password);

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        mGesturePasswordManager = GesturePasswordManager.getInstance();

        Intent intent = getIntent();
        mIntentAction = intent.getAction();
        mLockPatternView.setDiameterFactor(0.1f);
        mLockPatternView.setTactileFeedbackEnabled(true);

        //未解锁时隐藏标题栏并显示logo
        if (!GlobalPreferences.isGestureUnlock()) {
            // While locked, the toolbar and its back arrow are hidden and the logo is shown
            // instead.
            mToolbar.setVisibility(View.GONE);
            findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        mLockPatternView.setOnPatternListener(setListener);
        mForgetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetGPasswordDialog();
            }
        });
    }

    private LockPatternView.OnPatternListener setListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            String tmpPassword = LockPatternView.patternToString(pattern);
            // A string form shorter than 4 is rejected with a toast and uses up no try.
            int nodeNum = tmpPassword.length();

            // The drawn pattern is cleared whatever the outcome.
            mLockPatternView.clearPattern();
            if (nodeNum < 4) {
                ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
            } else {
                if (mGesturePasswordManager.verifyGesturePassword(tmpPassword)) {
                    //解锁成功
                    mInputCount = 0;
                    // Storing 0 makes the next onStart begin again with 3 tries.
                    mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
                    // Close clears the stored password, reset opens the set screen, and check
                    // marks the gesture as unlocked; any other action just finishes.
                    if (ACTION_CLOSE_GESTURE_PASSWORD.equals(mIntentAction)) {
                        ToastUtil.toast(R.string.text_close_success);
                        GlobalPreferences.setGesturePassword("");
                    } else if (ACTION_RESET_GESTURE_PASSWORD.equals(mIntentAction)) {
                        GesturePasswordSetActivity.actionGesturePasswordSetActivity(GesturePasswordCheckActivity.this);
                    } else if (ACTION_CHECK_GESTURE_PASSWORD.equals(mIntentAction)) {
                        mGesturePasswordManager.setGesturePasswordUnlock(true);
                    }
                    finish();
                } else {
                    checkPasswordError(mIntentAction);
                }
            }
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }
    };


    private void checkPasswordError(String action) {
        // Worked case from 3 tries: the first wrong pattern leaves 2 and the second leaves 1, both
        // shown in red. The third reaches 0 and drops to the lockout branch.
        if (--mInputCount > 0) {
            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
            mGesturePromptTv.setText(String.format(getString(R.string.text_wrong_password), mInputCount));
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
        } else {
            // The prompt shows 0 left before the count becomes -1 and is stored. In check mode the
            // prompt is then replaced by the too-many-failures text, and the password dialog opens
            // with input disabled.
            mGesturePromptTv.setText(String.format(getString(R.string.text_wrong_password), mInputCount));
            mInputCount = -1;
            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
            if (ACTION_CHECK_GESTURE_PASSWORD.equals(action)) {
                mGesturePromptTv.setText(String.format(getString(R.string.hint_toomuch_gesture_password_fail), MAX_INPUT_TIMES, getString(R.string.text_forget_gestures_password)));
            }
            forgetGPasswordDialog();
        }
    }

    private void initCount2Set() {
        // Reads the count kept by GesturePasswordManager, as written by checkPasswordError, a
        // success or the password dialog.
        mInputCount = mGesturePasswordManager.getmCheckedGesturePasswordCount();
        if (mInputCount == 0) {
            mInputCount = MAX_INPUT_TIMES;
            mGesturePromptTv.setText(R.string.text_check_password);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
        } else if (mInputCount == -1) {
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
            mGesturePromptTv.setText(String.format(getString(R.string.hint_toomuch_gesture_password_fail), MAX_INPUT_TIMES, getString(R.string.text_forget_gestures_password)));
            forgetGPasswordDialog();
        } else {
            mGesturePromptTv.setText(R.string.text_check_password);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void forgetGPasswordDialog() {
        // Drawing is disabled only when locked out; when the dialog is opened from the forget link
        // with tries left, the pattern view stays usable.
        if (mInputCount < 0) {
            mLockPatternView.disableInput();
        }

        // The dialog names the default account's email and compares the trimmed input with that
        // account's stored password.
        final Account defaultAccount = AccountManager.getInstance(this).getDefaultAccount();
        DialogHelper.getInstance().showInputDialog(this, false, getString(R.string.forgot_email_password_notice),
                String.format(getString(R.string.check_email_password_message), defaultAccount.getEmail()),
                getString(R.string.sure),
                getString(R.string.dialog_cancel),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                getString(R.string.check_email_password_dialog_hint),
                "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

                        // Empty input and a wrong password each only toast; neither changes the
                        // try count.
                        if (StringUtils.isEmpty(charSequence)) {
                            ToastUtil.toast(R.string.account_safe_setting_empty_password);
                            return;
                        } else if (charSequence.toString().trim().equals(defaultAccount.getPassword())) {
                            // A correct password clears the gesture password, marks it unlocked
                            // and resets the count to 0. Reset mode then opens the set screen, and
                            // every mode finishes.
                            mGesturePasswordManager.saveGesturePassword("");
                            mGesturePasswordManager.setGesturePasswordUnlock(true);
                            mInputCount = 0;
                            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
                            if (ACTION_RESET_GESTURE_PASSWORD.equals(mIntentAction)) {
                                GesturePasswordSetActivity.actionGesturePasswordSetActivity(GesturePasswordCheckActivity.this);
                            }
                            finish();
                        } else {
                            ToastUtil.toast(R.string.amend_password_title);
                            return;
                        }
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // This button dismisses the dialog itself.
                        materialDialog.dismiss();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键退回
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        // In check mode the whole task is sent to the background and this screen stays on top of
        // it, instead of finishing and showing what lies beneath.
        if (ACTION_CHECK_GESTURE_PASSWORD.equals(mIntentAction)) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }
}

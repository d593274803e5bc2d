/*
 * Walks the user through setting a gesture password by drawing it twice. The first drawing of at
 * least 4 characters, once converted to a string, is kept in mGesturePassword and shown on the
 * thumbnail view. A second drawing that matches is saved through the GesturePasswordManager
 * singleton and the screen closes. A mismatch marks the drawing as wrong and keeps waiting for a
 * match. The first drawing and the latest cells survive state recreation through the saved
 * instance Bundle.
 */
package net.cynefen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.net.eyou.contactdata.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.view.lockview.LockPatternThumbailView;
import net.cynefen.ares.framework.view.lockview.LockPatternView;
import net.cynefen.uitools.ToastUtil;

/**
 * 手机设置手势
 */

public class GesturePasswordSetActivity extends
        AppCompatActivity {

    /**
     * Starts the screen with a plain Intent and no extras, so every launch begins at the first
     * drawing step.
     */
    public static void actionGesturePasswordSetActivity(Context context) {
        context.startActivity(new Intent(context, GesturePasswordSetActivity.class));
    }

    private TextView mGesturePromptTv;
    private LockPatternView mLockPatternView;
    /**
     * Null until a first drawing is accepted, and never reset afterwards, so every later drawing
     * is compared with it.
     */
    private String mGesturePassword;
    /**
     * Holds the cells most recently reported by the lock view. It is also what gets saved and
     * restored for the thumbnail.
     */
    private List<LockPatternView.Cell> mPattern = new ArrayList<LockPatternView.Cell>();
    private LockPatternThumbailView mLockPatternThumbailView;
    private GesturePasswordManager mGesturePasswordManager;
    private Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before initData and setListener use them. State is restored last so
        // the thumbnail view already exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password);
        initView();
        initData();
        setListener();
        if(savedInstanceState != null){
            mGesturePassword = savedInstanceState.getString("psw");
            mPattern = (List<LockPatternView.Cell>) savedInstanceState.getSerializable("pattern");
            // The thumbnail is only refilled when a first drawing had been accepted; otherwise it
            // stays empty.
            if(!StringUtil.isEmpty(mGesturePassword)){
                mLockPatternThumbailView.setPattern(mPattern);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("psw",mGesturePassword);
        // The cast assumes the list is serializable. The field starts as an ArrayList and is only
        // ever replaced by the list read back here.
        outState.putSerializable("pattern", (Serializable) mPattern);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    private void initView() {
        mGesturePromptTv = (TextView) findViewById(R.id.tv_gesture_prompt);
        mLockPatternThumbailView = (LockPatternThumbailView) this.findViewById(R.id.view_thumbail_lock);
        // Shown from the start, as the thumbnail mirrors the first drawing.
        mLockPatternThumbailView.setVisibility(View.VISIBLE);
        mLockPatternView = (LockPatternView) findViewById(R.id.view_lock);
        initActionBar();

    }
    private void initActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
        mToolbar.setTitle("");
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText(R.string.text_set_password);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Leaves without saving anything, dropping any accepted first drawing.
             finish();
            }
        });
    }

    private void initData() {
        mGesturePasswordManager = GesturePasswordManager.getInstance();
        mLockPatternView.setDiameterFactor(0.1f);
        mLockPatternView.setTactileFeedbackEnabled(true);
    }

    private void setListener() {
        mLockPatternView.setOnPatternListener(setListener);
    }


    /**************************************
     * 设置手势密码监听
     *********************************/
    private LockPatternView.OnPatternListener setListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternCleared() {
            mLockPatternThumbailView.resetPattern();
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            // Copies rather than keeping the lock view's list, so mPattern holds its own snapshot
            // of the cells.
            mPattern.clear();
            mPattern.addAll(pattern);
            // The thumbnail only follows the finger during the first step. After that it keeps
            // showing the accepted first drawing as a reference.
            if (mGesturePassword == null) {
                mLockPatternThumbailView.setPattern(pattern);
            }
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            String mCurrentPassword = LockPatternView.patternToString(pattern);
            // The 4 minimum below is checked against this string's length, not against the list
            // size.
            int patternSize = mCurrentPassword.length();

            // 清除密码显示
            mLockPatternView.clearPattern();
            if (mGesturePassword == null) { // 尚未输入密码
                if (patternSize < 4) {    // 判断个数是否少于4
                    ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
                    // A rejected first drawing is cleared from the thumbnail so it does not look
                    // accepted.
                    mLockPatternThumbailView.resetPattern();
                    return;
                }
                mGesturePassword = mCurrentPassword;
                mGesturePromptTv.setText(R.string.text_draw_again);
            } else { // 已经输入密码
                if (patternSize < 4) {    // 判断个数是否少于4
                    // In the second step a short drawing only warns. The stored first drawing and
                    // the thumbnail are kept.
                    ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
                    return;
                }

                // For example, drawing the same pattern twice gives equal strings, so the password
                // is saved and the screen finishes.
                if (mGesturePassword.equals(mCurrentPassword)) {
                    // 手势密码正确
                    GesturePasswordManager.getInstance().saveGesturePassword(mGesturePassword);
                    mGesturePromptTv.setText(R.string.text_setup_complete);
                    mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
                    ToastUtil.toast(R.string.text_setup_complete);
                    finish();
                } else {
                    // 手势密码错误
                    mGesturePromptTv.setText(R.string.text_draw_inconformity);
                    mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
                    // Stealth mode is turned off so the wrong drawing is visible in the Wrong
                    // display mode.
                    mLockPatternView.setInStealthMode(false);
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    mLockPatternView.invalidate();
                }
            }
        }
    };
}

/*
 * Shows the gesture password switch and its reset row. Each time the fragment resumes, the check
 * box is reloaded from GesturePasswordManager, and the reset row and its divider are shown only
 * while a gesture password is on. Taps on the row or the box start the set screen or the close
 * check screen and send an analytics event. On the next resume the box's state is overwritten with
 * whatever the manager reports.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import com.umeng.analytics.MobclickAgent;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ui.activity.GesturePasswordCheckActivity;
import net.cynefen.ui.activity.GesturePasswordSetActivity;

public class SecretProtectedFragment extends BaseFragment {

    protected RelativeLayout mLayoutSettingGusturePwd;
    protected CheckBox mCheckBoxGusturePwd;
    protected RelativeLayout mLayoutSettingGusturePwdReset;
    protected View mResetLineView;

    Unbinder unbinder;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_setting_gusture_pwd:
                mCheckBoxGusturePwd.setChecked(!mCheckBoxGusturePwd.isChecked());
                // falls through to act on the toggled state
            case R.id.cb_gusture_pwd:
                // The state after the tap picks the screen: checked starts setting a password,
                // unchecked asks for the current one with the close action.
                if (mCheckBoxGusturePwd.isChecked()) {
                    GesturePasswordSetActivity.actionGesturePasswordSetActivity(getActivity());
                } else {
                    GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(getActivity(), "ACTION_CLOSE_GESTURE_PASSWORD");
                }
                if (mCheckBoxGusturePwd.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "open_gesture_password");
                } else {
                    MobclickAgent.onEvent(getActivity(), "close_gesture_password");
                }
                break;
            case R.id.layout_setting_gesture_password_reset:
                // Reset also goes through the check screen, with the reset action.
                GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(getActivity(), "ACTION_RESET_GESTURE_PASSWORD");
                break;
        }
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume makes the box match the stored state when the user returns from the
        // set or check screen, whether or not they finished it there.
        gesturePasswordViewShow();
    }

    private void gesturePasswordViewShow() {
        mCheckBoxGusturePwd.setChecked(GesturePasswordManager.getInstance().isGesture());
        if (mCheckBoxGusturePwd.isChecked()) {
            mLayoutSettingGusturePwdReset.setVisibility(View.VISIBLE);
            mResetLineView.setVisibility(View.VISIBLE);
        } else {
            mLayoutSettingGusturePwdReset.setVisibility(View.GONE);
            mResetLineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void setListener() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_secret_protected_setting;
    }

}

/*
 * Wraps a single non-cancelable progress dialog for an activity. Both show and dismiss post their
 * work to the activity's UI thread. The last dialog shown is kept so that dismiss can close it.
 */
package net.cynefen.ecloud.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import net.cynefen.ares.framework.util.DialogHelper;

/**
 * A modal spinner with a message, shown while a disk upload or download runs. Both methods may be
 * called from any thread: callers dismiss it from network callback threads, so the work is posted
 * to the activity's UI thread.
 */
public class LoadingAlertDialog {

    private final Activity mActivity;
    private MaterialDialog mDialog;

    public LoadingAlertDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot take a new dialog window, so show does nothing then.
                if (mActivity.isFinishing()) {
                    return;
                }
                // With cancelable(false), back presses and outside taps leave the dialog up, so
                // only dismiss closes it.
                mDialog = DialogHelper.getMaterialProgressDialogBuilder(mActivity, message, true)
                        .cancelable(false)
                        .show();
            }
        });
    }

    public void dismiss() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing a dialog whose window is already gone throws, so only a showing one
                // is dismissed.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Clearing the reference makes a second dismiss do nothing.
                mDialog = null;
            }
        });
    }
}

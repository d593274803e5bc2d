/*
 * Keeps one progress dialog for the whole app behind a lazily created singleton. Each show
 * overload first dismisses the current dialog, builds a new ProgressDialog with the Dialog style,
 * shows it, then sets the dialog_progress layout and, for two overloads, its message text; cancel
 * dismisses whatever is showing.
 */
package net.cynefen.ares.framework.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.cynefen.ares.framework.R;

/**
 * 进度对话框的显示与关闭
 */
public class ProgressDialogHelper {

    /**
     * The only dialog tracked; each show replaces it, so cancel reaches just the latest one.
     */
    private ProgressDialog mDialog = null;
    private static ProgressDialogHelper instance;

    public static ProgressDialogHelper getInstance() {
        if (instance == null) {
            // The second null check inside the lock keeps two threads that both saw null from
            // creating two instances.
            synchronized (ProgressDialogHelper.class) {
                if (instance == null) {
                    instance = new ProgressDialogHelper();
                }
            }
        }
        return instance;
    }

    private ProgressDialogHelper() {

    }

    public void show(Context context, boolean cancelable) {
        // Dismissing first keeps at most one dialog from this helper on screen.
        cancel();
        mDialog = new ProgressDialog(context, R.style.Dialog);
        mDialog.setCanceledOnTouchOutside(false);// 点击屏幕Dialog不消失
        mDialog.setCancelable(cancelable);// 传入的参数如果为false 按返回键Dialog也不消失
        mDialog.show();
        // The layout is set after show, so it replaces the content the dialog set up while
        // showing.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        mDialog.setContentView(view);
    }

    public void show(Context context, String content, boolean cancelable) {
        cancel();
        mDialog = new ProgressDialog(context, R.style.Dialog);
        mDialog.setCanceledOnTouchOutside(false);// 点击屏幕Dialog不消失
        mDialog.setCancelable(cancelable);// 传入的参数如果为false 按返回键Dialog也不消失
        if (context != null && mDialog != null) {
            // Any exception from show is dropped here, and the layout is still applied.
            try {
                mDialog.show();
            } catch (Exception e) {
            }
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
            TextView txvContent = (TextView) view.findViewById(R.id.txv_dialog_progress_content);
            mDialog.setContentView(view);
            txvContent.setText(content);
        }
    }

    public void show(Activity context, int resid, boolean cancelable) {
        cancel();
        mDialog = new ProgressDialog(context, R.style.Dialog);
        mDialog.setCanceledOnTouchOutside(false);// 点击屏幕Dialog不消失
        mDialog.setCancelable(cancelable);// 传入的参数如果为false 按返回键Dialog也不消失
        if (context != null && mDialog != null) {
            try {
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
            TextView txvContent = (TextView) view.findViewById(R.id.txv_dialog_progress_content);
            mDialog.setContentView(view);
            // resid is looked up through the activity's resources, so it must be a string resource
            // id.
            txvContent.setText(context.getResources().getString(resid));
        }
    }

    /**
     * 关闭对话框
     */
    public void cancel() {
        // Only dismisses; the reference stays, and the next show dismisses it again before
        // replacing it.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}

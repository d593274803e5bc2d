/*
 * Shows styled toasts through UIToast. The toast variants use the application instance and defer
 * display to AsyncTask.onPostExecute, which runs on the main thread, so the call itself may come
 * from any thread. The showToast variants use the given context and call UIToast right away on the
 * calling thread.
 */
package net.cynefen.uitools;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telmetor.uitoast.UIToast;

/**
 * Toast封装类
 *
 */
public class ToastUtil {
	private static Toast toast;
    /**
     * 显示Toast
     *
     * @param msg 内容
     */
    public static void toast(final String msg){
		// doInBackground does nothing. The task exists only to move showStyleToast onto the main
		// thread through onPostExecute.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				UIToast.showStyleToast(VmailApplication.getInstance(),msg);
			}
		}.execute((Void[]) null);
   }

	public static void toast(final int msg){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The string resource is looked up only when the task posts, using the application
				// instance rather than a caller's context.
				UIToast.showStyleToast(VmailApplication.getInstance(), VmailApplication.getInstance().getString(msg));
			}
		}.execute((Void[]) null);
	}


	/**
	 * 显示Toast
	 *
	 * @param msg 内容
	 */
	public static void showToast(Context context,String msg) {
		UIToast.showStyleToast(context, msg);
	}

	/**
	 * 显示Toast
	 *
	 * @param msgId 内容ID
	 */
	public static void showToast(Context context,int msgId) {
		// The resource id is resolved against the caller's context before display.
		UIToast.showStyleToast(context, context.getString(msgId));
	}
}

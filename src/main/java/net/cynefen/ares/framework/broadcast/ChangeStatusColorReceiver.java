/*
 * Receives the skin-change broadcast and applies its status bar color and alpha to the hosting
 * activity. It then saves both to private preferences under the same keys as the extras.
 */
package net.cynefen.ares.framework.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.cynefen.ares.framework.util.StatusBarUtil;

/**
 * 广播接收器
 */

public class ChangeStatusColorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("change_skin_action")){
            //获取广播中的颜色
            //-16777216为默认为黑色
            int color = intent.getIntExtra("status_color", -16777216);
            //255为默认的透明度
            int alpha = intent.getIntExtra("status_alpha", 255);

            // Works only when the receiver is registered with an Activity as its context; any
            // other Context makes this cast throw.
            StatusBarUtil.setColor((Activity) context,color,alpha);//需要将普通的Context强转成Activity

            //保存当前的颜色和透明度
            SharedPreferences preferences = context.getSharedPreferences("perference_status_color", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("status_color", color);
            edit.putInt("status_alpha", alpha);
            // commit writes synchronously on the receiving thread.
            edit.commit();
        }

    }
}

/*
 * Keeps the status bar colour in step with the app skin. On each start it registers a
 * ChangeStatusColorReceiver for CHANGE_SKIN_ACTION and applies the colour and alpha stored in
 * preferences, writing black at alpha 255 when none is stored. The skin-change methods send that
 * action with the new colour and alpha as extras and ask SkinManager to switch or remove the skin.
 * The receiver is unregistered in onDestroy.
 */
package net.cynefen.ares.framework.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.zhy.changeskin.SkinManager;
import com.zhy.changeskin.base.BaseSkinActivity;
import com.zhy.changeskin.callback.ISkinChangingCallback;

import java.io.File;

import net.cynefen.ares.framework.broadcast.ChangeStatusColorReceiver;
import net.cynefen.ares.framework.util.StatusBarUtil;
import net.cynefen.uitools.ToastUtil;

public class BaseChangeSkinActivity extends BaseSkinActivity {

    /**
     * The same action string is used for the broadcasts this class sends and for the receiver's
     * filter.
     */
    public static final String CHANGE_SKIN_ACTION = "change_skin_action";

    private ChangeStatusColorReceiver mReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens on every start; registerChangeSkinBroadcast unregisters the
        // previous receiver first, so only one is registered at a time.
        registerChangeSkinBroadcast();
        setCurrentStatusColor();
    }

    private void registerChangeSkinBroadcast() {
        // 避免重复注册导致旧的接收器泄漏
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = new ChangeStatusColorReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CHANGE_SKIN_ACTION);
        registerReceiver(mReceiver, intentFilter);
        setCurrentStatusColor();
    }

    public static final String PREFERENCE_STATUS_COLOR = "perference_status_color";
    public static final String STATUS_COLOR = "status_color";
    public static final String STATUS_ALPHA = "status_alpha";

    /**
     * 设置当前状态栏色值
     */
    private void setCurrentStatusColor() {
        // A stored colour of 0 counts as unset, so a saved value of 0 is replaced by black at
        // alpha 255. commit writes synchronously before the colour is applied.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_STATUS_COLOR, MODE_PRIVATE);
        int color = sharedPreferences.getInt(STATUS_COLOR, 0);
        int alpha = sharedPreferences.getInt(STATUS_ALPHA, 0);
        if (color == 0) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt(STATUS_COLOR, Color.BLACK);
            edit.putInt(STATUS_ALPHA, 255);
            edit.commit();
            StatusBarUtil.setColor(this, Color.BLACK, 255);
        } else {
            StatusBarUtil.setColor(this, color, alpha);
        }
    }


    /**
     * 切换应用内的皮肤
     *
     * @param color  皮肤对应的状态栏颜色
     * @param alpha  状态栏透明度
     * @param folder 皮肤标识
     */
    public void setSkinStyle(int color, int alpha, String folder) {
        // The colour broadcast goes out before SkinManager switches the skin.
        sendChangeSkinBroadcast(color, alpha);
        SkinManager.getInstance().changeSkin(folder);
    }

    /**
     * 使用sdcard中的皮肤包切换皮肤
     *
     * @param color  皮肤对应的状态栏颜色
     * @param alpha  状态栏透明度
     * @param folder 皮肤包路径
     * @param name   皮肤包名称
     */
    public void setSkinStyleWithSDCard(final int color, final int alpha, final String folder, String name) {
        // A null, empty or non-existent path only shows a toast, and neither the skin nor the
        // colour changes.
        boolean hasSkin = hasSkinFile(folder);
        if (hasSkin) {
            SkinManager.getInstance().changeSkin(folder, name,
                    new ISkinChangingCallback() {
                        @Override
                        public void onError(Exception e) {
                            // On failure the default skin is restored, which also broadcasts black
                            // at alpha 255.
                            setDefaultSkin(true);
                            ToastUtil.showToast(BaseChangeSkinActivity.this, "换肤失败");
                        }

                        @Override
                        public void onComplete() {
                            // The colour is broadcast only after the skin package has been
                            // applied.
                            sendChangeSkinBroadcast(color, alpha);
                            ToastUtil.showToast(BaseChangeSkinActivity.this, "换肤成功");
                        }

                        @Override
                        public void onStart() {

                        }
                    });
        } else {
            ToastUtil.showToast(this, "皮肤资源不存在");
        }
    }


    /**
     * 使用默认的Theme
     *
     * @param needRest 需要重置成默认的色值 需要为true
     */
    public void setDefaultSkin(boolean needRest) {
        // Passing false does nothing.
        if (needRest) {
            sendChangeSkinBroadcast(Color.BLACK, 255);
            SkinManager.getInstance().removeAnySkin();
        }
    }


    private void sendChangeSkinBroadcast(int color, int alpha) {
        // The extras use the same key names as the stored preferences.
        Intent intent = new Intent(CHANGE_SKIN_ACTION);
        intent.putExtra(STATUS_COLOR, color);
        intent.putExtra(STATUS_ALPHA, alpha);
        sendBroadcast(intent);
    }


    private boolean hasSkinFile(String folder) {
        if (TextUtils.isEmpty(folder)) {
            return false;
        }
        File file = new File(folder);
        return file.exists();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReceiver is null if onStart never ran, and then there is nothing to unregister.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }


}

/*
 * Plays the device's default notification sound through a lazily created singleton.
 */
package net.cynefen.ares.chat.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * 铃声提示
 */

public class RingtoneUtil {

    private volatile static RingtoneUtil instance = null;
    private Ringtone mRingtone;

    //构造函数私有调用
    private RingtoneUtil(Context context){
        mRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    /**
     * Double-checked locking on the volatile field creates the instance once, and only the context
     * from the first call is used to look up the ringtone.
     */
    public static RingtoneUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (RingtoneUtil.class) {
                if (instance == null) {
                    instance = new RingtoneUtil(context);
                }
            }
        }
        return instance;
    }
    //调用播放提示音
    public static void play() {
        // play reads the static instance directly, so getInstance must have been called first.
        if (instance.mRingtone != null){
            instance.mRingtone.play();
        }
    }
}

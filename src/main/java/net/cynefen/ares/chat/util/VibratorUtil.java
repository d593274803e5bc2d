/*
 * Triggers vibration through a lazily created singleton that holds the first context it was given
 * and the system Vibrator obtained from it.
 */
package net.cynefen.ares.chat.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动提示
 */

public class VibratorUtil {

    private volatile static VibratorUtil instance = null;
    private Context mContext;
    private Vibrator mVibrator;

    //构造函数私有调用
    private VibratorUtil(Context context) {
        this.mContext = context;
        mVibrator = (Vibrator) mContext.getSystemService(mContext.VIBRATOR_SERVICE);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; contexts passed in later
     * calls are ignored.
     */
    public static VibratorUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (VibratorUtil.class) {
                if (instance == null) {
                    instance = new VibratorUtil(context);
                }
            }
        }
        return instance;
    }

    //调用震动并设置时长
    public static void play(long milliseconds) {
        if (instance.mVibrator != null) {
            instance.mVibrator.vibrate(milliseconds);
        }
    }

    //自定义震动频率
    public static void play(long[] pattern, boolean isRepeat) {
        if (instance.mVibrator != null) {
            // With isRepeat the pattern loops from index 1 until cancelled; -1 plays it once.
            instance.mVibrator.vibrate(pattern, isRepeat ? 1 : -1);
        }
    }
}

/*
 * Answers whether an app-op is currently allowed for this app by calling
 * AppOpsManager.checkOpNoThrow through reflection with an op code, the calling uid and the
 * application's package name. The two convenience methods only fix the op code passed to
 * isAllowed. Below KitKat every query returns true. A reflection or invocation failure, or any
 * result other than MODE_ALLOWED, yields false.
 */
package net.cynefen.ares.framework.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MiuiPermisionUtil {
    private static final int OP_SYSTEM_LOCATION = 0;
    private static final int OP_SYSTEM_RECORD_VOICE = 27;

    public static boolean isAllowFRecordVoice(Context ctx) {
        return isAllowed(ctx, OP_SYSTEM_RECORD_VOICE);
    }

    public static boolean isAllowGetLocationInfo(Context ctx) {
        return isAllowed(ctx, OP_SYSTEM_LOCATION);
    }

    public static boolean isAllowed(Context ctx, int op) {
        Log.d("GifHeaderParser", "api level: " + Build.VERSION.SDK_INT);

        // AppOpsManager only exists from KitKat on, so older releases skip the check and report
        // the op as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        Log.d("GifHeaderParser", "op is " + op);
        String pkg = ctx.getApplicationContext().getPackageName();
        AppOpsManager asManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        Class[] paramClasses = new Class[] {int.class, int.class, String.class};
        Method method;
        // Outside an incoming binder call, Binder.getCallingUid returns this process's own uid.
        Object[] params = {op, Binder.getCallingUid(), pkg};
        try {
            // checkOpNoThrow is looked up reflectively
            method = asManager.getClass().getDeclaredMethod("checkOpNoThrow", paramClasses);
            Object mode = method.invoke(asManager, params);
            Log.d("GifHeaderParser", "invoke checkOpNoThrow: " + mode);
            // The reflective result arrives boxed, so it is type-checked before unboxing;
            // MODE_IGNORED, MODE_ERRORED or a non-Integer all fall through to false.
            if (mode instanceof Integer && (int)mode == AppOpsManager.MODE_ALLOWED) {
                Log.d("GifHeaderParser", "allowed");
                return true;
            }
        } catch (Exception e) {
            Log.e("GifHeaderParser", "invoke error: " + e);
            e.printStackTrace();
        }
        return false;
    }
}

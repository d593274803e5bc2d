/*
 * Switches an activity window between translucent and opaque through hidden Activity methods found
 * by reflection. SwipeBackLayout calls the first method when a drag captures the content and the
 * second when the content comes back to rest. Each call looks the methods up anew.
 */
package net.cynefen.ares.framework.view.swipeback;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Switches an activity's window between translucent and opaque at run time, so the activity
 * underneath shows while this one is swiped away. The platform methods are hidden, so they are
 * called by reflection; where that is refused nothing happens.
 */
public class SwipeBackUtil {

    /**
     * Static helpers only; no instances.
     */
    private SwipeBackUtil() {
    }

    public static void convertActivityToTranslucent(Activity activity) {
        try {
            Class<?> listenerClass = null;
            // The parameter type is a hidden nested interface, so it is found by name among
            // Activity's nested classes; the last match wins.
            for (Class<?> clazz : Activity.class.getDeclaredClasses()) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = clazz;
                }
            }
            // Without that type the method cannot be looked up, so nothing is done.
            if (listenerClass == null) {
                return;
            }
            // From Lollipop on, the method takes an extra ActivityOptions parameter; both
            // arguments are passed as null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                        listenerClass, ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } else {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass);
                method.setAccessible(true);
                // The null is wrapped in an array because a bare null would be read as the whole
                // argument array, which means no arguments.
                method.invoke(activity, new Object[]{null});
            }
        } catch (Throwable ignored) {
            // hidden API not reachable: the window stays as it is
        }
    }

    /**
     * Makes the window opaque again, after a swipe that did not finish the activity.
     */
    static void convertActivityFromTranslucent(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable ignored) {
            // hidden API not reachable: the window stays as it is
        }
    }
}

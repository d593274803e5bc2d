/*
 * Builds each toast from scratch: a rounded background, a padded TextView and a Toast placed 64dp
 * above the bottom. It then sets the window animation through reflection and shows it. The last
 * toast is kept in a static field so the next call can cancel it first.
 */
package com.telmetor.uitoast;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Toast with the app's look: light text on a dark rounded box near the bottom of the screen,
 * fading in and out with the AnimationToast style. A new toast replaces the one still showing.
 */
public class UIToast {

    /**
     * Only the most recent toast; it is replaced on every call and never cleared.
     */
    private static Toast sToast;

    /**
     * Shows the message as a short styled toast. Must be called on the main thread.
     */
    public static void showStyleToast(Context context, String msg) {
        // The application context is used throughout, so the static toast and its view never hold
        // on to an Activity.
        Context appContext = context.getApplicationContext();
        // Cancelling first hides a toast still on screen instead of queueing the new one behind
        // it.
        if (sToast != null) {
            sToast.cancel();
        }

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(appContext, 20));
        background.setColor(ContextCompat.getColor(appContext, R.color.colorToastBackgroundColor));

        TextView textView = new TextView(appContext);
        ViewCompat.setBackground(textView, background);
        textView.setTextColor(ContextCompat.getColor(appContext, R.color.colorToastTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        int horizontal = dp(appContext, 16);
        int vertical = dp(appContext, 10);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        textView.setText(msg);

        Toast toast = new Toast(appContext);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(appContext, 64));
        // Set before show, so the style is already in the params when the toast's window is added.
        setWindowAnimations(toast, R.style.AnimationToast);
        toast.show();
        sToast = toast;
    }

    /**
     * Toast has no public setter for its window animations; they sit in the layout params of its
     * hidden TN helper. Where the platform does not let us reach them, the system toast animation
     * stays.
     */
    private static void setWindowAnimations(Toast toast, int styleRes) {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            // Looked up on tn's own class, not on Toast; a missing field, a refused access or a
            // failed cast all land in the catch.
            Field paramsField = tn.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) paramsField.get(tn);
            params.windowAnimations = styleRes;
        } catch (Exception e) {
            // keep the default animation
        }
    }

    private static int dp(Context context, float value) {
        // Converts dp to pixels and truncates, e.g. 20dp at density 2.0 gives 40px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}

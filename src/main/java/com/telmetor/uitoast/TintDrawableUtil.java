package com.telmetor.uitoast;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintDrawableUtil {
    /**
     * 设置drawable的颜色辅助类，本类对颜色的操作 优先于shape里面定义的颜色
     * 示例：
     * 需要一个 selector ：
     * <?xml version="1.0" encoding="utf-8"?>
     * <selector xmlns:android="http://schemas.android.com/apk/res/android">
     * <item android:color="#ff000000" android:state_enabled="false"/>
     * <item android:color="#ff000000" android:state_pressed="true"/>
     * <item android:color="#ff000000" android:state_focused="true"/>
     * <item android:color="#ff000000"/>
     * </selector>
     *
     * @param drawable ：要着色的drawable
     * @param tintColor ：颜色selector对应的ColorStateList
     * @return 包装并着色后的drawable
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tintColor) {
        // Later tint calls must go to the wrapped drawable, not the original, so callers should
        // use the return value.
        Drawable tintDrawable = DrawableCompat.wrap(drawable);
        // The tint list overrides any color set in a shape, and the color used follows the
        // drawable's current state.
        DrawableCompat.setTintList(tintDrawable, tintColor);
        return tintDrawable;
    }
}

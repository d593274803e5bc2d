/*
 * Shows a one-off tip popup below an anchor view; it is sized to almost the full screen width and
 * closes on any touch.
 */
package net.cynefen.ares.framework.util;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.cynefen.ares.framework.R;

public class PopupWindowUtil {

    public static void showTip(View anchor, String msg) {
        View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_window_tip, null);
        TextView textViewTip = (TextView) contentView.findViewById(R.id.text_view_tip);
        textViewTip.setText(msg);
        // Index 0 of screenDensity is taken as the screen width, and the text is that width less
        // dip2px of 10.
        int screenWidth = DensityUtil.screenDensity(anchor.getContext())[0];
        textViewTip.setWidth(screenWidth - DensityUtil.dip2px(anchor.getContext(), 10f));
        // Zero specs are MeasureSpec.UNSPECIFIED, so the content measures at its natural size,
        // which then sizes the popup window.
        contentView.measure(0, 0);
        // 加载弹出框的布局
        final PopupWindow popupWindow = new PopupWindow(contentView,
                contentView.getMeasuredWidth(), contentView.getMeasuredHeight(), false);

        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // 任意触摸即关闭
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                // Returning true consumes every touch, inside or outside, so the popup closes
                // without passing the touch to its content.
                return true;
            }
        });

        popupWindow.showAsDropDown(anchor);
    }

}

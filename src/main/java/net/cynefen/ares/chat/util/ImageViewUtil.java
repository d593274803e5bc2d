/*
 * Sizes image views: one method scales a width and height so neither exceeds 200 while keeping the
 * ratio, and the other applies a size in dp to a view's layout params as pixels.
 */
package net.cynefen.ares.chat.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.cynefen.ares.framework.util.DensityUtil;

public class ImageViewUtil {

    private static final int MAX_SIZE = 200;

    public static void resetImageViewSize(Context context, ImageView imageView, float resetW, float resetH) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = DensityUtil.dip2px(context, resetW);
        layoutParams.height = DensityUtil.dip2px(context, resetH);
        imageView.setLayoutParams(layoutParams);
    }

    public static float[] countImageViewSize(float countW, float countH) {
        float[] sizes = new float[2];
        // A zero in either dimension replaces both with 200, giving a 200 by 200 square.
        if (countW == 0 || countH == 0) {
            countW = MAX_SIZE;
            countH = MAX_SIZE;
        }

        // 最大宽高不超过200,以最大值等比例缩放
        if (countW > MAX_SIZE || countH > MAX_SIZE) {
            // The longer side becomes 200 and the other is scaled and truncated, for example 400
            // by 300 gives 200 by 150; equal sides take the else branch and give 200 by 200, and
            // sizes within 200 pass through unchanged.
            if (countW > countH) {
                countH = (int) (countH / countW * MAX_SIZE);
                countW = MAX_SIZE;
            } else {
                countW = (int) (countW / countH * MAX_SIZE);
                countH = MAX_SIZE;
            }
        }
        sizes[0] = countW;
        sizes[1] = countH;
        return sizes;
    }

}

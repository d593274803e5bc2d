/*
 * Defines an animation that shakes a view sideways: each frame it sets a pure horizontal
 * translation that follows a sine wave.
 */
package net.cynefen.ares.chat.util;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ShakeAnimUtil extends Animation {

    /**
     * 控制控件x值变化
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix mMatrix = t.getMatrix();
        float sx = 20;
        // Offset swings within ±20 px, and 30 radians over the run is about 4.8 full cycles; at
        // interpolatedTime 0.05 the sine of 1.5 gives roughly 19.9 px.
        float tx = sx * (float) Math.sin(30 * interpolatedTime);
        mMatrix.setTranslate(tx, 0);
        super.applyTransformation(interpolatedTime, t);
    }
}

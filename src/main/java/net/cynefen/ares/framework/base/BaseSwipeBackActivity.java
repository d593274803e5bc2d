/*
 * Base activity that adds optional swipe-to-finish and status bar coloring on top of
 * AppCompatActivity. Swipe-back stays off until a subclass calls setSwipeBack, which creates the
 * SwipeBackHelper held in mSwipeBackHelper. onPostCreate and findViewById then hand off to that
 * helper. The call has to come before onPostCreate runs, or the helper never gets its post-create
 * step.
 */
package net.cynefen.ares.framework.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import crossoverone.statuslib.StatusUtil;

import net.cynefen.ares.framework.listener.ISecurityGesture;
import net.cynefen.ares.framework.view.swipeback.SwipeBackHelper;
import net.cynefen.ares.framework.view.swipeback.SwipeBackLayout;
import net.cynefen.ares.framework.view.swipeback.SwipeBackUtil;

public class BaseSwipeBackActivity extends AppCompatActivity implements ISecurityGesture {

    /**
     * Null until setSwipeBack runs; while null, swipe-back is off and the activity behaves like a
     * plain AppCompatActivity.
     */
    private SwipeBackHelper mSwipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setStatusColor(String colorStr) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        StatusUtil.setUseStatusBarColor(this, 0, Color.parseColor(colorStr));
    }

    protected void setSystemInvadeBlack(boolean isFlag) {
        StatusUtil.setSystemStatus(this, false, isFlag);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mSwipeBackHelper != null) {
            mSwipeBackHelper.onPostCreate();
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        // Falls back to the helper only on a miss, so a view found normally is never looked up
        // twice.
        if (v == null && mSwipeBackHelper != null) {
            return mSwipeBackHelper.findViewById(id);
        }
        return v;
    }

    public void setSwipeBack() {
        // Activities whose canonical class name ends in MainActivity keep the helper null, so
        // swipe-back is never installed on them.
        if (getClass().getCanonicalName().endsWith("MainActivity")) {
            return;
        }
        mSwipeBackHelper = new SwipeBackHelper(this);
        // track swipes from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    public void setFinishIndicator(SwipeBackLayout.SwipeFinishIndicator indicator) {
        if (mSwipeBackHelper != null && getSwipeBackLayout() != null) {
            getSwipeBackLayout().setFinishIndicator(indicator);
        }
    }

    /**
     * Requires setSwipeBack to have created the helper; setSwipeBackEnable and
     * scrollToFinishActivity rely on this too.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackHelper.getSwipeBackLayout();
    }

    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    public void scrollToFinishActivity() {
        // The window is made translucent before the layout scrolls it off.
        SwipeBackUtil.convertActivityToTranslucent(this);
        getSwipeBackLayout().scrollToFinishActivity();
    }
}

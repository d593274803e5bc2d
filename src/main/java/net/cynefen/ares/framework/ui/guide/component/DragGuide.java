/*
 * Displays a hint layout next to a caller-supplied view, which a GuideBuilder highlights over a
 * dimmed overlay using graph style 1 and paddings of -20 on every side. The Guide created in
 * show() is stored so the layout's confirm button and dismiss() can close it later. With outside
 * touches and auto-dismiss disabled, those are the only closing paths this class offers. The
 * caller's visibility listener is handed to the builder before the guide is created.
 */
package net.cynefen.ares.framework.ui.guide.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.view.guideview.Component;
import net.cynefen.ares.framework.view.guideview.Guide;
import net.cynefen.ares.framework.view.guideview.GuideBuilder;

/**
 * 可拖拽的邮件的引导视图
 */
public class DragGuide implements Component {

    /**
     * Assigned in show(); it stays null before that, so dismiss() then does nothing.
     */
    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_guide_drag, null);
        view.findViewById(R.id.img_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public int getAnchor() {
        return 2;
    }

    @Override
    public int getFitPosition() {
        return 16;
    }

    @Override
    public int getXOffset() {
        return 24;
    }

    @Override
    public int getYOffset() {
        return -24;
    }

    public void show(Activity activity, View targetView, GuideBuilder.OnVisibilityChangedListener visibilityChangedListener) {
        GuideBuilder builder = new GuideBuilder();
        builder
                .setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetGraphStyle(1)
                .setHighTargetPaddingTop(-20)
                .setHighTargetPaddingBottom(-20)
                .setHighTargetPaddingRight(-20)
                .setHighTargetPaddingLeft(-20)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        builder.setOnVisibilityChangedListener(visibilityChangedListener);
        builder.addComponent(this);
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(true);
        // The field is assigned before showing, so the confirm button can close the guide as soon
        // as it appears.
        guide.show(activity);
    }

    public void dismiss() {
        if (guide != null) {
            guide.dismiss();
        }
    }
}

/*
 * Highlights a caller-supplied view on a dimmed overlay and attaches an inflated hint layout whose
 * confirm button closes the guide. show() sets the padding with a single setHighTargetPadding(1)
 * call instead of four per-side paddings. It registers the visibility listener and this component,
 * then stores and shows the created Guide.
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
 * 邮件撰写页面点击更多操作的引导视图
 */
public class MailComposeAddGuide implements Component {

    /**
     * Holds the guide from the latest show(); it is null beforehand, which dismiss() checks for.
     */
    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_guide_mail_compose_add, null);
        // Auto-dismiss and outside touches are disabled in show(), so this button is the in-layout
        // way to close the guide.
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
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public int getXOffset() {
        return -2;
    }

    @Override
    public int getYOffset() {
        return 2;
    }

    public void show(Activity activity, View targetView, GuideBuilder.OnVisibilityChangedListener visibilityChangedListener) {
        GuideBuilder builder = new GuideBuilder();
        builder
                .setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetGraphStyle(1)
                .setHighTargetPadding(1)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        builder.setOnVisibilityChangedListener(visibilityChangedListener);
        builder.addComponent(this);
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(true);
        guide.show(activity);
    }

    public void dismiss() {
        if (guide != null) {
            guide.dismiss();
        }
    }
}

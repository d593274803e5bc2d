/*
 * Prepares and shows a guide in two separate steps. createGuideView() builds a Guide that targets
 * a view by resource id and stores it, and show() later displays that guide on a given activity.
 * The highlight uses graph style 1 with a zero corner and zero paddings, and the inflated hint
 * layout's confirm button dismisses the guide. No visibility listener is set here.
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
 * 邮件列表顶部的引导视图
 */
public class MailListHeadGuide implements Component {

    /**
     * Set only by createGuideView(); show() and dismiss() both do nothing while it is null.
     */
    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_guide_mail_list_head, null);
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
        return 3;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXOffset() {
        return 10;
    }

    @Override
    public int getYOffset() {
        return 85;
    }

    /**
     * Must run before show(). It only builds and stores the guide, taking a view id rather than a
     * View, and never displays anything.
     */
    public void createGuideView(int targetViewId) {
        GuideBuilder builder = new GuideBuilder();
        builder
                .setTargetViewId(targetViewId)
                .setAlpha(150)
                .setHighTargetGraphStyle(1)
                .setHighTargetCorner(0)
                .setHighTargetPaddingTop(0)
                .setHighTargetPaddingBottom(0)
                .setHighTargetPaddingRight(0)
                .setHighTargetPaddingLeft(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        builder.addComponent(this);
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(true);
    }

    public void show(Activity activity) {
        if (guide != null) {
            guide.show(activity);
        }
    }

    public void dismiss() {
        if (guide != null) {
            guide.dismiss();
        }
    }
}

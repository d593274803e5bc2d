/*
 * Supplies one sliding-tutorial page layout and returns no transform items, so none of its views
 * move as the page slides.
 */
package net.cynefen.ui.fragment;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import net.cynefen.R;

public class ThirdGuidePageFragment extends PageFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_third_guide_page;
    }

    @Override
    protected TransformItem[] provideTransformItems() {
        return new TransformItem[0];
    }
}

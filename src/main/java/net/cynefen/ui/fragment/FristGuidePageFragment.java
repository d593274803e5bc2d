/*
 * Supplies one page of the sliding tutorial: its layout and an empty set of transform items, so no
 * views on it get transform effects.
 */
package net.cynefen.ui.fragment;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import net.cynefen.R;

public class FristGuidePageFragment extends PageFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_frist_guide_page;
    }

    @Override
    protected TransformItem[] provideTransformItems() {
        return new TransformItem[0];
    }
}

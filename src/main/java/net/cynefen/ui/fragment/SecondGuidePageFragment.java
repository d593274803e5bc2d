/*
 * A guide page for the sliding tutorial that supplies its layout and an empty transform list, so
 * no views on it move as the page slides.
 */
package net.cynefen.ui.fragment;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import net.cynefen.R;

/**
 * second guide page
 */
public class SecondGuidePageFragment extends PageFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_second_guide_page;
    }

    @Override
    protected TransformItem[] provideTransformItems() {
        return new TransformItem[0];
    }
}

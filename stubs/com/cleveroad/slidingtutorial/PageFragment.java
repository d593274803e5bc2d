/*
 * Stand-in for the sliding tutorial library's page (com.cleveroad.slidingtutorial), which no
 * registry here serves: a support Fragment that shows its subclass's layout. Nothing here hosts the
 * pages in a sliding tutorial, so the items that the library would move while they slide stay.
 */
package com.cleveroad.slidingtutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageFragment extends Fragment {

    protected abstract int getLayoutResId();

    protected abstract TransformItem[] provideTransformItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }
}

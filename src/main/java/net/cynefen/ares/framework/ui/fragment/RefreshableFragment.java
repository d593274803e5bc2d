/*
 * Abstract support-library fragment whose subclasses must implement refresh() to reload their
 * content.
 */
package net.cynefen.ares.framework.ui.fragment;

import android.support.v4.app.Fragment;

public abstract class RefreshableFragment extends Fragment {

    public abstract void refresh();

}

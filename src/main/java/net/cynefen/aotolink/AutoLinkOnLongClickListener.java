/*
 * Callback for a long press on an AutoLinkTextView, given the pressed view.
 */
package net.cynefen.aotolink;

import android.view.View;

public interface AutoLinkOnLongClickListener {
    void onAutoLinkTextLongClick(View view);
}

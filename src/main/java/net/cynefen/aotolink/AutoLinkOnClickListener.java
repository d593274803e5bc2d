/*
 * Callback for a tap on a link span, with its kind and matched text.
 */
package net.cynefen.aotolink;

import net.cynefen.aotolink.model.AutoLinkMode;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}

/*
 * Reports a click in the emoticon panel to the panel's owner.
 */
package net.cynefen.chat.keyboard.interfaces;

/**
 * A click in the emoticon panel: the emoticon (an EmojiBean or EmoticonEntity) with its kind from
 * KeyboardContants, or the panel's delete key.
 */
public interface EmoticonClickListener {
    /**
     * o is null for the delete key of ChatKeyboardManager's panel.
     */
    void onEmoticonClick(Object o, int actionType, boolean isDelBtn);
}

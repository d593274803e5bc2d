/*
 * Holds one emoji's drawable resource id and its bracketed name, which ChatKeyboardManager
 * compares with the text.
 */
package net.cynefen.chat.keyboard.model;

/**
 * One emoji of the asset list: its picture and its name as written in a message ("[smile]"); the
 * third argument, the picture's resource name, is not kept.
 */
public class EmojiBean {

    private final int icon;
    private final String emojiName;

    /**
     * An icon of 0 reads as "no such emoji" in ChatKeyboardManager, so such an entry is never
     * drawn.
     */
    public EmojiBean(int icon, String emojiName, String resourceName) {
        this.icon = icon;
        this.emojiName = emojiName;
    }

    public int getIcon() {
        return icon;
    }

    public String getEmojiName() {
        return emojiName;
    }
}

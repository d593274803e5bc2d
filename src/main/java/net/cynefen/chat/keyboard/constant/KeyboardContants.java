package net.cynefen.chat.keyboard.constant;

/**
 * The kinds of emoticon click that EmoticonClickListener.onEmoticonClick reports.
 */
public class KeyboardContants {
    /** An emoji that goes into the text as its name, e.g. "[smile]". */
    public static final int EMOTICON_CLICK_TEXT = 1;
    /** A big picture emoticon that is sent on its own. */
    public static final int EMOTICON_CLICK_BIGIMAGE = 2;
}

/*
 * Pairs each of two constants with a fixed integer code. valueOf(int) turns a received code back
 * into its constant. It overloads the built-in valueOf(String), which still looks a constant up by
 * its name.
 */
package net.cynefen.ares.chat.model.chatenum;

/**
 * What a CLEAR_CHAT_UNREAD system message clears: one conversation or all of them. Sent as its
 * own code, not as the ordinal.
 */
public enum CleanConversationUnreadTypeEnum {
    SINGLE_CONVERSATION(0),
    ALL_CONVERSATION(1);

    /**
     * valueOf(int) compares against this code, so codes must stay unique; with a duplicate, the
     * first constant in declaration order would win.
     */
    private final int cleanConversationUnreadType;

    CleanConversationUnreadTypeEnum(int type) {
        cleanConversationUnreadType = type;
    }

    public int getCleanConversationUnreadType() {
        return cleanConversationUnreadType;
    }

    /**
     * The constant with this code, or null for an unknown code.
     */
    public static CleanConversationUnreadTypeEnum valueOf(int type) {
        for (CleanConversationUnreadTypeEnum value : values()) {
            if (value.cleanConversationUnreadType == type) {
                return value;
            }
        }
        // An unknown code such as 2 ends here, so callers must null-check before a switch, which
        // would throw NullPointerException on null.
        return null;
    }
}

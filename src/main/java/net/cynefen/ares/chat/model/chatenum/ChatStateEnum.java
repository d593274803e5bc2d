package net.cynefen.ares.chat.model.chatenum;

/**
 * Per-chat state values.
 */
public enum ChatStateEnum {

    NORMAL,

    /**
     * delete chat
     */
    DELETE,

    /**
     * delete message
     */
    CAN_READ

}

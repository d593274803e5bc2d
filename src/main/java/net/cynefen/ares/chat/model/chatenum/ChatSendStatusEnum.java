/*
 * Sending states of a message, from creation through progress to success or failure.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatSendStatusEnum {
    CREATE,
    INPROGRESS,
    SUCCESS,
    FAIL
}

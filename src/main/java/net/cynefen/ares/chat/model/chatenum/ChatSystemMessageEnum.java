/*
 * Kinds of system message: mail validation, client state and clearing a chat's unread count.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatSystemMessageEnum {
    // 邮箱为中继邮箱
    MAIL_VALIDATION,
    // 客户端状态
    CLIENT_STATE,
    CLEAR_CHAT_UNREAD
}

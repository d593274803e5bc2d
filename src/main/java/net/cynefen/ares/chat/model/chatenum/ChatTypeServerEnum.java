/*
 * Categories of server messages: chat, group command, system and app push.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatTypeServerEnum {

    CHAT_MSG,
    CHAT_GROUP_CMD_MSG,
    CHAT_SYSTEM_MSG,
    CHAT_APP_PUSH

}

/*
 * Kinds of conversation, such as single, group, vote and live chats.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatTypeEnum {

    CHAT_SINGLE, CHAT_GROUP, CHAT_OA, CHAT_INVITE, CHAT_FLYBY,
    CHAT_VOTE, CHAT_LIVE

}

/*
 * Kinds of chat message content, from text to files, location and notices; UNKNOWN is first, so
 * its ordinal is 0.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatMessageTypeEnum {
    UNKNOWN,
    TEXT,
    IMAGE,
    SOUND,
    FILE,
    VIDEO,
    LOCATION,
    FACE,
    CARD,
    MAIL,
    TIPS,
    RED_PACKET,
    MEDIA,
    HELLO,
    JITTER,
    REPEAL,
    NOTICE
}

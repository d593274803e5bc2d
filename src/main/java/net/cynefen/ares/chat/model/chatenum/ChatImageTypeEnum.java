/*
 * Image formats a chat image can have, with UN_KNOWN listed first.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatImageTypeEnum {
    UN_KNOWN,
    IMAGE_TYPE_JPG,
    IMAGE_TYPE_PNG,
    IMAGE_TYPE_GIF,
    IMAGE_TYPE_BMP,
}

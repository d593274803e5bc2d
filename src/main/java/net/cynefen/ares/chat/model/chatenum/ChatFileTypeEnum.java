/*
 * File categories for chat attachments, each paired with a lowercase tag string.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum  ChatFileTypeEnum {

    AVATAR("avatar"),
    IMAGE("image"),
    SMALL_FILE("smallfile"),
    MIDDLE_FILE("middlefile"),
    BIG_FILE("bigfile"),
    HUGE_FILE("hugefile");

    /**
     * Set once per constant by the constructor and returned by getChatAttachmentType; for example,
     * MIDDLE_FILE gives "middlefile".
     */
    String chatAttachmentType;

    ChatFileTypeEnum(String type) {
        chatAttachmentType = type;
    }

    public String getChatAttachmentType() {
        return chatAttachmentType;
    }

}

/*
 * Holds a picture emoticon's message text; the class has no setter, so content starts as null.
 */
package net.cynefen.chat.keyboard.model;

/**
 * A picture emoticon; its content is the text that stands for it in a message.
 */
public class EmoticonEntity {

    private String content;

    public String getContent() {
        return content;
    }
}

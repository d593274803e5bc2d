/*
 * Callbacks that chat code uses to reach the host mail app: showing contact details, forwarding
 * messages, new-mail notices and web pages.
 */
package net.cynefen.ares.chat;

import net.cynefen.ares.chat.model.ChatMessage;

import org.json.JSONObject;

/**
 * 与邮箱主体交互的接口
 */
public interface ChatInterface {
    void showContactInfoActivity(String emailAdd);
    void forwardMessage(ChatMessage chatMessage);

    void newMailArrived(JSONObject object);

    void showWebViewActivity(String url);

}

/*
 * Passes each ChatInterface call on to the implementation registered with setChatInterface, and
 * offers a lazily created shared instance through getInstance. setChatInterface must be called
 * before any forwarding method, because mChatInterface is used without a null check.
 */
package net.cynefen.ares.chat;

import net.cynefen.ares.chat.model.ChatMessage;

import org.json.JSONObject;

/**
 * 邮聊的管理类
 *
 */
public class ChatManager  implements ChatInterface{
    private static ChatManager instance;

    private ChatInterface mChatInterface;
    public static ChatManager getInstance(){
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * The constructor is public, so instances made directly are separate from the shared one and
     * each needs its own interface registered.
     */
    public  ChatManager(){

    }

    public ChatInterface getChatContactInterface() {
        return mChatInterface;
    }

    public void setChatInterface(ChatInterface chatInterface) {
        this.mChatInterface = chatInterface;
    }

    @Override
    public void showContactInfoActivity(String emailAdd) {
        mChatInterface.showContactInfoActivity(emailAdd);
    }

    @Override
    public void forwardMessage(ChatMessage chatMessage) {
        mChatInterface.forwardMessage(chatMessage);
    }

    @Override
    public void newMailArrived(JSONObject object) {
        mChatInterface.newMailArrived(object);
    }

    @Override
    public void showWebViewActivity(String url) {
        mChatInterface.showWebViewActivity(url);
    }
}

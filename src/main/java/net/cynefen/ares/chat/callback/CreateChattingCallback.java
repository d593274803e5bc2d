/*
 * A callback with start, success and failure hooks, where only success delivers a value: the
 * created Conversation.
 */
package net.cynefen.ares.chat.callback;

import net.cynefen.ares.chat.model.Conversation;

//创建私聊和群聊结果的回调接口
public interface CreateChattingCallback {
    void createChattingStart() ;

    void createChattingSuccess( Conversation conversation);

    void createChattingFailed( );
}

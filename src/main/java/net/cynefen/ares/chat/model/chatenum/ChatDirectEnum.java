/*
 * Direction of a chat message: sent from this side or received.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum  ChatDirectEnum {

    SEND,
    RECEIVE

}

/*
 * Two-valued delivery flag for a chat message: undelivered or delivered.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatDeliveredEnum {

    UN_DELIVERED,
    DELIVERED

}

/*
 * Online or offline state of a client.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ClentStateEnum {
    // 在线
    ONLINE,
    // 离线
    OFFLINE
}

/*
 * Client platforms a chat client can run on: WINDOW, IOS and ANDROID.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ClientTypeEnum {
    WINDOW,
    IOS,
    ANDROID;
}

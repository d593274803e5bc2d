/*
 * Kinds of push notification: mail or OA administrative notices.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum PushTypeEnum {

    // 邮件推送
    MAIL,
    // 行政通告
    OA

}

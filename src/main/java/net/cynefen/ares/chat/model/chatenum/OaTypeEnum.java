/*
 * The two kinds of OA push message: new workflow items and announcements.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum OaTypeEnum {
    OA_NEW_TRANS,//事物新工作流推送消息
    OA_ANNOUNCE;//公告推送消息
}

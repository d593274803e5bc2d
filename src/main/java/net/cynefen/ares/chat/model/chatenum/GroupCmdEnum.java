package net.cynefen.ares.chat.model.chatenum;

/**
 * Commands carried by group command messages.
 */
public enum GroupCmdEnum {

    // 邀请加入群
    CMD_JOIN_GROUP_INVITE,
    // 退出群
    CMD_LEAVE_GROUP,
    //踢出群
    CMD_KICKEDOFF_GROUP,
    //修改群名称
    CMD_RENAME,
    //删除群聊
    CMD_DELETE_GROUP,
    //群公告
    CMD_GROUP_NOTICE,
    //申请加入群聊
    CMD_JOIN_GROUP_REQUEST,
    //接受加入群聊
    CMD_JOIN_GROUP_ACCEPT,
    //拒绝加入群聊
    CMD_JOIN_GROUP_REFUSED
}

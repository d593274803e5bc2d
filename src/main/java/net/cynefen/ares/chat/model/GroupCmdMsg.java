/*
 * Carries one group command: its kind, the sending and receiving user ids, the group's gid and
 * name, and notice text, email and time. It is a mutable Serializable bean with no logic, and
 * toString prints every field.
 */
package net.cynefen.ares.chat.model;

import java.io.Serializable;

import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;

/**
 * 描述：群组命令
 */

public class GroupCmdMsg implements Serializable{

    //命令类型
    private GroupCmdEnum mGroupCmdEnum;
    //发出邀请的用户id
    private String cmdSender;
    //被加入群的用户id
    private String cmdReceiver;
    //群组的gid
    private String gid;
    //群名称
    private String groupName;
    //群公告内容
    private String noticeContent;
    /**
     * Set and read only through its own accessors and toString; no other member uses it.
     */
    private String noticeEmail;
    //群公告设置时间
    private long noticeTime;


    /**
     * Accessor names drop the m prefix of the field, so bean-style introspection sees a property
     * named groupCmdEnum.
     */
    public GroupCmdEnum getGroupCmdEnum() {
        return mGroupCmdEnum;
    }

    public void setGroupCmdEnum(GroupCmdEnum groupCmdEnum) {
        mGroupCmdEnum = groupCmdEnum;
    }

    public String getCmdSender() {
        return cmdSender;
    }

    public void setCmdSender(String cmdSender) {
        this.cmdSender = cmdSender;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCmdReceiver() {
        return cmdReceiver;
    }

    public void setCmdReceiver(String cmdReceiver) {
        this.cmdReceiver = cmdReceiver;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public void setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
    }

    /**
     * Zero until setNoticeTime is called; the unit is not fixed by this class.
     */
    public long getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(long noticeTime) {
        this.noticeTime = noticeTime;
    }

    @Override
    public String toString() {
        // Each String field is wrapped in single quotes and a null one prints as 'null', so gid
        // "g1" appears as gid='g1' while an unset gid appears as gid='null'; the enum and
        // noticeTime print without quotes.
        return "GroupCmdMsg{" +
                "mGroupCmdEnum=" + mGroupCmdEnum +
                ", cmdSender='" + cmdSender + '\'' +
                ", cmdReceiver='" + cmdReceiver + '\'' +
                ", gid='" + gid + '\'' +
                ", groupName='" + groupName + '\'' +
                ", noticeContent='" + noticeContent + '\'' +
                ", noticeEmail='" + noticeEmail + '\'' +
                ", noticeTime=" + noticeTime +
                '}';
    }
}

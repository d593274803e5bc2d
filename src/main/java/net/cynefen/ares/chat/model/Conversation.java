/*
 * Holds the state of one chat conversation as a mutable bean: identity and peer, draft, unread
 * count, pinning and alert settings, delete and send state, plus copies of the latest message and
 * of the peer's display name and avatar. It has no logic beyond getters and setters, so any rule
 * about these values is kept by whoever fills it in. Primitive fields start at zero until set,
 * while the enum, String and Boolean fields start as null.
 */
package net.cynefen.ares.chat.model;

import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;

public class Conversation {

    /**
     * Defaults to 0 until setId is called; no code here checks uniqueness or range.
     */
    private int id;
    //这个会话对应的uid，比如群组的gid,或者个人的uid
    private String peerId;
    //草稿内容
    private String draft;
    //未读消息数量
    private int unreadCount;
    //置顶的时间戳
    private long stickedTime;
    //会话的删除状态
    private ChatStateEnum deleteState;
    //是否置顶
    private Boolean isSticked;
    //是否开启语音提醒
    private Boolean isVoiceAlert;
    //是否开启通知栏提醒
    private Boolean isNotificationBarAlert;
    //最后一条消息的发送状态
    private ChatSendStatusEnum sendState;
    // 以下为冗余字段
    //最后一条聊天记录的内容
    private String lastMsgContent;
    //最后一条聊天记录的发送时间戳
    private long lastMsgSendTime;
    //最后一条消息的消息类型：图片，视频...
    private ChatMessageTypeEnum lastMsgType;
    //群组或者单聊的枚举
    private ChatTypeEnum chatType;
    //最后一条消息的发送者名称
    private String lastMsgSenderName;
    // 是单聊用户头像或群头像
    private String userAvatar;
    //用户昵称或群昵称
    private String userNickName;


    /**
     * conversationId
     */
    public int getId() {
        return id;
    }

    /**
     * conversationId
     */
    public void setId(int id) {
        this.id = id;
    }


    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * 草稿内容
     */
    public String getDraft() {
        return draft;
    }

    /**
     * 草稿内容
     */
    public void setDraft(String draft) {
        this.draft = draft;
    }

    /**
     * Returns the stored count as is; setUnreadCount accepts any int, including negative values,
     * since nothing here clamps or increments it.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    /**
     * Zero until set; it is independent of getSticked, so a pinned flag and a nonzero time are not
     * kept consistent by this class.
     */
    public long getStickedTime() {
        return stickedTime;
    }

    public void setStickedTime(long stickedTime) {
        this.stickedTime = stickedTime;
    }


    public ChatStateEnum getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(ChatStateEnum deleteState) {
        this.deleteState = deleteState;
    }


    /**
     * Returns the boxed Boolean, which is null until setSticked is called; assigning it to a
     * primitive boolean in that state throws NullPointerException, and the same holds for
     * getVoiceAlert and getNotificationBarAlert.
     */
    public Boolean getSticked() {
        return isSticked;
    }

    public void setSticked(Boolean sticked) {
        isSticked = sticked;
    }


    public Boolean getVoiceAlert() {
        return isVoiceAlert;
    }

    public void setVoiceAlert(Boolean voiceAlert) {
        isVoiceAlert = voiceAlert;
    }


    public Boolean getNotificationBarAlert() {
        return isNotificationBarAlert;
    }

    public void setNotificationBarAlert(Boolean notificationBarAlert) {
        isNotificationBarAlert = notificationBarAlert;
    }

    /**
     * Null until set; it is not derived from any message here, so it only changes through
     * setSendState.
     */
    public ChatSendStatusEnum getSendState() {
        return sendState;
    }

    public void setSendState(ChatSendStatusEnum sendState) {
        this.sendState = sendState;
    }

    /* 下面为冗余字段 **/

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    /**
     * Like the other last-message setters it only stores the value; this class never reads a
     * message itself, so these copies stay as last written until set again.
     */
    public void setLastMsgContent(String lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public long getLastMsgSendTime() {
        return lastMsgSendTime;
    }

    public void setLastMsgSendTime(long lastMsgSendTime) {
        this.lastMsgSendTime = lastMsgSendTime;
    }

    public ChatMessageTypeEnum getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(ChatMessageTypeEnum lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public ChatTypeEnum getChatType() {
        return chatType;
    }

    public void setChatType(ChatTypeEnum chatType) {
        this.chatType = chatType;
    }


    public String getLastMsgSenderName() {
        return lastMsgSenderName;
    }

    public void setLastMsgSenderName(String lastMsgSenderName) {
        this.lastMsgSenderName = lastMsgSenderName;
    }

    /**
     * 是单聊用户头像或群头像
     */
    public String getUserAvatar() {
        return userAvatar;
    }

    /**
     * 是单聊用户头像或群头像
     */
    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    /**
     * 用户昵称或群昵称
     */
    public String getUserNickName() {
        return userNickName;
    }

    /**
     * 用户昵称或群昵称
     */
    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }
}

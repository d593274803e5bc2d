/*
 * Serializable data holder for one chat message: identifiers, sender and receiver, body text,
 * type, send state, direction and status flags. Each field is read and written through plain
 * getters and setters with no validation, and toString prints every field. The enum-typed fields
 * take values from the chatenum package. Nothing here ties those values to each other, so callers
 * must keep fields such as direct and messageState consistent themselves.
 */
package net.cynefen.ares.chat.model.base;

import java.io.Serializable;

import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;

public class BaseChatMessage implements Serializable {

    private int id;  //数据库sql id
    private String msgId; //消息id
    /**
     * sender and receiver are public, so code can change them directly without going through
     * setSender or setReceiver.
     */
    public  String sender; //消息发送方
    public  String receiver; //消息接收方
    private String messageContent;  //消息的body
    private ChatMessageTypeEnum messageType; //消息类型
    private ChatSendStatusEnum messageState; //发送状态
    private ChatDirectEnum direct; //消息的方向：发送 或者 接收
    private int serverMessageType; //发给后台的消息类型
    /**
     * Only isDelete starts as false; isRead, isAcked and isDelivered stay null until set, so
     * unboxing their getters into a boolean throws NullPointerException on a fresh object.
     */
    private Boolean isDelete = false;//是否删除
    private Boolean isRead ; //是否已读
    /**
     * time and syncId are primitives, so an unset value reads as 0 rather than null.
     */
    private long time; //创建时间
    private Boolean isAcked; //是否发送到达
    private Boolean isDelivered;  //是否发送成功
    private long syncId; //消息的顺序id

    public BaseChatMessage () {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public ChatMessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(ChatMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public ChatSendStatusEnum getMessageState() {
        return messageState;
    }

    public void setMessageState(ChatSendStatusEnum messageState) {
        this.messageState = messageState;
    }

    public int getServerMessageType() {
        return serverMessageType;
    }

    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public ChatDirectEnum getDirect() {
        return direct;
    }

    public void setDirect(ChatDirectEnum direct) {
        this.direct = direct;
    }

    public Boolean getDelete() {
        return isDelete;
    }

    public void setDelete(Boolean delete) {
        isDelete = delete;
    }

    public Boolean getRead() {
        return isRead;
    }

    public void setRead(Boolean read) {
        isRead = read;
    }

    /**
     * Returns the boxed Boolean, which may be null; Boolean.TRUE.equals(msg.isAcked()) tests it
     * without the risk of an unboxing exception.
     */
    public Boolean isAcked() {
        return isAcked;
    }

    public void setAcked(Boolean acked) {
        isAcked = acked;
    }

    public Boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(Boolean delivered) {
        isDelivered = delivered;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    @Override
    public String toString() {
        // messageContent is printed in full, so the whole message body appears wherever this
        // string is logged.
        return "BaseChatMessage{" +
                "id=" + id +
                ", msgId='" + msgId + '\'' +
                ", sender='" + sender + '\'' +
                ", receiver='" + receiver + '\'' +
                ", messageContent='" + messageContent + '\'' +
                ", messageType=" + messageType +
                ", messageState=" + messageState +
                ", direct=" + direct +
                ", serverMessageType=" + serverMessageType +
                ", isDelete=" + isDelete +
                ", isRead=" + isRead +
                ", time=" + time +
                ", isAcked=" + isAcked +
                ", isDelivered=" + isDelivered +
                ", syncId=" + syncId +
                '}';
    }
}

/*
 * Chat message model extending BaseChatMessage with conversation and sender display fields, state
 * flags, and one optional payload object per message kind. Identity rests only on the inherited
 * message id: equals and hashCode compare getMsgId() and ignore every other field. deepCopy gives
 * an independent copy by serializing the whole object graph to bytes and reading it back.
 */
package net.cynefen.ares.chat.model;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.cynefen.ares.chat.model.base.BaseChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.push.PushMessage;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ChatMessage extends BaseChatMessage implements Serializable {
    private String conversationId;
    private String attachmentId;
    private String avatar;
    private String nickName;
    /**
     * The boxed flags isFromSameAccount, isRecall and isMsgIncomplete start non-null because the
     * constructor sets them false, but their setters accept null.
     */
    private Boolean isFromSameAccount;
    private boolean isResend;
    private boolean isForward;
    private Boolean isRecall;
    private String repealId;
    private ChatAttachmentMsg attachment;
    private ChatLocationMsg location;
    private ChatOaMsg mChatOaMsg;
    private ChatHelpMsg mChatHelpMsg;
    private ChatMailMsg mMailMessage;
    private ChatCardMsg mChatCardMsg;
    private ChatFaceMsg mChatFaceMsg;
    private GroupCmdMsg mGroupCmdMsg;
    private ChatTypeEnum chatType;
    private ChatTypeServerEnum mChatTypeServerEnum;
    private PushMessage.PushMessageType mPushMessageType;
    private SystemMsg mSystemMsg;

    private Boolean isMsgIncomplete = false;

    /**
     * Gives each flag a definite false start; all payload fields stay null until the caller sets
     * the one that fits the message.
     */
    public ChatMessage() {
        isFromSameAccount = false;
        isRecall = false;
        isResend = false;
        isForward = false;
        isMsgIncomplete = false;
    }

    public ChatOaMsg getChatOaMsg() {
        return mChatOaMsg;
    }

    public void setChatOaMsg(ChatOaMsg chatOaMsg) {
        this.mChatOaMsg = chatOaMsg;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }


    public ChatTypeEnum getChatType() {
        return chatType;
    }

    public void setChatType(ChatTypeEnum chatType) {
        this.chatType = chatType;
    }


    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }


    public Boolean getFromSameAccount() {
        return isFromSameAccount;
    }

    public void setFromSameAccount(Boolean fromSameAccount) {
        isFromSameAccount = fromSameAccount;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean resend) {
        isResend = resend;
    }

    public ChatMailMsg getMailMessage() {
        return mMailMessage;
    }

    public void setMailMessage(ChatMailMsg mailMessage) {
        this.mMailMessage = mailMessage;
    }

    public boolean isForward() {
        return isForward;
    }

    public void setForward(boolean forward) {
        isForward = forward;
    }

    public ChatCardMsg getChatCardMsg() {
        return mChatCardMsg;
    }

    public void setChatCardMsg(ChatCardMsg chatCardMsg) {
        this.mChatCardMsg = chatCardMsg;
    }

    public ChatTypeServerEnum getChatTypeServerEnum() {
        return mChatTypeServerEnum;
    }

    public void setChatTypeServerEnum(ChatTypeServerEnum chatTypeServerEnum) {
        this.mChatTypeServerEnum = chatTypeServerEnum;
    }

    public ChatFaceMsg getChatFaceMsg() {
        return mChatFaceMsg;
    }

    public void setChatFaceMsg(ChatFaceMsg chatFaceMsg) {
        this.mChatFaceMsg = chatFaceMsg;
    }

    public ChatHelpMsg getChatHelpMsg() {
        return mChatHelpMsg;
    }

    public void setChatHelpMsg(ChatHelpMsg chatHelpMsg) {
        this.mChatHelpMsg = chatHelpMsg;
    }

    public GroupCmdMsg getGroupCmdMsg() {
        return mGroupCmdMsg;
    }

    public void setGroupCmdMsg(GroupCmdMsg groupCmdMsg) {
        this.mGroupCmdMsg = groupCmdMsg;
    }

    public ChatLocationMsg getLocation() {
        return location;
    }

    public void setLocation(ChatLocationMsg location) {
        this.location = location;
    }

    public ChatAttachmentMsg getAttachment() {
        return attachment;
    }

    public void setAttachment(ChatAttachmentMsg attachment) {
        this.attachment = attachment;
    }


    public SystemMsg getSystemMsg() {
        return mSystemMsg;
    }

    public void setSystemMsg(SystemMsg systemMsg) {
        this.mSystemMsg = systemMsg;
    }

    /**
     * Writes this message to an in-memory byte stream and reads a new object back, so nested
     * payloads are copied, not shared. Every object reached must be Serializable, or writeObject
     * throws NotSerializableException, which passes out through the throws clause. The caller gets
     * an Object and must cast it to ChatMessage.
     */
    public Object deepCopy() throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(this);

        ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();
    }

    public String getRepealId() {
        return repealId;
    }

    public void setRepealId(String repealId) {
        this.repealId = repealId;
    }

    public Boolean getRecall() {
        return isRecall;
    }

    public void setRecall(Boolean recall) {
        isRecall = recall;
    }

    @Override
    public String toString() {
        // Prints the payload objects through their own toString and then appends the base class
        // text. mSystemMsg, mPushMessageType and isMsgIncomplete are left out.
        return "ChatMessage{" +
                "conversationId='" + conversationId + '\'' +
                ", attachmentId='" + attachmentId + '\'' +
                ", avatar='" + avatar + '\'' +
                ", nickName='" + nickName + '\'' +
                ", isFromSameAccount=" + isFromSameAccount +
                ", isResend=" + isResend +
                ", isForward=" + isForward +
                ", isRecall=" + isRecall +
                ", repealId='" + repealId + '\'' +
                ", attachment=" + attachment +
                ", location=" + location +
                ", mChatOaMsg=" + mChatOaMsg +
                ", mChatHelpMsg=" + mChatHelpMsg +
                ", mMailMessage=" + mMailMessage +
                ", mChatCardMsg=" + mChatCardMsg +
                ", mChatFaceMsg=" + mChatFaceMsg +
                ", mGroupCmdMsg=" + mGroupCmdMsg +
                ", chatType=" + chatType +
                ", mChatTypeServerEnum=" + mChatTypeServerEnum +
("} " + super.toString());
    }

    @Override
    public int hashCode() {
        // The hash depends only on the message id, matching equals. A null id throws
        // NullPointerException here, so the id must be set before the message is put in a hash set
        // or used as a map key.
        String msgId = this.getMsgId();
        return msgId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages are equal when their ids match, whatever their other fields. This side's id
        // must be non-null; a null id on the other side gives false.
        if (obj instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage)obj;
            String msgId = this.getMsgId();
            if (msgId.equals(msg.getMsgId())){
                return true;
            }
        }
        return false;
    }

    public PushMessage.PushMessageType getPushMessageType() {
        return mPushMessageType;
    }

    public void setPushMessageType(PushMessage.PushMessageType pushMessageType) {
        this.mPushMessageType = pushMessageType;
    }

    public Boolean getMsgIncomplete() {
        return isMsgIncomplete;
    }

    public void setMsgIncomplete(Boolean msgIncomplete) {
        isMsgIncomplete = msgIncomplete;
    }
}

/*
 * Bundles one system event: its kind, an email, a boolean state with an error message, an
 * unread-clearing type with the peer id to clear, and a Client reference. It is a plain mutable
 * holder with no logic and implements neither Serializable nor Parcelable; toString prints each
 * field, the Client through its own toString.
 */
package net.cynefen.ares.chat.model;

import net.cynefen.ares.chat.model.chatenum.ChatSystemMessageEnum;
import net.cynefen.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;

public class SystemMsg {
    private ChatSystemMessageEnum mChatSystemMessageEnum ;
    private String email;
    /**
     * Defaults to false; it is set independently of errMsg, so a false state may come with a null
     * message.
     */
    private boolean state;
    private String errMsg;
    private CleanConversationUnreadTypeEnum mCleanConversationUnreadTypeEnum;
    private String cleanPeerId;
    /**
     * Stored by reference as passed to setClient; SystemMsg never reads it itself except in
     * toString.
     */
    private Client mClient;

    public ChatSystemMessageEnum getChatSystemMessageEnum() {
        return mChatSystemMessageEnum;
    }

    public void setChatSystemMessageEnum(ChatSystemMessageEnum chatSystemMessageEnum) {
        mChatSystemMessageEnum = chatSystemMessageEnum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public CleanConversationUnreadTypeEnum getCleanConversationUnreadTypeEnum() {
        return mCleanConversationUnreadTypeEnum;
    }

    public void setCleanConversationUnreadTypeEnum(CleanConversationUnreadTypeEnum cleanConversationUnreadTypeEnum) {
        mCleanConversationUnreadTypeEnum = cleanConversationUnreadTypeEnum;
    }

    public String getCleanPeerId() {
        return cleanPeerId;
    }

    public void setCleanPeerId(String cleanPeerId) {
        this.cleanPeerId = cleanPeerId;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text null, so an unset errMsg prints as
        // errMsg='null' and an unset client as mClient=null.
        return "SystemMsg{" +
                "mChatSystemMessageEnum=" + mChatSystemMessageEnum +
                ", email='" + email + '\'' +
                ", state=" + state +
                ", errMsg='" + errMsg + '\'' +
                ", mCleanConversationUnreadTypeEnum=" + mCleanConversationUnreadTypeEnum +
                ", cleanPeerId='" + cleanPeerId + '\'' +
                ", mClient=" + mClient +
                '}';
    }
}

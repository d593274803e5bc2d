/*
 * A listener base class for chat events, with every method body empty, so calls that a subclass
 * does not override do nothing. A caller subclasses it and overrides only the hooks it needs. Most
 * hooks come in start, success and failure groups covering login, conversation listing and search,
 * message loading, sending, recall and deletion, group membership and naming, attachment loading,
 * notification and remote settings, and the MQTT connection. Success hooks usually carry the
 * ChatAccount and the resulting model objects, while failure hooks carry at most a message or an
 * id.
 */
package net.cynefen.ares.chat.callback;

import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.SingleChat;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;

/**
 * Concrete rather than abstract, so an anonymous subclass needs to override only the selected
 * hooks and leave the rest as no-ops.
 */
public class ChatControllerCallBack {
    /**
     * The login success hook receives the client id, the token and a new-user flag together, so an
     * override can handle first and returning logins in one place.
     */
    public void doLoginSuccess(String clientId, String token, boolean isNewUser) {
    }

    /**
     * Besides the message text, the isAuthError flag lets an override tell one kind of login
     * failure from another.
     */
    public void doLoginFailed(String message, boolean isAuthError) {

    }

    /** 加载本地
     *
     */
    public void loadLocalSingleChatInfoSuccess( ChatAccount chatAccount ,SingleChat singleChat) {

    }


    public void loadLocalGroupInfoSuccess( ChatAccount chatAccount, Group group){
    }


    /**
     * Same parameters as loadLocalGroupInfoSuccess; kept as a separate hook so a group-settings
     * load can be handled apart from a group-info load.
     */
    public void loadLocalGroupSetSuccess( ChatAccount chatAccount, Group group){
    }

    public void asynloadGroupInfoSuccess( ChatAccount chatAccount, Group group){}

    /**
     * Failure counterpart of the asynchronous group load; it carries only a message, no Group.
     */
    public void asynloadGroupInfoFail( ChatAccount chatAccount, String msg){};

    /**
     * Start of the local conversation listing, which ends in either the success hook with a list
     * or the failed hook with a message.
     */
    public void listLocalConversationStart( ChatAccount userName){
    }

    /**
     * Same signature as listLocalConversationSuccess, kept separate so the forward listing can be
     * told apart from the local listing.
     */
    public void listForwardConversationSuccess(ChatAccount userName, List<Conversation> conversations) {
    }

    /** 搜索消息
     *
     */
    public void searchConversationSuccess(ChatAccount userName, List<Conversation> conversations) {
    }

    public void listLocalConversationSuccess( ChatAccount userName, List<Conversation> conversations) {
    }

    public void listLocalConversationFailed( ChatAccount userName,String message) {

    }

    //加载消息列表
    public void loadChatMessageListSuccess(List<ChatMessage> chatMessages, boolean isRecent) {
    }

    /**
     * Takes no arguments, so an override cannot tell from this call alone which load failed.
     */
    public void loadChatMessageListFailed() {

    }

    /**
     * Start hook of message-list loading, paired with loadChatMessageListSuccess, whose isRecent
     * flag marks the kind of load, and with the argument-less failed hook.
     */
    public void loadChatMessageListStart(){

    }



    /** 搜索本地消息
     *
     */
    public void searchLocalChatMessageFinish(ChatAccount chatAccount, List<ChatMessage> chatMessages, String keyWord) {

    }

    //收到消息
    public void chatMessageArrived( ChatAccount chatAccount, ChatMessage chatMessage) {

    }


    /** 发送消息
     *
     */
    public void sendMessageSuccess(String msgId) {

    }

    /**
     * Overloaded with a ChatMessage variant below; a subclass that overrides only one of the two
     * does not receive calls made to the other.
     */
    public void sendMessageFail(String msgId) {

    }

    public void sendMessageFail( ChatMessage chatMessage ) {

    }

    /**
     * Success hook that carries receiptTime as a long alongside the message id.
     */
    public void sendMessageTimeSuccess(String msgId , long receiptTime) {

    }

    /** 窗口client
     *
     */
    public void windowsClientState( ChatAccount chatAccount, Client state){}

    //有新消息
    public void receiveNewMessage( ChatAccount userName){
    }

    /** 消息通知属性
     *
     */
    public void getNotificationStateWhenWinClientLoginedSuccess( ChatAccount userName){}

    /**
     * Failure counterpart of the get hook above; it and the set pair below carry only the account.
     */
    public void getNotificationStateWhenWinClientLoginedFailed( ChatAccount userName){}

    public void setNotificationStateWhenWinClientLoginedSuccess( ChatAccount userName){}

    public void setNotificationStateWhenWinClientLoginedFailed( ChatAccount userName){}

    /** 远程 消息删除属性
     *
     */
    public void setRemoteDeleteStateSuccess( ChatAccount userName){}

    public void setRemoteDeleteStateFailed( ChatAccount userName){}

    /** sticked
     *
     */
    public void setRemoteStickedStateSuccess( ChatAccount userName){}

    public void setRemoteStickedStateFailed( ChatAccount userName){}

    /** Client状态查询
     *
     */
    public void checkWindowsClientLoginedSuccess( ChatAccount chatAccount, boolean isFlag){}

    /**
     * Failure counterpart of the check, without the isFlag result.
     */
    public void checkWindowsClientLoginedFailed( ChatAccount chatAccount){}

    //删除所有会话
    public void cleanAllChatConversationData( ChatAccount chatAccount){}

    //发送邀请邮件成功
    public void sendInvitationEmailSuccess( ChatAccount chatAccount){ }

    //发送邀请邮件失败
    public void sendInvitationEmailFailed( ChatAccount chatAccount){}



    //连接三方服务器成功
    public void connectMqttServerSuccess(){}

    //连接三方服务器失败
    public void connectMqttServerFailed(){}

    /**
     * Start hook of an attachment load; it shares its id and message parameters with the success
     * and failure hooks below.
     */
    public void loadAttachmentStart( String attachmentId ,ChatAttachmentMsg chatAttachmentMsg){}

    //加载附件成功
    public void loadAttachmentSuccess( String attachmentId ,ChatAttachmentMsg chatAttachmentMsg){ }

    //加载附件失败
    public void loadAttachmentFailed( String attachmentId ,ChatAttachmentMsg chatAttachmentMsg){}

    //好友查询
    public void getReceiverNameSuccess( String receiver ,String receiverName ,boolean isFriend,ChatTypeEnum type){}

    //撤回消息成功
    public void repealChatMessageSuccess( ChatAccount chatAccount, String chatMsgId){}

    //撤回消息失败
    public void repealChatMessageFailed( ChatAccount chatAccount){}

    //加入群组成功
    public void joinGroupSuccess( ChatAccount chatAccount,Group chatGroup){ }


    //获取群组成功
    public void getChatGroupByGroupUidSuccess( ChatAccount chatAccount,Group chatGroup){}

    //退出或删除群组成功
    public void deleteOrLeaveGroupSuccess( ChatAccount chatAccount, GroupCmdEnum groupDeleteEnum){}

    //踢出群成员成功
    public void kickedOutMemberSuccess(ChatAccount chatAccount,Group chatGroup){ }

    //退出或被踢出群时，删除群列表、会话表、群信息表
    public void delteGroupInfoByMemberSuccess(ChatAccount chatAccount, Group chatGroup){}

    //踢出群成员成功
    public void deleteGroupMembersSuccess(ChatAccount chatAccount,Group chatGroup,List<GroupMember> chatGroupMember){}

    //修改群名称成功
    public void changeGroupNameSuccess(ChatAccount chatAccount , String groupID, String groupName){}

    //添加群成员成功
    public void addGroupMemberSuccess(ChatAccount chatAccount, Group chatGroup){}

    //添加群员开始
    public void addGroupMemberStart(ChatAccount chatAccount, Group chatGroup){}

    //添加群员失败
    public void addGroupMemberFail(ChatAccount chatAccount, Group chatGroup){}

    //退出或删除群失败
    public void deleteOrLeaveGroupFail(ChatAccount chatAccount, GroupCmdEnum groupDeleteEnum){}

    //踢群成员失败
    public void deleteGroupMembersFail( ChatAccount chatAccount,String message){}

    // 查询消息总数
    public void getAllMessagesCount( int count){}

    // 修改群名称失败
    public void changeGroupNameFailed( ChatAccount chatAccount,Group chatGroupMember,String message){}

    // 获取会话未读总数成功
    public void getConversationTotalUnreadCountSuccess( ChatAccount chatAccount, int unReadCount ){ }

    //删除群成功
    public void deleteGroupSuccess(   String chatGroup,String message ){ }

    //清除本地聊天消息
    public void cleanAllChatMessageSuccess( ChatAccount chatAccount, String chatMsgId){ }

      //根据messageID获取消息内容成功
    public void getChatMessageByMsgIdSuccess(ChatMessage chatMessage){ }

    //根据messageID获取消息内容失败
    public void getChatMessageByMsgIdFailed(){ }

    //根据messageID删除本地聊天消息成功
    public void deleteChatMessageByMsgIdSuccess(String msgId ){ }

    //根据messageID删除本地聊天消息记录失败
    public void deleteChatMessageByMsgIdFailed(  ){ }

    // 清除本地聊天消息失败
    public void cleanAllChatMessageFail( ChatAccount  chatAccount, String message){ };

}

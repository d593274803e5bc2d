/*
 * Builds the chat layer's value objects and navigation data from plain inputs: outgoing messages,
 * tips, group commands and system messages, conversations, attachments, groups and notification
 * notices, plus the intents and bundles that open the chat and image-browser screens. Most methods
 * are static factories that create a fresh object, fill its fields and return it, with no state
 * shared between calls. Message timestamps come from getRealServerTime, so every factory that
 * stamps a time depends on the stored server offset. Lookup helpers batch-fetch contacts or groups
 * by id, copy display names and avatars onto messages or conversations, and fall back to the email
 * prefix when no name is found. createChatting lowercases and filters the chosen addresses, then
 * hands either one conversation or a member list to the chat controller.
 */
package net.cynefen.ares.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.db.ChatLocalStore;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.ChatOaMsg;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupCmdMsg;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.Notice;
import net.cynefen.ares.chat.model.SingleChat;
import net.cynefen.ares.chat.model.SystemMsg;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatFileTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSystemMessageEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.activity.ImageBrowserActivity;
import net.cynefen.ares.chat.util.TimeUtils;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.model.PicUrls;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.ImageUtil;
import net.cynefen.ares.framework.util.Md5Utils;
import net.cynefen.ares.framework.util.StringUtils;

public class ChatHelper {

    /**
     * Returns the existing hidden account for this device's user id if one is already registered;
     * otherwise it creates one whose address is the user id plus a fixed domain, with the user id
     * as nickname and the default account's config copied in.
     */
    public static Account createHideAccount(Context context) {
        String uuid = GlobalPreferences.getUserId();
        String hideAccountEmail = uuid + "@anon.chat.example";
        MLog.d("LogCollector",">>>create hide account  " + hideAccountEmail);
        Account account = accountAlreadyLogined(context, hideAccountEmail);
        if (account != null) {
            return account;
        }
        AccountManager accountManager = AccountManager.getInstance(context);
        account = new Account(context, hideAccountEmail);
        account.setNickName(uuid);
        account.setHideAccount(true);
        Account defaultAccount = accountManager.getDefaultAccount();
        // Reads the config from the current default account, so a default account must already
        // exist when a new hidden account is created.
        account.setConfig(defaultAccount.getConfig());
        accountManager.addAccount(account);
        if(accountManager.getAccounts()!=null && accountManager.getAccounts().size()==0){
            accountManager.setDefaultAccount(account);
        }
        return account;
    }

    /**
     * Linear scan over all registered accounts with an exact, case-sensitive email match; returns
     * null when none matches.
     */
    public static Account accountAlreadyLogined(Context context, String email) {
        AccountManager accountManager = AccountManager.getInstance(context);
        for (Account account : accountManager.getAccounts()) {
            if (account.getEmail().equals(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The text becomes the message content; no attachment is attached.
     */
    public static ChatMessage createTextSendMessage(String receiver, String sender,
            String msgContent) {
        return createMessage(receiver, sender, msgContent, null, ChatMessageTypeEnum.TEXT);
    }

    /**
     * The message type is taken from the attachment, so createMessage attaches it only when that
     * type is IMAGE, SOUND or FILE.
     */
    public static ChatMessage createAttachmentSendMessage(String receiver, String sender,
            ChatAttachmentMsg attachmentMsg) {
        return createMessage(receiver, sender, null, attachmentMsg,
                attachmentMsg.getChatMessageTypeEnum());
    }

    public static ChatMessage createLocationSendMessage(double latitude, double longitude,
            String receiver, String sender) {
        return new ChatMessage();
    }

    /**
     * The id of the message being withdrawn travels in the content slot, and createMessage stores
     * it as the repeal id.
     */
    public static ChatMessage createRepealMessage(String receiver, String sender, String msgId) {
        return createMessage(receiver, sender, msgId, null, ChatMessageTypeEnum.REPEAL);
    }

    /**
     * Starts from the defaults of creataConversationBean, then replaces the chat type,
     * last-message fields and send time, and marks the send state SUCCESS instead of CREATE.
     */
    public static Conversation createConversation(String peerId, ChatTypeEnum chatTypeEnum,
            String lastMsgContent, ChatMessageTypeEnum lastMsgType, long lastMsgSendTime) {
        Conversation conversation = creataConversationBean(peerId);
        conversation.setChatType(chatTypeEnum);
        conversation.setLastMsgContent(lastMsgContent);
        conversation.setLastMsgType(lastMsgType);
        conversation.setLastMsgSendTime(lastMsgSendTime);
        conversation.setSendState(ChatSendStatusEnum.SUCCESS);
        return conversation;
    }

    /**
     * Fills an attachment record for upload: a random id, the name taken from the local path,
     * state NO_UPLOAD, the MD5 and length of the file, and an OSS object key derived from the type
     * and MD5.
     */
    public static ChatAttachmentMsg createAttachment(File file, String chatAttachmentLocalPath,
            ChatMessageTypeEnum chatAttachmentTypeEnum) {
        ChatAttachmentMsg attachmentMsg = new ChatAttachmentMsg();
        attachmentMsg.setAttachmentId(UUID.randomUUID().toString());
        attachmentMsg.setAttachmentLocalPath(chatAttachmentLocalPath);
        attachmentMsg.setAttachmentName(FileUtil.getFileName(chatAttachmentLocalPath));
        attachmentMsg.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
        attachmentMsg.setChatMessageTypeEnum(chatAttachmentTypeEnum);
        // The file is hashed as a stream, so memory use does not grow with the file length.
        String md5;
        try {
            md5 = BinaryUtil.calculateMd5Str(file.getPath());
        } catch (IOException e) {
            // An unreadable file is rethrown unchecked, so callers get no attachment at all rather
            // than one without a hash.
            throw new RuntimeException(e);
        }
        attachmentMsg.setAttachmentMd5(md5);
        attachmentMsg.setAttachmentLength(file.length());
        attachmentMsg.setFile(file);

        // Must run after the type and MD5 are set, because getOssObjectKey reads both from
        // attachmentMsg.
        attachmentMsg.setAttachmentOSSObjectKey(getOssObjectKey(file, attachmentMsg));

        switch (chatAttachmentTypeEnum) {
            case IMAGE:
                // Width and height are set only when the helper returns exactly two values;
                // otherwise the image size fields keep their defaults.
                int[] imageWH = ImageUtil.getLocalImageWidthAndHight(chatAttachmentLocalPath);
                if (imageWH != null && imageWH.length == 2) {
                    int width = imageWH[0];
                    int hight = imageWH[1];
                    attachmentMsg.setImageWidth(width);
                    attachmentMsg.setImageHeight(hight);
                }
                break;
        }
        return attachmentMsg;
    }

    /**
     * Central factory for outgoing messages: a random id, a server-corrected time, direction SEND,
     * already read, and not delivered, acked or deleted. The conversation id is the receiver, so a
     * reply thread is keyed by the peer address or group id.
     */
    public static ChatMessage createMessage(String receiver, String sender, String msgContent,
            ChatAttachmentMsg chatAttachmentMsg, ChatMessageTypeEnum messageTypeEnum) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMsgId(UUID.randomUUID().toString());
        //聊天时间
        chatMessage.setTime(getRealServerTime());
        //消息明细
        chatMessage.setSender(sender);
        chatMessage.setReceiver(receiver);
        chatMessage.setConversationId(receiver);
        chatMessage.setMessageType(messageTypeEnum);
        chatMessage.setDirect(ChatDirectEnum.SEND);
        chatMessage.setRead(true);
        chatMessage.setDelivered(false);
        chatMessage.setAcked(false);
        chatMessage.setDelete(false);
        // For IMAGE, SOUND and FILE the attachment must be non-null because its type is
        // overwritten to match; TEXT stores the content and REPEAL stores it as the repeal id; any
        // other type ignores both.
        switch (messageTypeEnum) {
            case IMAGE:
                chatAttachmentMsg.setChatMessageTypeEnum(ChatMessageTypeEnum.IMAGE);
                chatMessage.setAttachment(chatAttachmentMsg);
                break;
            case SOUND:
                chatAttachmentMsg.setChatMessageTypeEnum(ChatMessageTypeEnum.SOUND);
                chatMessage.setAttachment(chatAttachmentMsg);
                break;
            case FILE:
                chatAttachmentMsg.setChatMessageTypeEnum(ChatMessageTypeEnum.FILE);
                chatMessage.setAttachment(chatAttachmentMsg);
                break;
            case TEXT:
                chatMessage.setMessageContent(msgContent);
                break;
            case REPEAL:
                chatMessage.setRepealId(msgContent);
                break;
            default:
                break;
        }
        return chatMessage;
    }

    /**
     * Default conversation for a peer: not sticked, both sound and notification-bar alerts on,
     * send state CREATE, delete state NORMAL, and the current local time as last send time.
     */
    public static Conversation creataConversationBean(String peerId) {
        Conversation conversation = new Conversation();
        conversation.setPeerId(peerId);
        conversation.setLastMsgSendTime(System.currentTimeMillis());
        conversation.setSticked(false);
        conversation.setVoiceAlert(true);
        conversation.setNotificationBarAlert(true);
        ChatTypeEnum chatTypeEnum = peerId.contains("@") ? ChatTypeEnum.CHAT_SINGLE
                : ChatTypeEnum.CHAT_GROUP;
        conversation.setChatType(chatTypeEnum);
        conversation.setSendState(ChatSendStatusEnum.CREATE);
        conversation.setDeleteState(ChatStateEnum.NORMAL);
        return conversation;
    }

    /**
     * Opens the chat screen for a conversation with no account uuid.
     */
    public static void actionChatingActivity(Activity activity, Conversation conversation) {
        actionChatingActivity(activity, conversation, null);
    }

    /**
     * Opens the chat screen with only type and peer; draft, nickname and account are left null and
     * the unread count is zero.
     */
    public static void actionChatingActivity(Activity activity, ChatTypeEnum chatTypeEnum,
            String peerId) {
        activity.startActivity(
                createChatingActivityIntent(activity, chatTypeEnum, peerId, null, 0, null, null));
    }

    /**
     * Passes the conversation's draft, unread count and nickname so the chat screen can restore
     * them.
     */
    public static void actionChatingActivity(Activity activity, Conversation conversation,
            String accountUuid) {
        activity.startActivity(createChatingActivityIntent(activity, conversation.getChatType(),
                conversation.getPeerId(), conversation.getDraft(), conversation.getUnreadCount(),
                accountUuid, conversation.getUserNickName()));
    }

    /**
     * Variant used when entering a chat from a notification: it marks the intent with
     * notify_into_chat, and puts the unread count and account uuid on the intent itself as well as
     * building the argument bundle without draft, account or nickname.
     */
    public static Intent createChatingActivityIntent(Context activity, ChatTypeEnum chatTypeEnum,
            String peerId, int unreadCount, String accountUuid) {
        Intent intent = new Intent(activity, ChattingActivity.class);
        Bundle bundle = createChatingBundle(chatTypeEnum, peerId, null, unreadCount, null, null);
        intent.putExtra("BUNDLE_KEY_ARGS", bundle);
        intent.putExtra("notify_into_chat", 1);
        intent.putExtra("unread_count", unreadCount);
        intent.putExtra("account_uuid", accountUuid);
        return intent;
    }

    /**
     * Wraps the argument bundle under BUNDLE_KEY_ARGS; the chat screen reads its inputs from that
     * nested bundle, not from top-level extras.
     */
    public static Intent createChatingActivityIntent(Context activity, ChatTypeEnum chatTypeEnum,
            String peerId, String draft, int unreadCount, String accountUuid, String userNickName) {
        Intent intent = new Intent(activity, ChattingActivity.class);
        Bundle bundle = createChatingBundle(chatTypeEnum, peerId, draft, unreadCount, accountUuid,
                userNickName);
        intent.putExtra("BUNDLE_KEY_ARGS", bundle);
        return intent;
    }

    /**
     * Packs the chat-screen arguments; the account uuid is stored under the key
     * login_falied_email, so readers must use that exact key.
     */
    public static Bundle createChatingBundle(ChatTypeEnum chatTypeEnum, String peerId, String draft,
            int unreadCount, String accountUuid, String userNickName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatType", chatTypeEnum);
        bundle.putString("receiver_id", peerId);
        bundle.putString("login_falied_email", accountUuid);
        bundle.putInt("unread_count", unreadCount);
        bundle.putString("draft_content", draft);
        bundle.putString("user_nickname", userNickName);
        return bundle;
    }

    /**
     * Opens the chat screen carrying a message to forward to the given peer.
     */
    public static void actionChatingActivityFoword(Activity activity, ChatTypeEnum chatTypeEnum,
            String peerId, ChatMessage chatMessage) {
        Intent intent = new Intent(activity, ChattingActivity.class);
        Bundle bundle = createChatingFowordBundle(chatTypeEnum, peerId, chatMessage);
        intent.putExtra("BUNDLE_KEY_ARGS", bundle);
        activity.startActivity(intent);
    }

    /**
     * Uses the plain chat bundle with zero unread count and adds the message as a Serializable
     * under forward_chat_message.
     */
    public static Bundle createChatingFowordBundle(ChatTypeEnum chatTypeEnum, String peerId,
            ChatMessage chatMessage) {
        Bundle bundle = createChatingBundle(chatTypeEnum, peerId, null, 0, null, null);
        bundle.putSerializable("forward_chat_message", chatMessage);
        return bundle;
    }

    /**
     * Returns the account's nickname, or the email prefix when the nickname is empty and an email
     * exists; a null account yields null.
     */
    public static String getDefaultAccountNickName(ChatAccount chatAccount) {
        String nickName = null;
        if (chatAccount != null) {
            nickName = chatAccount.getNickName();
            String email = chatAccount.getEmail();
            if (StringUtils.isEmpty(nickName) && !StringUtils.isEmpty(email)) {
                nickName = StringUtils.getPrefixStr(email);
            }
        }
        return nickName;
    }

    public static Notice createChatNotice(Context context, ChatAccount chatAccount,
            ChatMessage chatMessage, String groupTitle, Conversation conversation) {
        Notice notice = new Notice();
        // The notification id is the account number offset by CHAT_NOTIFICATION_ID; OA notices use
        // their own offsets, so each kind of notice per account keeps its own id.
        notice.setNotifyId(chatAccount.getAccountNumber() + ChatNotificationManager.CHAT_NOTIFICATION_ID);

        // Media messages are shown by a localized label such as the image or voice text; any other
        // type shows its raw content.
        String msgSource = null;
        ChatMessageTypeEnum chatMessageTypeEnum = chatMessage.getMessageType();
        switch (chatMessageTypeEnum) {
            case IMAGE:
                msgSource = context.getString(R.string.msg_img);
                break;
            case FILE:
                msgSource = context.getString(R.string.msg_att);
                break;
            case SOUND:
                msgSource = context.getString(R.string.msg_voice);
                break;
            case LOCATION:
                msgSource = context.getString(R.string.msg_location);
                break;
            default:
                msgSource = chatMessage.getMessageContent();
                break;
        }

        String title = null;
        String ticker = null;

        // Single chats use the sender's nickname as title and the content as ticker; group chats
        // use the group title and prefix the ticker with the sender, as in "Ann : hello". OA chats
        // leave both null.
        ChatTypeEnum chatType = chatMessage.getChatType();
        switch (chatType) {
            case CHAT_SINGLE:
                ticker = msgSource;
                title = chatMessage.getNickName();
                break;
            case CHAT_GROUP:
                title = groupTitle;
                ticker = chatMessage.getNickName() + " : " + msgSource;
                break;
            case CHAT_OA:
                break;
        }

        notice.setTitle(title);
        notice.setTicker(ticker);
        notice.setMsgDescribe(ticker);
        notice.setSubText(chatAccount.getEmail());
        notice.setChatTypeEnum(chatType);
        notice.setPeerId(chatMessage.getConversationId());

        // The notice is shown only when both the conversation's notification-bar alert and the
        // account's chat notify setting are on, and sound needs both the conversation voice alert
        // and the global sound setting.
        boolean isShowNotice = conversation.getNotificationBarAlert() && chatAccount.isChatNotify();
        notice.setShow(isShowNotice);
        boolean isSound =
                conversation.getVoiceAlert() && GlobalPreferences.isNotifySound();
        notice.setSound(isSound);
        notice.setVibrate(GlobalPreferences.isNotifyVibrate());
        notice.setDetails(GlobalPreferences.isNotifyDetails());
        return notice;
    }

    /**
     * Builds a notice for an OA message, or returns null when the message has no OA payload or its
     * OA type is neither announce nor new transaction.
     */
    public static Notice createAppPushMsg(ChatAccount chatAccount, ChatMessage chatMessage) {
        Notice notice = new Notice();
        ChatOaMsg chatOaMsg = chatMessage.getChatOaMsg();
        if (chatOaMsg == null) {
            return null;
        }

        int notifyId;
        // Each OA kind has its own id offset, so one announce and one new-transaction notice per
        // account can be shown side by side.
        switch (chatOaMsg.getOATypeEnum()) {
            case OA_ANNOUNCE:
                notifyId = chatAccount.getAccountNumber() + ChatNotificationManager.OA_ANNOUNCE_NOTIFICATION_ID;
                break;
            case OA_NEW_TRANS:
                notifyId = chatAccount.getAccountNumber() + ChatNotificationManager.OA_NEW_TRANS_NOTIFICATION_ID;
                break;
            default:
                return null;
        }
        notice.setNotifyId(notifyId);
        notice.setTitle(chatMessage.getNickName());
        notice.setTicker(chatOaMsg.getOATitle());
        notice.setMsgDescribe(chatOaMsg.getOATitle());
        notice.setSubText(chatAccount.getEmail());
        notice.setChatTypeEnum(ChatTypeEnum.CHAT_OA);
        notice.setPeerId(chatMessage.getConversationId());
        notice.setUrl(chatOaMsg.getURL());
        notice.setOAEventId(chatOaMsg.getOAEventId());

        // Unlike chat notices, display and sound here depend only on global preferences, not on
        // any conversation setting.
        boolean isShowNotice = GlobalPreferences.isOANotify();
        notice.setShow(isShowNotice);
        boolean isSound = GlobalPreferences.isNotifySound();
        notice.setSound(isSound);
        notice.setVibrate(GlobalPreferences.isNotifyVibrate());
        notice.setDetails(GlobalPreferences.isNotifyDetails());
        return notice;
    }

    /**
     * Collects every IMAGE attachment in the given messages into a list of picture descriptors and
     * opens the image browser on that list; nothing opens when the list is empty or has no images.
     */
    public static void displayImages(Context context, String accountEmail,
            List<ChatMessage> chatMessages, ChatAttachmentMsg chatAttachmentMsg) {
        if (chatMessages != null && chatMessages.size() > 0) {
            List<PicUrls> urlList = new ArrayList<>();
            for (ChatMessage chatMessage : chatMessages) {
                ChatAttachmentMsg attachmentMsg = chatMessage.getAttachment();
                if (null != attachmentMsg) {
                    if (attachmentMsg.getChatMessageTypeEnum() == ChatMessageTypeEnum.IMAGE) {

                        String attachmentId = attachmentMsg.getAttachmentId();
                        String attachmentMD5 = attachmentMsg.getAttachmentMd5();
                        String attachmentChecksum = attachmentMsg.getAttachmentChecksum();
                        String attachmentLocalPath = attachmentMsg.getAttachmentLocalPath();
                        String attachmentOSSObjectKey = attachmentMsg.getAttachmentOSSObjectKey();
                        long attachmentLength = attachmentMsg.getAttachmentLength();

                        // A thumbnail key is mapped back to the full image key by keeping the text
                        // before the first underscore, so "image/abc_small" becomes "image/abc".
                        if (attachmentOSSObjectKey != null) {
                            if (attachmentOSSObjectKey.endsWith("_small")) {
                                attachmentOSSObjectKey = attachmentOSSObjectKey.split("_")[0];
                            }
                        }

                        // A descriptor is created from a freshly obtained parcel rather than
                        // through a constructor, then every field is set explicitly.
                        Parcel parcel = Parcel.obtain();
                        PicUrls picUrls = PicUrls.CREATOR.createFromParcel(parcel);
                        picUrls.setImgUUID(attachmentId);
                        picUrls.setAccountUUID(accountEmail);
                        picUrls.setImgMd5(attachmentMD5);
                        picUrls.setChecksum(attachmentChecksum);
                        picUrls.setLocalPath(attachmentLocalPath);
                        picUrls.setShowOriginalImag(false);
                        picUrls.setOssObjectKey(attachmentOSSObjectKey);
                        picUrls.setImgSize(attachmentLength);
                        urlList.add(picUrls);
                    }
                }
            }

            if (urlList.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("bundle_key_images_list",
                        (ArrayList) urlList);
                // The start position is the index of the descriptor whose image id matches the
                // tapped attachment; if several match the last one wins, and if none match no
                // position is put. The tapped attachment must be non-null here.
                for (int i = 0; i < urlList.size(); i++) {
                    if (urlList.get(i).getImgUUID() != null
                            && chatAttachmentMsg.getAttachmentId() != null) {
                        if (urlList.get(i).getImgUUID().equals(chatAttachmentMsg.getAttachmentId())) {
                            bundle.putInt("bundle_key_position", i);
                        }
                    }
                }
                Intent intent = new Intent(context, ImageBrowserActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 通过 ChatMessage 生成 Conversation 实体
     *
     * @return Conversation
     */
    public static Conversation createLastMessage(ChatMessage chatMessage) {
        // Builds a conversation holding only the peer id and the last-message fields taken from
        // the message, suitable for updating a conversation's preview.
        Conversation conversation = new Conversation();
        conversation.setPeerId(chatMessage.getConversationId());
        conversation.setLastMsgSenderName(chatMessage.getNickName());
        conversation.setLastMsgType(chatMessage.getMessageType());
        conversation.setLastMsgContent(chatMessage.getMessageContent());
        conversation.setLastMsgSendTime(chatMessage.getTime());
        return conversation;
    }

    /**
     * 创建 Hello Message
     *
     * @return ChatMessage
     */

    public static ChatMessage createHelloMessage(String receiver, String sender) {
        // A hello message is a single-chat message with empty content, already marked sent
        // successfully and marked deleted.
        ChatMessage chatMessage =
                createMessage(receiver, sender, "", null, ChatMessageTypeEnum.HELLO);
        chatMessage.setChatType(ChatTypeEnum.CHAT_SINGLE);
        chatMessage.setMessageState(ChatSendStatusEnum.SUCCESS);
        chatMessage.setDelete(true);
        return chatMessage;
    }

    /**
     * 根据本地contact 构造 GroupMember
     *
     * @param email
     * @param isAdmin
     * @param isInvite
     * @param chatAccount
     * @return GroupMember
     */
    public static GroupMember createGroupMember(String email, boolean isAdmin, boolean isInvite,
            ChatAccount chatAccount) {
        // Looks up the contact for the email in the account's contacts and names the member by
        // display name, falling back to the email prefix.
        ContactInfoWrapper contactInfoWrapper =
            ContactManager.getInstance().getContact(email, chatAccount.getBaseAccount());
        GroupMember groupMember = new GroupMember();
        groupMember.setEmail(email);
        String name = getUserNickName(email, contactInfoWrapper);
        groupMember.setName(name);
        groupMember.setAdmin(isAdmin);
        groupMember.setInvite(isInvite);
        return groupMember;
    }

    /**
     * 获取用户昵称
     *
     * @param email
     * @param contact
     * @return
     */
    public static String getUserNickName(String email, BaseContact contact) {
        // Returns the contact's display name, or the part of the email given by getPrefixStr when
        // there is no contact or the name is empty.
        String name = null;
        if (contact != null) {
            name = contact.getDisplayName();
        }
        if (StringUtils.isEmpty(name)) {
            name = StringUtils.getPrefixStr(email);
        }
        return name;
    }

    /**
     * 创建 Tips 消息
     *
     * @param sender         消息的发送者(用户邮箱)
     * @param conversationId 如果是消息提醒则是peerId如果是群tips则是gid
     * @param tipsStr        消息的tips
     * @return 类型为 ChatMessageTypeEnum.TIPS
     */
    public static ChatMessage createTipsMessage(String sender, String conversationId,
            String tipsStr) {
        // Tips are always created as received group-chat messages with state SUCCESS, the
        // conversation id doubling as receiver, and a server-corrected time.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMsgId(UUID.randomUUID().toString());
        chatMessage.setConversationId(conversationId);
        chatMessage.setMessageState(ChatSendStatusEnum.SUCCESS);
        chatMessage.setDirect(ChatDirectEnum.RECEIVE);
        chatMessage.setMessageType(ChatMessageTypeEnum.TIPS);
        chatMessage.setSender(sender);
        chatMessage.setReceiver(conversationId);
        chatMessage.setChatType(ChatTypeEnum.CHAT_GROUP);
        chatMessage.setTime(getRealServerTime());
        chatMessage.setMessageContent(tipsStr);
        return chatMessage;
    }

    /**
     * 创建一个 Conversation
     *
     * @return
     */

    public static Conversation createSpecialConversation(String peerId, ChatTypeEnum chatTypeEnum,
            String lastMsgContent, ChatMessageTypeEnum lastMsgType) {
        // Builds a pinned entry: last send time zero, sticked, and a stick time of Long.MAX_VALUE,
        // which exceeds any real timestamp, with no last sender name.
        Conversation talkingTable = creataConversationBean(peerId);
        talkingTable.setChatType(chatTypeEnum);
        talkingTable.setLastMsgContent(lastMsgContent);
        talkingTable.setLastMsgType(lastMsgType);
        talkingTable.setLastMsgSendTime(0);
        talkingTable.setDeleteState(ChatStateEnum.NORMAL);
        talkingTable.setSticked(true);
        talkingTable.setStickedTime(Long.MAX_VALUE);
        talkingTable.setSendState(ChatSendStatusEnum.SUCCESS);
        talkingTable.setLastMsgSenderName(null);
        return talkingTable;
    }

    /**
     * 本地创建Group 来自local member
     *
     * @param chatAccount   当前聊天的账户
     * @param localctMember 已验证完善过的联系人
     * @return
     */
    public static Group createGroup(ChatAccount chatAccount, List<GroupMember> localctMember) {
        // Creates a new local group with a random gid, state 0, rename 0, the current local time
        // as creation time and the account as creator; its name is the comma-joined member names
        // from getGroupName.
        Group group = new Group();
        String gid = UUID.randomUUID().toString();
        group.setGid(gid);
        group.setRename(0);
        group.setCreatetime(System.currentTimeMillis());
        group.setCreator(chatAccount.getEmail());
        group.setMembers(localctMember);
        group.setState(0);
        String groupName = getGroupName(localctMember, chatAccount.getEmail());
        group.setName(groupName);
        return group;
    }

    /**
     * Copies the conversation's peer id as gid plus its alert and stick flags into the given group
     * and returns that same object.
     */
    public static Group chatConversationBean2Group(Group group, Conversation talkingTable) {
        group.setGid(talkingTable.getPeerId());
        group.setNotificationBarAlert(talkingTable.getNotificationBarAlert());
        group.setVoiceAlert(talkingTable.getVoiceAlert());
        group.setSticked(talkingTable.getSticked());
        return group;
    }

    /**
     * 根据 单聊talkingTable 构造chat
     *
     * @param singleChat
     * @param talkingTable
     * @return
     */
    public static SingleChat chatConversationBean2SingleChat(SingleChat singleChat,
            Conversation talkingTable) {
        // Copies the conversation's peer id as email plus its alert and stick flags into the given
        // single chat and returns that same object.
        singleChat.setEmail(talkingTable.getPeerId());
        singleChat.setNotificationBarAlert(talkingTable.getNotificationBarAlert());
        singleChat.setVoiceAlert(talkingTable.getVoiceAlert());
        singleChat.setSticked(talkingTable.getSticked());
        return singleChat;
    }

    /**
     * 构建一个群命令msg
     *
     * @param chatAccount
     * @param gid
     * @param name        群聊的名字
     * @return
     */
    public static ChatMessage createGroupCmdMsg(ChatAccount chatAccount, String gid, String name,
            GroupCmdEnum groupCmdEnum) {
        // The command message carries no sender or receiver of its own; the gid, command, group
        // name and the account email as command sender travel inside the group command payload.
        ChatMessage chatMessage = new ChatMessage();
        String msgId = UUID.randomUUID().toString();
        chatMessage.setMsgId(msgId);
        chatMessage.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_GROUP_CMD_MSG);
        chatMessage.setChatType(ChatTypeEnum.CHAT_GROUP);
        long sendTime = getRealServerTime();
        chatMessage.setTime(sendTime);

        GroupCmdMsg groupCmdMsg = new GroupCmdMsg();
        groupCmdMsg.setGid(gid);
        groupCmdMsg.setCmdSender(chatAccount.getEmail());
        groupCmdMsg.setGroupCmdEnum(groupCmdEnum);
        groupCmdMsg.setGroupName(name);

        chatMessage.setGroupCmdMsg(groupCmdMsg);

        return chatMessage;
    }

    /**
     * 获取整个群聊的名称
     *
     * @param listMember
     * @return
     */
    public static String getGroupName(List<GroupMember> listMember, String chatAccountEmail) {
        // Joins each member's contact display name, or their email prefix when no contact is
        // found, with commas and no spaces, as in "Ann,bob,Carl"; an empty or null list yields
        // null.
        String groupName = null;
        if (listMember != null && listMember.size() > 0) {
            for (GroupMember groupMember : listMember) {
                BaseContact contact = BaseContactManager.getInstance().getContact(
                        groupMember.getEmail(), chatAccountEmail);
                if (contact == null) {
                    if (StringUtils.isEmpty(groupName)) {
                        groupName = StringUtils.getPrefixStr(groupMember.getEmail());
                    } else {
                        groupName += ("," + StringUtils.getPrefixStr(groupMember.getEmail()));
                    }
                } else {
                    if (groupName == null) {
                        groupName = getUserNickName(groupMember.getEmail(), contact);
                    } else {
                        groupName +=
                                ("," + getUserNickName(groupMember.getEmail(), contact));
                    }
                }
            }

            // Long names are cut, so a joined name of 150 characters is stored as its first 98.
            if (groupName.length() > 99) {
                groupName = groupName.substring(0, 98);
            }
        }
        return groupName;
    }


    /**
     * Returns the member uids in list order; an empty list gives an empty array.
     */
    public static String[] getGroupMemberUidsArray(List<GroupMember> groupMemberList) {
        String[] memberArray = new String[groupMemberList.size()];
        for (int i = 0; i < groupMemberList.size(); i++) {
            String memberStr = groupMemberList.get(i).getUid();
            memberArray[i] = memberStr;
        }
        return memberArray;
    }

    /**
     * 移除群管理员成员
     *
     * @param listMember
     * @return
     */
    public static List<GroupMember> removeAdminMember(List<GroupMember> listMember) {
        // Removes all admins from the passed list in place and returns that same list, so the
        // caller's list is changed.
        List<GroupMember> adminList = new ArrayList<>();
        for (GroupMember groupMember : listMember) {
            if (groupMember.isAdmin()) {
                adminList.add(groupMember);
            }
        }
        listMember.removeAll(adminList);
        return listMember;
    }

    /**
     * 组装 group member email 为 string[]
     *
     * @param listMember
     * @return
     */
    public static String[] listMembers2Email(List<GroupMember> listMember) {
        // Returns member emails in list order.
        String[] stringList = new String[listMember.size()];
        for (int i = 0; i < listMember.size(); i++) {
            String memberStr = listMember.get(i).getEmail();
            stringList[i] = memberStr;
        }
        return stringList;
    }

    /**
     * Returns member names in list order.
     */
    public static String[] listMembers2Name(List<GroupMember> listMember) {
        String[] stringList = new String[listMember.size()];
        for (int i = 0; i < listMember.size(); i++) {
            String memberStr = listMember.get(i).getName();
            stringList[i] = memberStr;
        }
        return stringList;
    }

    /**
     * 获取成员邮箱拼接
     *
     * @param localCtMember
     * @return
     */
    public static String getMembersEmail(List<GroupMember> localCtMember) {
        StringBuffer emails = new StringBuffer();
        int i = 0;
        for (GroupMember groupMember : localCtMember) {
            if (i > 0) {
                emails.append(",");
            }
            emails.append(groupMember.getEmail());
            i++;
        }
        return emails.toString();
    }

    /**
     * 去掉已经 exist part member
     *
     * @param memberList
     * @param emailArr
     * @return
     */
    public static String[] removeExistMembersEmail(List<GroupMember> memberList, String[] emailArr) {
        // Returns the addresses from emailArr that no member already has, keeping their order. For
        // members [a, b] and emailArr [a, c, b], indexes 0 and 2 match, the count is 2, and the
        // result is [c].
        List<Integer> tempIndexList = new ArrayList<>();
        int tempCount = 0;
        for (int i = 0; i < memberList.size(); i++) {
            GroupMember member = memberList.get(i);
            for (int j = 0; j < emailArr.length; j++) {
                String email = emailArr[j];
                if (member.getEmail().equals(email)) {
                    tempIndexList.add(j);
                    tempCount++;
                }
            }
        }

        // The result length is the input length minus the match count, so each address is expected
        // to match at most one member.
        String[] cutArray = new String[emailArr.length - tempCount];
        int k = 0;
        for (int i = 0; i < emailArr.length; i++) {
            String email = emailArr[i];
            if (!tempIndexList.contains(i)) {
                cutArray[k] = email;
                k++;
            }
        }
        return cutArray;
    }

    /**
     * Returns the current locale's string form, such as "en_US" for a locale with both language
     * and country.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.toString();
        return language;
    }

    /**
     * Starts a new chat from chosen addresses: one remaining address creates a single chat, two or
     * more create a group led by the account, and none does nothing and calls no callback.
     */
    public static void createChatting(final ChatAccount chatAccount,
            ChatController chatController, String[] userEmails,
            final CreateChattingCallback createChattingCallback) {
        ArrayList<String> members = new ArrayList<>();
        if (userEmails != null && userEmails.length > 0) {
            // With several addresses the account's own email is dropped, so choosing [me, bob]
            // still yields a single chat with bob; a lone address is kept even if it is the
            // account's own.
            if (userEmails.length > 1) {
                for (String emailAddress : userEmails) {
                    if (!chatAccount.getEmail().equals(emailAddress)) {
                        // Addresses are lowercased before lookup and before becoming the peer id.
                        members.add(emailAddress.toLowerCase());
                    }
                }
            } else {
                for (String emailAddress : userEmails) {
                    members.add(emailAddress.toLowerCase());
                }
            }

            List<Conversation> conversations = new LinkedList<>();
            ContactManager contactManager = ContactManager.getInstance();
            List<ContactInfoWrapper> otherContactList =
                contactManager.getContacts(members, chatAccount.getBaseAccount());
            ContactInfoWrapper selfContact = contactManager.getContact(chatAccount.getEmail(),
                chatAccount.getBaseAccount());
            if (members.size() == 1) {
                //单聊
                conversations.add(creataConversationBean(members.get(0)));
                chatController.createSingleChatting(chatAccount, conversations,
                        new CreateChattingCallback() {
                            @Override
                            public void createChattingStart() {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingStart();
                                }
                            }

                            @Override
                            public void createChattingSuccess(Conversation conversation) {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingSuccess(conversation);
                                }
                            }

                            @Override
                            public void createChattingFailed() {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingFailed();
                                }
                            }
                        });
            } else if (members.size() == 0) {
                return;
            } else {
                //群聊
                List<GroupMember> memberList = new ArrayList<>();
                //加入自己的
                String myEmail = chatAccount.getEmail();

                // The account itself is added first as admin; a member uid is the MD5 of its
                // email, and its name comes from the account's own contact, which must exist here.
                GroupMember groupMember = new GroupMember();
                groupMember.setUid(Md5Utils.getMd5(myEmail));
                groupMember.setName(selfContact.getDisplayName());
                groupMember.setEmail(myEmail);
                groupMember.setAdmin(true);
                memberList.add(groupMember);
                // Other members come from the contacts returned for the address list, so an
                // address with no returned contact is not added to the group.
                for (ContactInfoWrapper otherContact : otherContactList) {
                    GroupMember tempGroupMember = new GroupMember();
                    tempGroupMember.setUid(Md5Utils.getMd5(otherContact.getEmail()));
                    tempGroupMember.setName(otherContact.getDisplayName());
                    tempGroupMember.setEmail(otherContact.getEmail());
                    tempGroupMember.setAdmin(false);
                    memberList.add(tempGroupMember);
                }

                chatController.createGroupChatting(chatAccount, memberList,
                        new CreateChattingCallback() {
                            @Override
                            public void createChattingStart() {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingStart();
                                }
                            }

                            @Override
                            public void createChattingSuccess(Conversation conversation) {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingSuccess(conversation);
                                }
                            }

                            @Override
                            public void createChattingFailed() {
                                if (createChattingCallback != null) {
                                    createChattingCallback.createChattingFailed();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns a new list with only the members flagged as invited; the input list is not changed.
     */
    public static List<GroupMember> getInviteMembers(List<GroupMember> newChatList) {
        List<GroupMember> inviteList = new ArrayList<>();
        for (GroupMember groupMember : newChatList) {
            if (groupMember.isInvite()) {
                inviteList.add(groupMember);
            }
        }
        return inviteList;
    }

    /**
     * 获取 头像 && nickName
     *
     * @param messages
     * @return
     */
    public static List<ChatMessage> getChatMessageWithContactAvatarAndName(
            List<ChatMessage> messages, String email) {
        // Distinct senders are gathered so contacts are fetched in one batch lookup rather than
        // once per message.
        Set<String> set = new HashSet<>();
        for (ChatMessage chatMessage : messages) {
            if (chatMessage != null && chatMessage.getSender() != null) {
                set.add(chatMessage.getSender());
            }
        }

        List<String> list = new ArrayList<>(set);

        List<BaseContact> contacts = null;
        if (list.size() > 0) {
            contacts = BaseContactManager.getInstance().getContacts(list, email);
        }
        if (contacts != null && contacts.size() > 0) {
            // Each contact is matched against every message, so each message from that sender gets
            // its small avatar URL and display name or email prefix.
            for (BaseContact c : contacts) {
                for (ChatMessage chatMessage : messages) {
                    if (c.getEmail().equals(chatMessage.getSender())) {
                        chatMessage.setAvatar(c.getAvatarUrl_S());
                        String nickName = c.getDisplayName();
                        if (StringUtils.isEmpty(nickName)) {
                            nickName = StringUtils.getPrefixStr(c.getEmail());
                        }
                        chatMessage.setNickName(nickName);
                    }
                }
            }
        }
        // Messages still without a nickname, such as from senders with no contact, fall back to
        // the sender's email prefix.
        for (ChatMessage chatMessage : messages) {
            if (org.apache.commons.lang3.StringUtils.isEmpty(chatMessage.getNickName())) {
                chatMessage.setNickName(StringUtils.getPrefixStr(chatMessage.getSender()));
            }
        }
        return messages;
    }

    /**
     * 主要用于列表名称的判断
     * 判断是否是群昵称或者单聊昵称
     *
     * @param conversations
     * @param chatLocalStore
     */
    public static void setConversationInfo(List<Conversation> conversations,
            ChatLocalStore chatLocalStore) {
        // Fills each conversation's display name and avatar in place: group ids are resolved
        // through the local group store, single and OA peers through the contact manager, each in
        // one batch.
        Set<String> groupSet = new HashSet<>();
        Set<String> contactSet = new HashSet<>();
        for (Conversation conversation : conversations) {
            ChatTypeEnum chatTypeEnum = conversation.getChatType();
            if (chatTypeEnum == ChatTypeEnum.CHAT_GROUP) {
                String peerId = conversation.getPeerId();
                if (!StringUtils.isEmpty(peerId)) {
                    groupSet.add(peerId);
                }
            } else if (chatTypeEnum == ChatTypeEnum.CHAT_SINGLE
                    || chatTypeEnum == ChatTypeEnum.CHAT_OA) {
                String peerId = conversation.getPeerId();
                if (!StringUtils.isEmpty(peerId)) {
                    contactSet.add(peerId);
                }
            }
        }

        List<Group> groups = null;
        List<String> groupList = new ArrayList<>(groupSet);
        if (groupList.size() > 0) {
            groups = chatLocalStore.getGroupsByIds(groupList);
        }
        if (groups != null && groups.size() > 0) {
            for (Group group : groups) {
                for (Conversation conversation : conversations) {
                    if (group.getGid().equals(conversation.getPeerId())) {
                        conversation.setUserAvatar(group.getAvatar());
                        conversation.setUserNickName(group.getName());
                    }
                }
            }
        }

        List<BaseContact> contactList = null;
        List<String> contacts = new ArrayList<>(contactSet);
        if (contacts.size() > 0) {
            ChatAccount chatAccount = chatLocalStore.getChatAccount();
            contactList =
                    BaseContactManager.getInstance().getContacts(contacts, chatAccount.getEmail());
        }
        if (contactList != null && contactList.size() > 0) {
            for (BaseContact contact : contactList) {
                for (Conversation conversation : conversations) {
                    if (contact.getEmail().equals(conversation.getPeerId())) {
                        conversation.setUserAvatar(contact.getAvatarUrl_S());
                        String nickName = contact.getDisplayName();
                        if (StringUtils.isEmpty(nickName)) {
                            nickName = StringUtils.getPrefixStr(contact.getEmail());
                        }
                        conversation.setUserNickName(nickName);
                    }
                }
            }
        }
        // Remaining empty names fall back to the peer id prefix; then a conversation whose peer is
        // the account itself is always renamed to the transfer assistant label, overriding any
        // earlier name.
        for (Conversation talkingTable : conversations) {
            if (StringUtils.isEmpty(talkingTable.getUserNickName())) {
                talkingTable.setUserNickName(StringUtils.getPrefixStr(talkingTable.getPeerId()));
            }
            if (talkingTable.getPeerId().equals(chatLocalStore.getChatAccount().getEmail())) {
                talkingTable.setUserNickName(MailChatApplication.getInstance()
                        .getString(R.string.chat_msg_transfer_assistant));
            }
        }
    }

    /**
     * 获取OA工作台 URL
     *
     * @param uid       用户id
     * @param lang      语言
     * @param timestamp 当前时间戳
     * @param account   账户
     * @return url
     */
    public static String getOaWorkSpaceHomeUrl(String uid, String lang, String timestamp,
            String account) {
        String url = String.format("http://chat.example", uid, account, lang, timestamp);

        return url;
    }

    /**
     * 获取EIS工作台URL
     *
     * @param uid       用户id
     * @param lang      语言
     * @param timestamp 当前时间戳
     * @return url
     */
    public static String getEisWorkSpaceHomeUrl(String uid, String lang, String timestamp) {
        String url = String.format("http://chat.example", uid, lang, timestamp, "");

        return url;
    }

    /**
     * 获取群成员名称用逗号隔开
     *
     * @param groupMemberList
     * @return
     */
    public static String getGroupMemberName(List<GroupMember> groupMemberList) {
        // Joins names with " , " and stops after the fifth member, appending " .... ": at index 4
        // the name is added, the index exceeds 3, and the loop ends. An empty list yields null.
        String groupName = null;
        for (int i = 0; i < groupMemberList.size(); i++) {
            GroupMember groupMember = groupMemberList.get(i);
            if (groupName == null) {
                groupName = groupMember.getName();
            } else {
                groupName += " , " + groupMember.getName();
            }

            if (i > 3) {
                groupName += " .... ";
                break;
            }
        }
        return groupName;
    }

    /**
     * 获取 3coms 显示文字
     *
     * @param chatAccount
     * @param conversationId
     * @param firstParms
     * @param secondParams
     * @param resourceTips
     * @return
     * @throws MailChatException
     */
    public static ChatMessage create3ParmsTips(ChatAccount chatAccount, String conversationId,
            String firstParms, String secondParams, String resourceTips) throws MailChatException {
        // The tips message is created without content, then the pattern is filled with the first
        // value, the message's own time in month-day-hour-minute form, and the second value.
        ChatMessage chatMessage =
                ChatHelper.createTipsMessage(chatAccount.getEmail(), conversationId, null);
        String timeStr = TimeUtils.DateFormatMDHM.format(new Date(chatMessage.getTime()));
        String content = String.format(resourceTips, firstParms, timeStr, secondParams);
        chatMessage.setMessageContent(content);
        return chatMessage;
    }

    /**
     * 获取 2coms 显示文字
     *
     * @param chatAccount
     * @param conversationId
     * @param firstParms
     * @param resourceTips
     * @return
     * @throws MailChatException
     */
    public static ChatMessage create2ParmsTips(ChatAccount chatAccount, String conversationId,
            String firstParms, String resourceTips) throws MailChatException {
        // The pattern receives the message time first and the value second, the reverse order of
        // the three-value form.
        ChatMessage chatMessage =
                ChatHelper.createTipsMessage(chatAccount.getEmail(), conversationId, null);
        String timeStr = TimeUtils.DateFormatMDHM.format(new Date(chatMessage.getTime()));
        String content = String.format(resourceTips, timeStr, firstParms);
        chatMessage.setMessageContent(content);
        return chatMessage;
    }

    /**
     * 获取 2coms 显示文字
     *
     * @param chatAccount
     * @param conversationId
     * @param firstParms
     * @param secondParams
     * @param resourceTips
     * @return
     * @throws MailChatException
     */
    public static ChatMessage create2ParmsTips(ChatAccount chatAccount, String conversationId,
            String firstParms, String secondParams, String resourceTips) throws MailChatException {
        // Overload with the same name that fills two values and adds no time.
        ChatMessage chatMessage =
                ChatHelper.createTipsMessage(chatAccount.getEmail(), conversationId, null);
        String content = String.format(resourceTips, firstParms, secondParams);
        chatMessage.setMessageContent(content);
        return chatMessage;
    }

    /**
     * Fills a single value into the pattern.
     */
    public static ChatMessage create1ParmsTips(ChatAccount chatAccount, String conversationId,
            String firstParms, String resourceTips) throws MailChatException {
        ChatMessage chatMessage =
                ChatHelper.createTipsMessage(chatAccount.getEmail(), conversationId, null);
        String content = String.format(resourceTips, firstParms);
        chatMessage.setMessageContent(content);
        return chatMessage;
    }

    /**
     * Uses the given text unchanged as the tips content.
     */
    public static ChatMessage createParmsTips(ChatAccount chatAccount, String conversationId,
            String resourceTips) throws MailChatException {
        ChatMessage chatMessage =
                ChatHelper.createTipsMessage(chatAccount.getEmail(), conversationId, resourceTips);
        return chatMessage;
    }

    /**
     * 根据附件的大小返回 Type 类型
     *
     * @param size
     * @return
     */
    public static ChatFileTypeEnum getAttachmentType(long size) {
        // Sizes up to 20 MiB (20,971,520 bytes) are small, up to 500 MiB middle, up to 2 GiB big,
        // and anything larger huge; a 30 MiB file is MIDDLE_FILE. These four branches cover every
        // long value.
        ChatFileTypeEnum chatFileTypeEnum = ChatFileTypeEnum.AVATAR;
        if (size <= 20 * 1024 * 1024) {
            chatFileTypeEnum = ChatFileTypeEnum.SMALL_FILE;
        } else if (size <= 500 * 1024 * 1024) {
            chatFileTypeEnum = ChatFileTypeEnum.MIDDLE_FILE;
        } else if (size <= 2048L * 1024 * 1024) {
            chatFileTypeEnum = ChatFileTypeEnum.BIG_FILE;
        } else if (size > 2048L * 1024 * 1024) {
            chatFileTypeEnum = ChatFileTypeEnum.HUGE_FILE;
        }

        return chatFileTypeEnum;
    }

    /**
     * Derives the upload key from the attachment's type and MD5: files give "<size class>/<md5>"
     * with the class from getAttachmentType, images give "image/<md5>", and other types give null.
     */
    public static String getOssObjectKey(File file, ChatAttachmentMsg attachmentMsg) {
        String ossObjectKey = null;
        ChatMessageTypeEnum chatMessageTypeEnum = attachmentMsg.getChatMessageTypeEnum();
        switch (chatMessageTypeEnum) {
            case FILE:
                long fileLength = file.length();
                ChatFileTypeEnum chatFileTypeEnum = ChatHelper.getAttachmentType(fileLength);
                String type = chatFileTypeEnum.getChatAttachmentType();// 类型
                String md5 = attachmentMsg.getAttachmentMd5(); // md5
                ossObjectKey = String.format("%s/%s", type, md5);
                break;
            case IMAGE:
                String mdf5 = attachmentMsg.getAttachmentMd5();
                ossObjectKey = String.format("image/%s", mdf5);
                break;
        }
        return ossObjectKey;
    }

    // 获取矫正的系统时间
    public static long getRealServerTime() {
        // Adds the stored local-to-server clock offset to the device clock, so timestamps stay
        // comparable across devices whose clocks differ.
        return System.currentTimeMillis() + GlobalPreferences.getLocalServerTimeDifference();
    }

    /**
     * Builds a system message asking to clear unread counts, carrying the account email, the clear
     * type and the peer whose conversation is cleared.
     */
    public static ChatMessage createCleanConversationSystemMsg(String email, CleanConversationUnreadTypeEnum
            cleanConversationUnreadTypeEnum, String cleanPeerId) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_SYSTEM_MSG);
        chatMessage.setMsgId(UUID.randomUUID().toString());
        chatMessage.setTime(getRealServerTime());

        SystemMsg systemMsg = new SystemMsg();
        systemMsg.setEmail(email);
        systemMsg.setChatSystemMessageEnum(ChatSystemMessageEnum.CLEAR_CHAT_UNREAD);
        systemMsg.setCleanConversationUnreadTypeEnum(cleanConversationUnreadTypeEnum);
        systemMsg.setCleanPeerId(cleanPeerId);
        chatMessage.setSystemMsg(systemMsg);

        return chatMessage;
    }

    /**
     * 判断账户是否帮助账户
     *
     * @param account
     * @return
     */
    public static boolean isHelperAccount(String account) {
        // Exact, case-sensitive comparison against the three fixed addresses.
        return account.equals("assistant@chat.example")
                || account.equals("feedback@chat.example")
                || account.equals("help@chat.example");
    }

    /**
     * 判断是否为特殊条目
     * @param chatTypeEnum
     * @return
     */
    public static boolean isSpecialItem(ChatTypeEnum chatTypeEnum){
        // Calling equals on the constants means a null chat type simply yields false.
        boolean isSpecialItem=false;
        if(ChatTypeEnum.CHAT_INVITE.equals(chatTypeEnum)||ChatTypeEnum.CHAT_FLYBY.equals(chatTypeEnum)){
            isSpecialItem=true;
        }
        return isSpecialItem;
    }
}

/*
 * Converts chat model objects to and from database rows: the parseValues methods build
 * ContentValues keyed by column name for inserts or updates, and the parseCursor methods read the
 * cursor's current row into a new model object. Enums are stored as their ordinal and most
 * booleans as 1 or 0, and the readers decode them by indexing values() and comparing with 1, so
 * both directions depend on each enum keeping its constant order. The conversation, message and
 * attachment builders skip null fields and some zero numbers, so a partly filled object overwrites
 * only the columns it sets, while the group and member builders write every field. Readers look
 * columns up by name, so the query must select each column a reader uses.
 */
package net.cynefen.ares.chat.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.util.Md5Utils;

public class ParseCursorHelper {

    //-------------------------------------------------Conversation----------------------------------------------

    public synchronized static ContentValues parseValuesUpdateChatConversation(Conversation cc) {
        // Null fields and a zero send time are left out so that an update keeps the stored value,
        // but the unread count and sticked time are put without any check and so are always
        // written.
        ContentValues values = new ContentValues();
        if (cc.getPeerId() != null) {
            values.put("f_peer_id", cc.getPeerId());
        }
        if (cc.getLastMsgContent() != null) {
            values.put("f_last_msg_send_content", cc.getLastMsgContent());
        }
        if (cc.getLastMsgSendTime() != 0) {
            values.put("f_last_msg_send_time", cc.getLastMsgSendTime());
        }
        if (cc.getLastMsgType() != null) {
            // Stored as the enum ordinal, so the third constant becomes 2 and
            // parseCursorChatConversation maps 2 back through values().
            values.put("f_last_msg_send_type", cc.getLastMsgType().ordinal());
        }
        if (cc.getLastMsgSenderName() != null) {
            values.put("f_last_msg_sender_name", cc.getLastMsgSenderName());
        }
        if (cc.getDraft() != null) {
            values.put("f_draft_content", cc.getDraft());
        }
        values.put("f_untreated_count", cc.getUnreadCount());
        if (cc.getSticked() != null) {
            // Booleans become 1 or 0; a null flag leaves the column untouched on update.
            values.put("f_is_sticked", cc.getSticked() ? 1 : 0);
        }
        values.put("f_sticked_time", cc.getStickedTime());
        if (cc.getVoiceAlert() != null) {
            values.put("f_is_message_voice_alert", cc.getVoiceAlert() ? 1 : 0);
        }
        if (cc.getNotificationBarAlert() != null) {
            values.put("f_is_notification_bar_alert", cc.getNotificationBarAlert() ? 1 : 0);
        }
        if (cc.getSendState() != null) {
            values.put("f_send_state", cc.getSendState().ordinal());
        }
        if (cc.getDeleteState() != null) {
            values.put("f_delete_state", cc.getDeleteState().ordinal());
        }
        if (cc.getChatType() != null) {
            values.put("f_chat_type", cc.getChatType().ordinal());
        }
        return values;
    }

    public synchronized static Conversation parseCursorChatConversation(Cursor c) {
        // Both synchronized methods here lock the class object, so a conversation write-map and a
        // conversation read never run at the same time.
        Conversation cc = new Conversation();
        cc.setId(c.getInt(c.getColumnIndex("_id")));
        cc.setPeerId(c.getString(c.getColumnIndex("f_peer_id")));
        cc.setLastMsgContent(c.getString(c.getColumnIndex("f_last_msg_send_content")));
        // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException, so
        // stored numbers must stay within the enum's current size.
        cc.setLastMsgType(ChatMessageTypeEnum.values()[c.getInt(c.getColumnIndex("f_last_msg_send_type"))]);
        cc.setLastMsgSendTime(c.getLong(c.getColumnIndex("f_last_msg_send_time")));
        cc.setLastMsgSenderName(c.getString(c.getColumnIndex("f_last_msg_sender_name")));
        cc.setDraft(c.getString(c.getColumnIndex("f_draft_content")));
        cc.setUnreadCount(c.getInt(c.getColumnIndex("f_untreated_count")));
        // Only exactly 1 reads as true; 0 or any other number gives false.
        cc.setSticked(c.getInt(c.getColumnIndex("f_is_sticked")) == 1);
        cc.setStickedTime(c.getLong(c.getColumnIndex("f_sticked_time")));
        cc.setVoiceAlert(c.getInt(c.getColumnIndex("f_is_message_voice_alert")) == 1);
        cc.setNotificationBarAlert(c.getInt(c.getColumnIndex("f_is_notification_bar_alert")) == 1);
        cc.setSendState(ChatSendStatusEnum.values()[c.getInt(c.getColumnIndex("f_send_state"))]);
        cc.setDeleteState(ChatStateEnum.values()[c.getInt(c.getColumnIndex("f_delete_state"))]);
        cc.setChatType(ChatTypeEnum.values()[c.getInt(c.getColumnIndex("f_chat_type"))]);
        return cc;
    }

    //-------------------------------------------------ChatMessage----------------------------------------------

    public static ContentValues parseValuesUpdateChatMessage(ChatMessage msg) {
        // Follows the same skip rules as the conversation builder, with time and sync id left out
        // when they are zero.
        ContentValues values = new ContentValues();
        if (null != msg.getMsgId()) {
            values.put("f_message_uid", msg.getMsgId());
        }
        if (null != msg.getConversationId()) {
            values.put("f_conversation_id", msg.getConversationId());
        }
        if (null != msg.getSender()) {
            values.put("f_from_email", msg.getSender());
        }
        if (null != msg.getReceiver()) {
            values.put("f_to_email", msg.getReceiver());
        }
        if (null != msg.getMessageContent()) {
            values.put("f_message_content", msg.getMessageContent());
        }
        if (0 != msg.getTime()) {
            values.put("f_time", msg.getTime());
        }
        // The attachment id comes from the nested attachment object and is written only when both
        // the object and its id are present.
        if (null != msg.getAttachment() && null != msg.getAttachment().getAttachmentId()) {
            values.put("f_attachment_id", msg.getAttachment().getAttachmentId());
        }
        if (null != msg.getMessageType()) {
            values.put("f_messagetype", msg.getMessageType().ordinal());
        }
        if (null != msg.getDelete()) {
            values.put("f_is_delete", msg.getDelete() ? 1 : 0);
        }
        if (null != msg.getMessageState()) {
            values.put("f_message_state", msg.getMessageState().ordinal());
        }
        if (null != msg.getRead()) {
            values.put("f_is_read", msg.getRead() ? 1 : 0);
        }
        if (null != msg.getDirect()) {
            values.put("f_direct", msg.getDirect().ordinal());
        }
        if (null != msg.isAcked()) {
            values.put("f_is_acked", msg.isAcked() ? 1 : 0);
        }
        if (null != msg.isDelivered()) {
            values.put("f_is_delivered", msg.isDelivered() ? 1 : 0);
        }
        if (null != msg.getFromSameAccount()) {
            values.put("f_is_from_same_account", msg.getFromSameAccount());
        }
        if (0 != msg.getSyncId()) {
            values.put("f_sync_id", msg.getSyncId());
        }
        if (null != msg.getRecall()) {
            values.put("f_is_recall", msg.getRecall());
        }
        if (null != msg.getMsgIncomplete()) {
            values.put("f_is_incomplete", msg.getMsgIncomplete() ? 1 : 0);
        }
        return values;
    }

    public synchronized static ChatMessage parseCursorChatMessage(Cursor c) {
        // Rebuilds a message from one row; the attachment is carried only as its id from
        // f_attachment_id, not as a loaded attachment object.
        ChatMessage msg = new ChatMessage();
        msg.setId(c.getInt(c.getColumnIndex("_id")));
        msg.setMsgId(c.getString(c.getColumnIndex("f_message_uid")));
        msg.setConversationId(c.getString(c.getColumnIndex("f_conversation_id")));
        msg.setReceiver(c.getString(c.getColumnIndex("f_to_email")));
        msg.setSender(c.getString(c.getColumnIndex("f_from_email")));
        msg.setMessageContent(c.getString(c.getColumnIndex("f_message_content")));
        msg.setTime(c.getLong(c.getColumnIndex("f_time")));
        msg.setMessageType(ChatMessageTypeEnum.values()[c.getInt(c.getColumnIndex("f_messagetype"))]);
        // getString returns null for a NULL column, so a row without a message state leaves the
        // field unset instead of decoding it as ordinal 0.
        if (null != c.getString(c.getColumnIndex("f_message_state"))) {
            msg.setMessageState(ChatSendStatusEnum.values()[c.getInt(c.getColumnIndex("f_message_state"))]);
        }
        msg.setDelete(c.getInt(c.getColumnIndex("f_is_delete")) == 1);
        msg.setRead(c.getInt(c.getColumnIndex("f_is_read")) == 1);
        // The direction ordinal is decoded unconditionally, so this column must hold a valid
        // ordinal on every row.
        msg.setDirect(ChatDirectEnum.values()[c.getInt(c.getColumnIndex("f_direct"))]);
        msg.setAcked(c.getInt(c.getColumnIndex("f_is_acked")) == 1);
        msg.setDelivered(c.getInt(c.getColumnIndex("f_is_delivered")) == 1);
        msg.setAttachmentId(c.getString(c.getColumnIndex("f_attachment_id")));
        msg.setFromSameAccount(c.getInt(c.getColumnIndex("f_is_from_same_account")) == 1);
        msg.setSyncId(c.getLong(c.getColumnIndex("f_sync_id")));
        msg.setRecall(c.getInt(c.getColumnIndex("f_is_recall")) == 1);
        msg.setMsgIncomplete(c.getInt(c.getColumnIndex("f_is_incomplete")) == 1);
        return msg;
    }

    //-------------------------------------------------ChatAttachmentMsg----------------------------------------------

    public static ContentValues parseValuesUpdateChatAttachment(ChatAttachmentMsg attachment) {
        // A null attachment yields null rather than an empty map, so callers must check the result
        // before using it.
        ContentValues values = new ContentValues();
        if (attachment == null) {
            return null;
        }
        if (null != attachment.getAttachmentId()) {
            values.put("f_attachment_id", attachment.getAttachmentId());
        }
        if (null != attachment.getAttachmentName()) {
            values.put("f_attachment_name", attachment.getAttachmentName());
        }
        if (null != attachment.getAttachmentMd5()) {
            values.put("f_attachment_md5", attachment.getAttachmentMd5());
        }
        if (null != attachment.getAttachmentChecksum()) {
            values.put("f_attachment_checksum", attachment.getAttachmentChecksum());
        }
        if (null != attachment.getAttachmentLocalPath()) {
            values.put("f_attachment_localpath", attachment.getAttachmentLocalPath());
        }
        // Zero length, width, height and media seconds are skipped like nulls, so this builder
        // cannot set any of these columns back to 0.
        if (0 != attachment.getAttachmentLength()) {
            values.put("f_attachment_length", attachment.getAttachmentLength());
        }
        if (null != attachment.getAttachmentState()) {
            values.put("f_attachment_state", attachment.getAttachmentState().ordinal());
        }
        if (null != attachment.getChatMessageTypeEnum()) {
            values.put("f_attachment_type", attachment.getChatMessageTypeEnum().ordinal());
        }
        if (0 != attachment.getImageWidth()) {
            values.put("f_attachment_img_width", attachment.getImageWidth());
        }
        if (0 != attachment.getImageHeight()) {
            // The column name f_attachment_img_hight must match the one parseCursorChatAttachment
            // reads.
            values.put("f_attachment_img_hight", attachment.getImageHeight());
        }
        if (0 != attachment.getMediaSecond()) {
            values.put("f_attachment_voice_second", attachment.getMediaSecond());
        }
        if (null != attachment.getMediaReaded()) {
            values.put("f_attachment_is_voice_readed", attachment.getMediaReaded());
        }
        if (null != attachment.getMediaFormat()) {
            values.put("f_attachment_media_format", attachment.getMediaFormat());
        }
        if (null != attachment.getAttachmentOSSObjectKey()) {
            values.put("f_oss_object_key", attachment.getAttachmentOSSObjectKey());
        }
        return values;
    }

    public static ChatAttachmentMsg parseCursorChatAttachment(Cursor c) {
        // Reads every attachment column; the state and type ordinals must be within range of their
        // enums or the lookup throws.
        ChatAttachmentMsg attachment = new ChatAttachmentMsg();
        attachment.setId(c.getInt(c.getColumnIndex("_id")));
        attachment.setAttachmentId(c.getString(c.getColumnIndex("f_attachment_id")));
        attachment.setAttachmentName(c.getString(c.getColumnIndex("f_attachment_name")));
        attachment.setAttachmentMd5(c.getString(c.getColumnIndex("f_attachment_md5")));
        attachment.setAttachmentChecksum(c.getString(c.getColumnIndex("f_attachment_checksum")));
        attachment.setAttachmentLocalPath(c.getString(c.getColumnIndex("f_attachment_localpath")));
        attachment.setAttachmentLength(c.getLong(c.getColumnIndex("f_attachment_length")));
        attachment.setAttachmentState(ChatAttachmentStateEnum.values()[c.getInt(c.getColumnIndex("f_attachment_state"))]);
        attachment.setChatMessageTypeEnum(ChatMessageTypeEnum.values()[c.getInt(c.getColumnIndex("f_attachment_type"))]);
        attachment.setImageWidth(c.getInt(c.getColumnIndex("f_attachment_img_width")));
        attachment.setImageHeight(c.getInt(c.getColumnIndex("f_attachment_img_hight")));
        attachment.setMediaSecond(c.getInt(c.getColumnIndex("f_attachment_voice_second")));
        attachment.setMediaReaded(c.getInt(c.getColumnIndex("f_attachment_is_voice_readed")) == 1);
        attachment.setMediaFormat(c.getString(c.getColumnIndex("f_attachment_media_format")));
        attachment.setAttachmentOSSObjectKey(c.getString(c.getColumnIndex("f_oss_object_key")));
        return attachment;
    }

    //-------------------------------------------------GroupMember----------------------------------------------

    public static ContentValues parseValuesMember(GroupMember member) {
        ContentValues values = new ContentValues();
        // The member uid is the MD5 of the email, so the same email always gives the same uid, and
        // relation rows built by parseValuesGroupMemberRelation link on this value.
        values.put("f_member_uid", Md5Utils.getMd5(member.getEmail()));
        values.put("f_email", member.getEmail());
        values.put("f_nick_name", member.getName());
        values.put("f_avatar", member.getAvatar());

        return values;
    }

    /**
     * The admin flag is stored as the given int, while the invite flag is mapped from boolean to 1
     * or 0; parseCursorGroupMembers treats only 1 as true for both.
     */
    public static ContentValues parseValuesGroupMemberRelation(String groupUid, String memberUid, int isAdmin, boolean isInvite) {
        ContentValues values = new ContentValues();
        values.put("f_group_uid", groupUid);
        values.put("f_member_uid", memberUid);
        values.put("f_is_admin", isAdmin);
        values.put("f_is_invite_member", isInvite ? 1 : 0);
        return values;
    }

    public static Group parseCursorGroup(Cursor c) {
        // Rename and state stay raw ints, unlike the enum-backed fields elsewhere, so no ordinal
        // lookup can fail here.
        Group group = new Group();
        group.setId(c.getInt(c.getColumnIndex("_id")));
        group.setGid(c.getString(c.getColumnIndex("f_group_uid")));
        group.setRename(c.getInt(c.getColumnIndex("f_rename")));
        group.setName(c.getString(c.getColumnIndex("f_name")));
        group.setAvatar(c.getString(c.getColumnIndex("f_avatar")));
        group.setState(c.getInt(c.getColumnIndex("f_group_state")));
        group.setCreator(c.getString(c.getColumnIndex("f_create")));
        group.setCreatetime(c.getLong(c.getColumnIndex("f_create_time")));
        group.setNoticeContent(c.getString(c.getColumnIndex("f_group_notice_content")));
        group.setNoticeEmail(c.getString(c.getColumnIndex("f_group_notice_sender_email")));
        group.setNoticeTime(c.getLong(c.getColumnIndex("f_group_notice_create_time")));
        return group;
    }

    public static ContentValues parseValuesGroup(Group group) {
        // Every field is put, nulls included, so an update with this map replaces all group
        // columns rather than only the set ones.
        ContentValues values = new ContentValues();
        values.put("f_group_uid", group.getGid());
        values.put("f_rename", group.getRename());
        values.put("f_name", group.getName());
        values.put("f_avatar", group.getAvatar());
        values.put("f_group_state", group.getState());
        values.put("f_create", group.getCreator());
        values.put("f_create_time", group.getCreatetime());
        values.put("f_group_notice_content", group.getNoticeContent());
        values.put("f_group_notice_sender_email", group.getNoticeEmail());
        values.put("f_group_notice_create_time", group.getNoticeTime());
        return values;
    }

    public static GroupMember parseCursorGroupMembers(Cursor c) {
        // Reads member columns together with f_is_admin and f_is_invite_member, so the cursor must
        // come from a query that returns member and relation columns in one row; the _id column is
        // not read.
        GroupMember member = new GroupMember();
        member.setUid(c.getString(c.getColumnIndex("f_member_uid")));
        member.setEmail(c.getString(c.getColumnIndex("f_email")));
        member.setName(c.getString(c.getColumnIndex("f_nick_name")));
        member.setAvatar(c.getString(c.getColumnIndex("f_avatar")));
        member.setAdmin(c.getInt(c.getColumnIndex("f_is_admin")) == 1 ? true : false);
        member.setInvite(c.getInt(c.getColumnIndex("f_is_invite_member")) == 1 ? true : false);
        return member;
    }
}

/*
 * Turns incoming chat JSON into ChatMessage objects. parseMessage reads the outer envelope: id,
 * timestamp, server type and the body in "b". It then hands that body string to one of three
 * private parsers, for a chat, group-command or system message, and each fills a sub-object on the
 * same ChatMessage. Integer codes become enum constants by array index through enumAt, which
 * throws JSONException when the index is out of range. parseMessage catches that exception, so bad
 * input yields a partly filled message rather than an exception. parseOA2Dmessage builds an OA
 * notice message on its own, apart from that path.
 */
package net.cynefen.ares.chat.api;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatCardMsg;
import net.cynefen.ares.chat.model.ChatFaceMsg;
import net.cynefen.ares.chat.model.ChatLocationMsg;
import net.cynefen.ares.chat.model.ChatMailMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.ChatOaMsg;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.GroupCmdMsg;
import net.cynefen.ares.chat.model.SystemMsg;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSystemMessageEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ClentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ClientTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.model.chatenum.OaTypeEnum;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IMJsonParser {

    /**
     * Every returned message is marked received and successful, whatever happens later. Fields are
     * filled in order, so a JSONException partway through leaves the earlier fields set and the
     * later ones at their defaults; callers always get a non-null message.
     */
    public static ChatMessage parseMessage(JSONObject msgJson){
        ChatMessage msg = new ChatMessage();
        try {
            msg.setDirect(ChatDirectEnum.RECEIVE);
            msg.setMessageState(ChatSendStatusEnum.SUCCESS);
            // isNull is true both for a missing key and for JSON null, so either case gets a
            // random UUID and every message ends up with an id.
            if(!msgJson.isNull(JsonConstants.CHAT_MSG_ID)){
                msg.setMsgId(msgJson.optString(JsonConstants.CHAT_MSG_ID));
            }else{
                msg.setMsgId(UUID.randomUUID().toString());
            }
            // optLong yields 0 when "ts" is absent or not numeric.
            msg.setTime(msgJson.optLong(JsonConstants.CHAT_TIMESTAMP));
            // With no body only direction, state, id and time are set, and the server type stays
            // unset.
            if(msgJson.isNull(JsonConstants.CHAT_BODY)){
                MLog.e(">>>Chat Message body 'm' is null");
                return msg;
            }
            // optString also returns a nested object as its JSON text, so the body may arrive
            // either as an embedded object or as a JSON-encoded string; both are reparsed below.
            String data = msgJson.optString(JsonConstants.CHAT_BODY);
            // Only the value 1 marks the message incomplete; 0, a missing key or any other number
            // reads as complete.
            msg.setMsgIncomplete(msgJson.optInt(JsonConstants.CHAT_INCOMPLETE,0)==1);
            // enumAt throws before the setter runs, so an unknown type leaves chatTypeServerEnum
            // unset and the switch below never sees null.
            ChatTypeServerEnum chatTypeServerEnum = enumAt(ChatTypeServerEnum.values(), msgJson.optInt(JsonConstants.CHAT_TYPE));
            msg.setChatTypeServerEnum(chatTypeServerEnum);
            // Any server type without a case here keeps its body unparsed; only the envelope
            // fields are stored.
            switch (chatTypeServerEnum){
                case CHAT_MSG:
                    parseChatBody(data,msg);
                    break;
                case CHAT_GROUP_CMD_MSG:
                    parseGroupCmdBody(data,msg);
                    break;
                case CHAT_SYSTEM_MSG:
                    parseSystemBody(data,msg);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Maps a wire integer to the enum constant at that position in values(), so wire codes must
     * match declaration order. For example, with three constants, index 2 returns the last one and
     * index 3 or -1 throws. Throwing JSONException lets callers handle a bad code the same way as
     * malformed JSON.
     */
    private static <T> T enumAt(T[] values, int index) throws JSONException {
        if (index < 0 || index >= values.length) {
            throw new JSONException("Unknown enum index: " + index);
        }
        return values[index];
    }

    private static void parseSystemBody(String data,ChatMessage msg) throws JSONException {
        // The "t" key here is the system message type inside the decoded body, not the envelope's
        // "t" read by parseMessage.
        JSONObject msgJson = new JSONObject(data);
        int typeValue = msgJson.optInt(JsonConstants.SYSTEM_MESSAGE_TYPE);
        ChatSystemMessageEnum systemMessageEnum = enumAt(ChatSystemMessageEnum.values(), typeValue);
        SystemMsg systemMsg = new SystemMsg();
        systemMsg.setChatSystemMessageEnum(systemMessageEnum);
        String messageBody = msgJson.optString(JsonConstants.CHAT_MESSAGE_BOODY);
        // The payload under "p" is itself JSON; if it is missing, optString gives an empty string,
        // this constructor throws, and no SystemMsg is attached to the message.
        JSONObject bodyJson = new JSONObject(messageBody);
        // Email is read for every system type, before the type-specific fields.
        systemMsg.setEmail(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_EMAIL));
        switch (systemMessageEnum){
            case MAIL_VALIDATION:
                systemMsg.setState(bodyJson.optInt(JsonConstants.SYSTEM_MESSAGE_STATE)==1);
                systemMsg.setErrMsg(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_ERROR));
                break;
            case CLIENT_STATE:
                // Both enum lookups below can throw; if either does, setClient is never reached
                // and the whole SystemMsg is dropped.
                Client client = new Client();
                client.setMqttClientId(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_MQTT_CLIENT_ID));
                client.setClientTypeEnum(enumAt(ClientTypeEnum.values(), bodyJson.optInt(JsonConstants.SYSTEM_MESSAGE_CLIENT_TYPE)));
                client.setClientId(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_CLIENT_ID));
                client.setClientName(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_CLIENT_NAME));
                client.setClientIP(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_CLENT_IP));
                client.setClentStateEnum(enumAt(ClentStateEnum.values(), bodyJson.optInt(JsonConstants.SYSTEM_MESSAGE_CLENT_STATE)));
                systemMsg.setClient(client);
                break;
            case CLEAR_CHAT_UNREAD:
                systemMsg.setCleanConversationUnreadTypeEnum(CleanConversationUnreadTypeEnum.valueOf(bodyJson.optInt(JsonConstants.SYSTEM_MESSAGE_CLEAN_UNREAD_TYPE)));
                systemMsg.setCleanPeerId(bodyJson.optString(JsonConstants.SYSTEM_MESSAGE_CLEAN_PEER_ID));
                break;
        }
        // Attached only after every field parsed without an exception.
        msg.setSystemMsg(systemMsg);
    }

    private static void parseGroupCmdBody(String data,ChatMessage msg) throws JSONException {
        // All group command fields come from this single object; missing string keys become empty
        // strings via optString.
        JSONObject msgJson = new JSONObject(data);
        GroupCmdMsg cmdMsg = new GroupCmdMsg();
        // An out-of-range command code throws here, so the rest of the command is not read and no
        // GroupCmdMsg is attached.
        cmdMsg.setGroupCmdEnum(enumAt(GroupCmdEnum.values(), msgJson.optInt(JsonConstants.GROUP_CMD_TYPE)));
        cmdMsg.setNoticeContent(msgJson.optString(JsonConstants.GROUP_NOTICE_CONTENT));
        cmdMsg.setNoticeEmail(msgJson.optString(JsonConstants.GROUP_CMD_SENDER));
        cmdMsg.setCmdSender(msgJson.optString(JsonConstants.GROUP_CMD_SENDER));
        cmdMsg.setCmdReceiver(msgJson.optString(JsonConstants.GROUP_CMD_RECEIVER));
        cmdMsg.setGid(msgJson.optString(JsonConstants.GROUP_ID));
        cmdMsg.setGroupName(msgJson.optString(JsonConstants.GROUP_NAME));
        msg.setGroupCmdMsg(cmdMsg);
    }

    /**
     * Fills sender, receiver, message type and chat type from the decoded body, then parses the
     * type-specific payload under "p". The payload object's key meanings depend on the message
     * type; for example "d" is image data for SOUND and FACE but duration for VIDEO.
     */
    private static void parseChatBody(String data,ChatMessage msg) throws JSONException{
        JSONObject msgJson = new JSONObject(data);
        String sender = msgJson.optString(JsonConstants.CHAT_SENDER);
        String receiver = msgJson.optString(JsonConstants.CHAT_RECEIVER);
        // Set before any check that can fail, so these survive a later exception or a missing
        // payload.
        msg.setSender(sender);
        msg.setReceiver(receiver);
        int type = msgJson.optInt(JsonConstants.MESSAGE_TYPE);
        // unknown message types fall back to the first type
        if(type>=0 && type<=ChatMessageTypeEnum.values().length-1){
            msg.setMessageType(ChatMessageTypeEnum.values()[type]);
        }else{
            msg.setMessageType(ChatMessageTypeEnum.values()[0]);
        }
        // Unlike the message type above, an unknown chat type has no fallback and throws, which
        // ends parsing of this body.
        msg.setChatType(enumAt(ChatTypeEnum.values(), msgJson.optInt(JsonConstants.CHAT_TO_MSG_TYPE)));
        // Freshly received messages start unacknowledged.
        msg.setAcked(false);
        // With no payload the message keeps its header fields but gets no content or attachment.
        if(msgJson.isNull(JsonConstants.CHAT_MESSAGE_BOODY)){
            MLog.e(">>>chat Message body 'p' is null");
            return;
        }
        String messageBody = msgJson.optString(JsonConstants.CHAT_MESSAGE_BOODY);

        JSONObject bodyJson = new JSONObject(messageBody);
        ChatAttachmentMsg attachment = null;
        // Each attachment case creates a new random id and stores it on both the attachment and
        // the message, which is how the two are linked.
        switch (msg.getMessageType()){
            case TEXT:
            case NOTICE:
                msg.setMessageContent(bodyJson.optString(JsonConstants.MESSAGE_TEXT));
                break;
            case FILE:
                attachment = new ChatAttachmentMsg();
                String attachId = java.util.UUID.randomUUID().toString();
                attachment.setAttachmentId(attachId);
                attachment.setAttachmentName(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_NAME));
                attachment.setAttachmentLength(bodyJson.optLong(JsonConstants.MESSAGE_ATTACHMENT_SIZE));
                attachment.setAttachmentChecksum(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_HASH));
                // Downloadable attachments start as NO_DOWNLOAD; only the URL is known at this
                // point.
                attachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                attachment.setAttachmentRemoteUrl(""+bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                // The same "url" value serves as both the remote URL and the object key.
                attachment.setAttachmentOSSObjectKey(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                attachment.setChatMessageTypeEnum(ChatMessageTypeEnum.FILE);
                msg.setAttachment(attachment);
                msg.setAttachmentId(attachId);
                break;
            case IMAGE:
                attachment = new ChatAttachmentMsg();
                String idAttach = java.util.UUID.randomUUID().toString();
                attachment.setAttachmentId(idAttach);
                attachment.setAttachmentName(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_NAME));
                attachment.setAttachmentLength(bodyJson.optLong(JsonConstants.MESSAGE_ATTACHMENT_SIZE));
                attachment.setAttachmentChecksum(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_HASH));
                attachment.setImageWidth(bodyJson.optInt(JsonConstants.MESSAGE_ATTACHMENT_IMAGE_WIDTH));
                attachment.setImageHeight(bodyJson.optInt(JsonConstants.MESSAGE_ATTACHMENT_IMAGE_HIGHT));
                attachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                attachment.setAttachmentRemoteUrl(""+bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                attachment.setAttachmentOSSObjectKey(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                attachment.setChatMessageTypeEnum(ChatMessageTypeEnum.IMAGE);
                msg.setAttachment(attachment);
                msg.setAttachmentId(idAttach);
                break;
            // Sound clips carry their audio inline as Base64 under "d" instead of a URL; flag 0 is
            // Base64.DEFAULT.
            case SOUND:
                attachment = new ChatAttachmentMsg();
                String attachId1 = java.util.UUID.randomUUID().toString();
                attachment.setAttachmentId(attachId1);
                attachment.setAttachmentName(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_NAME));
                attachment.setAttachmentLength(bodyJson.optLong(JsonConstants.MESSAGE_ATTACHMENT_SIZE));
                attachment.setMediaSecond(bodyJson.optInt(JsonConstants.MESSAGE_ATTACHMENT_SHOUND_SECOND));
                attachment.setFileByteArray(Base64.decode(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_DATA),0));
                attachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                // New voice messages start unplayed.
                attachment.setMediaReaded(false);
                attachment.setChatMessageTypeEnum(ChatMessageTypeEnum.SOUND);
                msg.setAttachment(attachment);
                msg.setAttachmentId(attachId1);
                break;
            // For video, "d" is the duration and "f" the format, unlike the sound case where "d"
            // is data.
            case VIDEO:
                attachment = new ChatAttachmentMsg();
                String attachId2 = java.util.UUID.randomUUID().toString();
                attachment.setAttachmentId(attachId2);
                attachment.setAttachmentName(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_NAME));
                attachment.setMediaFormat(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_VIDEO_FORMAT));
                attachment.setMediaSecond(bodyJson.optInt(JsonConstants.MESSAGE_ATTACHMENT_VIDEO_DURATION));
                attachment.setAttachmentLength(bodyJson.optLong(JsonConstants.MESSAGE_ATTACHMENT_SIZE));
                attachment.setAttachmentChecksum(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_HASH));
                attachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                attachment.setAttachmentRemoteUrl(""+bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                attachment.setAttachmentOSSObjectKey(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_URL));
                msg.setAttachment(attachment);
                msg.setAttachmentId(attachId2);
                break;
            case LOCATION:
                ChatLocationMsg locationMsg = new ChatLocationMsg();
                // Coordinates are read as doubles so fractional degrees are kept; missing values read as 0.
                locationMsg.setLat(bodyJson.optDouble(JsonConstants.MESSAGE_LOCATION_LAT, 0));
                locationMsg.setLon(bodyJson.optDouble(JsonConstants.MESSAGE_LOCATION_LON, 0));
                locationMsg.setDisc(bodyJson.optString(JsonConstants.MESSAGE_LOCATION_DESC));
                msg.setLocation(locationMsg);
                break;
            case CARD:
                ChatCardMsg cardMsg = new ChatCardMsg();
                cardMsg.setName(bodyJson.optString(JsonConstants.MESSAGE_CARD_NAME));
                cardMsg.setDepartment(bodyJson.optString(JsonConstants.MESSAGE_CARD_DEPARTMENT));
                cardMsg.setPosition(bodyJson.optString(JsonConstants.MESSAGE_CARD_POSITION));
                cardMsg.setAvatar(bodyJson.optString(JsonConstants.MESSAGE_CARD_URL));
                cardMsg.setEmail(bodyJson.optString(JsonConstants.MESSAGE_CARD_EMAIL));
                cardMsg.setPhone(bodyJson.optString(JsonConstants.MESSAGE_CARD_PHONE));
                msg.setChatCardMsg(cardMsg);
                break;
            // Face messages carry an index plus inline Base64 bytes under "d".
            case FACE:
                ChatFaceMsg faceMsg = new ChatFaceMsg();
                faceMsg.setIndex(bodyJson.optInt(JsonConstants.MESSAGE_FACE_INDEX));
                faceMsg.setFaceByteArray(Base64.decode(bodyJson.optString(JsonConstants.MESSAGE_ATTACHMENT_DATA),0));
                msg.setChatFaceMsg(faceMsg);
                break;
            case MAIL:
                ChatMailMsg mailMsg = new ChatMailMsg();
                mailMsg.setTitle(bodyJson.optString(JsonConstants.MESSAGE_MAIL_TITLE));
                // "from" is optional; when absent, the mail keeps no sender email or name. When
                // present, it is parsed as its own JSON object.
                if(!bodyJson.isNull(JsonConstants.MESSAGE_MAIL_FROM)){
                    JSONObject mailfrom = new JSONObject(bodyJson.optString(JsonConstants.MESSAGE_MAIL_FROM));
                    mailMsg.setEmail(mailfrom.optString(JsonConstants.MESSAGE_MAIL_FROM_EMAIL));
                    mailMsg.setName(mailfrom.optString(JsonConstants.MESSAGE_MAIL_FROM_NAME));
                }
                mailMsg.setMid(bodyJson.optString(JsonConstants.MESSAGE_MAIL_MID));
                mailMsg.setUid(bodyJson.optString(JsonConstants.MESSAGE_MAIL_UID));
                mailMsg.setPath(bodyJson.optString(JsonConstants.MESSAGE_MAIL_PATH));
                mailMsg.setDesc(bodyJson.optString(JsonConstants.MESSAGE_MAIL_DESC));
                msg.setMailMessage(mailMsg);
                break;
            // Tips use the same "c" key as text messages and also land in messageContent.
            case TIPS:
                msg.setMessageContent(bodyJson.optString(JsonConstants.TIPS_TEXT));
                break;
            // A repeal message marks this message for deletion and names, in "rid", the id of the
            // message it withdraws.
            case REPEAL:
                msg.setDelete(true);
                msg.setRepealId(bodyJson.optString(JsonConstants.REPEAL_MSG_ID));
                break;
        }
    }

    /**
     * Builds a display-ready OA message from a push payload. The conversation and sender are both
     * "OA" and the receiver is the given account. The id is always a new random UUID, and
     * direction, state and time are not set here. The context is needed only to load the localized
     * type label.
     */
    public static ChatMessage parseOA2Dmessage(Context context,JSONObject msgJson,String account) {
        ChatMessage msg = new ChatMessage();
        ChatOaMsg oaMsg = new ChatOaMsg();
        msg.setMsgId(UUID.randomUUID().toString());
        msg.setConversationId("OA");
        msg.setSender("OA");
        msg.setReceiver(account);

        oaMsg.setOAEventId(msgJson.optString(JsonConstants.OA_EVENT_ID));
        oaMsg.setOATitle(msgJson.optString(JsonConstants.PUSH_OA_TITLE));
        String sponsor = msgJson.optString(JsonConstants.OA_SPONSOR);
        oaMsg.setOASponsor(sponsor);
        // Only used in the display text below.
        String sponsorName = StringUtils.getInfoNickName(sponsor);
        int oaType = msgJson.optInt(JsonConstants.PUSH_OA_TYPE);
        String showMsg = "";
        // A type outside the enum range leaves the OA type unset and the content as an empty
        // string; in-range types other than the two below also give empty content.
        if(oaType >= 0 && oaType < OaTypeEnum.values().length){
            oaMsg.setOATypeEnum(OaTypeEnum.values()[oaType]);
            switch (oaMsg.getOATypeEnum()){
                case OA_NEW_TRANS:
                    // Produces text of the form "[label]name:title", where the label is the
                    // localized type name; for example sponsor name A and title B give
                    // "[label]A:B".
                    showMsg = "[" + context.getString(R.string.oa_trans) + "]" + sponsorName + ":" + msgJson.optString(JsonConstants.PUSH_OA_TITLE);
                    break;
                case OA_ANNOUNCE:
                    showMsg = "[" + context.getString(R.string.oa_announce) + "]" + sponsorName + ":" + msgJson.optString(JsonConstants.PUSH_OA_TITLE);
                    break;
            }
        }
        oaMsg.setURL(msgJson.optString(JsonConstants.OA_URL));
        msg.setChatOaMsg(oaMsg);
        msg.setMessageContent(showMsg);
        return msg;
    }
}

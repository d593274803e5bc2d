/*
 * Builds the outgoing JSON envelopes for chat messages, group commands and system messages. Every
 * envelope starts from createMsgTopBody, which holds the server category, message id and
 * timestamp, and nests a kind-specific body under "b". Enum values are written as ordinals, so the
 * order of enum constants fixes the wire codes. If a JSONException occurs, each builder prints the
 * stack trace and returns the partly built top object, or null if the top body itself failed.
 */
package net.cynefen.ares.chat.api;

import android.util.Base64;

import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatCardMsg;
import net.cynefen.ares.chat.model.ChatFaceMsg;
import net.cynefen.ares.chat.model.ChatHelpMsg;
import net.cynefen.ares.chat.model.ChatLocationMsg;
import net.cynefen.ares.chat.model.ChatMailMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.GroupCmdMsg;
import net.cynefen.ares.chat.model.SystemMsg;
import net.cynefen.ares.chat.model.chatenum.ChatSystemMessageEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.framework.log.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IMJsonCreater {

	// 消息头部：消息分类、消息ID、时间戳
	private static JSONObject createMsgTopBody(ChatMessage chatMessage) throws JSONException{
		// The message object is modified here: single and group chats with no server category get
		// CHAT_MSG. Any other message must already carry a category, because its ordinal is read
		// next.
		JSONObject jsonObject = new JSONObject();;
		if(chatMessage.getChatTypeServerEnum() == null && chatMessage.getChatType()!=null && (chatMessage.getChatType() == ChatTypeEnum.CHAT_SINGLE || chatMessage.getChatType()==ChatTypeEnum.CHAT_GROUP)){
			chatMessage.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_MSG);
		}
		jsonObject.put("t",chatMessage.getChatTypeServerEnum().ordinal());
		jsonObject.put("mid",chatMessage.getMsgId());
		jsonObject.put("ts",chatMessage.getTime());
		return jsonObject;
	}
	
	// 公共部分：消息类型、发送方、接收方、频道类型
	private static JSONObject createMsgPublicBody(ChatMessage chatMessage) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		// The common chat header holds the message-type ordinal "t", sender "f", receiver "to" and
		// chat-type ordinal "tt".
		jsonObject.put("t",chatMessage.getMessageType().ordinal());
		jsonObject.put("f",chatMessage.getSender());
		jsonObject.put("to",chatMessage.getReceiver());
		jsonObject.put("tt",chatMessage.getChatType().ordinal());
		return jsonObject;
	}
	
	public static JSONObject createChatMessage(ChatMessage chatMessage){
		JSONObject jsonObject = null;
		try {
			jsonObject = createMsgTopBody(chatMessage);
			JSONObject jsonObject2 = createMsgPublicBody(chatMessage);
			JSONObject jsonObjectHou = new JSONObject();
			// The payload is chosen by message type. UNKNOWN only logs, so it still sends an empty
			// "p".
			switch (chatMessage.getMessageType()) {
			case UNKNOWN:
				MLog.e("qxian", ">>>未知的消息格式");
				break;
			case TEXT:
				jsonObjectHou.put("c", chatMessage.getMessageContent());
				break;
			case IMAGE:
				ChatAttachmentMsg attachmentMessage = chatMessage.getAttachment();
				jsonObjectHou.put("n", attachmentMessage.getAttachmentName());//图片名称
				jsonObjectHou.put("s", attachmentMessage.getAttachmentLength());//图片大小
				jsonObjectHou.put("w", attachmentMessage.getImageWidth());//图片宽
				jsonObjectHou.put("h", attachmentMessage.getImageHeight());//图片高
				jsonObjectHou.put("hash", attachmentMessage.getAttachmentChecksum());//图片校验值
				//has objectKey ,don't has data
				jsonObjectHou.put("url", attachmentMessage.getAttachmentOSSObjectKey());//objectKey
				break;
			case SOUND:
				ChatAttachmentMsg soundMessage = chatMessage.getAttachment();
				jsonObjectHou.put("sec", soundMessage.getMediaSecond());//语音时长
				jsonObjectHou.put("s", soundMessage.getAttachmentLength());//语音文件大小
				// Unlike image, file and video, which send only the object key, sound sends the
				// whole file inline. With Base64.DEFAULT, the encoded text contains line breaks.
				jsonObjectHou.put("d", Base64.encodeToString(soundMessage.getFileByteArray(), Base64.DEFAULT));//语音文件内容（base64）
				break;
			case FILE:
				ChatAttachmentMsg fileMessage = chatMessage.getAttachment();
				jsonObjectHou.put("n", fileMessage.getAttachmentName());//文件名称
				jsonObjectHou.put("s", fileMessage.getAttachmentLength());//文件大小
				jsonObjectHou.put("hash", fileMessage.getAttachmentChecksum());//文件校验值
				//has objectKey ,don't has data
				jsonObjectHou.put("url", fileMessage.getAttachmentOSSObjectKey());//objectKey
				break;
			case VIDEO:
				ChatAttachmentMsg videoMessage = chatMessage.getAttachment();
				jsonObjectHou.put("n", videoMessage.getAttachmentName());//文件名称
				jsonObjectHou.put("f", videoMessage.getMediaFormat());//视频格式
				// Keys are scoped per message type: here "d" is a duration, while for sound, face
				// and card it holds other data. A receiver must therefore decode by the "t" code.
				jsonObjectHou.put("d", videoMessage.getMediaSecond());//视频时长
				jsonObjectHou.put("s", videoMessage.getAttachmentLength());//文件大小
				jsonObjectHou.put("hash", videoMessage.getAttachmentChecksum());//文件校验值
				//has objectKey ,don't has data
				jsonObjectHou.put("url", videoMessage.getAttachmentOSSObjectKey());//objectKey
				break;
			case LOCATION:
				ChatLocationMsg chatLocationMsg = chatMessage.getLocation();
				jsonObjectHou.put("lat", chatLocationMsg.getLat());//纬度
				jsonObjectHou.put("lon", chatLocationMsg.getLon());//经度
				jsonObjectHou.put("desc", chatLocationMsg.getDisc());//描述
				break;
			case FACE:
				ChatFaceMsg chatFaceMsg = chatMessage.getChatFaceMsg();
				jsonObjectHou.put("i", chatFaceMsg.getIndex());//表情索引
				// The face image travels inline as Base64 alongside its index.
				jsonObjectHou.put("d", Base64.encodeToString(chatFaceMsg.getFaceByteArray(), Base64.DEFAULT));
				break;
			case CARD:
				ChatCardMsg chatCardMsg = chatMessage.getChatCardMsg();
				jsonObjectHou.put("n", chatCardMsg.getName());//姓名
				jsonObjectHou.put("d", chatCardMsg.getDepartment());//部门
				jsonObjectHou.put("p", chatCardMsg.getPosition());//职位
				jsonObjectHou.put("url", chatCardMsg.getAvatar());//头像链接
				jsonObjectHou.put("m", chatCardMsg.getEmail());//邮箱地址
				jsonObjectHou.put("t", chatCardMsg.getPhone());//电话
				break;
			case MAIL:
				ChatMailMsg mailMessage = chatMessage.getMailMessage();
				JSONObject from = new JSONObject();
				from.put("m", mailMessage.getEmail());//发件人邮件地址
				from.put("n", mailMessage.getName());//发件人姓名
				jsonObjectHou.put("from", from);//字典（发件人信息）
				jsonObjectHou.put("title", mailMessage.getTitle());//邮件标题
				jsonObjectHou.put("mid", mailMessage.getMid());//邮件mid
				jsonObjectHou.put("uid", mailMessage.getUid());//邮件uid
				jsonObjectHou.put("path", mailMessage.getPath());//邮件文件夹路径
				jsonObjectHou.put("desc", mailMessage.getDesc());//摘要
				break;
			case TIPS:
				// TIPS has the same shape as TEXT and is told apart only by the message-type
				// ordinal.
				jsonObjectHou.put("c", chatMessage.getMessageContent());
				break;
			case HELLO:
				ChatHelpMsg chatHelpMsg = chatMessage.getChatHelpMsg();
				jsonObjectHou.put("m", chatHelpMsg.getLoginEmail());//邮箱账号
				jsonObjectHou.put("p", chatHelpMsg.getPlatForm());//平台
				jsonObjectHou.put("v", chatHelpMsg.getVersion());//版本号
				break;
			case REPEAL:
				jsonObjectHou.put("rid", chatMessage.getRepealId());//撤回消息的id
				break;
			default:
				break;
			}
			// Resulting shape: {t, mid, ts, b: {t, f, to, tt, p: {...}}}.
			jsonObject2.put("p", jsonObjectHou);
			jsonObject.put("b",jsonObject2);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * In a group command, "b" has no "p" layer, and its "t" is the command ordinal rather than a
	 * message type. "to" is written only when a receiver is set.
	 */
	public static JSONObject createGroupCmdMsg(ChatMessage chatMessage){
		JSONObject jsonObject = null;
		try {
			jsonObject = createMsgTopBody(chatMessage);
			JSONObject jsonObject2 = new JSONObject();
			GroupCmdMsg groupCmdMsg = chatMessage.getGroupCmdMsg();
			GroupCmdEnum groupCmdEnum = groupCmdMsg.getGroupCmdEnum();
			jsonObject2.put("t",groupCmdEnum.ordinal());
			jsonObject2.put("f", groupCmdMsg.getCmdSender());
			if (groupCmdMsg.getCmdReceiver() != null) {
				jsonObject2.put("to", groupCmdMsg.getCmdReceiver());
			}
			jsonObject2.put("gid",groupCmdMsg.getGid());
			
			switch (groupCmdEnum) {
			case CMD_JOIN_GROUP_INVITE:
				jsonObject2.put("n",groupCmdMsg.getGroupName());  //邀请入群时写入群名称
				break;
			case CMD_RENAME:    //修改群名称
				// CMD_RENAME falls through into default, which only breaks, so it ends the same
				// way as the invite case.
				jsonObject2.put("n", groupCmdMsg.getGroupName());
			default:
				break;
			}
			
			jsonObject.put("b",jsonObject2);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * A system message's body holds the system-message ordinal "t" and a payload "p", with no
	 * sender or receiver header. Cases not listed send an empty payload.
	 */
	public static JSONObject createSystemMsg(ChatMessage chatMessage){
		JSONObject jsonObject = null;
		try {
			jsonObject = createMsgTopBody(chatMessage);
			SystemMsg systemMsg = chatMessage.getSystemMsg();
			ChatSystemMessageEnum t = systemMsg.getChatSystemMessageEnum();
			JSONObject jsonObject2 = new JSONObject();
			JSONObject jsonObject3 = new JSONObject();
			switch (t) {
			case MAIL_VALIDATION:   //邮箱验证
				jsonObject2.put("m", systemMsg.getEmail());
				// The boolean state is sent as 1 or 0.
				jsonObject2.put("s", systemMsg.isState() ? 1 : 0);
				jsonObject2.put("e", systemMsg.getErrMsg());
				break;
			case CLIENT_STATE:
				Client client = systemMsg.getClient();
				jsonObject2.put("mid", client.getMqttClientId());
				jsonObject2.put("ct", client.getClientTypeEnum().ordinal());
				jsonObject2.put("cid", client.getClientId());
				jsonObject2.put("cn", client.getClientName());
				jsonObject2.put("cip", client.getClientIP());
				jsonObject2.put("cs", client.getClentStateEnum().ordinal());
				break;
			case CLEAR_CHAT_UNREAD:
				jsonObject2.put("m", systemMsg.getEmail());
				// This value comes from the enum's own code getter rather than its ordinal.
				jsonObject2.put("tt", systemMsg.getCleanConversationUnreadTypeEnum().getCleanConversationUnreadType());
				jsonObject2.put("to", systemMsg.getCleanPeerId());
				break;
			default:
				break;
			}
			jsonObject3.put("p", jsonObject2);
			jsonObject3.put("t", t.ordinal());
			jsonObject.put("b", jsonObject3);
			// Logs the complete envelope before it is returned.
			MLog.json("MQTT", ">>>"+t+">send msg::"+jsonObject.toString());
		} catch (JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}
	
}

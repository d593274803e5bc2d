/*
 * Converts server JSON responses into lists of chat models: conversations, groups and online
 * clients. Each public parser reads the entries under "data", builds one model per entry with
 * opt-getters so absent keys fall back to defaults, and returns the list. When a JSONException
 * interrupts a parser, it logs the stack trace and returns the entries already built. Integer
 * codes become enum constants by ordinal through enumAt, which throws for out-of-range codes, so
 * one bad code stops parsing of the remaining entries. Conversation parsing also asks the contact
 * manager for the last sender's display name.
 */
package net.cynefen.ares.chat.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ClientTypeEnum;
import net.cynefen.ares.framework.contact.BaseContactManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonParser {

	public static List<Conversation> parseRemoteConversationList(JSONObject response,ChatAccount chatAccount){
		List<Conversation> conversationList = new ArrayList<Conversation>();
		try{
			JSONArray data = response.optJSONArray("data");
			if (data!=null&&data.length()>0) {
				for (int i = 0; i < data.length(); i++) {
					JSONObject conversationJSONObject = data.getJSONObject(i);
					Conversation conversation  = new Conversation();
					conversation.setPeerId(conversationJSONObject.optString("peer_id"));
					conversation.setLastMsgContent(conversationJSONObject.optString("last_message"));
					// A missing "last_type" reads as 0 and maps to the first enum constant.
					conversation.setLastMsgType(enumAt(ChatMessageTypeEnum.values(), conversationJSONObject.optInt("last_type")));
					conversation.setLastMsgSendTime(conversationJSONObject.optLong("last_ts"));
					String sender = conversationJSONObject.optString("last_sender");
					// Messages sent by the account itself get an empty sender name. Any other
					// sender is resolved through the contact stored for that sender under this
					// account's email, including the empty string that a missing "last_sender"
					// yields.
					if(!chatAccount.getEmail().equals(sender)){
						String name = ChatHelper.getUserNickName(sender,
								BaseContactManager.getInstance().getContact(sender, chatAccount.getEmail()));
						conversation.setLastMsgSenderName(name);
					}else {
						conversation.setLastMsgSenderName("");
					}
					conversation.setUnreadCount(conversationJSONObject.optInt("unread"));
					conversation.setChatType(enumAt(ChatTypeEnum.values(), conversationJSONObject.optInt("chat_type")));
					conversation.setSendState(ChatSendStatusEnum.SUCCESS);
					conversation.setDeleteState(enumAt(ChatStateEnum.values(), conversationJSONObject.optInt("deleted")));
					// isNull is true for both an absent key and JSON null, so "remove" overrides
					// the state taken from "deleted" only when it carries a value.
					if (!conversationJSONObject.isNull("remove")) {
						conversation.setDeleteState(enumAt(ChatStateEnum.values(), conversationJSONObject.optInt("remove")));
					}
					if (!conversationJSONObject.isNull("top")) {
						// Only a "top" of exactly 1 marks the conversation as stuck, but "top_ts"
						// is still copied for any non-null "top".
						conversation.setSticked(conversationJSONObject.optInt("top",0)==1);
						conversation.setStickedTime(conversationJSONObject.optLong("top_ts"));
					}else {
						conversation.setSticked(false);
						conversation.setStickedTime(0L);
					}
					// Both alert flags are switched on for every parsed conversation, whatever the
					// server sent.
					conversation.setVoiceAlert(true);
					conversation.setNotificationBarAlert(true);
					conversationList.add(conversation);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return conversationList;
	}
	
	public static List<Group> parseRemoteGroupList(JSONObject jsonObject){
		List<Group> groupList = new ArrayList<Group>();
		try{
			JSONArray data = jsonObject.optJSONArray("data");
			if (data!=null&&data.length()>0) {
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					Group group = new Group();
					group.setGid(object.optString("gid"));
					group.setName(object.optString("name"));
					String avatar = object.optString("avatar");
					// optString renders a JSON null as the text "null", which is normalised to an
					// empty avatar here.
					if ("null".equals(avatar)) {
						avatar = "";
					}
					group.setAvatar(avatar);
					// Server times are in seconds and are scaled to milliseconds, e.g. 1700000000
					// becomes 1700000000000.
					group.setCreatetime(object.optLong("createtime")*1000);
					group.setCreator(object.optString("creator"));
					group.setRename(object.optInt("rename"));
					group.setState(object.optInt("remove"));
					group.setNoticeContent(object.optString("notice"));
					group.setNoticeEmail(object.optString("notice_email"));
					// The notice time is taken from the same "createtime" field, scaled the same
					// way.
					group.setNoticeTime(object.optLong("createtime")*1000);
					groupList.add(group);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return groupList;
	}
	
	/**
	 * Reads "data" as a flat array of client objects, converting the "ts" login time from seconds
	 * to milliseconds.
	 */
	public static List<Client> parseOnlineClient(JSONObject jsonObject){
		List<Client> clients = new ArrayList<Client>();
		try{
			JSONArray data = jsonObject.optJSONArray("data");
			if(data!=null&&data.length()>0){
				for(int i=0; i<data.length(); i++){
					JSONObject object = data.getJSONObject(i);
					Client client = new Client();
					client.setClientIP(object.optString("ip"));
					client.setClientTypeEnum(enumAt(ClientTypeEnum.values(), object.optInt("type")));
					client.setMqttClientId(object.optString("mid"));
					client.setClientId(object.optString("cid"));
					client.setLoginTime(object.optLong("ts")*1000);
					clients.add(client);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return clients;
	}

	public static List<Client> parseOnlineClients(JSONObject jsonObject){
		List<Client> clients = new ArrayList<Client>();
		try {
			// optString returns a nested object as its JSON text, so "data" may be either an
			// object or a string holding one. A missing "data" gives an empty string, whose parse
			// throws and leaves the list empty.
			JSONObject data = new JSONObject(jsonObject.optString("data"));
			Iterator<String> iterator = data.keys();
			while (iterator.hasNext()){
				String email = iterator.next();
				// "data" maps each email to an array of that user's clients, and every value must
				// be such an array. Each client built below is tagged with its key.
				JSONArray jsonArray = data.optJSONArray(email);
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject object = jsonArray.getJSONObject(i);
					Client client = new Client();
					client.setEmail(email);
					client.setClientIP(object.optString("ip"));
					client.setClientTypeEnum(enumAt(ClientTypeEnum.values(), object.optInt("type")));
					client.setMqttClientId(object.optString("mid"));
					client.setClientId(object.optString("cid"));
					client.setLoginTime(object.optLong("ts")*1000);
					clients.add(client);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return clients;
	}

	/**
	 * Looks up an enum constant by ordinal with a bounds check, e.g. index 3 against three
	 * constants throws. The failure is raised as a JSONException so that the callers' existing
	 * catch blocks handle it.
	 */
	private static <E> E enumAt(E[] values, int index) throws JSONException {
		if (index < 0 || index >= values.length) {
			throw new JSONException("Value " + index + " out of range");
		}
		return values[index];
	}

	public static boolean parseSetPush(JSONObject jsonObject) {
		return false;
		
	}
}

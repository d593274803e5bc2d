/*
 * Stand-in for the chat server: Moquette (io.moquette:moquette-broker) as the MQTT broker on
 * loopback, and the chat HTTP API that ChatController asks (/chat/...), answering in the JSON that
 * HttpJsonParser, GroupJsonParser and PushParser read. The API's state is built from the messages
 * that pass through the broker: chat messages make the conversations, unread counts and history,
 * group commands change the groups, CLIENT_STATE messages tell which clients are online and
 * CLEAR_CHAT_UNREAD messages clear the unread counts. Logins are the mail server's users. State is
 * kept in memory. The mail server pushes each mail that it delivers on the user's push topic
 * (mailDelivered), in the form that ChatController and MailManager.insertPushMail read.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.user.UserManager;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class ChatService extends AbstractInterceptHandler {

    // server types of the envelope's "t", message types and commands, as the app's enums order them
    private static final int CHAT_MSG = 0;
    private static final int GROUP_CMD = 1;
    private static final int SYSTEM_MSG = 2;
    private static final int CHAT_GROUP = 1;
    private static final int MESSAGE_TEXT = 1;
    private static final int MESSAGE_REPEAL = 15;
    private static final int CMD_INVITE = 0;
    private static final int CMD_LEAVE = 1;
    private static final int CMD_KICK = 2;
    private static final int CMD_RENAME = 3;
    private static final int CMD_DELETE = 4;
    private static final int CLIENT_STATE = 1;
    private static final int CLEAR_UNREAD = 2;
    private static final int CLEAR_ALL = 1;
    /** The "t" of a mail push (PushTypeEnum.MAIL). */
    private static final int MAIL_PUSH = 0;
    /** How long after sending a message its sender may still recall it. */
    private static final long RECALL_MILLIS = 2 * 60 * 1000L;

    /** The topics that clients have subscribed to. */
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final UserManager mailLogins;
    private final Server broker = new Server();
    private int mqttPort;

    /** owner -> peer -> conversation ("peer_id", "last_message", ... as the list answers it). */
    private final Map<String, Map<String, JsonObject>> conversations = new HashMap<>();
    /** conversation key (the two addresses, or the gid) -> envelopes, oldest first. */
    private final Map<String, List<JsonObject>> history = new HashMap<>();
    private final Map<String, JsonObject> messagesById = new HashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** address -> MQTT client id -> online client. */
    private final Map<String, Map<String, JsonObject>> clients = new HashMap<>();
    private final Map<String, Boolean> disabledWhenPcOnline = new HashMap<>();

    ChatService(UserManager mailLogins) {
        this.mailLogins = mailLogins;
    }

    /** Starts the broker on loopback on a free port. */
    void start() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("netty.epoll", "false");
        // voice messages travel inline
        properties.setProperty("netty.mqtt.message_size", String.valueOf(4 * 1024 * 1024));
        broker.startServer(new MemoryConfig(properties), Collections.singletonList(this));
        mqttPort = port;
    }

    void stop() {
        broker.stopServer();
    }

    int mqttPort() {
        return mqttPort;
    }

    /**
     * Publishes as the server does (a mail push, or another client's state, which the server then
     * knows too): JSON on the topic.
     */
    public void publish(String topic, String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (parsed.isJsonObject() && parsed.getAsJsonObject().has("mid")) {
            synchronized (this) {
                passed(topic, parsed.getAsJsonObject());
            }
        }
        MqttPublishMessage message = new MqttPublishMessage(
                new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                new MqttPublishVariableHeader(topic, 0), Unpooled.copiedBuffer(json, StandardCharsets.UTF_8));
        broker.internalPublish(message, "standin");
    }

    /**
     * The new-mail push of a mail delivered to the address's INBOX under this uid, on the
     * address's push topic: {"t": 0 (mail), "to", "b": {"i" uid, "id" Message-ID, "t" sent time,
     * "f" From, "u" address, "d" "INBOX", "s" subject, "m" its plain text, "a" attachments}}.
     */
    void mailDelivered(String address, long uid, MimeMessage mail) {
        JsonObject body = new JsonObject();
        try {
            body.addProperty("i", uid);
            body.addProperty("id", String.valueOf(mail.getMessageID()));
            Date sent = mail.getSentDate();
            body.addProperty("t", sent == null ? System.currentTimeMillis() : sent.getTime());
            Address[] from = mail.getFrom();
            body.addProperty("f", from == null ? "" : ((InternetAddress) from[0]).toUnicodeString());
            body.addProperty("u", address);
            body.addProperty("d", "INBOX");
            body.addProperty("s", String.valueOf(mail.getSubject()));
            body.addProperty("m", "");
            body.addProperty("a", 0);
            summarize(mail, body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JsonObject push = new JsonObject();
        push.addProperty("t", MAIL_PUSH);
        push.addProperty("to", address);
        push.add("b", body);
        publish("mailchat/mail/" + address.substring(0, address.offsetByCodePoints(0, 1)) + "/" + address + "/push",
                push.toString());
    }

    /** Counts the part's attachments into "a" of the push body, and its first plain text is "m". */
    private static void summarize(Part part, JsonObject body) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                summarize(parts.getBodyPart(i), body);
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            body.addProperty("a", body.get("a").getAsInt() + 1);
        } else if (part.isMimeType("text/plain") && body.get("m").getAsString().isEmpty()) {
            body.addProperty("m", String.valueOf(part.getContent()).trim());
        }
    }

    void register(StandInHttpServer http) {
        route(http, "/chat/conversations", new Handler() {
            public Reply handle(String email, Request request) {
                return data(new JsonArray(), conversationsOf(email).values());
            }
        });
        route(http, "/chat/conversation/set", new Handler() {
            public Reply handle(String email, Request request) {
                JsonObject conversation = conversation(email, request.trimmedParam("peer_id"),
                        Integer.parseInt(request.trimmedParam("chat_type")));
                if (!request.trimmedParam("top").isEmpty()) {
                    conversation.addProperty("top", Integer.parseInt(request.trimmedParam("top")));
                    conversation.addProperty("top_ts", System.currentTimeMillis());
                }
                if (!request.trimmedParam("deleted").isEmpty()) {
                    conversation.addProperty("deleted", Integer.parseInt(request.trimmedParam("deleted")));
                }
                return Reply.ok();
            }
        });
        route(http, "/chat/messages", new Handler() {
            public Reply handle(String email, Request request) {
                String peer = request.trimmedParam("peer_id");
                boolean group = Integer.parseInt(request.trimmedParam("chat_type")) == CHAT_GROUP;
                if (group && !isMember(groups.get(peer), email)) {
                    return Reply.fail("not a member");
                }
                long before = Long.parseLong(request.trimmedParam("before"));
                List<JsonObject> page = new ArrayList<>();
                for (JsonObject envelope : list(history, group ? peer : pairKey(email, peer))) {
                    if (envelope.get("ts").getAsLong() < before) {
                        page.add(envelope);
                    }
                }
                int limit = Integer.parseInt(request.trimmedParam("limit"));
                return data(new JsonArray(), page.subList(Math.max(0, page.size() - limit), page.size()));
            }
        });
        route(http, "/chat/recall", new Handler() {
            public Reply handle(String email, Request request) {
                JsonObject envelope = messagesById.get(request.trimmedParam("mid"));
                if (envelope == null || !email.equals(body(envelope).get("f").getAsString())) {
                    return Reply.fail("no such message");
                }
                if (System.currentTimeMillis() - envelope.get("ts").getAsLong() > RECALL_MILLIS) {
                    return Reply.fail("too late to recall");
                }
                return Reply.ok();
            }
        });
        route(http, "/chat/group/create", new Handler() {
            public Reply handle(String email, Request request) {
                String gid = request.trimmedParam("gid");
                if (gid.isEmpty() || groups.containsKey(gid)) {
                    return Reply.fail("bad group id");
                }
                JsonObject group = new JsonObject();
                group.addProperty("gid", gid);
                group.addProperty("name", request.trimmedParam("name"));
                group.addProperty("avatar", "");
                group.addProperty("createtime", System.currentTimeMillis() / 1000);
                group.addProperty("creator", email);
                group.addProperty("rename", 0);
                group.addProperty("remove", 0);
                group.add("members", new JsonArray());
                group.add("invite", new JsonArray());
                addMember(group, email, true);
                for (String member : request.trimmedParam("members").split(",")) {
                    addMember(group, member.trim().toLowerCase(), false);
                }
                groups.put(gid, group);
                return withData(group);
            }
        });
        route(http, "/chat/group/info", new Handler() {
            public Reply handle(String email, Request request) {
                JsonObject group = groups.get(request.trimmedParam("gid"));
                return group == null ? Reply.fail("no such group") : withData(group);
            }
        });
        route(http, "/chat/group/list", new Handler() {
            public Reply handle(String email, Request request) {
                JsonArray data = new JsonArray();
                for (JsonObject group : groups.values()) {
                    if (isMember(group, email)) {
                        data.add(group);
                    }
                }
                return data(data, Collections.<JsonObject>emptyList());
            }
        });
        route(http, "/chat/clients", new Handler() {
            public Reply handle(String email, Request request) {
                Map<String, JsonObject> online = clients.get(email);
                return data(new JsonArray(), online == null ? Collections.<JsonObject>emptyList() : online.values());
            }
        });
        route(http, "/chat/push_config", new Handler() {
            public Reply handle(String email, Request request) {
                JsonObject state = new JsonObject();
                state.addProperty("disabled_when_pc_online", Boolean.TRUE.equals(disabledWhenPcOnline.get(email)));
                JsonObject config = new JsonObject();
                config.add(email, state);
                JsonObject json = new JsonObject();
                json.addProperty("result", 1);
                json.add("push_email_address_config", config);
                return Reply.json(json);
            }
        });
        route(http, "/chat/push_config/set", new Handler() {
            public Reply handle(String email, Request request) {
                disabledWhenPcOnline.put(email, Boolean.parseBoolean(request.trimmedParam("disabled_when_pc_online")));
                return Reply.ok();
            }
        });
    }

    @Override
    public String getID() {
        return "standin-chat";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage message) {
        // Filters are kept exactly as subscribed and are never dropped on unsubscribe or
        // disconnect, so subscribed(topic) is a plain string match: a wildcard filter such as one
        // ending in "#" does not count for the topics it covers, unlike MQTT's own topic matching.
        subscribed.add(message.getTopicFilter());
    }

    /** Whether a client has subscribed to the topic. */
    public boolean subscribed(String topic) {
        return subscribed.contains(topic);
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        String payload;
        try {
            payload = message.getPayload().toString(StandardCharsets.UTF_8);
        } finally {
            message.getPayload().release();
        }
        try {
            JsonElement json = JsonParser.parseString(payload);
            if (json.isJsonObject() && json.getAsJsonObject().has("mid")) {
                synchronized (this) {
                    passed(message.getTopicName(), json.getAsJsonObject());
                }
            }
        } catch (RuntimeException e) {
            // not a chat message: nothing to keep
        }
    }

    /** Takes one envelope that passed through the broker into the state. */
    private void passed(String topic, JsonObject envelope) {
        JsonObject body = body(envelope);
        switch (envelope.get("t").getAsInt()) {
            case CHAT_MSG:
                chatMessage(envelope, body);
                break;
            case GROUP_CMD:
                groupCommand(body);
                break;
            case SYSTEM_MSG:
                // mailchat/mail/<first letter>/<address>/sys: the account's own system topic
                String[] levels = topic.split("/");
                if (levels.length == 5 && "sys".equals(levels[4])) {
                    systemMessage(levels[3], body);
                }
                break;
            default:
                break;
        }
    }

    private void chatMessage(JsonObject envelope, JsonObject body) {
        String from = body.get("f").getAsString();
        String to = body.get("to").getAsString();
        boolean group = body.get("tt").getAsInt() == CHAT_GROUP;
        if (group && !isMember(groups.get(to), from)) {
            return;
        }
        messagesById.put(envelope.get("mid").getAsString(), envelope);
        list(history, group ? to : pairKey(from, to)).add(envelope);
        if (body.get("t").getAsInt() == MESSAGE_REPEAL) {
            return;
        }
        List<String> owners = new ArrayList<>();
        if (group) {
            for (JsonElement member : groups.get(to).getAsJsonArray("members")) {
                owners.add(member.getAsJsonObject().get("email").getAsString());
            }
        } else {
            owners.add(from);
            owners.add(to);
        }
        for (String owner : owners) {
            String peer = group ? to : owner.equals(from) ? to : from;
            JsonObject conversation = conversation(owner, peer, body.get("tt").getAsInt());
            JsonObject content = body.getAsJsonObject("p");
            int type = body.get("t").getAsInt();
            conversation.addProperty("last_message",
                    type == MESSAGE_TEXT && content != null && content.has("c") ? content.get("c").getAsString() : "");
            conversation.addProperty("last_type", type);
            conversation.addProperty("last_ts", envelope.get("ts").getAsLong());
            conversation.addProperty("last_sender", from);
            conversation.addProperty("deleted", 0);
            if (!owner.equals(from)) {
                conversation.addProperty("unread", conversation.get("unread").getAsInt() + 1);
            }
        }
    }

    /** Applies a command when its sender may give it: members invite, rename and leave; the
     * admin removes members; the creator deletes the group. */
    private void groupCommand(JsonObject body) {
        JsonObject group = groups.get(body.get("gid").getAsString());
        String from = body.get("f").getAsString();
        if (!isMember(group, from)) {
            return;
        }
        String to = body.has("to") ? body.get("to").getAsString() : null;
        switch (body.get("t").getAsInt()) {
            case CMD_INVITE:
                addMember(group, to, false);
                break;
            case CMD_LEAVE:
                removeMember(group, from);
                break;
            case CMD_KICK:
                if (isAdmin(group, from)) {
                    removeMember(group, to);
                }
                break;
            case CMD_RENAME:
                group.addProperty("name", body.get("n").getAsString());
                group.addProperty("rename", 1);
                break;
            case CMD_DELETE:
                if (from.equals(group.get("creator").getAsString())) {
                    group.addProperty("remove", 1);
                }
                break;
            default:
                break;
        }
    }

    private void systemMessage(String email, JsonObject body) {
        JsonObject content = JsonParser.parseString(body.get("p").toString()).getAsJsonObject();
        switch (body.get("t").getAsInt()) {
            case CLIENT_STATE:
                Map<String, JsonObject> online = clients.get(email);
                if (online == null) {
                    online = new LinkedHashMap<>();
                    clients.put(email, online);
                }
                String mqttId = content.get("mid").getAsString();
                if (content.get("cs").getAsInt() == 0) {
                    JsonObject client = new JsonObject();
                    client.addProperty("ip", content.get("cip").getAsString());
                    client.addProperty("type", content.get("ct").getAsInt());
                    client.addProperty("mid", mqttId);
                    client.addProperty("cid", content.get("cid").getAsString());
                    client.addProperty("ts", System.currentTimeMillis() / 1000);
                    online.put(mqttId, client);
                } else {
                    online.remove(mqttId);
                }
                break;
            case CLEAR_UNREAD:
                for (Map.Entry<String, JsonObject> entry : conversationsOf(email).entrySet()) {
                    if (content.get("tt").getAsInt() == CLEAR_ALL || entry.getKey().equals(content.get("to").getAsString())) {
                        entry.getValue().addProperty("unread", 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private Map<String, JsonObject> conversationsOf(String owner) {
        Map<String, JsonObject> of = conversations.get(owner);
        if (of == null) {
            of = new LinkedHashMap<>();
            conversations.put(owner, of);
        }
        return of;
    }

    private JsonObject conversation(String owner, String peer, int chatType) {
        JsonObject conversation = conversationsOf(owner).get(peer);
        if (conversation == null) {
            conversation = new JsonObject();
            conversation.addProperty("peer_id", peer);
            conversation.addProperty("last_message", "");
            conversation.addProperty("last_type", MESSAGE_TEXT);
            conversation.addProperty("last_ts", 0);
            conversation.addProperty("last_sender", "");
            conversation.addProperty("unread", 0);
            conversation.addProperty("chat_type", chatType);
            conversation.addProperty("deleted", 0);
            conversation.addProperty("top", 0);
            conversation.addProperty("top_ts", 0);
            conversationsOf(owner).put(peer, conversation);
        }
        return conversation;
    }

    private static JsonObject body(JsonObject envelope) {
        // the app sends "b" as an object; it may also come as a JSON string
        JsonElement body = envelope.get("b");
        return body.isJsonObject() ? body.getAsJsonObject() : JsonParser.parseString(body.getAsString()).getAsJsonObject();
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private static JsonObject member(JsonObject group, String email) {
        if (group != null && email != null) {
            for (JsonElement member : group.getAsJsonArray("members")) {
                if (email.equals(member.getAsJsonObject().get("email").getAsString())) {
                    return member.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static boolean isMember(JsonObject group, String email) {
        return member(group, email) != null && group.get("remove").getAsInt() == 0;
    }

    private static boolean isAdmin(JsonObject group, String email) {
        return member(group, email).get("is_admin").getAsInt() == 1;
    }

    private static void addMember(JsonObject group, String email, boolean admin) {
        if (email != null && !email.isEmpty() && member(group, email) == null) {
            JsonObject member = new JsonObject();
            member.addProperty("email", email);
            member.addProperty("is_admin", admin ? 1 : 0);
            group.getAsJsonArray("members").add(member);
        }
    }

    private static void removeMember(JsonObject group, String email) {
        JsonObject member = member(group, email);
        if (member != null) {
            group.getAsJsonArray("members").remove(member);
        }
    }

    private static Reply withData(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.add("data", data);
        return Reply.json(json);
    }

    private static Reply data(JsonArray data, Iterable<JsonObject> items) {
        for (JsonObject item : items) {
            data.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.add("data", data);
        return Reply.json(json);
    }

    /** An endpoint of a logged-in mail user, run with the state locked. */
    private interface Handler {
        Reply handle(String email, Request request);
    }

    private void route(StandInHttpServer http, String path, final Handler handler) {
        http.route(path, new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                String email = request.trimmedParam("email").toLowerCase();
                String password = request.param("password");
                if (password == null || !mailLogins.test(email, password)) {
                    return Reply.fail("invalid account or password");
                }
                synchronized (ChatService.this) {
                    return handler.handle(email, request);
                }
            }
        });
    }
}

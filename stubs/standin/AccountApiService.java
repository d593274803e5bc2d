/*
 * Stand-in for the app's account JSON API (<mserver_url>/plugin/user/jsonapi/?q=...): the login's
 * queries and those of the contacts module, answered from the organisation directory (Directory)
 * and the mail server's users and mailboxes. "token" issues a token to a user of the mail server
 * with the password that it accepts (another password is refused with 401, as LoginActivity reads
 * it); the other requests carry "Authorization: oauth oauth_token=..." with a token so issued (or
 * by issueToken), others are refused with 401. "ping" checks the token, "me" tells the user's name and the modules
 * that the stand-ins serve (mail recall, CardDAV, the disk; there is no CalDAV server here),
 * "struct" the parts of the directory to browse, and "server_map" names the stand-ins of this
 * machine as the account's servers.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class AccountApiService {

    public static final String PATH = "/plugin/user/jsonapi/";
    private static final int RECENT_LIMIT = 10;

    private final Directory directory;
    private final GreenMail greenMail;
    /** token -> the address of the user it was issued to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The servers that server_map names. */
    StandInServers servers;

    AccountApiService(Directory directory, GreenMail greenMail) {
        this.directory = directory;
        this.greenMail = greenMail;
    }

    /** A new token for a user of the mail server. */
    public String issueToken(String address) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, address.toLowerCase(Locale.ROOT));
        return token;
    }

    /** The address that the request's token was issued to, or null. */
    public String holder(Request request) {
        return tokens.get(tokenOf(request));
    }

    void register(StandInHttpServer http) {
        http.route(PATH + "?q=token", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                String address = request.trimmedParam("username").toLowerCase(Locale.ROOT);
                if (!greenMail.getUserManager().test(address, request.param("password"))) {
                    return Reply.json(401, fail("invalid_grant"));
                }
                JsonObject json = new JsonObject();
                json.addProperty("token", issueToken(address));
                return Reply.json(json);
            }
        });
        for (final String query : new String[] {"ping", "me", "struct", "server_map"}) {
            http.route(PATH + "?q=" + query, new StandInHttpServer.Endpoint() {
                @Override
                public Reply handle(Request request) {
                    String address = holder(request);
                    return address == null ? Reply.json(401, fail("invalid token")) : login(query, address);
                }
            });
        }
        for (final String query : new String[] {"contacts", "domain", "group", "user", "search_user", "get_user"}) {
            http.route(PATH + "?q=" + query, new StandInHttpServer.Endpoint() {
                @Override
                public Reply handle(Request request) {
                    Directory.Member caller = directory.member(holder(request));
                    if (caller == null) {
                        return Reply.json(401, fail("invalid token"));
                    }
                    return answer(query, request, caller);
                }
            });
        }
    }

    private Reply answer(String query, Request request, Directory.Member caller) {
        switch (query) {
            case "contacts":
                return contacts(caller);
            case "domain":
                return domains(request);
            case "group":
                return groups(request, caller);
            case "user":
                return users(request, caller);
            case "search_user":
                return searchUsers(request, caller);
            default:
                return getUser(request);
        }
    }

    private Reply login(String query, String address) {
        JsonObject json = new JsonObject();
        if (query.equals("ping")) {
            json.addProperty("result", 1);
        } else if (query.equals("me")) {
            JsonObject info = new JsonObject();
            info.addProperty("real_name", servers.users().find(address).displayName);
            for (String module : new String[] {"has_mailrecall", "has_carddav", "has_clouddisk"}) {
                info.addProperty(module, "1");
            }
            info.addProperty("has_caldav", "0");
            json.add("info", info);
        } else if (query.equals("struct")) {
            JsonArray struct = new JsonArray();
            struct.add(structItem("All", "global", 1));
            Directory.Member member = directory.member(address);
            if (member != null) {
                struct.add(structItem(member.domain(), "domain", 0));
                struct.add(structItem(directory.group(member.groupId).name, "group", 0));
            }
            return Reply.json(struct);
        } else {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            String http = servers.httpBaseUrl();
            JsonObject map = new JsonObject();
            map.add("imap", list(host + ":" + servers.imapPort()));
            map.add("smtp", list(host + ":" + servers.smtpPort()));
            map.add("mqtt", list(host + ":" + servers.mqttPort()));
            for (String service : new String[] {"vmailapi", "pushapi", "carddav", "diskapi"}) {
                map.add(service, list(http));
            }
            json.add("server_map", map);
        }
        return Reply.json(json);
    }

    private static JsonObject structItem(String name, String type, int isDefault) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("type", type);
        json.addProperty("is_default", isDefault);
        return json;
    }

    private static JsonArray list(String address) {
        JsonArray list = new JsonArray();
        list.add(address);
        return list;
    }

    /** The senders of the caller's INBOX, newest first, and the other members of its department. */
    Reply contacts(Directory.Member caller) {
        Map<String, String> recent = new LinkedHashMap<>();
        GreenMailUser user = greenMail.getUserManager().getUserByEmail(caller.user.address);
        try {
            List<StoredMessage> messages = new ArrayList<>(
                    greenMail.getManagers().getImapHostManager().getInbox(user).getMessages());
            for (int i = messages.size() - 1; i >= 0 && recent.size() < RECENT_LIMIT; i--) {
                for (Address from : messages.get(i).getMimeMessage().getFrom()) {
                    InternetAddress address = (InternetAddress) from;
                    String email = address.getAddress().toLowerCase(Locale.ROOT);
                    if (!recent.containsKey(email) && !email.equals(caller.user.address)) {
                        recent.put(email, address.getPersonal() != null ? address.getPersonal() : email);
                    }
                }
            }
        } catch (Exception e) {
            return Reply.json(500, fail(String.valueOf(e)));
        }
        JsonArray recentJson = new JsonArray();
        for (Map.Entry<String, String> entry : recent.entrySet()) {
            recentJson.add(contact(entry.getValue(), entry.getKey()));
        }
        JsonArray recommended = new JsonArray();
        for (Directory.Member member : directory.members(caller.groupId)) {
            if (member != caller) {
                recommended.add(contact(member.user.displayName, member.user.address));
            }
        }
        JsonObject json = new JsonObject();
        json.add("recent_contacts", recentJson);
        json.add("recommended_contacts", recommended);
        return Reply.json(json);
    }

    /** The domains, a page of them (offset, limit). */
    Reply domains(Request request) {
        JsonArray domains = new JsonArray();
        for (Directory.Domain domain : page(directory.domains(), request)) {
            JsonObject json = new JsonObject();
            json.addProperty("domain_name", domain.name);
            json.addProperty("description", domain.description);
            json.addProperty("display_name", domain.name);
            domains.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("domain", domains);
        return Reply.json(json);
    }

    /** The departments under pid (0: the domain's top ones; -1: under the caller's own). */
    Reply groups(Request request, Directory.Member caller) {
        int pid = parentOf(request, caller);
        String domain = request.param("domain");
        if (domain != null && directory.domain(domain) == null) {
            return Reply.json(404, fail("no domain " + domain));
        }
        JsonArray groups = new JsonArray();
        for (Directory.Group group : page(directory.children(pid, pid == 0 ? domain : null), request)) {
            JsonObject json = new JsonObject();
            json.addProperty("group_id", String.valueOf(group.id));
            json.addProperty("group_name", group.name);
            groups.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("pid", String.valueOf(pid));
        json.add("group", groups);
        return Reply.json(json);
    }

    /** The users placed in department pid (-1: the caller's own). */
    Reply users(Request request, Directory.Member caller) {
        int pid = parentOf(request, caller);
        JsonArray users = new JsonArray();
        for (Directory.Member member : page(directory.members(pid), request)) {
            users.add(user(member));
        }
        JsonObject json = new JsonObject();
        json.addProperty("pid", String.valueOf(pid));
        json.add("user", users);
        return Reply.json(json);
    }

    /** Users whose address or name holds the keyword: in the domain, under the caller's department (pid -1), or all. */
    Reply searchUsers(Request request, Directory.Member caller) {
        String keyword = request.trimmedParam("keyword").toLowerCase(Locale.ROOT);
        String domain = request.param("domain");
        boolean ownGroup = "-1".equals(request.param("pid"));
        JsonArray users = new JsonArray();
        for (Directory.Member member : directory.allMembers()) {
            boolean inScope = domain != null ? member.domain().equalsIgnoreCase(domain)
                    : !ownGroup || directory.isUnder(member, caller.groupId);
            boolean matches = member.user.address.contains(keyword)
                    || member.user.displayName.toLowerCase(Locale.ROOT).contains(keyword);
            if (inScope && matches && !keyword.isEmpty()) {
                JsonObject json = new JsonObject();
                json.addProperty("acct_name", member.account());
                json.addProperty("real_name", member.user.displayName);
                json.addProperty("domain_name", member.domain());
                json.addProperty("role", member.role);
                json.addProperty("org_unit", directory.group(member.groupId).name);
                JsonArray path = new JsonArray();
                for (String name : directory.path(member)) {
                    path.add(name);
                }
                JsonArray paths = new JsonArray();
                paths.add(path);
                json.add("gn", paths);
                users.add(json);
            }
        }
        JsonObject json = new JsonObject();
        json.add("user", users);
        return Reply.json(json);
    }

    /** The profile of the user with this email. */
    Reply getUser(Request request) {
        Directory.Member member = directory.member(request.param("email"));
        if (member == null) {
            return Reply.json(404, fail("no user " + request.param("email")));
        }
        JsonObject json = user(member);
        json.addProperty("result", 1);
        return Reply.json(json);
    }

    private JsonObject user(Directory.Member member) {
        JsonObject json = new JsonObject();
        json.addProperty("rn", member.user.displayName);
        json.addProperty("real_name", member.user.displayName);
        json.addProperty("email", member.user.address);
        json.addProperty("an", member.account());
        json.addProperty("dn", member.domain());
        json.addProperty("role", member.role);
        json.addProperty("org_name", directory.group(member.groupId).name);
        return json;
    }

    private static JsonObject contact(String name, String email) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("ei", email);
        return json;
    }

    private static int parentOf(Request request, Directory.Member caller) {
        String pid = request.trimmedParam("pid");
        return pid.equals("-1") ? caller.groupId : pid.isEmpty() ? 0 : Integer.parseInt(pid);
    }

    private static <T> List<T> page(List<T> items, Request request) {
        int offset = Math.min(items.size(), intParam(request, "offset", 0));
        int limit = intParam(request, "limit", items.size());
        return items.subList(offset, Math.min(items.size(), offset + limit));
    }

    private static int intParam(Request request, String name, int fallback) {
        String value = request.trimmedParam(name);
        return value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static String tokenOf(Request request) {
        String header = request.header("Authorization");
        int start = header == null ? -1 : header.indexOf("oauth_token=\"");
        if (start < 0) {
            return "";
        }
        start += "oauth_token=\"".length();
        return header.substring(start, header.indexOf('"', start));
    }

    static JsonObject fail(String error) {
        JsonObject json = new JsonObject();
        json.addProperty("result", 0);
        json.addProperty("error", error);
        return json;
    }
}

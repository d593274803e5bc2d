/*
 * Stand-in for the contacts module's calls to its fixed host (contactdata Protocol.BASE_URL):
 * /user/contacts (the directory profiles of the given addresses), /plugin/user/group/ (the
 * departments, or with email whether the directory knows that address) and /chat/invite (mails an
 * invitation from a user of the mail server to the invited address). Calls carry the device "d",
 * empty as the app sets none; it is not checked.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.InternetAddress;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class ContactsService {

    private final Directory directory;
    private final MailUsers users;
    private final GreenMail greenMail;

    ContactsService(Directory directory, MailUsers users, GreenMail greenMail) {
        this.directory = directory;
        this.users = users;
        this.greenMail = greenMail;
    }

    void register(StandInHttpServer http) {
        http.route("/user/contacts", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return contacts(request);
            }
        });
        http.route("/plugin/user/group/", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return groups(request);
            }
        });
        http.route("/chat/invite", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return invite(request);
            }
        });
    }

    /** data: a JSON array of addresses; answers the profiles of those the directory knows. */
    Reply contacts(Request request) {
        JsonArray profiles = new JsonArray();
        for (JsonElement address : JsonParser.parseString(request.param("data")).getAsJsonArray()) {
            Directory.Member member = directory.member(address.getAsString());
            if (member != null) {
                JsonObject json = new JsonObject();
                json.addProperty("email", member.user.address);
                json.addProperty("name", member.user.displayName);
                json.addProperty("title", member.role);
                json.addProperty("dep", directory.group(member.groupId).name);
                json.addProperty("com", directory.domain(member.domain()).description);
                json.addProperty("checksum", "");
                profiles.add(json);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.add("data", profiles);
        return Reply.json(json);
    }

    /** With email: result 1 when the directory knows it; else all departments. */
    Reply groups(Request request) {
        if (request.param("email") != null) {
            return directory.member(request.param("email")) != null ? Reply.ok() : Reply.fail("not in the directory");
        }
        JsonArray groups = new JsonArray();
        for (Directory.Group group : directory.allGroups()) {
            JsonObject json = new JsonObject();
            json.addProperty("group_id", String.valueOf(group.id));
            json.addProperty("group_name", group.name);
            json.addProperty("pid", String.valueOf(group.parentId));
            groups.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.add("group", groups);
        return Reply.json(json);
    }

    /** e (a user of the mail server) invites the address "invites" by mail. */
    Reply invite(Request request) {
        MailUsers.User inviter = users.find(request.trimmedParam("e"));
        String invited = request.trimmedParam("invites");
        try {
            new InternetAddress(invited, true);
        } catch (Exception e) {
            return Reply.fail("invalid address " + invited);
        }
        if (inviter == null || invited.isEmpty()) {
            return Reply.fail("unknown inviter or no address");
        }
        GreenMailUtil.sendTextEmail(invited, inviter.address, "Invitation from " + inviter.displayName,
                inviter.displayName + " (" + inviter.address + ") invites you to chat.",
                greenMail.getSmtp().getServerSetup());
        return Reply.ok();
    }
}

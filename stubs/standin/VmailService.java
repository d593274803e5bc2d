/*
 * Stand-in for the app's vmail HTTP service (net.cynefen.ares.mail.http.Protocol): the mail
 * server settings of a served domain, the mail accounts registered per device (checked against
 * the stand-in mail server's users), the users' profiles (name, from users.txt until one is set, and
 * avatar, the key of its image in the OSS bucket), and the recommend page (/go/recommend); login
 * reports and notification SMS requests are taken. Its state is kept in memory: what add_mailr
 * registers, del_mail removes, what set_profile sets get_user reads, and tests can read it back.
 */
package standin;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class VmailService {

    private final MailUsers users;
    private final UserManager mailLogins;
    private final String mailHost;
    private final int imapPort;
    private final int smtpPort;

    /** device id -> (address -> the "ev" flag it was registered with), in registration order. */
    private final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    /** address -> the name that set_profile gave it. */
    private final Map<String, String> names = new LinkedHashMap<>();
    /** address -> the avatar (its key in the OSS bucket) that set_profile gave it. */
    private final Map<String, String> avatars = new LinkedHashMap<>();

    VmailService(MailUsers users, UserManager mailLogins, String mailHost, int imapPort, int smtpPort) {
        this.users = users;
        this.mailLogins = mailLogins;
        this.mailHost = mailHost;
        this.imapPort = imapPort;
        this.smtpPort = smtpPort;
    }

    /** Registers the vmail endpoints on the HTTP server. */
    void register(StandInHttpServer http) {
        http.route("/mail/mailsetting", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return mailSetting(request);
            }
        });
        http.route("/user/add_mailr", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return addMail(request);
            }
        });
        http.route("/user/del_mail", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return delMail(request);
            }
        });
        http.route("/app/report", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                // a login report (email, ok, client, info, code, ver, d), taken
                return Reply.ok();
            }
        });
        http.route("/user/send_sms", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return sendSms(request);
            }
        });
        http.route("/user/get_user", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return profile(request.trimmedParam("email"), null, null);
            }
        });
        http.route("/user/set_profile", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return profile(request.trimmedParam("e"), request.trimmedParam("na"), request.trimmedParam("av"));
            }
        });
        http.route("/go/recommend", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                        + "<title>Recommend Cynefen</title>\n</head>\n<body>\n<h1>Recommend Cynefen</h1>\n"
                        + "<p>Tell your friends about Cynefen mail.</p>\n</body>\n</html>\n").getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** email -> the IMAP and SMTP settings when its domain is served, else {"result":0}. */
    Reply mailSetting(Request request) {
        String email = request.trimmedParam("email");
        if (!users.servesDomainOf(email)) {
            JsonObject json = new JsonObject();
            json.addProperty("result", 0);
            return Reply.json(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.addProperty("type", "imap");
        json.add("imap", server(imapPort));
        json.add("smtp", server(smtpPort));
        return Reply.json(json);
    }

    private JsonObject server(int port) {
        JsonObject json = new JsonObject();
        json.addProperty("host", mailHost);
        json.addProperty("port", port);
        // 0: no TLS (MailAccount.Security.NONE); the stand-in mail server speaks plain IMAP/SMTP.
        json.addProperty("ssl", 0);
        return json;
    }

    /** d, ae, ap, ev: registers mail account ae for device d (empty when none is set) once ap is its password. */
    Reply addMail(Request request) {
        String device = request.trimmedParam("d");
        String address = request.trimmedParam("ae").toLowerCase(Locale.ROOT);
        String password = request.param("ap");
        if (address.isEmpty() || password == null) {
            return Reply.fail("missing account or password");
        }
        MailUsers.User user = users.find(address);
        if (user == null || !mailLogins.test(user.address, password)) {
            return Reply.fail("invalid account or password");
        }
        synchronized (this) {
            Map<String, String> mails = registrations.get(device);
            if (mails == null) {
                mails = new LinkedHashMap<>();
                registrations.put(device, mails);
            }
            mails.put(user.address, request.trimmedParam("ev"));
        }
        return Reply.ok();
    }

    /** d, de: removes mail account de from device d; result 0 when it wasn't registered. */
    Reply delMail(Request request) {
        String device = request.trimmedParam("d");
        String address = request.trimmedParam("de").toLowerCase(Locale.ROOT);
        synchronized (this) {
            Map<String, String> mails = registrations.get(device);
            if (mails == null || mails.remove(address) == null) {
                return Reply.fail("not registered");
            }
            if (mails.isEmpty()) {
                registrations.remove(device);
            }
        }
        return Reply.ok();
    }

    /** A user's profile, its name and avatar first set when given: {"result":1,"name":...,"checksum":...}. */
    synchronized Reply profile(String email, String name, String avatar) {
        MailUsers.User user = users.find(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return Reply.fail("no such user");
        }
        if (name != null && !name.isEmpty()) {
            names.put(user.address, name);
        }
        if (avatar != null && !avatar.isEmpty()) {
            avatars.put(user.address, avatar);
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.addProperty("name", names.containsKey(user.address) ? names.get(user.address) : user.displayName);
        json.addProperty("checksum", avatars.containsKey(user.address) ? avatars.get(user.address) : "");
        return Reply.json(json);
    }

    /** e, type, no: takes a notification SMS request, which needs a number. */
    Reply sendSms(Request request) {
        return request.trimmedParam("no").isEmpty() ? Reply.fail("no telephone number") : Reply.ok();
    }

    /** The mail addresses registered for the device, in registration order. */
    public synchronized List<String> registeredMails(String device) {
        Map<String, String> mails = registrations.get(device);
        return mails == null ? Collections.<String>emptyList() : new ArrayList<>(mails.keySet());
    }

    /** The name that set_profile gave the address, or null. */
    public synchronized String name(String address) {
        return names.get(address);
    }

    /** The avatar (its key in the OSS bucket) that set_profile gave the address, or null. */
    public synchronized String avatar(String address) {
        return avatars.get(address);
    }
}

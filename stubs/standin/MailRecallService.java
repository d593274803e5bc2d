/*
 * Stand-in for the mail recall calls of the account JSON API (`?q=get_mail_status&mail_id=` and
 * `?q=recall_mail&mail_id=` with the form field emails=a@x,b@x), answered from the mails that the
 * stand-in mail server holds. mail_id is the uid of the mail in the Sent folder of the caller,
 * known by its token; its recipients are its To and Cc addresses. A recipient who is a user of
 * the server and has not read the mail can have it recalled: the copy is then removed from that
 * INBOX. One who has read it keeps it, and the recall fails for that address.
 */
package standin;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInHttpServer.Reply;
import standin.StandInHttpServer.Request;

public final class MailRecallService {

    /** can_recall of get_mail_status, and the results of recall_mail, as the app reads them */
    private static final String CAN_RECALL = "1";
    private static final String RECALLED = "2";
    private static final String RECALL_DONE = "1";
    private static final String RECALL_UNSUPPORTED = "2";
    private static final String RECALL_FAILED = "0";
    private static final String NO = "0";

    private final MailUsers users;
    private final AccountApiService accounts;
    private final Managers mail;
    /** "Message-ID address" of each recalled copy */
    private final Set<String> recalled = ConcurrentHashMap.newKeySet();

    MailRecallService(MailUsers users, AccountApiService accounts, Managers mail) {
        this.users = users;
        this.accounts = accounts;
        this.mail = mail;
    }

    void register(StandInHttpServer http) {
        http.route(AccountApiService.PATH + "?q=get_mail_status", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return status(request);
            }
        });
        http.route(AccountApiService.PATH + "?q=recall_mail", new StandInHttpServer.Endpoint() {
            @Override
            public Reply handle(Request request) {
                return recall(request);
            }
        });
    }

    /** {address: {"can_recall": "1" recallable, "2" recalled, "0" not}} for each recipient. */
    Reply status(Request request) {
        MimeMessage sent = sentMail(request);
        if (sent == null) {
            return Reply.fail("no such sent mail");
        }
        JsonObject json = new JsonObject();
        for (String address : recipients(sent)) {
            JsonObject state = new JsonObject();
            state.addProperty("can_recall", recalled.contains(messageId(sent) + " " + address) ? RECALLED
                    : unreadCopy(sent, address) != null ? CAN_RECALL : NO);
            json.add(address, state);
        }
        return Reply.json(json);
    }

    /** {address: "1" recalled, "2" not a user of this server, "0" failed (read or gone)}. */
    Reply recall(Request request) {
        MimeMessage sent = sentMail(request);
        if (sent == null) {
            return Reply.fail("no such sent mail");
        }
        List<String> recipients = recipients(sent);
        JsonObject json = new JsonObject();
        for (String address : request.trimmedParam("emails").split(",")) {
            address = address.trim().toLowerCase(Locale.ROOT);
            if (address.isEmpty()) {
                continue;
            }
            StoredMessage copy = recipients.contains(address) ? unreadCopy(sent, address) : null;
            if (users.find(address) == null) {
                json.addProperty(address, RECALL_UNSUPPORTED);
            } else if (copy == null) {
                json.addProperty(address, RECALL_FAILED);
            } else {
                MailFolder inbox = inbox(address);
                copy.setFlag(Flags.Flag.DELETED, true);
                try {
                    inbox.expunge();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                recalled.add(messageId(sent) + " " + address);
                json.addProperty(address, RECALL_DONE);
            }
        }
        return Reply.json(json);
    }

    /** The caller's Sent mail of uid mail_id, or null. */
    private MimeMessage sentMail(Request request) {
        String caller = accounts.holder(request);
        if (caller == null) {
            return null;
        }
        try {
            MailFolder sent = mail.getImapHostManager().getFolder(user(caller), "Sent");
            StoredMessage message = sent == null ? null : sent.getMessage(Long.parseLong(request.trimmedParam("mail_id")));
            return message == null ? null : message.getMimeMessage();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The To and Cc addresses, lower case. */
    private static List<String> recipients(MimeMessage message) {
        List<String> addresses = new ArrayList<>();
        try {
            for (Message.RecipientType type : new Message.RecipientType[] {Message.RecipientType.TO, Message.RecipientType.CC}) {
                Address[] list = message.getRecipients(type);
                for (int i = 0; list != null && i < list.length; i++) {
                    addresses.add(((InternetAddress) list[i]).getAddress().toLowerCase(Locale.ROOT));
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
        return addresses;
    }

    /** The recipient's unread copy of the mail in INBOX (by Message-ID), or null. */
    private StoredMessage unreadCopy(MimeMessage sent, String address) {
        MailFolder inbox = users.find(address) == null ? null : inbox(address);
        if (inbox == null) {
            return null;
        }
        for (StoredMessage message : inbox.getNonDeletedMessages()) {
            if (messageId(sent).equals(messageId(message.getMimeMessage()))) {
                return message.isSet(Flags.Flag.SEEN) ? null : message;
            }
        }
        return null;
    }

    private MailFolder inbox(String address) {
        try {
            return mail.getImapHostManager().getInbox(user(address));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private GreenMailUser user(String address) {
        return mail.getUserManager().getUserByEmail(address);
    }

    private static String messageId(MimeMessage message) {
        try {
            return String.valueOf(message.getMessageID());
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}

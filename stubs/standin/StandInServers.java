/*
 * Stand-in for the outside services the app reaches: the mail server (GreenMail, IMAP and SMTP
 * without TLS, its users read from users.txt, each with INBOX, Sent, Drafts and Trash, logins by
 * full address and password; it files what a user sends in Sent and pushes new mail) and the
 * app's own HTTP services (one JDK HTTP server; see VmailService for the vmail endpoints,
 * AccountApiService and MailRecallService for the account JSON API). Everything listens on
 * loopback, on free ports.
 */
package standin;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.smtp.auth.UsernameAuthentication;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.user.UserImpl;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

public final class StandInServers {

    private final MailUsers users;
    private final GreenMail greenMail;
    private final StandInHttpServer http;
    private final VmailService vmail;
    private final ChatService chat;
    private final OssService oss = new OssService();
    private final PushApiService push = new PushApiService();
    private final AppUpgradeService upgrade = new AppUpgradeService();
    private final DiskService disk;
    private final AccountApiService accountApi;

    private StandInServers(MailUsers users, GreenMail greenMail, StandInHttpServer http, VmailService vmail,
                           ChatService chat, DiskService disk, AccountApiService accountApi) {
        this.users = users;
        this.greenMail = greenMail;
        this.http = http;
        this.vmail = vmail;
        this.chat = chat;
        this.disk = disk;
        this.accountApi = accountApi;
    }

    /**
     * Starts the servers on loopback, on free ports. Throws UncheckedIOException when the users
     * file can't be read or a port can't be bound.
     */
    public static StandInServers start() {
        MailUsers users;
        try {
            users = MailUsers.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();

        GreenMailConfiguration config = GreenMailConfiguration.aConfig();
        for (MailUsers.User user : users.all()) {
            // The login is the full address, as the app's mail client sends it.
            config.withUser(user.address, user.address, user.password);
        }
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, host, ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, host, ServerSetup.PROTOCOL_SMTP)
        }).withConfiguration(config);
        greenMail.start();
        ChatService chat = new ChatService(greenMail.getUserManager());
        requireLogins(greenMail, chat);
        try {
            // GreenMail gives a user only an INBOX; a mail server has the usual folders too.
            for (MailUsers.User user : users.all()) {
                for (String folder : new String[] {"Sent", "Drafts", "Trash"}) {
                    greenMail.getManagers().getImapHostManager().createMailbox(
                            greenMail.getUserManager().getUserByEmail(user.address), folder);
                }
            }
        } catch (Exception e) {
            greenMail.stop();
            throw new IllegalStateException(e);
        }

        StandInHttpServer http = new StandInHttpServer();
        try {
            VmailService vmail = new VmailService(users, greenMail.getUserManager(), host,
                    greenMail.getImap().getPort(), greenMail.getSmtp().getPort());
            vmail.register(http);
            Directory directory = Directory.load(users);
            AccountApiService accountApi = new AccountApiService(directory, greenMail);
            accountApi.register(http);
            new ContactsService(directory, users, greenMail).register(http);
            new CardDavService(greenMail.getUserManager()).register(http);
            chat.register(http);
            DiskService disk = new DiskService(accountApi, Files.createTempDirectory("standin-disk").toFile());
            disk.register(http);
            new MailRecallService(users, accountApi, greenMail.getManagers()).register(http);
            http.start(0);
            chat.start();
            StandInServers servers = new StandInServers(users, greenMail, http, vmail, chat, disk, accountApi);
            accountApi.servers = servers;
            servers.oss.start(0);
            servers.push.register(http);
            servers.upgrade.register(http);
            return servers;
        } catch (IOException e) {
            chat.stop();
            http.stop();
            greenMail.stop();
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            chat.stop();
            http.stop();
            greenMail.stop();
            throw e;
        }
    }

    /**
     * Logins must name a user of the file with its password (GreenMail would otherwise create
     * unknown users on first login). SMTP checks AUTH credentials but, like a mail exchanger,
     * takes mail without AUTH; mail to an unknown address lands in a mailbox made for it, which
     * tests can read through greenMail() but nobody can log in to. A message sent with AUTH is
     * filed, read, in the sender's Sent as the recipients get it (with its Message-ID), as the
     * app expects of its server. Each mail that SMTP delivers to an INBOX is pushed to its user
     * through the chat broker (ChatService.mailDelivered).
     */
    private static void requireLogins(GreenMail greenMail, final ChatService chat) {
        final UserManager userManager = greenMail.getUserManager();
        final ImapHostManager imap = greenMail.getManagers().getImapHostManager();
        userManager.setAuthRequired(true);
        userManager.setMessageDeliveryHandler(new MessageDeliveryHandler() {
            @Override
            public GreenMailUser handle(MovingMessage message, MailAddress address) throws UserException {
                GreenMailUser user = userManager.getUserByEmail(address.getEmail());
                if (user == null) {
                    user = userManager.createUser(address.getEmail(), address.getEmail(), UUID.randomUUID().toString());
                }
                GreenMailUser sender = message.getAuthenticationState() instanceof UsernameAuthentication
                        ? userManager.getUserByEmail(((UsernameAuthentication) message.getAuthenticationState()).getUsername()) : null;
                MailFolder sent = sender == null ? null : imap.getFolder(sender, "Sent");
                // once a message: for its first recipient
                if (sent != null && address.equals(message.getToAddresses().iterator().next())) {
                    try {
                        // a copy: GreenMail sets the stored flags on the message, which the
                        // recipients' copies would start with
                        sent.appendMessage(new MimeMessage(message.getMessage()), new Flags(Flags.Flag.SEEN), new Date());
                    } catch (MessagingException e) {
                        throw new IllegalStateException(e);
                    }
                }
                final GreenMailUser recipient = user;
                return new UserImpl(user.getEmail(), user.getLogin(), user.getPassword(), imap) {
                    @Override
                    public void deliver(MovingMessage delivered) {
                        // stored as GreenMail stores it, with the uid that the push names
                        try {
                            MimeMessage mail = delivered.getMessage();
                            chat.mailDelivered(getEmail(), imap.getInbox(recipient).appendMessage(mail, new Flags(), new Date()), mail);
                        } catch (FolderException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
            }
        });
    }

    public int imapPort() {
        return greenMail.getImap().getPort();
    }

    public int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    /** e.g. "http://127.0.0.1:8025", without a trailing slash. */
    public String httpBaseUrl() {
        return http.baseUrl();
    }

    /** The mail server, for tests to deliver and read mail. */
    public GreenMail greenMail() {
        return greenMail;
    }

    /** The users of the mail server, from users.txt. */
    public MailUsers users() {
        return users;
    }

    /** The vmail service's state (registered mails, reports, SMS requests). */
    public VmailService vmail() {
        return vmail;
    }

    /** The MQTT broker's port on loopback. */
    public int mqttPort() {
        return chat.mqttPort();
    }

    /** The chat server: its broker and the chat HTTP API's state. */
    public ChatService chat() {
        return chat;
    }

    /** The OSS object store. */
    public OssService oss() {
        return oss;
    }

    /** The cloud disk service (its users' folders). */
    public DiskService disk() {
        return disk;
    }

    /** The account JSON API, which issues the tokens that its queries check. */
    public AccountApiService accountApi() {
        return accountApi;
    }

    /** The push server (the devices bound to each address). */
    public PushApiService push() {
        return push;
    }

    /** The upgrade server, which tests publish releases on. */
    public AppUpgradeService upgrade() {
        return upgrade;
    }

    public void stop() {
        oss.stop();
        chat.stop();
        http.stop();
        greenMail.stop();
    }
}

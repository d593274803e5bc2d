/*
 * Connects the app's account, folder and mail models to IMAP and SMTP servers through the k9 mail
 * library. A single instance keeps three concurrent maps keyed by account email: a K9Account
 * config, an IMAP Store and an SMTP Transport. The private get helpers create these lazily and the
 * renew helpers replace them. Each folder operation follows the same order: resolve account and
 * store, build message handles from the stored UIDs, open the folder, fetch or change, then close
 * the folder in a finally block. Bodies are read in two passes, first envelope and flags and then
 * structure and text parts, and copied into Mail objects; outgoing mail is built as MIME by
 * createK9Message. Every public method is synchronized on the instance, so only one server call
 * runs at a time.
 */
package net.cynefen.ares.mail.api;

import android.content.Context;
import android.util.Log;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.BoundaryGenerator;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.DefaultBodyFactory;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.K9MailLib;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.ProgressCallback;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.TransportProvider;
import com.fsck.k9.mail.internet.BinaryTempFileBody;
import com.fsck.k9.mail.internet.MessageExtractor;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMessageHelper;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.store.StoreConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailAttachmentBean;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailFolderBean;
import net.cynefen.ares.mail.util.AttachmentInfoExtractor;
import net.cynefen.ares.mail.util.AttachmentUtil;
import net.cynefen.ares.mail.util.AttachmentViewInfo;
import net.cynefen.ares.mail.util.HtmlConverter;
import net.cynefen.ares.mail.util.TempFileBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;
import org.apache.james.mime4j.util.MimeUtil;

public class K9Api {

    /**
     * Log tag; only the missing-date warning in updateMail uses it.
     */
    private static final String TAG = K9Api.class.getSimpleName();

    /**
     * Every rejected argument throws MessagingException with this message. So does a failed
     * attachment write in getAttachment, so callers cannot tell the two apart by message.
     */
    private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
    /**
     * Thrown only by getMails, when an envelope fetch leaves a message with no sent date, no
     * internal date and no subject.
     */
    private static final String ERROR_INVOKE_FAILED = "invoke failed";

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static K9Api sInstance = null;

    /**
     * Context from the first getInstance call. It supplies the cache directory, store and
     * transport creation, and the attachment info extractor.
     */
    private Context mContext;

    /**
     * Account configs keyed by MailAccount email. renewK9Account overwrites an entry and
     * removeK9Account drops it.
     */
    private Map<String, K9Account> mK9Accounts;
    /**
     * IMAP stores keyed by the same email as mK9Accounts, so a store always belongs to the config
     * stored under that key.
     */
    private Map<String, Store> mK9Stores;
    /**
     * SMTP transports keyed by account email. sendMail closes the transport after every send, so a
     * cached transport is reused for each send without staying connected.
     */
    private Map<String, Transport> mK9Transports;

    /**
     * Returns the shared instance. Only the context given on the first call is kept, and later
     * arguments are ignored.
     */
    public static K9Api getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new K9Api(context);
        }

        return sInstance;
    }

    /**
     * Sets library-wide K9MailLib state once, so the temp directory, debug switch and eml
     * directory apply to every account served by this instance.
     */
    private K9Api(Context context) {
        mContext = context;
        mK9Accounts = new ConcurrentHashMap<String, K9Account>();
        mK9Stores = new ConcurrentHashMap<String, Store>();
        mK9Transports = new ConcurrentHashMap<String, Transport>();

        // Binary bodies downloaded from the server are buffered as temp files under the app cache
        // directory.
        BinaryTempFileBody.setTempDirectory(mContext.getCacheDir());
        K9MailLib.setDebug(false);
        K9MailLib.setEmlDir(PathUtil.getInstance().getEmlDir(context));
    }

    /**
     * Checks account settings against the server and always rebuilds the config, the store and
     * (when useSmtp) the transport, so edited settings replace anything cached. IMAP is checked
     * with checkSettings, and SMTP by opening and closing the transport. On any failure the
     * transport is closed and all three cache entries for the email are removed before the error
     * is rethrown. The next getK9Account call then starts from the MailAccount again instead of
     * reusing a config that failed.
     */
    public synchronized void validateAccount(MailAccount account, boolean useSmtp)
            throws MessagingException {
        if (account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        // Renewal must come first: renewK9Store and renewK9Transport read the server URIs from
        // this fresh K9Account.
        K9Account k9Account = renewK9Account(account);
        Store k9Store = renewK9Store(k9Account);
        Transport k9Transport = null;
        if (useSmtp) {
            k9Transport = renewK9Transport(k9Account);
        }

        try {
            k9Store.checkSettings();
            // Folder names are copied only after checkSettings returns without throwing, so a
            // failed check leaves the MailAccount's folder names unchanged.
            account.setFolders(k9Account.mInboxFolder, MailFolder.DEFAULT_PATH, k9Account.mSentFolder, k9Account.mDraftFolder, k9Account.mTrashFolder, k9Account.mSpamFolder);
            if (k9Transport != null) {
                // Opening the transport is the SMTP login test. It is closed again after the try
                // block, so no connection stays open once validation ends.
                k9Transport.open();
            }
        } catch (Throwable e) {
            // Invalid settings: drop everything cached for this account
            if (k9Transport != null) {
                k9Transport.close();
            }
            // Store and transport are removed before the account because both removals read the
            // email from k9Account, which is still in hand.
            removeK9Store(k9Account);
            removeK9Transport(k9Account);
            removeK9Account(account);
            throw e;
        }
        if (k9Transport != null) {
            k9Transport.close();
        }
    }

    /**
     * Builds the folder tree shown for an account. It re-checks the cached store, saves the folder
     * names onto the account, and lists the server folders. It then merges them behind
     * MailManager's default folders, links children to parents by the '.' separator, and returns
     * only the top-level folders. Children are reachable through addChild and setParent.
     */
    public synchronized List<MailFolder> getFolders(MailAccount account) throws MessagingException {
        if (account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);

        k9Store.checkSettings();
        account.setFolders(k9Account.mInboxFolder, MailFolder.DEFAULT_PATH, k9Account.mSentFolder, k9Account.mDraftFolder, k9Account.mTrashFolder, k9Account.mSpamFolder);
        account.save();
        // The server list is copied into an ArrayList before the merge loop walks it.
        List<Folder> k9Folders = new ArrayList<Folder>(k9Store.getPersonalNamespaces(false));

        // Default folders come first in the list. A server folder whose exact path already appears
        // there is not added again.
        List<MailFolder> folders = MailManager.getDefaultFolders(mContext, account, k9Folders);
        for (Folder k9Folder : k9Folders) {
            String folderPath = k9Folder.getName();
            if (folderPath != null && folderPath.length() > 0) {
                // A new server folder whose path is exactly "Notice" gets a fixed display name;
                // every other new folder uses its path as its name. Example: server folders INBOX,
                // Notice and Work.Projects, with INBOX among the defaults: only Notice and
                // Work.Projects are appended. A Notice already in the list falls into the else
                // branch and is skipped there by the same path check.
                if (getMailFolderFromMailFolders(folders, folderPath) == null && "Notice".equals(folderPath)) {
                    String folderName = "系统通知";
                    folders.add(new MailFolderBean(0, MailFolder.Type.NORMAL, folderName, folderPath, MailFolder.DEFAULT_MA_ID, 0));
                } else {
                    if (folderPath != null && folderPath.length() > 0 && getMailFolderFromMailFolders(folders, folderPath) == null) {
                        String folderName = folderPath;
                        folders.add(new MailFolderBean(0, MailFolder.Type.NORMAL, folderName, folderPath, MailFolder.DEFAULT_MA_ID, 0));
                    }

                }
            }
        }
        // Folder hierarchy levels are separated by '.'
        for (MailFolder folder : folders) {
            String path = folder.getPath();
            // Only the last dot counts. Example: path "Work.Projects.Alpha" has its last dot at
            // index 13. A NORMAL folder is renamed "Alpha" and is attached under the folder whose
            // path is "Work.Projects", if that folder is in the list.
            int separatorPos = path.lastIndexOf('.');
            // Requiring the position to be above 0 means a path starting with a dot is not treated
            // as nested. A path ending in a dot keeps its name because namePos then equals the
            // length.
            if (separatorPos > 0) {
                // Only NORMAL folders are renamed, so default folders keep their display names
                // even when their paths contain dots.
                if (folder.getType() == MailFolder.Type.NORMAL) {
                    int namePos = separatorPos + 1;
                    if (namePos < path.length()) {
                        folder.setName(path.substring(namePos));
                    }
                }
                // The parent must be in the same list. If it is missing, the folder stays at top
                // level, although a NORMAL folder has already been renamed to its last segment.
                MailFolder parent = getMailFolderFromMailFolders(folders, path.substring(0, separatorPos));
                if (parent != null) {
                    parent.addChild(folder);
                    folder.setParent(parent);
                }

            }
        }
        // Children are removed only after every link has been made, because the linking loop finds
        // grandparents in this flat list and could not remove entries while iterating it. Stepping
        // i back after a removal keeps the next entry from being skipped. Example: [A, A.B, C]: at
        // i=1 A.B is removed, i returns to 0, then becomes 1 and C is checked.
        int i = 0;
        while (i < folders.size()) {
            if (folders.get(i).getParent() != null) {
                folders.remove(i);
                i--;
            }
            i++;
        }
        return folders;
    }

    /**
     * Returns stub Mail objects for the newest `number` messages by sequence position. Only the
     * folder id, the server UID and the X-MAILID header are filled in; every other field holds the
     * Mail defaults and the local id is -1. Sequence numbers are 1-based and inclusive. Example:
     * 120 messages and number 50 give start 70 and fetch messages 71..120; 30 messages and number
     * 50 give start 0 and fetch 1..30. An empty folder returns an empty list without listing
     * anything.
     */
    public synchronized List<Mail> getMailsId(MailAccount account, MailFolder folder, int number) throws MessagingException {
        if (account == null ||
                folder == null ||
                number < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());
        long faId = folder.getId();

        List<Mail> mails = new ArrayList<Mail>();
        try {
            k9Folder.open(0);
            int messageCount = k9Folder.getMessageCount();
            if (messageCount > 0) {
                int start = Math.max(0, messageCount - number);
                List<Message> k9Messages = k9Folder.getMessages(start + 1, messageCount, null, null);
                for (Message k9Message : k9Messages) {
                    // The UID is parsed as a long. A non-numeric UID throws NumberFormatException
                    // from here rather than a MessagingException.
                    mails.add(new MailBean(-1, faId,
                            Long.parseLong(k9Message.getUid()),
                            getK9Header(k9Message, "X-MAILID"),
                            null,
                            Mail.DEFAULT_SUBJECT,
                            Mail.DEFAULT_PREVIEW,
                            Mail.DEFAULT_PLAIN,
                            Mail.DEFAULT_HTML,
                            null, null, null, null,
                            -1L,
                            Mail.DEFAULT_EXTRA,
                            Mail.DEFAULT_EXCEPTION,
                            0));
                }
            }
        } finally {
            // Closing in finally releases the folder even when listing or parsing throws.
            k9Folder.close();
        }

        return mails;
    }

    /**
     * Fills the X-MAILID header into the caller's own Mail objects and returns the same list.
     * Handles are collected in input order, so index i of k9Messages matches index i of
     * localMails. No FetchProfile is used, so each value comes from the handle as getMessage
     * returns it, and is null when that handle carries no such header.
     */
    public synchronized List<Mail> getMailsMaId(MailAccount account, MailFolder folder, List<Mail> localMails) throws MessagingException {
        if (account == null ||
                folder == null ||
                localMails == null ||
                localMails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());
        long faId = folder.getId();

        try {
            k9Folder.open(0);
            List<Message> k9Messages = new ArrayList<Message>();
            for (Mail localMail : localMails) {
                k9Messages.add(k9Folder.getMessage(Long.toString(localMail.getUid())));
            }

            for (int i = 0; i < localMails.size(); i++) {
                Message k9Message = k9Messages.get(i);
                Mail localMail = localMails.get(i);
                localMail.setMaId(getK9Header(k9Message, "X-MAILID"));
            }
        } finally {
            k9Folder.close();
        }

        return localMails;
    }

    /**
     * Runs a server search in one folder and returns stubs shaped like those of getMailsId. The
     * search range is K9MailLib global state: it is set before the search and stays set
     * afterwards. A range with no case here leaves whatever range an earlier call set.
     */
    public synchronized List<Mail> searchMailsId(MailAccount account, MailFolder folder, Mail.SearchRange range, String key) throws MessagingException {
        if (account == null ||
                folder == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());
        switch (range) {
            case FULLTEXT:
                K9MailLib.setSearchRange(K9MailLib.SearchRange.FULLTEXT);
                break;
            case SENDER:
                K9MailLib.setSearchRange(K9MailLib.SearchRange.SENDER);
                break;
            case RECIPIENT:
                K9MailLib.setSearchRange(K9MailLib.SearchRange.RECIPIENT);
                break;
            case SUBJECT:
                K9MailLib.setSearchRange(K9MailLib.SearchRange.SUBJECT);
                break;
            default:
                break;
        }
        long faId = folder.getId();

        List<Mail> mails = new ArrayList<Mail>();
        try {
            k9Folder.open(0);
            // The key goes to the folder search unchanged; every hit becomes one stub, whatever
            // order the library returns them in.
            List<Message> k9Messages = k9Folder.search(key, null, null);
            for (Message k9Message : k9Messages) {
                mails.add(new MailBean(-1, faId,
                        Long.parseLong(k9Message.getUid()),
                        getK9Header(k9Message, "X-MAILID"),
                        null,
                        Mail.DEFAULT_SUBJECT,
                        Mail.DEFAULT_PREVIEW,
                        Mail.DEFAULT_PLAIN,
                        Mail.DEFAULT_HTML,
                        null, null, null, null,
                        -1L,
                        Mail.DEFAULT_EXTRA,
                        Mail.DEFAULT_EXCEPTION,
                        0));
            }
        } finally {
            k9Folder.close();
        }

        return mails;
    }

    /**
     * Downloads headers, flags, text and attachment metadata for mails that already have server
     * UIDs, updating the given Mail objects in place. The first pass fetches envelope and flags
     * for all messages, copies them through updateMail, and then calls onRefresh, so the UI can
     * show headers before any body arrives. The second pass fetches structure and the text parts.
     * HTML parts are preferred; all text parts are fetched only when no HTML text results. Both
     * plain and HTML forms are then derived and the attachment list is rebuilt.
     */
    public synchronized void getMails(MailAccount account, MailFolder folder, List<Mail> mails,
                                      MailUpdateCallback<List<Mail>> onMailChangedCallback)
            throws MessagingException {
        if (account == null ||
                folder == null ||
                mails == null ||
                mails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        List<Message> k9Messages = new ArrayList<Message>();
        // Mails with UID -1 exist only locally and are left out, so they are never fetched or
        // changed here.
        for (Mail mail : mails) {
            long mailUid = mail.getUid();
            if (mailUid != -1) {
                k9Messages.add(k9Folder.getMessage(Long.toString(mailUid)));
            }
        }

        try {
            k9Folder.open(0);
            FetchProfile fp = new FetchProfile();

            // Flags are requested only when the folder can return them; the envelope is always
            // requested.
            if (k9Folder.supportsFetchingFlags()) {
                fp.add(FetchProfile.Item.FLAGS);
            }
            fp.add(FetchProfile.Item.ENVELOPE);
            k9Folder.fetch(k9Messages, fp, null);
            for (Message k9Message : k9Messages) {
                // One message with no date of either kind and no subject aborts the whole call
                // before any Mail is updated. Earlier messages in the loop may already have been
                // updated.
                if (k9Message.getSentDate() == null && k9Message.getInternalDate() == null
                        && k9Message.getSubject() == null) {
                    throw new MessagingException(ERROR_INVOKE_FAILED);
                }
                // The match works because only mails with a UID other than -1 were queued, and
                // updateMail then rewrites the UID from the server value.
                Mail mail = getMailFromMails(mails, Long.parseLong(k9Message.getUid()));
                updateMail(mail, k9Message);
            }
            if (onMailChangedCallback != null) {
                onMailChangedCallback.onRefresh(mails);
            }

            // The same profile is cleared and reused, so the second fetch requests structure only.
            fp.clear();
            fp.add(FetchProfile.Item.STRUCTURE);
            k9Folder.fetch(k9Messages, fp, null);
            for (Message k9Message : k9Messages) {
                Mail mail = getMailFromMails(mails, Long.parseLong(k9Message.getUid()));
                Set<Part> viewables = MessageExtractor.collectTextParts(k9Message);

                List<Part> needFetchParts = new ArrayList<Part>();

                for (Part viewable : viewables) {
                    String mimeType = viewable.getMimeType();
                    if (MimeUtility.isSameMimeType(mimeType, "text/html")) {
                        needFetchParts.add(viewable);
                    }
                }

                // StringBuffer collects the text of every chosen part. Each HTML part is followed
                // by "<br/>", each plain part by "\n\r".
                StringBuffer html = new StringBuffer();
                StringBuffer plain = new StringBuffer();

                if (needFetchParts.size() > 0) {
                    for (Part viewable : needFetchParts) {
                        // All chosen parts are tagged with the McIsTextContent header before the
                        // first body fetch starts.
                        viewable.addHeader("McIsTextContent", "true");
                    }

                    for (Part viewable : needFetchParts) {
                        k9Folder.fetchPart(k9Message, viewable, null, new DefaultBodyFactory(), null);
                        html.append(MessageExtractor.getTextFromPart(viewable) + "<br/>");
                    }
                }

                // The plain pass runs when there are no HTML parts and also when every HTML part
                // yields empty text. It fetches all text parts, HTML parts included.
                if (html.length() == 0) {
                    for (Part viewable : viewables) {
                        viewable.addHeader("McIsTextContent", "true");
                    }
                    for (Part viewable : viewables) {
                        k9Folder.fetchPart(k9Message, viewable, null, new DefaultBodyFactory(), null);
                        plain.append(MessageExtractor.getTextFromPart(viewable) + "\n\r");
                    }
                }

                // Example: a message with only a text/plain part "Hi" ends with plain "Hi\n\r" and
                // HTML built by textToHtml from it. A message with an HTML part gets its plain
                // text from htmlToText, because the plain buffer stays empty. With no text at all,
                // both stay null.
                String htmlStr = null;
                String plainStr = null;
                if (html.length() > 0) {
                    htmlStr = html.toString();
                    plainStr = HtmlConverter.htmlToText(html.toString());
                }
                if (plain.length() > 0) {
                    plainStr = plain.toString();
                    if (htmlStr == null || htmlStr.length() == 0) {
                        htmlStr = HtmlConverter.textToHtml(plain.toString());
                    }
                }

                mail.setPreview(MailBean.parsePreview(null, plainStr, htmlStr));

                mail.setPlain(plainStr);
                mail.setHtml(htmlStr);
                mail.setDownloaded(true);

                // updateMail has just replaced the attachment list with an empty one, so a
                // repeated download does not duplicate entries.
                List<Part> parts = MessageExtractor.collectAttachments(k9Message);

                List<MailAttachment> mailAttachments = mail.getAttachments();

                long attachmentCount = 0;
                // Parts are walked from last to first, so the Mail's list holds them in reverse of
                // collectAttachments order.
                for (int j = parts.size() - 1; j >= 0; j--) {
                    Part part = parts.get(j);
                    AttachmentViewInfo attachmentViewInfo = AttachmentInfoExtractor
                            .getInstance(mContext)
                            .extractAttachmentInfoForDatabase(part);

                    MailAttachment mailAttachment = new MailAttachmentBean();
                    // The server extra value is stored as the section id; getAttachment later uses
                    // it to fetch this part alone.
                    mailAttachment.setSectionId(part.getServerExtra());
                    mailAttachment.setName(attachmentViewInfo.displayName);
                    // The reported size passes through getDecodeBase64Size before it is stored.
                    mailAttachment.setSize(AttachmentUtil.getDecodeBase64Size(attachmentViewInfo.size));
                    mailAttachment.setEncoding(getK9Header(part, "Content-Transfer-Encoding"));
                    // Attachments referenced from the HTML body via cid: are inline
                    String mailAttachmentCid = part.getContentId();
                    if (htmlStr != null && htmlStr.contains("cid:" + mailAttachmentCid)) {
                        mailAttachment.setCid(mailAttachmentCid);
                        mailAttachment.setIsInline(true);
                    } else {
                        // Only attachments not referenced from the HTML are counted. Example:
                        // three parts with one referenced by cid give a count of 2, while all
                        // three are added to the list.
                        attachmentCount++;
                    }
                    mailAttachments.add(mailAttachment);
                }
                mail.setAttachmentCount(attachmentCount);
            }
        } finally {
            k9Folder.close();
        }
    }

    /**
     * Refreshes only the four flags of mails that have server UIDs. A Mail is marked changed only
     * when a flag differs from its stored value, so callers can save just the changed mails. When
     * the folder cannot fetch flags the profile is empty, and isSet reads whatever the handle
     * holds.
     */
    public synchronized void getMailsFlag(MailAccount account, MailFolder folder, List<Mail> mails)
            throws MessagingException {
        if (account == null ||
                folder == null ||
                mails == null ||
                mails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        List<Message> k9Messages = new ArrayList<Message>();
        for (Mail mail : mails) {
            long mailUid = mail.getUid();
            if (mailUid != -1) {
                k9Messages.add(k9Folder.getMessage(Long.toString(mailUid)));
            }
        }

        try {
            k9Folder.open(0);
            FetchProfile fp = new FetchProfile();

            if (k9Folder.supportsFetchingFlags()) {
                fp.add(FetchProfile.Item.FLAGS);
            }
            k9Folder.fetch(k9Messages, fp, null);
            for (Message k9Message : k9Messages) {
                Mail mail = getMailFromMails(mails, Long.parseLong(k9Message.getUid()));
                // The server keeps a SEEN flag while Mail keeps unread, so the value is inverted
                // here.
                boolean isUnread = !k9Message.isSet(Flag.SEEN);
                if (mail.isUnread() != isUnread) {
                    mail.setUnread(isUnread);
                    mail.setChanged(true);
                }
                boolean isFlagged = k9Message.isSet(Flag.FLAGGED);
                if (mail.isFlagged() != isFlagged) {
                    mail.setFlagged(isFlagged);
                    mail.setChanged(true);
                }
                boolean isAnswered = k9Message.isSet(Flag.ANSWERED);
                if (mail.isAnswered() != isAnswered) {
                    mail.setAnswered(isAnswered);
                    mail.setChanged(true);
                }
                boolean isDeleted = k9Message.isSet(Flag.DELETED);
                if (mail.isDeleted() != isDeleted) {
                    mail.setDeleted(isDeleted);
                    mail.setChanged(true);
                }
            }
        } finally {
            k9Folder.close();
        }
    }

    /**
     * Sets or clears one flag on the server for every given mail. Only ANSWERED, UNREAD and
     * FLAGGED are accepted. A mail without a server UID rejects the whole batch before any
     * connection is made. The Mail objects themselves are not changed here.
     */
    public synchronized void setMailsFlag(MailAccount account, MailFolder folder, List<Mail> mails,
                                          Mail.Flag flag, boolean value) throws MessagingException {
        if (account == null ||
                folder == null ||
                mails == null ||
                mails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        if (flag != Mail.Flag.ANSWERED &&
                flag != Mail.Flag.UNREAD &&
                flag != Mail.Flag.FLAGGED) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        List<Message> k9Messages = new ArrayList<Message>();
        for (Mail mail : mails) {
            long mailUid = mail.getUid();
            if (mailUid == -1) {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }
            k9Messages.add(k9Folder.getMessage(Long.toString(mailUid)));
        }
        try {
            k9Folder.open(0);
            switch (flag) {
                case ANSWERED:
                    k9Folder.setFlags(k9Messages, Collections.singleton(Flag.ANSWERED), value);
                    break;
                case FLAGGED:
                    k9Folder.setFlags(k9Messages, Collections.singleton(Flag.FLAGGED), value);
                    break;
                case UNREAD:
                    // UNREAD maps to the inverse of SEEN: marking mails unread with value true
                    // clears SEEN.
                    k9Folder.setFlags(k9Messages, Collections.singleton(Flag.SEEN), !value);
                    break;
                default:
                    break;
            }
        } finally {
            k9Folder.close();
        }
    }

    /**
     * Uploads locally composed mails into a folder as seen messages. Each built message gets the
     * mail's chat id as a temporary UID, and appendMessages returns a map from that temporary UID
     * to the UID the server assigned. Example: a map of {"abc" -> "345"} sets UID 345 on the mail
     * with chat id "abc" and clears its local flag. A mail with no usable entry keeps its UID and
     * stays local.
     */
    public synchronized void appendMails(MailAccount account, MailFolder folder, List<Mail> mails) throws MessagingException {
        if (account == null ||
                folder == null ||
                mails == null ||
                mails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        List<Message> k9Messages = new ArrayList<Message>();
        for (Mail mail : mails) {
            Message k9Message = createK9Message(account, mail);
            k9Message.setUid(mail.getMailchatId());
            k9Message.setFlag(Flag.SEEN, true);
            k9Messages.add(k9Message);
        }

        try {
            k9Folder.open(0);
            Map<String, String> uidMap = k9Folder.appendMessages(k9Messages);
            for (Mail mail : mails) {
                String mailUid = uidMap.get(mail.getMailchatId());
                long uid = -1;
                // The empty catch covers a missing map entry (parseLong of null) and non-numeric
                // UIDs, so one unresolved mail does not fail the batch.
                try {
                    uid = Long.parseLong(mailUid);
                } catch (Exception e) {
                }
                if (uid != -1) {
                    mail.setUid(uid);
                    mail.setLocal(false);
                }
            }
        } finally {
            k9Folder.close();
        }
    }

    /**
     * Moves mails between two folders of the same store. Only the source folder is opened; the
     * destination handle is passed to moveMessages. The source is expunged afterwards, so no
     * deleted originals stay in it. Any mail without a server UID aborts before the folder is
     * opened, and local Mail objects are not updated.
     */
    public synchronized void moveMails(MailAccount account, MailFolder src, List<Mail> mails, MailFolder dest) throws MessagingException {
        if (account == null ||
                src == null ||
                mails == null ||
                mails.size() < 1 ||
                dest == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9SrcFolder = k9Store.getFolder(src.getPath());
        Folder k9DestFolder = k9Store.getFolder(dest.getPath());

        List<Message> k9Messages = new ArrayList<Message>();
        for (Mail mail : mails) {
            long mailUid = mail.getUid();
            if (mailUid == -1) {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }
            k9Messages.add(k9SrcFolder.getMessage(Long.toString(mailUid)));
        }
        try {
            k9SrcFolder.open(0);

            k9SrcFolder.moveMessages(k9Messages, k9DestFolder);
            k9SrcFolder.expunge();
        } finally {
            k9SrcFolder.close();
        }
    }

    /**
     * Deletes mails from a folder and expunges it. When isThorough is true no trash folder name is
     * passed; otherwise the account's trash folder name goes to delete. Every mail needs a server
     * UID, and one without aborts the whole call.
     */
    public synchronized void deleteMails(MailAccount account, MailFolder folder, List<Mail> mails, boolean isThorough)
            throws MessagingException {
        if (account == null ||
                folder == null ||
                mails == null ||
                mails.size() < 1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9SrcFolder = k9Store.getFolder(folder.getPath());
        String k9TrashFolder = isThorough ? null : account.getTrashFolder();

        List<Message> k9Messages = new ArrayList<Message>();
        for (Mail mail : mails) {
            long mailUid = mail.getUid();
            if (mailUid == -1) {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }
            k9Messages.add(k9SrcFolder.getMessage(Long.toString(mailUid)));
        }

        try {
            k9SrcFolder.open(0);
            k9SrcFolder.delete(k9Messages, k9TrashFolder);
            k9SrcFolder.expunge();
        } finally {
            k9SrcFolder.close();
        }
    }


    /**
     * Fully downloads one mail and returns the same instance, using the text and attachment rules
     * of getMails. Unlike getMails, it runs both fetch passes before updateMail, does not check
     * for a missing date or subject, and calls no callback.
     */
    public synchronized Mail getMail(MailAccount account, MailFolder folder, Mail mail) throws MessagingException {
        if (account == null ||
                folder == null ||
                mail == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        long mailUid = mail.getUid();
        if (mailUid == -1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        Message k9Message = k9Folder.getMessage(Long.toString(mailUid));
        try {
            k9Folder.open(0);
            FetchProfile fp = new FetchProfile();

            if (k9Folder.supportsFetchingFlags()) {
                fp.add(FetchProfile.Item.FLAGS);
            }
            fp.add(FetchProfile.Item.ENVELOPE);
            k9Folder.fetch(Collections.singletonList(k9Message), fp, null);

            fp.clear();
            fp.add(FetchProfile.Item.STRUCTURE);
            k9Folder.fetch(Collections.singletonList(k9Message), fp, null);

            // updateMail resets the attachment list, so it must run before the attachment loop
            // below fills that list.
            updateMail(mail, k9Message);

            Set<Part> viewables = MessageExtractor.collectTextParts(k9Message);

            List<Part> needFetchParts = new ArrayList<Part>();

            for (Part viewable : viewables) {
                String mimeType = viewable.getMimeType();
                if (MimeUtility.isSameMimeType(mimeType, "text/html")) {
                    needFetchParts.add(viewable);
                }
            }

            StringBuffer html = new StringBuffer();
            StringBuffer plain = new StringBuffer();

            if (needFetchParts.size() > 0) {
                for (Part viewable : needFetchParts) {
                    viewable.addHeader("McIsTextContent", "true");
                }

                for (Part viewable : needFetchParts) {
                    k9Folder.fetchPart(k9Message, viewable, null, new DefaultBodyFactory(), null);
                    html.append(MessageExtractor.getTextFromPart(viewable) + "<br/>");
                }
            }

            if (html.length() == 0) {
                for (Part viewable : viewables) {
                    viewable.addHeader("McIsTextContent", "true");
                }
                for (Part viewable : viewables) {
                    k9Folder.fetchPart(k9Message, viewable, null, new DefaultBodyFactory(), null);
                    plain.append(MessageExtractor.getTextFromPart(viewable) + "\n\r");
                }
            }

            String htmlStr = null;
            String plainStr = null;
            if (html.length() > 0) {
                htmlStr = html.toString();
                plainStr = HtmlConverter.htmlToText(html.toString());
            }
            if (plain.length() > 0) {
                plainStr = plain.toString();
                if (htmlStr == null || htmlStr.length() == 0) {
                    htmlStr = HtmlConverter.textToHtml(plain.toString());
                }
            }

            mail.setPreview(MailBean.parsePreview(null, plainStr, htmlStr));

            mail.setPlain(plainStr);
            mail.setHtml(htmlStr);
            mail.setDownloaded(true);

            List<Part> parts = MessageExtractor.collectAttachments(k9Message);
            List<MailAttachment> mailAttachments = mail.getAttachments();
            long attachmentCount = 0;
            for (int j = parts.size() - 1; j >= 0; j--) {
                Part part = parts.get(j);
                AttachmentViewInfo attachmentViewInfo = AttachmentInfoExtractor
                        .getInstance(mContext)
                        .extractAttachmentInfoForDatabase(part);

                MailAttachment mailAttachment = new MailAttachmentBean();
                mailAttachment.setSectionId(part.getServerExtra());
                mailAttachment.setName(attachmentViewInfo.displayName);
                mailAttachment.setSize(AttachmentUtil.getDecodeBase64Size(attachmentViewInfo.size));
                mailAttachment.setEncoding(getK9Header(part, "Content-Transfer-Encoding"));
                // Attachments referenced from the HTML body via cid: are inline
                String mailAttachmentCid = part.getContentId();
                if (htmlStr != null && htmlStr.contains("cid:" + mailAttachmentCid)) {
                    mailAttachment.setCid(mailAttachmentCid);
                    mailAttachment.setIsInline(true);
                } else {
                    attachmentCount++;
                }
                mailAttachments.add(mailAttachment);
            }
            mail.setAttachmentCount(attachmentCount);
        } finally {
            k9Folder.close();
        }
        return mail;
    }

    /**
     * Refreshes section ids and transfer encodings on attachments already stored in the Mail,
     * without downloading bodies. A server part matches a stored attachment by display name or by
     * content id; a missing content id falls back to the name, and the first match wins. Stored
     * attachments with no match keep their old values, and server parts with no match are not
     * added.
     */
    public synchronized Mail getMailStructure(MailAccount account, MailFolder folder, Mail mail) throws MessagingException {
        if (account == null ||
                folder == null ||
                mail == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        long mailUid = mail.getUid();
        if (mailUid == -1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        Message k9Message = k9Folder.getMessage(Long.toString(mailUid));
        try {
            k9Folder.open(0);

            FetchProfile fp = new FetchProfile();

            fp.add(FetchProfile.Item.STRUCTURE);
            k9Folder.fetch(Collections.singletonList(k9Message), fp, null);

            List<Part> parts = MessageExtractor.collectAttachments(k9Message);
            List<MailAttachment> mailAttachments = mail.getAttachments();

            for (Part part : parts) {
                AttachmentViewInfo attachmentViewInfo = AttachmentInfoExtractor
                        .getInstance(mContext)
                        .extractAttachmentInfoForDatabase(part);
                String attachmentName = attachmentViewInfo.displayName;
                String attachmentCid = part.getContentId();
                if (attachmentCid == null || attachmentCid.length() == 0) {
                    attachmentCid = attachmentName;
                }

                for (MailAttachment mailAttachment : mailAttachments) {
                    if (attachmentName.equals(mailAttachment.getName())
                            || attachmentCid.equals(mailAttachment.getCid())) {
                        mailAttachment.setSectionId(part.getServerExtra());
                        mailAttachment.setEncoding(getK9Header(part, "Content-Transfer-Encoding"));
                        break;
                    }
                }
            }
        } finally {
            k9Folder.close();
        }
        return mail;
    }

    /**
     * Fetches the raw message with the X_EML item. Nothing is returned or written to the Mail
     * here; the eml directory given to K9MailLib in the constructor is the only location this
     * class sets for it.
     */
    public synchronized void getEml(MailAccount account, MailFolder folder, Mail mail) throws MessagingException {
        if (account == null ||
                folder == null ||
                mail == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        long mailUid = mail.getUid();
        if (mailUid == -1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        Message k9Message = k9Folder.getMessage(Long.toString(mailUid));
        try {
            k9Folder.open(0);
            FetchProfile fp = new FetchProfile();

            fp.add(FetchProfile.Item.X_EML);
            k9Folder.fetch(Collections.singletonList(k9Message), fp, null);
        } finally {
            k9Folder.close();
        }
    }

    /**
     * Downloads one attachment body to a new file in folderFile and records that path on the
     * attachment. It builds a bare MimeBodyPart carrying the stored section id and encoding, so
     * the folder can fetch that single part without re-reading the message structure. Progress and
     * cancellation go through the optional callback. The body is decoded by its stored encoding,
     * and any failure while writing becomes a MessagingException.
     */
    public synchronized MailAttachment getAttachment(MailAccount account, MailFolder folder, Mail mail,
                                                     MailAttachment attachment,
                                                     File folderFile,
                                                     MailProgressCallback<MailAttachment> mailCallBack)
            throws MessagingException {
        if (account == null ||
                folder == null ||
                mail == null ||
                attachment == null ||
                folderFile == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        K9Account k9Account = getK9Account(account);
        Store k9Store = getK9Store(k9Account);
        Folder k9Folder = k9Store.getFolder(folder.getPath());

        long mailUid = mail.getUid();
        if (mailUid == -1) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        Message k9Message = k9Folder.getMessage(Long.toString(mailUid));
        String attachmentSectionId = attachment.getSectionId();
        // An attachment still holding the default section id has never been matched to a server
        // part, so it is refused before any network call.
        if (attachmentSectionId == MailAttachment.DEFAULT_SECTION_ID) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }
        Part k9LocalPart = new MimeBodyPart();
        k9LocalPart.setServerExtra(attachmentSectionId);
        k9LocalPart.setHeader("Content-Transfer-Encoding",
                attachment.getEncoding());
        // The wildcard content type leaves the fetched body undecoded; decoding happens when it is
        // written out below.
        k9LocalPart.setHeader("Content-Type",
                "*/*");
        try {
            k9Folder.open(0);

            k9Folder.fetchPart(k9Message, k9LocalPart, null,
                    new DefaultBodyFactory(),
                    new ProgressCallback() {
                        @Override
                        public void onProgress(int progress) {
                            if (mailCallBack != null) {
                                mailCallBack.onProgress(progress);
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            if (mailCallBack != null) {
                                return mailCallBack.isCanceled();
                            } else {
                                return false;
                            }
                        }

                        @Override
                        public void setCanceled(boolean isCanceled) {
                            if (mailCallBack != null) {
                                mailCallBack.setCanceled(isCanceled);
                            }
                        }
                    });
            File destAttachmentFile;
            try {
                // A random name keeps attachments with the same display name from overwriting each
                // other; the display name stays on the MailAttachment.
                destAttachmentFile = new File(folderFile, UUID.randomUUID().toString());
                FileOutputStream out = new FileOutputStream(destAttachmentFile);
                InputStream in;
                // Encoding names are compared without case. Any other value, including null, 7bit
                // or 8bit, is copied as raw bytes.
                if ("base64".equalsIgnoreCase(attachment.getEncoding())) {
                    in = new Base64InputStream(k9LocalPart.getBody().getInputStream());
                } else if ("quoted-printable".equalsIgnoreCase(attachment.getEncoding())) {
                    in = new QuotedPrintableInputStream(k9LocalPart.getBody().getInputStream());
                } else {
                    in = k9LocalPart.getBody().getInputStream();
                }
                try {
                    IOUtils.copy(in, out);
                    out.flush();
                } finally {
                    // Both streams are closed even when the copy throws; the exception then
                    // reaches the catch below.
                    out.close();
                    in.close();
                }
            } catch (Exception e) {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }
            // The path is set only after the whole body has been written.
            attachment.setPath(destAttachmentFile.getPath());
            attachment.setIsDownloaded(true);
        } finally {
            k9Folder.close();
        }

        return attachment;
    }

    /**
     * Builds a MIME message from the mail and sends it over the cached transport, passing the
     * progress callback through. The transport is closed in finally whether or not the send
     * succeeds, so every send connects again. A failed send leaves the mail's Message-ID
     * unchanged.
     */
    public synchronized void sendMail(MailAccount account, Mail mail, ProgressCallback callback) throws MessagingException {
        if (account == null ||
                mail == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        // Progress lines are logged under the LogCollector tag and carry the mail subject.
        android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] ready to send");

        Message k9Message = createK9Message(account, mail);

        android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] message created");

        K9Account k9Account = getK9Account(account);
        Transport k9Transport = getK9Transport(k9Account);

        try {
            k9Transport.sendMessage(k9Message, callback);
            // kept, so that a copy appended to Sent carries the Message-ID that the recipients got
            mail.setMessageId(getK9Header(k9Message, "Message-ID"));

            android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] send successful");
        } finally {
            k9Transport.close();

            android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] send finished");
        }
    }

    /**
     * Returns the cached config for the account's email, creating one on first use. Settings
     * changed on a MailAccount are not picked up here while an entry exists; validateAccount
     * renews it.
     */
    private synchronized K9Account getK9Account(MailAccount account)
            throws MessagingException {
        if (account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = mK9Accounts.get(account.getEmail());
        if (k9Account == null) {
            k9Account = renewK9Account(account);
        }

        return k9Account;
    }


    /**
     * Always builds a new config and overwrites the cache entry. It leaves any cached store or
     * transport for the same email in place.
     */
    private synchronized K9Account renewK9Account(MailAccount account)
            throws MessagingException {
        if (account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = new K9Account(account);
        mK9Accounts.put(account.getEmail(), k9Account);

        return k9Account;
    }

    /**
     * Returns the removed config, or null when none was cached.
     */
    private synchronized K9Account removeK9Account(MailAccount account)
            throws MessagingException {
        if (account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        return mK9Accounts.remove(account.getEmail());
    }

    /**
     * Returns the cached store for the config's email, or creates one on first use.
     */
    private synchronized Store getK9Store(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Store k9Store = mK9Stores.get(k9Account.getEmail());
        if (k9Store == null) {
            k9Store = renewK9Store(k9Account);
        }

        return k9Store;
    }

    /**
     * The library's own instance is removed first, so getInstance builds from this config's store
     * URI instead of handing back the store for the old one.
     */
    private synchronized Store renewK9Store(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        RemoteStore.removeInstance(k9Account);
        Store k9Store = RemoteStore.getInstance(mContext, k9Account);
        mK9Stores.put(k9Account.getEmail(), k9Store);

        return k9Store;
    }

    /**
     * Clears both the library's instance and this class's cache entry, so the next getK9Store
     * builds a new store.
     */
    private synchronized Store removeK9Store(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        RemoteStore.removeInstance(k9Account);
        return mK9Stores.remove(k9Account.getEmail());
    }

    /**
     * Returns the cached transport for the config's email, or asks for a new one on first use.
     */
    private synchronized Transport getK9Transport(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Transport k9Transport = mK9Transports.get(k9Account.getEmail());
        if (k9Transport == null) {
            k9Transport = renewK9Transport(k9Account);
        }

        return k9Transport;
    }

    /**
     * Asks TransportProvider for a transport for this config and caches it, replacing any earlier
     * entry.
     */
    private synchronized Transport renewK9Transport(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Transport k9Transport = TransportProvider.getInstance().getTransport(mContext, k9Account);
        mK9Transports.put(k9Account.getEmail(), k9Transport);

        return k9Transport;
    }

    /**
     * Unlike removeK9Store, this clears only this class's map; validateAccount closes the
     * transport before calling it.
     */
    private synchronized Transport removeK9Transport(K9Account k9Account)
            throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        return mK9Transports.remove(k9Account.getEmail());
    }

    /**
     * Builds the outgoing MIME message. The From address is the account's email and name, and the
     * recipient lists must be non-null because each size is read. HTML and plain text form a
     * multipart/alternative. With attachments it becomes the first part of an outer multipart with
     * the files after it; without attachments it is the whole body. Message-ID, References and the
     * custom id header are set only when not blank, so a first send has no Message-ID from here.
     */
    private static Message createK9Message(MailAccount account, Mail mail) throws MessagingException {
        MimeMessage k9Message = new MimeMessage();

        k9Message.addSentDate(mail.getDate(), true);
        k9Message.setFrom(new Address(account.getEmail(), account.getName()));
        k9Message.setRecipients(Message.RecipientType.TO,
                convertToK9Addresses(mail.getTo()));
        k9Message.setRecipients(Message.RecipientType.CC,
                convertToK9Addresses(mail.getCc()));
        k9Message.setRecipients(Message.RecipientType.BCC,
                convertToK9Addresses(mail.getBcc()));
        k9Message.setSubject(mail.getSubject());
        if (!StringUtils.isBlank(mail.getMessageId())) {
            k9Message.setHeader("Message-ID", mail.getMessageId());
        }
        if (!StringUtils.isBlank(mail.getReferences())) {
            k9Message.setHeader("References", mail.getReferences());
        }
        if (!StringUtils.isBlank(mail.getMailchatId())) {
            k9Message.setHeader("X-MailChat-ID", mail.getMailchatId());
        }
        // Every message built here carries the same fixed User-Agent header.
        k9Message.setHeader("User-Agent", "MailChat");

        BoundaryGenerator generator = BoundaryGenerator.getInstance();
        MimeMultipart htmlMultipart = new MimeMultipart(generator.generateBoundary());
        htmlMultipart.setSubType("alternative");
        // The HTML part is added before the plain part.
        htmlMultipart.addBodyPart(new MimeBodyPart(new TextBody(mail.getHtml()), "text/html"));
        htmlMultipart.addBodyPart(new MimeBodyPart(new TextBody(mail.getPlain()), "text/plain"));

        List<MailAttachment> attachments = mail.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            MimeMultipart multipart = new MimeMultipart(generator.generateBoundary());
            multipart.addBodyPart(new MimeBodyPart(htmlMultipart));
            addAttachmentsToK9Message(multipart, attachments);
            MimeMessageHelper.setBody(k9Message, multipart);
        } else {
            MimeMessageHelper.setBody(k9Message, htmlMultipart);
        }

        return k9Message;
    }

    /**
     * Appends one file part per attachment to the given multipart. The MIME type comes from the
     * file name's extension, and message types are sent as application/octet-stream so an attached
     * mail goes out as an opaque file. The body is read from the attachment's local path through
     * TempFileBody. Only inline attachments get a Content-ID. The name is encoded when EncoderUtil
     * decides it must be, and the transfer encoding follows the MIME type.
     */
    private static void addAttachmentsToK9Message(MimeMultipart mpMixed,
                                                 List<MailAttachment> attachments)
            throws MessagingException {
        for (MailAttachment mailAttachment : attachments) {
            String type = MimeUtility.getMimeTypeByExtension(mailAttachment.getName());
            if (MimeUtil.isMessage(type)) {
                type = "application/octet-stream";
            }
            TempFileBody tempFileBody = new TempFileBody(mailAttachment.getPath());
            MimeBodyPart bpDataContent = new MimeBodyPart(tempFileBody);
            if (mailAttachment.isInline()) {
                bpDataContent.addHeader("Content-ID",
                        mailAttachment.getCid());
            }
            // The header value is folded with CRLF plus a space, so the name parameter starts a
            // continuation line.
            bpDataContent.addHeader("Content-Type",
                    String.format("%s;\r\n name=\"%s\"",
                            type,
                            EncoderUtil.encodeIfNecessary(mailAttachment.getName(),
                                    EncoderUtil.Usage.WORD_ENTITY,
                                    7)));
            bpDataContent.setEncoding(MimeUtility.getEncodingforType(type));
            // The size parameter is the attachment's stored size, written as a decimal number.
            bpDataContent.addHeader("Content-Disposition", String.format(
                    "attachment;\r\n filename=\"%s\";\r\n size=%d",
                    EncoderUtil.encodeIfNecessary(mailAttachment.getName(),
                            EncoderUtil.Usage.WORD_ENTITY,
                            7),
                    mailAttachment.getSize()));
            mpMixed.addBodyPart(bpDataContent);
        }
    }

    /**
     * Converts one to one, keeping the order; an empty list gives an empty array.
     */
    private static Address[] convertToK9Addresses(List<MailAddress> addresses) {
        Address[] k9Addresses = new Address[addresses.size()];
        for (int i = 0; i < k9Addresses.length; i++) {
            MailAddress address = addresses.get(i);
            k9Addresses[i] = new Address(address.getAddress(), address.getName());
        }

        return k9Addresses;
    }

    /**
     * Returns the first non-empty value of the header, or null when the header is missing or all
     * its values are empty. Example: values ["", "abc"] give "abc".
     */
    private static String getK9Header(Part part, String headerField) {
        String result = null;
        String[] headerVaules = part.getHeader(headerField);
        if (headerVaules != null) {
            for (String headerVaule : headerVaules) {
                if (headerVaule != null && headerVaule.length() > 0) {
                    result = headerVaule;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive path match that returns the first hit or null. Every folder in the
     * list must have a non-null path.
     */
    private static MailFolder getMailFolderFromMailFolders(List<MailFolder> folders, String folderPath) {
        MailFolder mailFolder = null;
        for (MailFolder _mailfolder : folders) {
            String _folderPath = _mailfolder.getPath();
            if (_folderPath.equals(folderPath)) {
                mailFolder = _mailfolder;
                break;
            }
        }
        return mailFolder;
    }

    /**
     * A UID of -1 never matches anything, so local-only mails always give null.
     */
    private static Mail getMailFromMails(List<Mail> mails, long mailUid) {
        Mail mail = null;
        if (mailUid != -1) {
            for (Mail _mail : mails) {
                long _mailUid = _mail.getUid();
                if (mailUid == _mailUid) {
                    mail = _mail;
                    break;
                }
            }
        }
        return mail;
    }

    /**
     * A null or empty maId never matches; otherwise it returns the first mail with an equal maId.
     */
    private static Mail getMailFromMails(List<Mail> mails, String maId) {
        Mail result = null;
        if (maId != null && maId.length() > 0) {
            for (Mail _mail : mails) {
                String _maId = _mail.getMaId();
                if (maId.equals(_maId)) {
                    result = _mail;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Copies the envelope and flags from a fetched message into a Mail and clears its attachment
     * list. The date falls back from sent date to internal date and then to the current time,
     * which is logged. Addresses are turned into strings and parsed back by
     * MailBean.parseAddresses.
     */
    private static void updateMail(Mail mail, Message k9Message) {
        // The UID is overwritten from the server value, which parses as a long here.
        mail.setUid(Long.parseLong(k9Message.getUid()));

        Date sentDate = k9Message.getSentDate();
        if (sentDate == null) {
            sentDate = k9Message.getInternalDate();
        }
        if (sentDate == null) {
            Log.e(TAG, "No date info");
            sentDate = new Date();
        }
        mail.setDate(sentDate);

        mail.setSubject(k9Message.getSubject());

        Address[] toArray = k9Message.getRecipients(Message.RecipientType.TO);
        Address[] ccArray = k9Message.getRecipients(Message.RecipientType.CC);
        Address[] bccArray = k9Message.getRecipients(Message.RecipientType.BCC);

        mail.setTo(MailBean.parseAddresses(convertK9AddressesToStrings(toArray)));
        mail.setCc(MailBean.parseAddresses(convertK9AddressesToStrings(ccArray)));
        mail.setBcc(MailBean.parseAddresses(convertK9AddressesToStrings(bccArray)));

        // Prefer the Reply-To addresses as sender when present
        String replyTo = getK9Header(k9Message, "Reply-To");
        if (StringUtils.isBlank(replyTo)) {
            mail.setFrom(MailBean.parseAddresses(convertK9AddressesToStrings(k9Message.getFrom())));
        } else {
            mail.setFrom(MailBean.parseAddresses(convertK9AddressesToStrings(k9Message.getReplyTo())));
        }

        mail.setMessageId(getK9Header(k9Message, "Message-ID"));

        mail.setReferences(getK9Header(k9Message, "References"));

        mail.setMailchatId(getK9Header(k9Message, "X-MailChat-ID"));

        // A new empty list replaces the old one, so the attachment loops in getMails and getMail
        // rebuild it from scratch.
        mail.setAttachments(new ArrayList<MailAttachment>());

        mail.setUnread(!k9Message.isSet(Flag.SEEN));
        mail.setFlagged(k9Message.isSet(Flag.FLAGGED));
        mail.setAnswered(k9Message.isSet(Flag.ANSWERED));
        mail.setDeleted(k9Message.isSet(Flag.DELETED));
    }

    /**
     * Uses each Address's toString, keeping the order, so MailBean.parseAddresses can parse the
     * result.
     */
    private static List<String> convertK9AddressesToStrings(Address[] addresses) {
        List<String> addressStrings = new ArrayList<String>();
        for (Address address : addresses) {
            addressStrings.add(address.toString());
        }

        return addressStrings;
    }

    /**
     * StoreConfig built from a MailAccount and used as the key for the library's store and
     * transport. Both IMAP and SMTP use PLAIN auth with the email as user name and the account
     * password. The inbox is always "INBOX"; the other folder names start null and change only
     * through the setters below, which validateAccount and getFolders then read.
     */
    private class K9Account implements StoreConfig {
        private String mEmail;
        private String mStoreUri;
        private String mTransportUri;
        private String mInboxFolder;
        private String mDraftFolder;
        private String mSentFolder;
        private String mTrashFolder;
        private String mSpamFolder;
        private String mOutboxFolder;
        private String mArchiveFolder;
        private String mAutoExpandFolder;

        public K9Account(MailAccount account) {
            mEmail = account.getEmail();
            ConnectionSecurity inConnectionSecurity;
            // NONE maps to no security, STARTTLS to required STARTTLS and SSL to required SSL/TLS;
            // any other value falls back to no security. The SMTP switch below uses the same
            // mapping.
            switch (account.getImapSecurity()) {
                case NONE:
                    inConnectionSecurity = ConnectionSecurity.NONE;
                    break;
                case STARTTLS:
                    inConnectionSecurity = ConnectionSecurity.STARTTLS_REQUIRED;
                    break;
                case SSL:
                    inConnectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
                    break;
                default:
                    inConnectionSecurity = ConnectionSecurity.NONE;
                    break;
            }
            ServerSettings mInServerSettings = new ServerSettings(ServerSettings.Type.IMAP, account.getImapServer(), account.getImapPort(), inConnectionSecurity,
                    AuthType.PLAIN, account.getEmail(), account.getPassword(), null);
            // The store URI holds the IMAP settings; renewK9Store passes this config to the
            // library.
            mStoreUri = RemoteStore.createStoreUri(mInServerSettings);
            ConnectionSecurity outConnectionSecurity;
            switch (account.getSmtpSecurity()) {
                case NONE:
                    outConnectionSecurity = ConnectionSecurity.NONE;
                    break;
                case STARTTLS:
                    outConnectionSecurity = ConnectionSecurity.STARTTLS_REQUIRED;
                    break;
                case SSL:
                    outConnectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
                    break;
                default:
                    outConnectionSecurity = ConnectionSecurity.NONE;
                    break;
            }
            ServerSettings mOutServerSettings = new ServerSettings(ServerSettings.Type.SMTP, account.getSmtpServer(), account.getSmtpPort(), outConnectionSecurity,
                    AuthType.PLAIN, account.getEmail(), account.getPassword(), null);
            // The transport URI holds the SMTP settings; renewK9Transport passes this config to
            // TransportProvider.
            mTransportUri = Transport.createTransportUri(mOutServerSettings);

            // The inbox name is fixed at construction; only setInboxFolderName changes it.
            this.mInboxFolder = "INBOX";
        }

        public String getEmail() {
            return mEmail;
        }

        @Override
        public String getStoreUri() {
            return mStoreUri;
        }

        public String getTransportUri() {
            return mTransportUri;
        }

        /**
         * A display count of 0 here, like the other fixed answers below, applies to every account
         * this class serves.
         */
        @Override
        public int getDisplayCount() {
            return 0;
        }

        public String getInboxFolderName() {
            return mInboxFolder;
        }

        public int getMaximumAutoDownloadMessageSize() {
            return 0;
        }

        public void setInboxFolderName(String v) {
            mInboxFolder = v;
        }

        @Override
        public boolean subscribedFoldersOnly() {
            return false;
        }

        /**
         * Remote search is always allowed, which searchMailsId relies on.
         */
        public boolean allowRemoteSearch() {
            return true;
        }

        public boolean isRemoteSearchFullText() {
            return false;
        }

        public boolean isPushPollOnConnect() {
            return false;
        }


        @Override
        public int getIdleRefreshMinutes() {
            return 0;
        }


        @Override
        public boolean useCompression(NetworkType type) {
            return false;
        }

        @Override
        public String getDraftsFolderName() {
            return mDraftFolder;
        }

        @Override
        public String getOutboxFolderName() {
            return mOutboxFolder;
        }

        /**
         * The trash, drafts, sent and spam setters fill the fields that validateAccount and
         * getFolders copy onto the MailAccount.
         */
        @Override
        public void setTrashFolderName(String v) {
            mTrashFolder = v;
        }

        @Override
        public void setDraftsFolderName(String v) {
            mDraftFolder = v;
        }

        @Override
        public void setSentFolderName(String v) {
            mSentFolder = v;
        }

        @Override
        public void setArchiveFolderName(String v) {
            mArchiveFolder = v;
        }

        @Override
        public void setSpamFolderName(String v) {
            mSpamFolder = v;
        }

        public void setAutoExpandFolderName(String v) {
            mAutoExpandFolder = v;
        }
    }

}

/*
 * Compose screen that gathers recipients, subject, body and attachments and turns them into a
 * stored mail, which is then sent or kept as a draft. initData fills the screen from a stored mail
 * (initFromMail) or from intent extras (initFromIntent). If a quoted mail id is known, it then
 * takes that mail from MailManager or loads it on a thread. Recipients flow through
 * RecipientPrensenter into RecipientViewController and the three RecipientField maps, and
 * attachments flow through AttachmentPresenter into the add, update and remove view methods. Send
 * and draft first commit typed addresses; createMail then builds the mail plus a MailDraftExtra
 * JSON, which initFromMail reads when the mail is opened again.
 */
package net.cynefen.ares.mail.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.mail.event.MailSendResult;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAddressBean;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.compose.Attachment;
import net.cynefen.ares.mail.ui.activity.compose.AttachmentPresenter;
import net.cynefen.ares.mail.ui.activity.compose.RecipientPrensenter;
import net.cynefen.ares.mail.util.HtmlConverter;
import net.cynefen.ares.mail.util.MailHelper;
import net.cynefen.ecloud.ui.activity.PickdiskFileActivity;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Writes a mail: a new one, a reply, a reply to all, a forward, or a draft/outbox mail opened
 * again. On send the mail is built with MailManager.createMail, stored in the outbox and handed
 * to MailManager.sendMail, which goes on in the background after this screen has closed; its
 * progress goes to MailManager.setSendMailProgress and a failure is kept on the outbox mail and
 * posted as a MailSendResult.
 */
public class MailComposeActivity extends BaseActivity implements
        AttachmentPresenter.MailComposeAttachementViewController {

    private static final String TAG = MailComposeActivity.class.getSimpleName();

    /** recipients typed into a field (the field's text is cleared once they are added) */
    public static final int ADD_USER_FROM_SEARCH = 1;
    /** recipients handed over whole, from the contact picker or from the starting screen */
    public static final int ADD_USER_FROM_CONTACT = 2;

    /**
     * Its presence selects the edit path in initData; the other extras are read only by
     * initFromIntent.
     */
    private static final String EXTRA_EDIT_MAIL_ID = "edit_mail_id";
    private static final String EXTRA_MAIL_ID = "mail_id";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_TO_NAMES = "to_names";
    private static final String EXTRA_CC = "cc";
    private static final String EXTRA_BCC = "bcc";
    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_NOTIFY = "notify";
    private static final String EXTRA_ATTACHMENT_PATHS = "attachment_paths";
    private static final String EXTRA_QUOTED_MAIL_ID = "quoted_mail_id";
    private static final String EXTRA_QUOTED_ATTACHMENT_IDS = "quoted_attachment_ids";
    /** extras of the contact screens: one address and its name */
    private static final String EXTRA_TO_ADDRESS = "toaddress";
    private static final String EXTRA_MAIL_NAME = "mailname";

    /**
     * The three pick codes also go to the contact picker, and onActivityResult maps each one back
     * to its field.
     */
    private static final int REQUEST_PICK_TO = 1;
    private static final int REQUEST_PICK_CC = 2;
    private static final int REQUEST_PICK_BCC = 3;
    private static final int REQUEST_PICK_ATTACHMENT = 4;
    private static final int REQUEST_PICK_DISK_FILE = 5;

    /**
     * Shared by createMail, which writes the draft extra, and initFromMail, which reads it back.
     */
    private static final Gson sGson = new Gson();

    /**
     * What the compose screen stores with a draft or outbox mail (Mail.getExtra(), as JSON), so
     * that the mail can be opened again as it was written. The same fields as FeedbackFragment's.
     */
    private static class MailDraftExtra {
        /**
         * Holds the entries of mNotifyAddresses.
         */
        public String[] notifyNums;
        /**
         * Paths of the local files attached; they are attached again only when a sent mail is
         * reopened.
         */
        public String[] attPaths;
        /**
         * Ids of the carried and inline attachments of an existing mail; read back into
         * mQuotedAttachmentIds.
         */
        public long[] quotedAttIds;
        public Mail.Type type;
        /**
         * The quote HTML, shown again through setQuotedContent.
         */
        public String quotedMailContent;
        public long mailId;
        public long quotedMailId;
        /**
         * Only the typed text, without signature or quote, so reopening and sending again adds the
         * signature only once.
         */
        public String content;
        public String signature;
    }

    /**
     * What the recipient presenter hands its results to.
     */
    public interface MailComposeRecipientViewController {

        void setRecipientPrensenter(RecipientPrensenter recipientPrensenter);

        /** addresses that are also told of the mail by text message */
        void addNotifyRecipient(String[] addresses);

        /**
         * from is ADD_USER_FROM_SEARCH or ADD_USER_FROM_CONTACT.
         */
        void addToRecipient(BaseContact[] contacts, int from);

        void addCcRecipient(BaseContact[] contacts, int from);

        void addBccRecipient(BaseContact[] contacts, int from);
    }

    /**
     * One recipient field: the chosen recipients (by lower-case address) shown above the field
     * where more are typed.
     */
    private static class RecipientField {
        final LinearLayout container;
        final EditText input;
        /**
         * Keyed by the trimmed, lower-cased address. Insertion order is kept, and toAddresses
         * builds the mail's recipient order from it.
         */
        final LinkedHashMap<String, BaseContact> contacts = new LinkedHashMap<>();

        RecipientField(LinearLayout container, EditText input) {
            this.container = container;
            this.input = input;
        }
    }

    private RecipientField mToField;
    private RecipientField mCcField;
    private RecipientField mBccField;
    private EditText mSubjectEditText;
    private EditText mContentEditText;
    private TextView mQuotedTextView;
    private LinearLayout mAttachmentsLayout;
    private TextView mAddAttachmentTextView;

    /**
     * Set through RecipientViewController.setRecipientPrensenter, not assigned in initData.
     */
    private RecipientPrensenter mRecipientPrensenter;
    private AttachmentPresenter mAttachmentPresenter;
    private MailManager mMailManager;
    private MailAccount mMailAccount;

    /**
     * Changed by the intent or by a draft extra; it decides whether a quote is built, which header
     * it gets, and whether References is set.
     */
    private Mail.Type mType = Mail.Type.NORMAL;
    /** id the mail is saved under: the draft/outbox mail being edited, else -1 for a new mail */
    private long mMailId = -1L;
    /** the mail opened through actionStart(Context, Mail), or null */
    private Mail mEditMail;
    /**
     * Taken from an edited draft or outbox mail; otherwise the first createMail generates it and
     * later calls reuse it.
     */
    private String mMailchatId;
    /**
     * -1 means there is no quoted mail to load.
     */
    private long mQuotedMailId = -1L;
    /**
     * Which attachments of the quoted mail to take; null takes none.
     */
    private long[] mQuotedAttachmentIds;
    /**
     * Set once the quoted mail is at hand; sendMail gets it, and createMail uses it for the quoted
     * id and References.
     */
    private Mail mQuotedMail;
    /** the quote block (HTML) that follows the signature, or null */
    private String mQuotedContent;
    /** false when the body opened for editing already carries its signature */
    private boolean mAppendSignature = true;
    /**
     * A set, so repeated addresses are dropped, in order of arrival; createMail joins them into
     * the notifynums attribute.
     */
    private final Set<String> mNotifyAddresses = new LinkedHashSet<>();

    /** rows of the attachment list by attachment URI */
    private final Map<Uri, View> mAttachmentViews = new LinkedHashMap<>();
    /** attachments kept from an existing mail (the quoted or the edited one), by their list URI */
    private final Map<Uri, MailAttachment> mCarriedAttachments = new LinkedHashMap<>();
    /** inline parts of the quoted mail that its quoted body refers to; not listed */
    private final List<MailAttachment> mInlineAttachments = new ArrayList<>();

    /**
     * Opens a draft or outbox mail (or a sent mail, as a new mail) for editing.
     */
    public static void actionStart(Context context, Mail mail) {
        // Mail is no Parcelable: it goes over as the current mail, the intent carries its id.
        MailManager.getInstance(context).setCurrentMail(mail);
        Intent intent = new Intent(context, MailComposeActivity.class);
        // initData checks this id against the current mail and closes the screen if they differ.
        intent.putExtra(EXTRA_EDIT_MAIL_ID, mail.getId());
        start(context, intent);
    }

    public static void actionStart(Context context, long mailId, Mail.Type type, String[] to,
            String[] cc, String[] bcc, String subject, String content, String[] notifyAddresses,
            String[] attachmentPaths, long quotedMailId, long[] quotedAttachmentIds) {
        // No names are passed for the to addresses.
        actionStart(context, mailId, type, to, null, cc, bcc, subject, content, notifyAddresses,
                attachmentPaths, quotedMailId, quotedAttachmentIds);
    }

    /**
     * @param mailId              id to save the mail under, -1 for a new mail
     * @param toNames             names of the addresses in to, or null
     * @param attachmentPaths     local files to attach
     * @param quotedMailId        the mail replied to or forwarded, -1 for none
     * @param quotedAttachmentIds attachments of the quoted mail to send along, or null
     */
    public static void actionStart(Context context, long mailId, Mail.Type type, String[] to,
            String[] toNames, String[] cc, String[] bcc, String subject, String content,
            String[] notifyAddresses, String[] attachmentPaths, long quotedMailId,
            long[] quotedAttachmentIds) {
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.putExtra(EXTRA_MAIL_ID, mailId);
        // The enum travels as a Serializable and is read back with getSerializableExtra.
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TO, to);
        intent.putExtra(EXTRA_TO_NAMES, toNames);
        intent.putExtra(EXTRA_CC, cc);
        intent.putExtra(EXTRA_BCC, bcc);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_NOTIFY, notifyAddresses);
        intent.putExtra(EXTRA_ATTACHMENT_PATHS, attachmentPaths);
        intent.putExtra(EXTRA_QUOTED_MAIL_ID, quotedMailId);
        intent.putExtra(EXTRA_QUOTED_ATTACHMENT_IDS, quotedAttachmentIds);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_mail_compose;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mToField = new RecipientField((LinearLayout) findViewById(R.id.compose_to_recipients_ll),
                (EditText) findViewById(R.id.compose_to_et));
        mCcField = new RecipientField((LinearLayout) findViewById(R.id.compose_cc_recipients_ll),
                (EditText) findViewById(R.id.compose_cc_et));
        mBccField = new RecipientField((LinearLayout) findViewById(R.id.compose_bcc_recipients_ll),
                (EditText) findViewById(R.id.compose_bcc_et));
        mSubjectEditText = (EditText) findViewById(R.id.compose_subject_et);
        mContentEditText = (EditText) findViewById(R.id.compose_content_et);
        mQuotedTextView = (TextView) findViewById(R.id.compose_quoted_tv);
        mAttachmentsLayout = (LinearLayout) findViewById(R.id.compose_attachments_ll);
        mAddAttachmentTextView = (TextView) findViewById(R.id.compose_add_attachment_tv);

        // The second text is the send button, which onClick handles by its id.
        setToolBarTitle(getString(R.string.compose_title), getString(R.string.compose_send));
    }

    @Override
    public void initData() {
        mMailManager = MailManager.getInstance(this);
        mMailAccount = mMailManager.getCurrentAccount();
        // Without a current account the default one is used; with neither there is nothing to send
        // from, so the screen closes.
        if (mMailAccount == null) {
            Account account = AccountManager.getInstance(this).getDefaultAccount();
            if (account != null) {
                mMailAccount = mMailManager.getAccount(account);
            }
        }
        if (mMailAccount == null) {
            ToastUtil.toast(R.string.mc_error_send_mail_account_not_exist);
            finish();
            return;
        }

        // the presenter registers itself through setRecipientPrensenter
        new RecipientPrensenter(new RecipientViewController(), this);
        // The presenter calls the addAttachmentView, updateAttachmentView and removeAttachmentView
        // methods of this activity.
        mAttachmentPresenter = new AttachmentPresenter(this, this, getLoaderManager());

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_EDIT_MAIL_ID)) {
            Mail mail = mMailManager.getCurrentMail();
            // The current mail may have changed since actionStart; a mismatch closes the screen
            // instead of editing the wrong mail.
            if (mail == null || mail.getId() != intent.getLongExtra(EXTRA_EDIT_MAIL_ID, -1L)) {
                finish();
                return;
            }
            initFromMail(mail);
        } else {
            initFromIntent(intent);
        }

        // A reply from the detail screen finds the quoted mail as the current mail and uses it at
        // once. A reopened sent mail with no extra also takes this branch, since initFromMail set
        // mQuotedMailId to its own id.
        if (mQuotedMailId != -1L) {
            Mail current = mMailManager.getCurrentMail();
            if (current != null && current.getId() == mQuotedMailId) {
                onQuotedMailLoaded(current);
            } else {
                // Otherwise the mail is read in the background, and the quote appears when it
                // arrives.
                loadQuotedMail();
            }
        }
    }

    private void initFromIntent(Intent intent) {
        mMailId = intent.getLongExtra(EXTRA_MAIL_ID, -1L);
        Mail.Type type = (Mail.Type) intent.getSerializableExtra(EXTRA_TYPE);
        if (type != null) {
            mType = type;
        }
        mQuotedMailId = intent.getLongExtra(EXTRA_QUOTED_MAIL_ID, -1L);
        mQuotedAttachmentIds = intent.getLongArrayExtra(EXTRA_QUOTED_ATTACHMENT_IDS);

        String[] to = intent.getStringArrayExtra(EXTRA_TO);
        if (to != null && to.length > 0) {
            String[] toNames = intent.getStringArrayExtra(EXTRA_TO_NAMES);
            // A names array shorter than the addresses is dropped whole. Example: 3 addresses with
            // 2 names pass no names at all, so names never shift onto the wrong address.
            if (toNames != null && toNames.length < to.length) {
                toNames = null;
            }
            mRecipientPrensenter.addToRecipient(to, toNames);
        }
        // the contact screens hand over one address with its name
        String toAddress = intent.getStringExtra(EXTRA_TO_ADDRESS);
        if (!StringUtils.isBlank(toAddress)) {
            String name = intent.getStringExtra(EXTRA_MAIL_NAME);
            mRecipientPrensenter.addToRecipient(toAddress.trim(),
                    StringUtils.isBlank(name) ? localPart(toAddress.trim()) : name);
        }
        String[] cc = intent.getStringArrayExtra(EXTRA_CC);
        if (cc != null && cc.length > 0) {
            mRecipientPrensenter.addCcRecipient(cc);
        }
        String[] bcc = intent.getStringArrayExtra(EXTRA_BCC);
        if (bcc != null && bcc.length > 0) {
            mRecipientPrensenter.addBccRecipient(bcc);
        }
        String[] notify = intent.getStringArrayExtra(EXTRA_NOTIFY);
        if (notify != null && notify.length > 0) {
            mRecipientPrensenter.addNotifyRecipient(notify);
        }

        String subject = intent.getStringExtra(EXTRA_SUBJECT);
        if (subject != null) {
            mSubjectEditText.setText(subject);
        }
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (content != null) {
            mContentEditText.setText(content);
        }

        String[] paths = intent.getStringArrayExtra(EXTRA_ATTACHMENT_PATHS);
        if (paths != null) {
            for (String path : paths) {
                if (!StringUtils.isBlank(path)) {
                    // Local paths become file URIs, the form the attachment list takes.
                    mAttachmentPresenter.addAttachment(Uri.fromFile(new File(path)));
                }
            }
        }
    }

    /**
     * Fills the screen from a stored mail. A draft or outbox mail is saved again under its own
     * id; any other (a sent mail) becomes a new mail that keeps its attachments.
     */
    private void initFromMail(Mail mail) {
        mEditMail = mail;
        MailFolder folder = null;
        try {
            folder = mMailManager.getFolder(mMailAccount, mail);
        } catch (MailChatException e) {
            Log.w(TAG, "folder of the mail to edit not found", e);
        }
        if (folder == null) {
            folder = mMailManager.getCurrentFolder();
        }
        // Only a draft or outbox mail counts as the screen's own; when no folder can be found, the
        // mail is handled as a sent one.
        boolean ownMail = folder != null && (folder.getType() == MailFolder.Type.DRAFT
                || folder.getType() == MailFolder.Type.OUTBOX);
        if (ownMail) {
            mMailId = mail.getId();
            // Keeping the mail's mailchat id means createMail does not generate a new one.
            mMailchatId = mail.getMailchatId();
        }

        addRecipients(mToField, mail.getTo());
        addRecipients(mCcField, mail.getCc());
        addRecipients(mBccField, mail.getBcc());
        if (mail.getSubject() != null) {
            mSubjectEditText.setText(mail.getSubject());
        }

        MailDraftExtra extra = null;
        if (!StringUtils.isBlank(mail.getExtra())) {
            try {
                // A JSON that does not parse is logged and handled as if there were no extra.
                extra = sGson.fromJson(mail.getExtra(), MailDraftExtra.class);
            } catch (RuntimeException e) {
                Log.w(TAG, "unreadable draft extra", e);
            }
        }
        if (extra != null) {
            if (extra.type != null) {
                mType = extra.type;
            }
            // The stored text holds no signature, so mAppendSignature stays true and createMail
            // adds it again.
            mContentEditText.setText(extra.content);
            if (extra.notifyNums != null && extra.notifyNums.length > 0) {
                mRecipientPrensenter.addNotifyRecipient(extra.notifyNums);
            }
            setQuotedContent(extra.quotedMailContent);
            // With a quoted id set here, initData goes on to load the quoted mail and its chosen
            // attachments.
            mQuotedMailId = extra.quotedMailId;
            mQuotedAttachmentIds = extra.quotedAttIds;
        } else {
            // a mail not written here (a sent one): its body already holds signature and quote
            String body = mail.getPlain();
            if (StringUtils.isBlank(body)) {
                body = HtmlConverter.htmlToText(mail.getHtml());
            }
            mContentEditText.setText(body);
            // The body already has a signature, so createMail must not add another.
            mAppendSignature = false;
        }

        // An own mail gets its files from its attachment list below; for another mail written
        // here, the local paths in the extra are used.
        if (!ownMail && extra != null && extra.attPaths != null) {
            // a sent mail written here: its local files are attached again from their paths
            for (String path : extra.attPaths) {
                if (StringUtils.isBlank(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    ToastUtil.toast(getString(R.string.compose_attachment_missing, file.getName()));
                    continue;
                }
                mAttachmentPresenter.addAttachment(Uri.fromFile(file));
            }
        }

        List<MailAttachment> attachments = mail.getAttachments();
        if (attachments != null) {
            if (ownMail) {
                for (MailAttachment attachment : attachments) {
                    // Inline parts are not listed as attachments.
                    if (attachment.isInline()) {
                        continue;
                    }
                    String path = attachment.getPath();
                    // An attachment whose local file is gone is reported and left out.
                    if (path == null || !new File(path).exists()) {
                        ToastUtil.toast(getString(R.string.compose_attachment_missing, attachment.getName()));
                        continue;
                    }
                    addCarriedAttachment(attachment);
                }
            } else if (extra == null) {
                // the sent mail is the source of its attachments, as a quoted mail would be
                mQuotedMail = mail;
                mQuotedMailId = mail.getId();
                for (MailAttachment attachment : attachments) {
                    if (attachment.isInline()) {
                        mInlineAttachments.add(attachment);
                    } else {
                        addCarriedAttachment(attachment);
                    }
                }
            }
        }
    }

    /**
     * Reads the quoted mail from the local store off the main thread; a mail found there is used
     * even when its body could not be fetched.
     */
    private void loadQuotedMail() {
        // The values are copied into finals so that the background thread does not read the
        // activity's fields.
        final long quotedMailId = mQuotedMailId;
        final MailAccount account = mMailAccount;
        MailFolder currentFolder = mMailManager.getCurrentFolder();
        final MailFolder folder = currentFolder != null ? currentFolder
                : mMailManager.getDefaultFolder(account, MailFolder.Type.INBOX);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A bare mail with only the id set is filled in by getMail from the store.
                final Mail mail = new MailBean();
                mail.setId(quotedMailId);
                try {
                    mMailManager.getMail(account, folder, mail);
                } catch (MailChatException e) {
                    Log.w(TAG, "quoted mail " + quotedMailId + " not fully loaded", e);
                }
                // A folder id other than the default means the store found the mail, even if
                // getMail threw while loading the rest of it.
                final boolean found = mail.getFolderId() != Mail.DEFAULT_FOLDER_ID;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed while the thread ran; nothing is applied
                        // then.
                        if (isFinishing()) {
                            return;
                        }
                        if (found) {
                            onQuotedMailLoaded(mail);
                        } else {
                            ToastUtil.toast(R.string.compose_quoted_mail_missing);
                        }
                    }
                });
            }
        }, "compose-quoted-mail").start();
    }

    /**
     * Takes the chosen attachments of the quoted mail and, for a new reply or forward, builds the
     * quote.
     */
    private void onQuotedMailLoaded(Mail mail) {
        mQuotedMail = mail;
        // A quote is built only for a reply or forward opened fresh, never over a quote restored
        // from a draft.
        if (mQuotedContent == null && mEditMail == null && mType != Mail.Type.NORMAL) {
            setQuotedContent(buildQuotedContent(mail));
        }
        if (mQuotedAttachmentIds == null || mail.getAttachments() == null) {
            return;
        }
        // A set of the chosen ids makes each check a lookup instead of a scan of the array.
        Set<Long> ids = new HashSet<>();
        for (long id : mQuotedAttachmentIds) {
            ids.add(id);
        }
        for (MailAttachment attachment : mail.getAttachments()) {
            if (!ids.contains(attachment.getId())) {
                continue;
            }
            if (attachment.isInline()) {
                // Inline parts are sent with the mail but not shown in the list.
                mInlineAttachments.add(attachment);
            } else {
                addCarriedAttachment(attachment);
            }
        }
    }

    private void addCarriedAttachment(MailAttachment attachment) {
        // the same URI AttachmentPresenter gives an attachment of an existing mail
        Uri uri = Uri.parse(Attachment.QUOTED_ATTACHMENT_SCHEME + "://" + attachment.getId());
        if (mCarriedAttachments.containsKey(uri)) {
            return;
        }
        mCarriedAttachments.put(uri, attachment);
        mAttachmentPresenter.addAttachment(attachment);
    }

    /**
     * The header line ("On .., .. wrote:" or the forward header) and the quoted body, as HTML.
     */
    private String buildQuotedContent(Mail mail) {
        String body;
        if (!StringUtils.isBlank(mail.getHtml())) {
            // Only the inner HTML of the body is kept, so the quote carries no html or head tags
            // of its own.
            body = Jsoup.parse(mail.getHtml()).body().html();
        } else if (!StringUtils.isBlank(mail.getPlain())) {
            body = HtmlConverter.textToHtml(mail.getPlain());
        } else {
            // With no body, null comes back and setQuotedContent hides the quote.
            return null;
        }
        String from = "";
        if (mail.getFrom() != null && mail.getFrom().size() > 0) {
            MailAddress address = mail.getFrom().get(0);
            // A sender without a name shows the bare address, else name <address>.
            from = StringUtils.isBlank(address.getName()) ? address.getAddress()
                    : address.getName() + " <" + address.getAddress() + ">";
        }
        // The date uses the device's default date-time format; no date gives an empty string.
        String date = mail.getDate() != null ? DateFormat.getDateTimeInstance().format(mail.getDate()) : "";
        String header;
        if (mType == Mail.Type.FORWARD) {
            // A forward header holds sender, date and subject; a reply header holds date and
            // sender, in that argument order.
            header = getString(R.string.compose_forward_header, from, date,
                    StringUtils.defaultString(mail.getSubject()));
        } else {
            header = getString(R.string.compose_reply_header, date, from);
        }
        // The header text becomes HTML, followed by the body indented and lined on the left inside
        // a blockquote.
        return HtmlConverter.textToHtml(header)
                + "<blockquote style=\"margin:0 0 0 0.8ex;border-left:1px solid #cccccc;padding-left:1ex\">"
                + body + "</blockquote>";
    }

    private void setQuotedContent(String quotedContent) {
        // A blank quote becomes null, so every "no quote" check tests only for null.
        mQuotedContent = StringUtils.isBlank(quotedContent) ? null : quotedContent;
        if (mQuotedContent == null) {
            mQuotedTextView.setVisibility(View.GONE);
        } else {
            // The quote is shown as plain text; the HTML is kept for the mail.
            mQuotedTextView.setText(HtmlConverter.htmlToText(mQuotedContent));
            mQuotedTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        setRecipientFieldListener(mToField, R.id.compose_to_pick_tv, REQUEST_PICK_TO);
        setRecipientFieldListener(mCcField, R.id.compose_cc_pick_tv, REQUEST_PICK_CC);
        setRecipientFieldListener(mBccField, R.id.compose_bcc_pick_tv, REQUEST_PICK_BCC);
        mAddAttachmentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = AccountManager.getInstance(MailComposeActivity.this).getAccountByEmail(mMailAccount.getEmail());
                // The disk choice appears only for an account that has the disk module.
                if (account != null && account.isIsDiskModule()) {
                    // with the disk module, a file may come from the disk, as the mail detail offers
                    DialogHelper.getInstance().showListMenuDialog(MailComposeActivity.this, new String[] {
                            getString(R.string.disk_local_file), getString(R.string.disk_file)}, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            if (position == 0) {
                                pickAttachment();
                            } else {
                                startActivityForResult(new Intent(MailComposeActivity.this, PickdiskFileActivity.class)
                                        .putExtra("indexid", "0"), REQUEST_PICK_DISK_FILE);
                            }
                        }
                    });
                } else {
                    pickAttachment();
                }
            }
        });
    }

    private void pickAttachment() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Several files may be picked; onActivityResult reads them from ClipData, or from getData
        // for a single one.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.compose_add_attachment)), REQUEST_PICK_ATTACHMENT);
        } catch (ActivityNotFoundException e) {
            // No app can pick a file; a message is shown instead.
            ToastUtil.toast(R.string.mc_error_no_viewer);
        }
    }

    private void setRecipientFieldListener(final RecipientField field, int pickViewId, final int requestCode) {
        field.input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or Enter turns the typed text into recipients.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    commitInput(field);
                }
                // False lets the keyboard's default action, such as moving focus, go on.
                return false;
            }
        });
        field.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // No check while the screen closes, so leaving does not raise an invalid-address
                // message.
                if (!hasFocus && !isFinishing()) {
                    commitInput(field);
                }
            }
        });
        findViewById(pickViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The addresses already in the field go to the picker.
                BaseContactManager.getInstance().actionPickContact(MailComposeActivity.this,
                        requestCode, field.contacts.keySet().toArray(new String[0]));
            }
        });
    }

    /**
     * Turns the addresses typed into a field into recipients. False (with a message) when one
     * of them is no mail address; then none is taken.
     */
    private boolean commitInput(RecipientField field) {
        String text = field.input.getText().toString().trim();
        if (text.length() == 0) {
            // An empty field counts as success, so it never blocks send or draft.
            return true;
        }
        String[] tokens = text.split("[,;，；\\s]+");
        List<String> addresses = new ArrayList<>();
        for (String token : tokens) {
            if (token.length() == 0) {
                continue;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(token).matches()) {
                ToastUtil.toast(getString(R.string.compose_invalid_address, token));
                // Every token is checked before any is added, so one bad address leaves the
                // field's text and recipients as they were.
                return false;
            }
            addresses.add(token);
        }
        for (String address : addresses) {
            if (field == mToField) {
                mRecipientPrensenter.addToRecipient(address, localPart(address));
            } else if (field == mCcField) {
                mRecipientPrensenter.addCcRecipient(address);
            } else {
                mRecipientPrensenter.addBccRecipient(address);
            }
        }
        return true;
    }

    private static String localPart(String address) {
        int at = address.indexOf('@');
        // The part before the first '@'; with no '@', or '@' at index 0, the whole address comes
        // back.
        return at > 0 ? address.substring(0, at) : address;
    }

    /**
     * Hands the recipient presenter's results to the fields (a class of its own, since the
     * activity cannot implement an interface nested in itself).
     */
    private class RecipientViewController implements MailComposeRecipientViewController {

        @Override
        public void setRecipientPrensenter(RecipientPrensenter recipientPrensenter) {
            mRecipientPrensenter = recipientPrensenter;
        }

        @Override
        public void addNotifyRecipient(String[] addresses) {
            for (String address : addresses) {
                if (!StringUtils.isBlank(address)) {
                    // Addresses are trimmed, and the set drops repeats.
                    mNotifyAddresses.add(address.trim());
                }
            }
        }

        @Override
        public void addToRecipient(BaseContact[] contacts, int from) {
            addRecipients(mToField, contacts, from);
        }

        @Override
        public void addCcRecipient(BaseContact[] contacts, int from) {
            addRecipients(mCcField, contacts, from);
        }

        @Override
        public void addBccRecipient(BaseContact[] contacts, int from) {
            addRecipients(mBccField, contacts, from);
        }
    }

    /** the addresses of a stored mail, each with the name it had there */
    private void addRecipients(RecipientField field, List<MailAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        String[] emails = new String[addresses.size()];
        String[] names = new String[addresses.size()];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = addresses.get(i).getAddress();
            String name = addresses.get(i).getName();
            // A blank name or the literal "null" is replaced by the address's local part.
            names[i] = StringUtils.isBlank(name) || "null".equals(name) ? localPart(emails[i]) : name;
        }
        if (field == mToField) {
            mRecipientPrensenter.addToRecipient(emails, names);
        } else if (field == mCcField) {
            mRecipientPrensenter.addCcRecipient(emails, names);
        } else {
            mRecipientPrensenter.addBccRecipient(emails, names);
        }
    }

    /**
     * Shows each new recipient as a tag in its field (a tap removes it); an address already in
     * the field is skipped. Typed-in recipients clear the field's text.
     */
    private void addRecipients(final RecipientField field, BaseContact[] contacts, int from) {
        for (final BaseContact contact : contacts) {
            if (contact == null || StringUtils.isBlank(contact.getEmail())) {
                continue;
            }
            final String key = contact.getEmail().trim().toLowerCase(Locale.US);
            if (field.contacts.containsKey(key)) {
                continue;
            }
            field.contacts.put(key, contact);
            TextView tag = (TextView) getLayoutInflater().inflate(R.layout.item_mail_compose_recipient,
                    field.container, false);
            String name = contact.getDisplayName();
            tag.setText(StringUtils.isBlank(name) ? contact.getEmail()
                    : name + " <" + contact.getEmail() + ">");
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the tag also removes the recipient from the map that send reads.
                    field.contacts.remove(key);
                    field.container.removeView(v);
                    field.container.setVisibility(field.contacts.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
            field.container.addView(tag);
        }
        // The tag row is shown only while the field has recipients.
        field.container.setVisibility(field.contacts.isEmpty() ? View.GONE : View.VISIBLE);
        if (from == ADD_USER_FROM_SEARCH) {
            field.input.setText("");
        }
    }

    // ---- MailComposeAttachementViewController

    @Override
    public void addAttachmentView(final Attachment attachment) {
        // Rows are kept by URI so that updateAttachmentView and removeAttachmentView can find them
        // later.
        View row = getLayoutInflater().inflate(R.layout.item_mail_compose_attachment, mAttachmentsLayout, false);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentPresenter.previewAttachment(attachment.uri);
            }
        });
        row.findViewById(R.id.compose_attachment_remove_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentPresenter.removeAttachment(attachment.uri);
                // The total size is recomputed after each removal.
                mAttachmentPresenter.resetTotalSize();
            }
        });
        mAttachmentViews.put(attachment.uri, row);
        mAttachmentsLayout.addView(row);
        bindAttachmentView(row, attachment);
    }

    @Override
    public void updateAttachmentView(Attachment attachment) {
        // An update for a URI that has no row is ignored.
        View row = mAttachmentViews.get(attachment.uri);
        if (row != null) {
            bindAttachmentView(row, attachment);
        }
    }

    @Override
    public void removeAttachmentView(Attachment attachment) {
        View row = mAttachmentViews.remove(attachment.uri);
        if (row != null) {
            mAttachmentsLayout.removeView(row);
        }
        // Dropping the carried entry as well means createMail no longer sends that attachment.
        mCarriedAttachments.remove(attachment.uri);
    }

    private void bindAttachmentView(View row, Attachment attachment) {
        TextView name = (TextView) row.findViewById(R.id.compose_attachment_name_tv);
        TextView size = (TextView) row.findViewById(R.id.compose_attachment_size_tv);
        // Without a name the last URI segment is shown; without a size, a loading text.
        name.setText(attachment.name != null ? attachment.name : attachment.uri.getLastPathSegment());
        size.setText(attachment.size != null ? Formatter.formatFileSize(this, attachment.size)
                : getString(R.string.compose_attachment_loading));
    }

    // ---- results, send, draft

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_ATTACHMENT) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) {
                        mAttachmentPresenter.addAttachment(uri);
                    }
                }
            } else if (data.getData() != null) {
                mAttachmentPresenter.addAttachment(data.getData());
            }
            return;
        }
        if (requestCode == REQUEST_PICK_DISK_FILE) {
            // small disk files come downloaded, a larger choice as share links for the text
            String[] paths = data.getStringArrayExtra(PickdiskFileActivity.REQUEST_CODE_DISKFILE_PICKER);
            // The null check in the loop condition lets a result with only links through.
            for (int i = 0; paths != null && i < paths.length; i++) {
                mAttachmentPresenter.addAttachment(Uri.fromFile(new File(paths[i])));
            }
            String links = data.getStringExtra(PickdiskFileActivity.REQUEST_CODE_DISKFILE_PICKER_PATH);
            if (links != null) {
                // Links are appended to the end of the typed text.
                mContentEditText.append(links);
            }
            return;
        }
        if (requestCode == REQUEST_PICK_TO || requestCode == REQUEST_PICK_CC || requestCode == REQUEST_PICK_BCC) {
            String[] emails = data.getStringArrayExtra(BaseContactManager.BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL);
            String[] names = data.getStringArrayExtra(BaseContactManager.BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME);
            if (emails == null || emails.length == 0) {
                return;
            }
            // Missing or too few names are all replaced by local parts, so names always match
            // addresses by index.
            if (names == null || names.length < emails.length) {
                names = new String[emails.length];
                for (int i = 0; i < emails.length; i++) {
                    names[i] = localPart(emails[i]);
                }
            }
            if (requestCode == REQUEST_PICK_TO) {
                mRecipientPrensenter.addToRecipient(emails, names);
            } else if (requestCode == REQUEST_PICK_CC) {
                mRecipientPrensenter.addCcRecipient(emails, names);
            } else {
                mRecipientPrensenter.addBccRecipient(emails, names);
            }
        }
    }

    /** the toolbar's send button */
    @Override
    public void onClick(View v) {
        // Only the toolbar's send button is handled here.
        if (v.getId() == R.id.textView_sure) {
            send();
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing written, the screen closes without asking.
        if (!hasContent()) {
            super.onBackPressed();
            return;
        }
        new MaterialDialog.Builder(this)
                .content(R.string.compose_leave_question)
                .positiveText(R.string.compose_save_draft)
                .negativeText(R.string.compose_discard)
                .neutralText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        saveDraft();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Discard closes without saving; the neutral button only dismisses the
                        // dialog.
                        finish();
                    }
                })
                .show();
    }

    private boolean hasContent() {
        // Editing a stored mail always counts as content, so leaving it always asks first.
        return mEditMail != null
                || !mToField.contacts.isEmpty() || !mCcField.contacts.isEmpty() || !mBccField.contacts.isEmpty()
                || mToField.input.length() > 0 || mCcField.input.length() > 0 || mBccField.input.length() > 0
                || mSubjectEditText.length() > 0 || mContentEditText.length() > 0
                || !mAttachmentViews.isEmpty();
    }

    private boolean commitInputs() {
        // && stops at the first field with a bad address, so only one message is shown.
        return commitInput(mToField) && commitInput(mCcField) && commitInput(mBccField);
    }

    private void saveDraft() {
        if (!commitInputs()) {
            return;
        }
        // The draft goes to the draft folder; when editing a draft, createMail reuses its id.
        MailFolder draftFolder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.DRAFT);
        try {
            Mail mail = createMail();
            mMailManager.saveMail(mMailAccount, draftFolder, mail);
            ToastUtil.toast(R.string.compose_draft_saved);
            // The screen closes only after a successful save.
            finish();
        } catch (MailChatException e) {
            Log.e(TAG, "saving the draft failed", e);
            ToastUtil.toast(R.string.compose_draft_save_failed);
        }
    }

    /**
     * Builds the mail, stores it in the outbox and starts sending it; the screen closes at once
     * and the send goes on in the background.
     */
    private void send() {
        // Typed addresses are committed first, so they count as recipients in the check below.
        if (!commitInputs()) {
            return;
        }
        if (mToField.contacts.isEmpty() && mCcField.contacts.isEmpty() && mBccField.contacts.isEmpty()) {
            ToastUtil.toast(R.string.compose_no_recipient);
            return;
        }
        MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        Mail mail;
        try {
            mail = createMail();
            // stored before sending, so that a failed mail stays in the outbox
            mMailManager.saveMail(mMailAccount, outbox, mail);
        } catch (MailChatException e) {
            Log.e(TAG, "creating the mail failed", e);
            ToastUtil.toast(R.string.compose_create_failed);
            return;
        }
        // Progress starts at 0 before sending, so the send shows as in progress at once.
        mMailManager.setSendMailProgress(mail.getId(), 0);
        mMailManager.sendMail(mType, mMailAccount, mail, mQuotedMail,
                new SendCallback(mMailManager, mMailAccount, outbox, mail,
                        mQuotedMail != null ? mQuotedMail.getId() : 0L, !mNotifyAddresses.isEmpty()));
        ToastUtil.toast(R.string.compose_sending);
        // The screen closes at once; SendCallback holds everything it needs after that.
        finish();
    }

    /**
     * The mail as written: signature after the typed text, then the quote; attachments of an
     * existing mail (the quoted one or the mail itself) are sent along.
     */
    private Mail createMail() throws MailChatException {
        MailDraftExtra extra = new MailDraftExtra();
        List<MailAddress> to = toAddresses(mToField);
        List<MailAddress> cc = toAddresses(mCcField);
        List<MailAddress> bcc = toAddresses(mBccField);
        // The account's own address is added to bcc on the mail only, not to the field.
        if (mMailAccount.isBccSelf()) {
            bcc.add(new MailAddressBean(mMailAccount.getName(), mMailAccount.getEmail()));
        }
        String subject = mSubjectEditText.getText().toString();

        String typed = mContentEditText.getText().toString();
        extra.content = typed;
        StringBuilder text = new StringBuilder(typed);
        if (mAppendSignature) {
            String sign = mMailAccount.getSignature();
            // Signature order: the account's own, then the global one, then the default string.
            if (sign == null || sign.length() == 0) {
                sign = GlobalPreferences.getMailGlobalSign();
            }
            if (sign == null || sign.length() == 0) {
                sign = getString(R.string.mc_mail_compose_default_signature);
            }
            extra.signature = sign;
            if (sign != null && sign.length() > 0) {
                // Example: "Hi" with signature S gives "Hi\r\n\r\nS".
                text.append("\r\n\r\n").append(sign);
            }
        }
        // The HTML is built before the quote goes into text, so the quote is appended as its
        // original HTML, while the plain text gets a text version of it.
        String bodyHtml = HtmlConverter.textToHtml(text.toString());
        if (mQuotedContent != null) {
            text.append("\r\n\r\n").append(HtmlConverter.htmlToText(mQuotedContent));
            bodyHtml += mQuotedContent;
        }
        String html = HtmlConverter.wrapMessageContent(bodyHtml);
        extra.notifyNums = mNotifyAddresses.toArray(new String[0]);
        if (!mNotifyAddresses.isEmpty()) {
            Document doc = Jsoup.parse(html);
            Elements parts = doc.getElementsByClass("k9mail");
            String notifyNums = StringUtils.join(mNotifyAddresses, ",");
            for (int i = 0; i < parts.size(); i++) {
                parts.get(i).attr("notifynums", notifyNums);
            }
            html = doc.toString();
        }
        extra.quotedMailContent = mQuotedContent;

        List<File> files = new ArrayList<>();
        for (Attachment attachment : mAttachmentPresenter.createAttachmentList()) {
            // The path of each URI in the attachment list becomes a file to send.
            files.add(new File(attachment.uri.getPath()));
        }
        List<MailAttachment> carried = new ArrayList<>(mCarriedAttachments.values());
        // Inline parts are sent too, so the quoted body's references still resolve.
        carried.addAll(mInlineAttachments);
        extra.attPaths = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            extra.attPaths[i] = files.get(i).getPath();
        }
        extra.quotedAttIds = new long[carried.size()];
        for (int i = 0; i < carried.size(); i++) {
            extra.quotedAttIds[i] = carried.get(i).getId();
        }
        extra.type = mType;
        extra.mailId = mMailId;
        // The id of the loaded mail is preferred over the one read from the intent or draft.
        extra.quotedMailId = mQuotedMail != null ? mQuotedMail.getId() : mQuotedMailId;

        Mail mail = mMailManager.createMail(mMailId, mMailAccount, to, cc, bcc, subject,
                text.toString(), html, files, carried, sGson.toJson(extra));
        if (mMailchatId == null) {
            mMailchatId = UUID.randomUUID().toString();
        }
        mail.setMailchatId(mMailchatId);
        // For replies, the quoted mail's Message-ID is added to its References, separated by a
        // space, e.g. "<a> <b>" plus "<c>" gives "<a> <b> <c>".
        if ((mType == Mail.Type.REPLY || mType == Mail.Type.REPLY_ALL) && mQuotedMail != null
                && !StringUtils.isBlank(mQuotedMail.getMessageId())) {
            String references = mQuotedMail.getReferences();
            mail.setReferences(StringUtils.isBlank(references) ? mQuotedMail.getMessageId()
                    : references + " " + mQuotedMail.getMessageId());
        }
        return mail;
    }

    private static List<MailAddress> toAddresses(RecipientField field) {
        List<MailAddress> addresses = new ArrayList<>();
        for (BaseContact contact : field.contacts.values()) {
            String email = contact.getEmail().trim();
            String name = contact.getDisplayName();
            // A blank display name falls back to the local part of the address.
            addresses.add(new MailAddressBean(StringUtils.isBlank(name) ? localPart(email) : name, email));
        }
        return addresses;
    }

    /**
     * Follows a send started here after the screen has gone: reports progress, keeps a failure
     * on the outbox mail and posts the outcome.
     */
    private static class SendCallback extends MailProgressCallback<Void> {
        private final MailManager mMailManager;
        private final MailAccount mMailAccount;
        private final MailFolder mOutbox;
        private final Mail mMail;
        private final long mQuotedMailId;
        private final boolean mSmsNotify;

        SendCallback(MailManager mailManager, MailAccount mailAccount, MailFolder outbox, Mail mail,
                long quotedMailId, boolean smsNotify) {
            mMailManager = mailManager;
            mMailAccount = mailAccount;
            mOutbox = outbox;
            mMail = mail;
            mQuotedMailId = quotedMailId;
            mSmsNotify = smsNotify;
        }

        @Override
        public void onProgress(int progress) {
            mMailManager.setSendMailProgress(mMail.getId(), progress);
        }

        @Override
        public void onSuccess(Void result) {
            // Progress is set to 100 on both outcomes, so the send no longer shows as running.
            mMailManager.setSendMailProgress(mMail.getId(), 100);
            upgradeContactsWeight();
            ToastUtil.toast(mSmsNotify ? R.string.mc_mail_compose_send_success_with_sms_notify
                    : R.string.compose_send_success);
            postResult(MailSendResult.Result.Success);
        }

        @Override
        public void onFailure(String errorCode, String errorMessage) {
            mMailManager.setSendMailProgress(mMail.getId(), 100);
            // The error is saved on the outbox mail, so the outbox can show why the send failed.
            mMail.setException(errorMessage);
            try {
                mMailManager.saveMail(mMailAccount, mOutbox, mMail);
            } catch (MailChatException e) {
                Log.e(TAG, "keeping the send error on the outbox mail failed", e);
            }
            Account account = AccountManager.getInstance(MailChatApplication.getInstance())
                    .getAccountByEmail(mMailAccount.getEmail());
            if (account != null) {
                // Marks the account so that a hint about the failed send is shown.
                account.setShowSendMailErrorHint(true);
            }
            ToastUtil.toast(R.string.mc_mail_outbox_send_failed);
            postResult(MailSendResult.Result.Fail);
        }

        private void postResult(MailSendResult.Result result) {
            MailSendResult mailSendResult = new MailSendResult();
            // The event carries the recipients' addresses, the quoted mail id (0 for none) and the
            // outcome.
            mailSendResult.mTo = MailHelper.addressToEmails(mMail.getTo());
            mailSendResult.mQuotedMailId = mQuotedMailId;
            mailSendResult.mResult = result;
            EventBus.getDefault().post(mailSendResult);
        }

        /** recipients of a sent mail rank higher among the contacts; bcc ones most */
        private void upgradeContactsWeight() {
            List<String> emails = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            // To and cc count 5 each and bcc 10; the two lists stay index-aligned.
            addWeights(emails, weights, mMail.getTo(), 5);
            addWeights(emails, weights, mMail.getCc(), 5);
            addWeights(emails, weights, mMail.getBcc(), 10);
            BaseContactManager.getInstance().batchUpgradeContactsWeight(emails, weights, mMailAccount.getEmail());
        }

        private static void addWeights(List<String> emails, List<Integer> weights, List<MailAddress> addresses, int weight) {
            if (addresses == null) {
                return;
            }
            for (MailAddress address : addresses) {
                emails.add(address.getAddress());
                weights.add(weight);
            }
        }
    }
}

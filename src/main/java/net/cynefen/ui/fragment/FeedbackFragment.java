/*
 * Lets a user type feedback, attach up to six picked photos and send it all as a mail with log
 * files attached. initView loads the MailManager, the current MailAccount and the progress dialog,
 * so it must run before submitFeedBack. submitFeedBack checks the text, gathers an xlog file and a
 * collected log file, and passes the files that exist to createMailAndSend. createMailAndSend
 * builds the mail through create, saves it to the outbox and sends it through MailManager. On
 * success contact weights are raised; on failure the mail is saved again with its error and a
 * MailSendResult event is posted; in both cases the host activity finishes.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.log.LogCollector;
import net.cynefen.ares.framework.log.XlogApi;
import net.cynefen.ares.framework.mail.event.MailSendResult;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAddressBean;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.compose.Attachment;
import net.cynefen.ares.mail.util.HtmlConverter;
import net.cynefen.ares.mail.util.MailHelper;
import net.cynefen.imgaddition.OnImageClickListener;
import net.cynefen.imgaddition.PhotoReveal;
import net.cynefen.photopicker.PhotoPick;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.uitools.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FeedbackFragment extends BaseFragment {

    /**
     * Request code given to the photo picker and matched in onActivityResult to recognise the
     * picker's result.
     */
    public static final int PICK_PHOTO_EXTRA_PHOTOS = 0x13;
    /**
     * Set by FeedbackFragment_ViewBinding; holds the picked image paths, which become attachments
     * and count toward the six-photo limit in choosePhoto.
     */
    protected PhotoReveal mPhotoReveal;
    /**
     * Shared serializer that turns MailDraftExtra into the JSON string passed as the last argument
     * of createMail.
     */
    private static Gson sGson = new Gson();
    protected EditText mEditText;

    /**
     * Built by initDialog and shown while sending; the send callbacks or the MailChatException
     * handler dismiss it.
     */
    public MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    /**
     * Both manager and account are loaded in initView and used by every send, save and create
     * step.
     */
    private MailManager mMailManager;
    private MailAccount mMailAccount;
    /**
     * 被引用邮件的 ID
     */
    private long mQuotedMailId;
    /**
     * Not assigned in this class, so while it is null create records -1 as quotedMailId and
     * sendMail receives null as the quoted mail.
     */
    private Mail mQuotedMail;
    /**
     * Starts empty and nothing here adds to it, so create passes an empty quotedAttIds array and
     * an empty list to createMail.
     */
    private List<MailAttachment> mQuotedMailAttachments = new ArrayList<>();
    private HashMap<Uri, MailAttachment> mQuotedMailNormalAttachments = new HashMap<>();
    private List<MailAttachment> mQuotedMailInlineAttachments = new ArrayList<>();
    private Account mAccount;

    /**
     * How a draft relates to a quoted mail; create always records No_Quoted.
     */
    public enum QuotedMailRelation {
        Quoted, No_Quoted, Edit_Quoted_Mail, Hidden
    }

    /**
     * Draft metadata serialized with sGson and stored alongside the created mail; Gson leaves out
     * fields that are still null, such as quotedMailContent here.
     */
    private class MailDraftExtra {
        public String[] notifyNums;
        public String[] attPaths;
        public long[] quotedAttIds;
        public Mail.Type type;
        public String quotedMailContent;
        public long mailId;
        public long quotedMailId;
        public QuotedMailRelation quotedRelation;
        public String content;
        public String signature;
    }

    Unbinder unbinder;

    private QuotedMailRelation quotedMailRelation = QuotedMailRelation.Hidden;

    @Override
    public void decodeArguments() {


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    /**
     * Loads the manager and current account, builds the dialog and wires the image strip so delete
     * removes the image at that position and add opens the picker.
     */
    @Override
    public void initView(View fragment) {
        mMailManager = MailManager.getInstance(getContext());
        mMailAccount = mMailManager.getCurrentAccount();
        initDialog();
        mPhotoReveal.setOnImageClickListener(new OnImageClickListener() {
            @Override
            public void onImageClick(int position, String imagePath, ImageView view) {

            }

            @Override
            public void onDeleteClick(int position, String imagePath) {
                mPhotoReveal.removeImage(position);
            }

            @Override
            public void onAddClick() {
                choosePhoto();
            }
        });
        if (Locale.CHINESE.getLanguage().equals(getResources().getConfiguration().locale.getLanguage())) {

        }
    }


    @Override
    public void initData() {
        // The default Account, whose email address decides the feedback recipient in create.
        mAccount = AccountManager.getInstance(getActivity()).getDefaultAccount();
    }

    @Override
    public void setListener() {

    }

    /**
     * Keeps one builder across calls but builds a new non-cancelable dialog each time, so back
     * cannot dismiss it while a send is running.
     */
    public void initDialog() {
        if (mMaterialProgressDialogBuilder == null) {
            mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(getContext(),
                    "\u6b63\u5728\u73a9\u547d\u63d0\u4ea4\u53cd\u9988\u4fe1\u606f...", true);
        }
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
        mMaterialProgressDialog.setCancelable(false);
    }

    /**
     * choose photo
     * 选择相册照片
     */
    private void choosePhoto() {
        // Asks only for the slots left out of six; with 4 images already shown the picker allows 2
        // more.
        PhotoPick.trigerPhotoPicker(this, PICK_PHOTO_EXTRA_PHOTOS, 6 - mPhotoReveal.getAllImages().size());
    }

    /**
     * 提交反馈意见
     */
    public void submitFeedBack() {
        // Trimmed text, so input made only of spaces counts as empty and stops here with a toast.
        String mailConnect = mEditText.getText().toString().trim();
        if (StringUtils.isEmpty(mailConnect)) {
            // 输入的是空格,输入的是空(输入的都是空格，或者没有输入内容【直接下一步】)
            ToastUtil.showToast(getActivity(), getString(R.string.feedback_empty));
            return;
        }
        final List<String> attPaths = new ArrayList<>();
        // The xlog file is added first, and only when it exists on disk.
        File xlogFile = XlogApi.generateXlog(getActivity());
        if (xlogFile.exists()) {
            attPaths.add(xlogFile.getPath());
        }
        // Both callbacks add the shown images after the log files, keep only paths whose files
        // exist and number each attachment by its index in attPaths plus one; with the xlog, the
        // log file and two photos the numbers run 1 to 4, and a missing file leaves a gap.
        LogCollector.getInstance().sendLog(PathUtil.getInstance().getLogDir(getActivity()), new LogCollector.CreateLogListener() {
            @Override
            public void createLogFileStart() {

            }

            @Override
            public void createLogFileSuccess(File file) {
                // On success the collected log file follows the xlog, ahead of the photos.
                attPaths.add(file.getPath());
                if (mPhotoReveal.getAllImages() != null &&  mPhotoReveal.getAllImages().size()>0){
                    attPaths.addAll(mPhotoReveal.getAllImages());
                }
                List<Attachment> attachments = new ArrayList<>();
                for (int i = 0; i < attPaths.size(); i++){
                    File file1 = new File(attPaths.get(i));
                    if (file1.exists()){
                        attachments.add(Attachment.createAttachment(Uri.fromFile(file1), i+1, null));
                    }
                }
                createMailAndSend(attachments);
            }

            @Override
            public void createLogFileFailed() {
                // On failure only the xlog (if present) and the photos are attached.
                if (mPhotoReveal.getAllImages() != null &&  mPhotoReveal.getAllImages().size()>0){
                    attPaths.addAll(mPhotoReveal.getAllImages());
                }
                List<Attachment> attachments = new ArrayList<>();
                for (int i = 0; i < attPaths.size(); i++){
                    File file1 = new File(attPaths.get(i));
                    if (file1.exists()){
                        attachments.add(Attachment.createAttachment(Uri.fromFile(file1), i+1, null));
                    }
                }
                createMailAndSend(attachments);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity();
        // A cancelled pick leaves the image strip unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICK_PHOTO_EXTRA_PHOTOS) {
            // The picker returns the chosen photos under the SELECTED_PHOTOS extra; each path is
            // appended to the strip.
            List<Photo> photos = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
            // 重新选择的照片始终是剩余的照片，直接将所有照片加进来即可
            for (Photo photo : photos) {
                mPhotoReveal.addImage(photo.getPath());
            }
        }
    }



    /**
     * 创建并发送邮件
     */
    private void createMailAndSend(List<Attachment> attachments) {
        // Shown before any work; the callbacks dismiss it only while the fragment is still
        // attached to an activity.
        mMaterialProgressDialog.show();

        final MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        final boolean needSmsNotify = !org.apache.commons.lang3.StringUtils.isBlank("");
        try {
            // The mail gets a random UUID as its mailchat id and is saved to the outbox before
            // sending, so a copy exists even if the send fails.
            final Mail mail = create(attachments);
            mail.setMailchatId(UUID.randomUUID().toString());
            save(outbox, mail);



            // Callbacks may arrive after the fragment has been detached, which is why both of them
            // check getActivity for null before touching the dialog.
            mMailManager.sendMail(Mail.Type.NORMAL, mMailAccount, mail, mQuotedMail, new MailProgressCallback<Void>() {
                private final static long START_DURATION = 2 * 1000;
                private final static int  START          = 50;

                @Override
                public void onProgress(int progress) {
                }

                {
                    new Thread() {
                        @Override
                        public void run() {
                            long duration = START_DURATION / 49;
                            for (int i = 1; i < START; i++) {
                                try {
                                    Thread.sleep(duration);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }

                @Override
                public void onSuccess(Void result) {
                    // After sending, raise the weights of the mail's recipients in the contacts
                    updateContactsOnSendMail(mail, mMailAccount.getEmail());

                    if (needSmsNotify) {
                        ToastUtil.toast(R.string.mc_mail_compose_send_success_with_sms_notify);
                        MobclickAgent.onEvent(MailChatApplication.getInstance(),
                                "mail_sms_notify");
                    } else {
                        ToastUtil.toast(R.string.mc_feedback_submit_success);
                    }
                    // Dismissing and finishing happen only when the fragment is still attached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        mMaterialProgressDialog.dismiss();
                        activity.finish();
                    }
                }

                @Override
                public void onFailure(String code, String message) {
                    // The error message is stored on the mail and the outbox copy saved again; a
                    // failing save is only printed, so the user still sees the failure toast.
                    mail.setException(message);
                    try {
                        save(outbox, mail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the save so subscribers see the mail already marked with its
                    // error.
                    notifyMailSendFailAware(mail);
                    ToastUtil.toast(R.string.mc_feedback_submit_failed);
                    Activity activity = getActivity();
                    if (activity != null) {
                        mMaterialProgressDialog.dismiss();
                        activity.finish();
                    }
                }
            });
        } catch (MailChatException e) {
            // Reached when create or the first save throws, before sendMail, so no callback runs
            // and the dialog is dismissed here.
            Log.e("FeedBack", getString(R.string.mc_feedback_submit_failed), e);
            mMaterialProgressDialog.dismiss();
            ToastUtil.toast(R.string.mc_feedback_submit_failed);
        }
    }


    /**
     * Raise the contact weights of the recipients, cc and bcc addresses of a sent mail.
     *
     * @param mail An email that has just finished sending
     * @param accountEmail the sending account's address
     */
    private void updateContactsOnSendMail(final Mail mail, final String accountEmail) {
        // Builds two parallel lists with one address and one weight per entry, in To, Cc, Bcc
        // order; one To and one Bcc address give weights [5, 10]. Null or empty lists add nothing.
        BaseContactManager contactsManager = BaseContactManager.getInstance();
        List<String> emails = new ArrayList<String>();
        List<Integer> weights = new ArrayList<Integer>();

        List<MailAddress> mailAddresses = mail.getTo();

        // Send the recipient's contact information Total weight 5
        Integer weightInteger = 5;
        if (mailAddresses != null && mailAddresses.size() > 0) {
            for (MailAddress address : mailAddresses) {
                emails.add(address.getAddress());
                weights.add(weightInteger);
            }
        }

        // Send CC Party Contact Information Total weight 5
        mailAddresses = mail.getCc();
        if (mailAddresses != null && mailAddresses.size() > 0) {
            for (MailAddress address : mailAddresses) {
                emails.add(address.getAddress());
                weights.add(weightInteger);
            }
        }

        // Bcc contacts get a weight of 10
        Integer bccWeightInteger = 10;
        mailAddresses = mail.getBcc();
        if (mailAddresses != null && mailAddresses.size() > 0) {
            for (MailAddress address : mailAddresses) {
                emails.add(address.getAddress());
                weights.add(bccWeightInteger);
            }
        }

        // Called even when all three lists are empty.
        contactsManager.batchUpgradeContactsWeight(emails, weights, accountEmail);
    }

    private void notifyMailSendFailAware(Mail mail) {
        // Flags the sending account to show a send-error hint, then posts a Fail MailSendResult
        // with the To addresses and quoted mail id on the default EventBus.
        AccountManager.getInstance(MailChatApplication.getInstance())
                .getAccountByEmail(mMailAccount.getEmail()).setShowSendMailErrorHint(true);

        MailSendResult mailSendResult = new MailSendResult();
        mailSendResult.mTo = MailHelper.addressToEmails(mail.getTo());
        mailSendResult.mQuotedMailId = mQuotedMailId;
        mailSendResult.mResult = MailSendResult.Result.Fail;
        EventBus.getDefault().post(mailSendResult);
    }

    /**
     * 保存邮件到发件箱
     */
    private void save(MailFolder outbox, Mail mail) throws MailChatException {
        // Saves into the given outbox folder of the current account; create and the failure
        // callback both rely on this.
        mMailManager.saveMail(mMailAccount, outbox, mail);
    }

    /**
     * 创建 Mail 对象
     */
    private Mail create(List<Attachment> attachments) throws MailChatException {
        MailDraftExtra extra = new MailDraftExtra();
        // 收信人地址
        List<MailAddress> to = new ArrayList<>();
        // The recipient depends on three fixed substrings of the default account's email: a match
        // picks the feedback address, any other account gets the support address.
        if (mAccount.getEmail().contains("cnpc") || mAccount.getEmail().contains("petrochina") || mAccount.getEmail().contains("testeyou")) {
            to.add(new MailAddressBean("feedback", "reports@customer.example"));
        } else {
            to.add(new MailAddressBean("Vmail", "support@mailapp.example"));
        }
        // 抄送人地址
        List<MailAddress> cc = new ArrayList<MailAddress>();
        // 密送人地址
        List<MailAddress> bcc = new ArrayList<MailAddress>();
        extra.notifyNums = new String[] {};
        // 邮件主题
        String subject = getString(R.string.feedback_subject);

        // 邮件内容
        StringBuffer content = new StringBuffer(mEditText.getText().toString().trim());
        // The extra keeps the body without the signature; content gets the signature appended
        // below.
        extra.content = content.toString();
        // 签名
        String sign = mMailAccount.getSignature();
        // Signature fallback order: the account's own, then the global one, then the default
        // string resource; the result is appended after a blank line.
        if (sign == null || sign.length() == 0) {
            sign = GlobalPreferences.getMailGlobalSign();
        }
        if (sign == null || sign.length() == 0) {
            sign = getString(R.string.mc_mail_compose_default_signature);
        }
        extra.signature = sign;

        if (sign != null && sign.length() > 0) {
            content.append("\r\n\r\n" + sign);
        }
        extra.quotedRelation = QuotedMailRelation.No_Quoted;
        // The plain body with its signature is turned into wrapped HTML; each element with class
        // k9mail then gets a notifynums attribute set to the support address string, and the
        // parsed document is written back.
        StringBuffer htmlContent = new StringBuffer(HtmlConverter.wrapMessageContent(HtmlConverter.textToHtml(content.toString())));
        if (!org.apache.commons.lang3.StringUtils.isBlank("support@mailapp.example")) {
            org.jsoup.nodes.Document doc = Jsoup.parse(htmlContent.toString());
            Elements links = doc.getElementsByClass("k9mail");
            for (int i = 0; i < links.size(); i++) {
                links.get(i).attr("notifynums", "support@mailapp.example");
            }
            htmlContent = new StringBuffer(doc.toString());
        }
        // 已选的附件
        List<File> atts = new ArrayList<File>();
        if (attachments != null && attachments.size() > 0) {
            for (Attachment attachment : attachments) {
                // Each Attachment URI came from Uri.fromFile, so its path maps back to the same
                // file.
                atts.add(new File(attachment.uri.getPath()));
            }
        }

        // -1 marks a new mail with no existing id; quotedMailId below uses -1 the same way.
        extra.mailId = -1;
        // 邮件类型
        extra.type = Mail.Type.NORMAL;
        extra.attPaths = new String[atts.size()];
        for (int i = 0; i < atts.size(); i++) {
            extra.attPaths[i] = atts.get(i).getPath();
        }
        if (mQuotedMail != null) {
            extra.quotedMailId = mQuotedMail.getId();
        } else {
            extra.quotedMailId = -1;
        }
        extra.quotedAttIds = new long[mQuotedMailAttachments.size()];
        for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
            extra.quotedAttIds[i] = mQuotedMailAttachments.get(i).getId();
        }
        // createMail gets -1 as the mail id, both bodies, the attachment files, the quoted
        // attachments and the JSON extra.
        return mMailManager.createMail(-1L, mMailAccount, to, cc, bcc, subject, content.toString(),
                htmlContent.toString(), atts, mQuotedMailAttachments,
                sGson.toJson(extra));
    }

}

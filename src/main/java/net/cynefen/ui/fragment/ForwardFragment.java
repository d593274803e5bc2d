/*
 * Lets the user forward one item, either a chat message or a mail attachment, to an existing
 * conversation, to a new chat with picked contacts, or into a new email. decodeArguments reads the
 * item kind and payload. initView and initData then build a list with a header row and ask the
 * shared ChatController for conversations, which arrive through mChatControllerCallBack into the
 * adapter. Every click first asks needDowloadFile; when the attachment is not local, a dialog
 * offers a download and resumes the chosen action through a SureAction once it succeeds. Mail
 * attachments become a FILE ChatMessage by copying them into the account's chat file directory.
 * The controller callback is added in initData and removed in onDestroyView.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.cynefen.MailAttachmentForwardHelper;
import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.constant.ChatConstant;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.view.NumberProgressBar;
import net.cynefen.ares.framework.view.PinnedSectionListView;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.db.MailTempDir;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ui.adapter.ForwardAdapter;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.io.IOUtils;

/**
 * 消息转发
 */
public class ForwardFragment extends BaseFragment {

    /**
     * The kind of payload being forwarded; it decides where the payload comes from and how it is
     * downloaded.
     */
    public enum ForwardType{
        Chat_Message,
        Mail_Attachment,
    }

    /**
     * Argument keys: the first holds a ForwardType, the second a serialized ChatMessage used only
     * for Chat_Message.
     */
    public static final String EXTRA_FORWARD_TYPE = "forward_type";
    public static final String EXTRA_FORWARD_CHAT_MESSAGE = "forward_chat_message";

    /**
     * Set only from the arguments bundle. If there are no arguments it stays null, and
     * needDowloadFile then returns false.
     */
    private ForwardType forwardType;
    /**
     * The message that is actually forwarded. For Mail_Attachment it stays null until the
     * attachment is local and copied, and needDowloadFile treats null as "download first".
     */
    private ChatMessage chatMessage;
    /**
     * Mail account, folder, mail and attachment needed to download a mail attachment; taken from
     * the helper's shared holder.
     */
    private MailAttachmentForwardHelper.MailAttachmentForwardArg mailAttachmentForwardArg;

    private Activity mActivity;
    private PinnedSectionListView mPinnedSectionListView;
    private View mHeadView = null;
    private RelativeLayout mForwordMailLayout;
    private RelativeLayout mForwordMsgLayout;
    private LayoutInflater mLayoutInflater;
    private ForwardAdapter mAdapter;
    private ChatController mChatController;
    private Account mAccount;
    /**
     * Non-cancelable progress dialog shown while a chat is created for picked contacts; built in
     * initData.
     */
    private MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    /**
     * Download progress dialog and its bar, recreated on every downloadAttachment call and updated
     * from download callbacks.
     */
    private MaterialDialog mMaterialDownloadProgressDialog;
    private MaterialDialog.Builder mMaterialDownloadProgressDialogBuilder;
    private NumberProgressBar mProgressBar;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_forward;
    }

    @Override
    public void decodeArguments() {
        // The activity is cached because callbacks from other threads use it via runOnUiThread. It
        // must be set before initView, since initHeadView inflates with it and reads mAccount.
        mActivity = getActivity();
        AccountManager accountManager = AccountManager.getInstance(mActivity);
        mAccount = accountManager.getDefaultAccount();
        Bundle bundle=getArguments();
        if (bundle!=null){
            forwardType = (ForwardType)bundle.getSerializable(EXTRA_FORWARD_TYPE);
            if (forwardType == ForwardType.Chat_Message){
                chatMessage = (ChatMessage) bundle.getSerializable(EXTRA_FORWARD_CHAT_MESSAGE);
            }else if(forwardType == ForwardType.Mail_Attachment){
                // The holder is read and then cleared at once, so the argument is used by one
                // forward only and a later forward cannot pick up a stale one.
                mailAttachmentForwardArg =  MailAttachmentForwardHelper.getForwardArg();
                MailAttachmentForwardHelper.clearForwardArg();
                // Nothing to forward without the holder's argument, so the screen is closed.
                if (mailAttachmentForwardArg == null){
                    getActivity().finish();
                    return;
                }
                // An attachment that is already downloaded is converted now. Otherwise chatMessage
                // stays null and the first click triggers the download prompt.
                if (mailAttachmentForwardArg.mailAttachment.isDownloaded()){
                    chatMessage = mailAttachmentToChatMsg(mailAttachmentForwardArg.mailAttachment);
                    if (chatMessage == null){
                        // A null result means the copy into the chat directory failed or the name
                        // was rejected, so the screen closes.
                        getActivity().finish();
                    }
                }
            }
        }
    }
    @Override
    public void initView(View view) {
        // The head view must exist before addHeaderView. As the header it takes list position 0,
        // which is why item clicks subtract one.
        initHeadView();
        mPinnedSectionListView = (PinnedSectionListView) view.findViewById(R.id.pinnedSectionListView);
        mPinnedSectionListView.addHeaderView(mHeadView);
    }




    @Override
    public void initData() {

        // Prepared here so onActivityResult can show it while a new chat is being created.
        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(mActivity,getString(R.string.forward_chatting),true);
        mChatController = ChatController.getInstance(mActivity);
        // The callback is registered before the request below, so the asynchronous conversation
        // list is not missed.
        mChatController.addCallback(mChatControllerCallBack);
        mAdapter = new ForwardAdapter(mActivity, mAccount);
        mPinnedSectionListView.setAdapter(mAdapter);
        // No result is returned here; the list arrives later in listForwardConversationSuccess.
        mChatController.listForwardConversation(new ChatAccount(mActivity,mAccount));
    }

    @Override
    public void setListener() {
        initHeadViewListener();
    }



    private void initHeadView() {
        mLayoutInflater = LayoutInflater.from(mActivity);
        mHeadView = mLayoutInflater.inflate(R.layout.layout_forword_head, null);
        mForwordMailLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_forword_mail);
        mForwordMsgLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_forword_msg);
        // The "forward to message" option is hidden for accounts without the IM module; the email
        // option always stays.
        if (!mAccount.isImModule()){
            mForwordMsgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when a chat message has an attachment with no local path, or when a mail
     * attachment has not yet been converted (chatMessage null). A plain text chat message returns
     * false.
     */
    private boolean needDowloadFile(){
        if (forwardType == ForwardType.Chat_Message){
            ChatAttachmentMsg chatAttachmentMsg = chatMessage.getAttachment();
            if (chatAttachmentMsg != null && chatAttachmentMsg.getAttachmentLocalPath()==null){
                return true;
            }
        }else if (forwardType == ForwardType.Mail_Attachment&& chatMessage == null){
            return true;
        }
        return false;
    }

    private void initHeadViewListener() {
        mPinnedSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 is the header row, which has no conversation behind it.
                if (position < 1) {
                    return;
                }
                // This list and the message option below prompt for a download only for mail
                // attachments. A chat message goes straight to the confirm dialog here, while the
                // email option prompts for either kind.
                if (needDowloadFile() && forwardType == ForwardType.Mail_Attachment){
                    showDownloadFileDialog(new SureAction() {
                        @Override
                        public void doOnSure() {
                            // position - 1 skips the header row; header clicks return early
                            // above.
                            showFowordMessageDialog(mAdapter.getForwardConversations().get(position - 1));
                        }
                    });
                }else {
                    showFowordMessageDialog(mAdapter.getForwardConversations().get(position - 1));
                }

            }
        });

        mForwordMailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email path needs a local file for both kinds, because doFowordToEmail copies
                // from the attachment's local path.
                if (!needDowloadFile()){
                    showFowordEmailDialog();
                }else {
                    showDownloadFileDialog(new SureAction() {
                        @Override
                        public void doOnSure() {
                            showFowordEmailDialog();
                        }
                    });
                }

            }
        });

        mForwordMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (needDowloadFile() && forwardType == ForwardType.Mail_Attachment){
                    showDownloadFileDialog(new SureAction() {
                        @Override
                        public void doOnSure() {
                            // The picker result comes back in onActivityResult under the same
                            // request code.
                            BaseContactManager.getInstance().actionPickContact(ForwardFragment.this, ChatConstant.REQUEST_CODE_CREATE_CHATTING, null);
                        }
                    });
                }else {
                    BaseContactManager.getInstance().actionPickContact(ForwardFragment.this, ChatConstant.REQUEST_CODE_CREATE_CHATTING, null);
                }
            }
        });

    }

    /**
     * 下载附件
     */
    private void showDownloadFileDialog(final SureAction sureAction){
        // Posted through runOnUIThread, so nothing is shown if the fragment has already been
        // detached.
        runOnUIThread( new Runnable() {
            @Override
            public void run() {
                String title = getActivity().getString(R.string.dialog_tips);
                String message = getActivity().getString(R.string.dialog_file_nofound_and_nodownload);
                String positive = getActivity().getString(R.string.dialog_label_download);
                String negative = getActivity().getString(R.string.dialog_cancel);

                DialogHelper.getInstance().showDialog(getActivity(), title, message,
                        positive, negative, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // When offline, the dialog stays open and a toast is shown. The
                                // download starts only with an active network.
                                if (NetUtil.isActive(getActivity())) {
                                    downloadAttachment(sureAction);
                                    dialog.dismiss();
                                } else {
                                    ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                }
                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        });
            }
        });


    }


    /**
     * Shows a progress dialog, then starts the download for the current forwardType. The
     * continuation sureAction runs only after a successful download and conversion.
     */
    private void downloadAttachment(final SureAction sureAction){


        String dialog_dowanloading = getActivity().getString(R.string.dialog_downloading);
        mMaterialDownloadProgressDialogBuilder = DialogHelper.getCustomViewDIalog(getActivity(), R.layout.dialog_dowanload_contentview, dialog_dowanloading);
        mMaterialDownloadProgressDialog = mMaterialDownloadProgressDialogBuilder.show();
        View customView = mMaterialDownloadProgressDialog.getCustomView();
        // mProgressBar is assigned only when the dialog has a custom view. Otherwise it keeps
        // whatever value it had before.
        if (customView != null) {
            mProgressBar = (NumberProgressBar) customView.findViewById(R.id.progress);
        }

        if (forwardType == ForwardType.Chat_Message){
            ChatAttachmentMsg chatAttachmentMsg = chatMessage.getAttachment();
            if (chatAttachmentMsg != null) {
                // Progress events carry an object key. Each callback compares it with this key, so
                // events for other chat downloads going through the same listener are ignored.
                final String downloadObjectKey = chatAttachmentMsg.getAttachmentOSSObjectKey();
                ChatController.getInstance(getActivity()).downloadChatAttachment(new ChatAccount(getActivity(),mAccount), chatMessage, new ProgressListener() {
                    @Override
                    public void onProgress(String key, final int progress) {
                        if (downloadObjectKey.equals(key)) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setProgress(progress);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished(String key, final ChatAttachmentMsg item) {
                        if (downloadObjectKey.equals(key)) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMaterialDownloadProgressDialog != null) {
                                        mMaterialDownloadProgressDialog.dismiss();
                                    }
                                    // The downloaded attachment carries the local path, so it
                                    // replaces the old one. With a null item the dialog only
                                    // closes and nothing is forwarded.
                                    if (item != null) {
                                        chatMessage.setAttachment(item);
                                        sureAction.doOnSure();
                                    }


                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String key) {
                        if (downloadObjectKey.equals(key)) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMaterialDownloadProgressDialog != null) {
                                        mMaterialDownloadProgressDialog.dismiss();
                                    }
                                    ToastUtil.showToast(mActivity, R.string.dialog_download_failed);
                                }
                            });
                        }
                    }

                    // Cancel and start events need no handling on this screen.
                    @Override
                    public void onCancle(String key) {

                    }

                    @Override
                    public void onStart(String key) {

                    }
                });
            }
        }else if(forwardType == ForwardType.Mail_Attachment){

            // Mail attachments are fetched through MailManager with the application context, using
            // the account, folder and mail from the forward argument.
            MailManager.getInstance(MailChatApplication.getInstance()).loadAttachment(mailAttachmentForwardArg.mailAccount, mailAttachmentForwardArg.mailFolder,
                    mailAttachmentForwardArg.mail, mailAttachmentForwardArg.mailAttachment, new MailProgressCallback<MailAttachment>() {
                        @Override
                        public void onProgress(final int progress) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // At 100 the dialog closes early. onSuccess dismisses it again
                                    // behind its own null check.
                                    if (progress >= 100) {
                                        if (mMaterialDownloadProgressDialog != null) {
                                            mMaterialDownloadProgressDialog.dismiss();
                                        }
                                    } else {
                                        mProgressBar.setProgress(progress);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final MailAttachment data) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mMaterialDownloadProgressDialog != null) {
                                        mMaterialDownloadProgressDialog.dismiss();
                                    }
                                    // Conversion can return null on a failed copy or a rejected
                                    // name. In that case the dialog just closes and the action is
                                    // not resumed.
                                    chatMessage = mailAttachmentToChatMsg(data);
                                    if (chatMessage != null){
                                        sureAction.doOnSure();
                                    }


                                }
                            });

                        }

                        @Override
                        public void onFailure(String errorCode, String errorMessage) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMaterialDownloadProgressDialog != null) {
                                        mMaterialDownloadProgressDialog.dismiss();
                                    }
                                    ToastUtil.showToast(getActivity(), R.string.dialog_download_failed);
                                }
                            });
                        }
                    });
        }

    }




    /**
     * Drops the action when getActivity() is null, so detached fragments never touch the UI.
     */
    private void runOnUIThread(Runnable action){
        Activity activity =  getActivity();
        if (activity != null){
            activity.runOnUiThread(action);
        }
    }


    /**
     * Continuation that downloadAttachment runs once the attachment is local, resuming whichever
     * forward option was clicked.
     */
    public interface SureAction{
        void doOnSure();
    }

    /**
     * Copies the mail attachment file into the default account's chat file directory under the
     * attachment's own name and wraps it in a FILE-type ChatMessage. It returns null on any
     * exception or when the name would leave that directory.
     */
    private ChatMessage mailAttachmentToChatMsg(MailAttachment data){
        try {
            String path = data.getPath();
            // Uses the application's current default account, which may differ from mAccount
            // captured in decodeArguments.
            Account account = AccountManager.getInstance(MailChatApplication.getInstance())
                    .getDefaultAccount();
            String userId = account.getUuid();
            String chatdir = PathUtil.getInstance()
                    .getChatFileDir(getActivity(),userId);
            String newfilepath = chatdir + File.separator + data.getName();
            File newfile = new File(newfilepath);
            String chatDirPath = new File(chatdir).getCanonicalPath();
            // Canonical paths resolve "..": with chatdir "/d/chat" and name "../x", the result
            // "/d/x" does not start with "/d/chat/", so null is returned.
            if (!newfile.getCanonicalPath().startsWith(chatDirPath + File.separator)) {
                return null;
            }
            if (newfile.exists()){
                newfile.delete();
            }
            FileInputStream fis = new FileInputStream(path);
            FileOutputStream fos = new FileOutputStream(newfile);
            try {
                org.apache.commons.io.IOUtils.copy(fis, fos);
                fos.flush();
            } finally {
                fis.close();
                fos.close();
            }
            // The attachment points at the copied file, not the mail cache, so the forwarded
            // message does not depend on the mail download location.
            ChatAttachmentMsg chatAttachmentMsg =  ChatHelper.createAttachment(newfile,newfilepath,ChatMessageTypeEnum.FILE);
            chatAttachmentMsg.setAttachmentName(data.getName());
            ChatMessage localChatMessage = new ChatMessage();
            localChatMessage.setMessageType(ChatMessageTypeEnum.FILE);
            localChatMessage.setAttachment(chatAttachmentMsg);
            return localChatMessage;
        }catch (Exception e){
            return null;
        }

    }



    /**
     * The ChatController is a shared instance, so the callback acts only on replies for mAccount's
     * uuid and ignores those for other accounts.
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {

        @Override
        public void listForwardConversationSuccess(ChatAccount chatAccount, final List<Conversation> localConversationList) {
            if (mAccount.getUuid().equals(chatAccount.getUuid())){
                // The reply may arrive off the main thread, and adapter data must change on the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setForwardConversations(localConversationList);

                    }
                });

            }
        }

    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addCallback in initData. Without it the controller would keep this fragment
        // and update a dead adapter.
        mChatController.removeCallback(mChatControllerCallBack);
    }

    /**
     * Asks for confirmation with the conversation's nickname in the text. Confirming forwards into
     * that conversation and closes the activity.
     */
    private void showFowordMessageDialog(final Conversation conversationBean) {

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String title = getActivity().getString(R.string.dialog_tips);
                String message = getActivity().getString(R.string.dialog_sure_to_fword, conversationBean.getUserNickName());
                String positive = getActivity().getString(R.string.sure);
                String negative = getActivity().getString(R.string.dialog_cancel);

                DialogHelper.getInstance().showDialog(getActivity(), title, message,
                        positive, negative, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                doFoword(conversationBean);
                                getActivity().finish();
                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }



    /**
     * Confirming opens a compose screen with no recipient and then closes this activity.
     */
    private void showFowordEmailDialog() {

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String title = getActivity().getString(R.string.dialog_tips);
                String message = getActivity().getString(R.string.dialog_sure_to_new_email_fword);
                String positive = getActivity().getString(R.string.sure);
                String negative = getActivity().getString(R.string.dialog_cancel);

                DialogHelper.getInstance().showDialog(getActivity(), title, message,
                        positive, negative, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                doFowordToEmail(null);
                                getActivity().finish();
                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }

    /**
     * Builds the arguments for a new mail. IMAGE or FILE messages attach a copy of the local file,
     * placed in the mail temp directory under the attachment name; any other type puts the text
     * into the body. The subject combines the account nickname with today's date as an eight-digit
     * yyyyMMdd string in the US locale.
     */
    private void doFowordToEmail(Conversation conversationBean) {
        File tempFile = null;

        String message = null;
        String[] attachments = {};
        String[] to=null;
        String subject;
        SimpleDateFormat sdf1 = new SimpleDateFormat(
                "yyyyMMdd", Locale.US);
        String nowdatestring = sdf1.format(new Date(System.currentTimeMillis()));
        // Any type other than IMAGE or FILE is treated as text, and its content becomes the mail
        // body.
        if (chatMessage.getMessageType() == ChatMessageTypeEnum.IMAGE || chatMessage.getMessageType() == ChatMessageTypeEnum.FILE){
            ChatAttachmentMsg chatAttachmentMsg = chatMessage.getAttachment();
            try {
                tempFile = MailTempDir.getFileForWriting(mContext, chatAttachmentMsg.getAttachmentName());
                FileInputStream fis = new FileInputStream(chatAttachmentMsg.getAttachmentLocalPath());
                FileOutputStream fos = new FileOutputStream(tempFile);
                try {
                    org.apache.commons.io.IOUtils.copy(fis, fos);
                    fos.flush();
                } finally {
                    fos.close();
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed copy leaves tempFile null or missing. The method then logs and returns
            // without opening compose, while the confirm callback still closes the activity.
            String attachmentfilepath = (tempFile != null && tempFile.exists()) ? tempFile.getAbsolutePath() : null;

            if (attachmentfilepath == null) {
                MLog.d("LogCollector", "Foward to mail # file does not exist ");
                return;
            }

            if (chatAttachmentMsg != null) {
                attachments = new String[]{attachmentfilepath};
            }
            subject = getString(R.string.forward_single_attachment_subject,mAccount.getNickName(),nowdatestring);


        } else {
            message = chatMessage.getMessageContent();
            subject = getString(R.string.forward_chat_message_subject,mAccount.getNickName(),nowdatestring);

        }

        // A recipient is filled in only for a one-to-one chat, using the peer id. Group
        // conversations and a null conversation leave it empty.
        if (conversationBean != null){
            if (conversationBean.getChatType() == ChatTypeEnum.CHAT_SINGLE){
                to = new String[]{conversationBean.getPeerId()};
            }
        }
        MailComposeActivity.actionStart(getActivity(), -1L, Mail.Type.NORMAL, to, null, null, subject, message, null, attachments, -1L, null);
    }

    /**
     * Opens the chat screen for the conversation's type and peer, handing over chatMessage to be
     * sent there.
     */
    private void doFoword(Conversation conversationBean) {
        String peerId =  conversationBean .getPeerId();
        ChatHelper.actionChatingActivityFoword(getActivity(), conversationBean.getChatType(), peerId, chatMessage);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the contact picker. Creates or opens a chat with the selected contacts, then
        // forwards into it.
        if (requestCode == ChatConstant.REQUEST_CODE_CREATE_CHATTING) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the picker is expected to return an Intent with this array. An
                // empty selection does nothing.
                String[] contactEmails = data.getStringArrayExtra("result_selected_contact_email");
                if (contactEmails.length != 0) {
                    mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                    // Not cancelable, so the user waits for createChattingSuccess or
                    // createChattingFailed, which both dismiss it.
                    mMaterialProgressDialog.setCancelable(false);
                    ChatHelper.createChatting(new ChatAccount(mActivity,mAccount), mChatController, contactEmails, new CreateChattingCallback() {
                        @Override
                        public void createChattingStart() {

                        }

                        @Override
                        public void createChattingSuccess(final Conversation conversationBean) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the chat is opened with the message forwarded
                                    // into it, then this screen closes. On failure it stays open
                                    // with a toast.
                                    mMaterialProgressDialog.dismiss();
                                    doFoword(conversationBean);
                                    mActivity.finish();
                                }
                            });

                        }

                        @Override
                        public void createChattingFailed() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMaterialProgressDialog.dismiss();
                                    ToastUtil.showToast(mActivity, R.string.forward_failed);
                                }
                            });

                        }
                    });
                }
            }


        }
        // Called for every request code, including the picker's, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }




}

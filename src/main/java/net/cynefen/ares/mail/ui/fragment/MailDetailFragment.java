/*
 * Shows one mail inside a fragment. onCreate resolves the account, folder and current mail from
 * MailManager, and onCreateView builds the header, the bottom bar and a WebView body. loadMail
 * then fetches the full message, and its callbacks rebuild the header, body and attachment rows on
 * the UI thread. Each attachment row owns its own download callback, and the shared
 * downloadingAttachments map is what marks a row as downloading; onDestroy cancels whatever is
 * still in it. Reply, reply-all, forward, chat and the pop-up menus all read the mMail field at
 * click time, so a mail swapped in by loadNewMail changes what every later action uses.
 */
package net.cynefen.ares.mail.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fsck.k9.mail.K9MailLib;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.listener.ClientCallBack;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.ui.activity.FilePickerActivity;
import net.cynefen.ares.framework.ui.guide.component.MailDetailMoreGuide;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.JSONUtils;
import net.cynefen.ares.framework.util.LanguageUtil;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.ares.framework.view.FlowLayout;
import net.cynefen.ares.framework.view.NumberProgressBar;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.notification.MailNotificationManager;
import net.cynefen.ares.mail.ui.activity.AttachmentPreviewActivity;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ares.mail.ui.activity.MailRecallActivity;
import net.cynefen.ares.mail.ui.dialog.DialogApi;
import net.cynefen.ares.mail.ui.view.MailDetailScrollView;
import net.cynefen.ares.mail.ui.view.MessageWebView;
import net.cynefen.ares.mail.ui.view.popwin.MailDetailPopWin;
import net.cynefen.ares.mail.util.AttachmentUtil;
import net.cynefen.ares.mail.util.HtmlConverter;
import net.cynefen.ares.mail.util.MailHelper;
import net.cynefen.ares.mail.util.SizeFormatter;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.http.UpdataUtil;
import net.cynefen.ecloud.utils.FiletoByte;
import net.cynefen.ecloud.utils.LoadingAlertDialog;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The host must be a MailDetailActivity: the code casts getActivity() to it to update the toolbar
 * and the mail indicator and to start folder selection.
 */
public class MailDetailFragment extends Fragment
{
    /**
     * Request code for the directory picker started by actionChooseDirectory; onActivityResult
     * acts only on results that carry this code together with RESULT_OK.
     */
    public static final int REQUEST_CODE_CHOOSE_DIRECTORY = 1001;

    private MailManager mMailManager;

    private AccountManager mAccountManager;

    private DialogApi mDialogApi;

    /**
     * Default app account; here only its disk-module flag and its disk token are read, both for
     * the upload-to-disk menu entry.
     */
    private Account mAccount;

    /**
     * Mail account passed to every MailManager call; it is also the source of the own address that
     * reply-all and the chat address list remove.
     */
    private MailAccount mMailAccount;

    /**
     * Folder of mMail, or the account's inbox when the lookup fails; its type (SENT, TRASH) and
     * path decide button labels, enabled states and which menu entries show.
     */
    private MailFolder mMailFolder;

    /**
     * Mail being shown. loadNewMail replaces it, and so does each accepted loadMail callback;
     * every button and menu action reads it when clicked, not when wired.
     */
    private Mail mMail;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private MailDetailScrollView mMailDetailScrollView;

    private TextView mReadCountTextView;

    private TextView mSubjectTextView;

    private LinearLayout mHeaderOutlineContainer;

    private TextView mOutlineReceiverTextview;

    private TextView mOutlineTimeTextview;

    private TextView mExpandHeaderDetailTextView;

    private LinearLayout mHeaderDetailContainer;

    private TextView mHideHeaderDetailTextView;

    private FlowLayout mFromFlowLayout;

    private FlowLayout mToFlowLayout;

    private FlowLayout mCcFlowLayout;

    private TextView mDateTextView;

    private LinearLayout mNotifyNumWrapperLinearLayout;

    private TextView mNotifyNumTextView;

    private LinearLayout ccContainerLinearLayout;

    /**
     * Body view. It is looked up and configured again on every initHeaderViews call, and the font
     * pop-up also changes its text zoom live.
     */
    private MessageWebView mMessageWebView;

    private LinearLayout mAttachmnetContainerWrapper;

    private LinearLayout mAttachmnetContainerLinearLayout;

    /**
     * Floating tip that shows the attachment count; tapping it scrolls to the bottom, and
     * updateAttachmentTipVisible decides whether it is shown.
     */
    private RelativeLayout mAttachmentTipWrapper;

    private TextView mAttachmentTipTextView;

    private RelativeLayout mChatOrEditRelativeLayout;

    private ImageView mChatOrEditImageView;

    private TextView mChatOrEditTextView;

    private RelativeLayout mReplyAllRelativeLayout;

    private RelativeLayout mReplyRelativeLayout;

    private RelativeLayout mRelayRelativeLayout;

    private RelativeLayout mMoreRelativeLayout;

    /**
     * The three pop-ups are built once per view in onCreateView; the more menu reads the folder
     * type and path only at construction time.
     */
    private MailDetailChangeFontPopWin mMailDetailChangeFontPopWin;

    private MailDetailMorePopWin mMailDetailMorePopWin;

    private MailDetailForwardPopWin mMailDetailForwardPopWin;

    /**
     * Star checkbox. Its click handler flags or unflags according to its new checked state, and
     * the network receiver enables it only while the network is active.
     */
    private CheckBox mMailFlagTip;

    private View mMailDetailView;

    /**
     * Starts as an empty list rather than null, so buildReceiverShowString and
     * inflateHeaderDetailViews still work when the mail has no To list.
     */
    private List<BaseContact> contactsTo = new ArrayList<>();

    /**
     * Starts as an empty list for the same reason as contactsTo: a mail without a Cc list must
     * still render the header.
     */
    private List<BaseContact> contactsCc = new ArrayList<>();

    /**
     * Non-inline attachments that refreshAttachmentViews rendered most recently, in their original
     * order.
     */
    private List<MailAttachment> attachments;

    /**
     * Sender contact built by initMailContacts. Every path there assigns it, using a placeholder
     * contact with the no-sender text when the From list is empty or its first address fails
     * validation.
     */
    private BaseContact contactFrom;

    /**
     * Attachment picked for save-as. It is kept in a field because the target directory arrives
     * later, through onActivityResult.
     */
    private MailAttachment curTouchAttachment;

    /**
     * Keys are the ids of attachments with a download in flight; values are their callbacks. A row
     * treats its attachment as downloading only while the id is a key, so removing the key both
     * silences late callbacks and lets the row start again. The map is synchronized because
     * cancelRemainAttachmentDownloadingTask walks it on its own thread.
     */
    private Map<Long, MailProgressCallback> downloadingAttachments = Collections.synchronizedMap(new HashMap<Long, MailProgressCallback>());

    private NetWorkReceiver networkReceiver;

    /**
     * Addresses for the latest chat request. It is filled from getALLAddress, or with just the
     * normalized sender address, right before createChatting.
     */
    private String[] mEmailArray = null;
    private BaseContactManager contactManager = BaseContactManager.getInstance();
    private MaterialDialog mMaterialProgressDialog;
    /**
     * Built once in onCreateView; each chat creation shows a new dialog from it and keeps that
     * dialog in mMaterialProgressDialog.
     */
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    private MailDetailMoreGuide mailDetailMoreGuide;
    /**
     * Loading dialog for the upload-to-disk action; uploadfile dismisses it on every outcome.
     */
    private LoadingAlertDialog alertDialog;
    /**
     * Progress dialog for moving the mail. The UI-thread runnable that shows it and the move
     * callbacks that dismiss it share this field.
     */
    private MaterialDialog progressDialog;

    /**
     * One listener instance shared by every address chip; each chip carries its email in its view
     * tag.
     */
    private ContactItemOnClickListener contactItemOnClickListener = new ContactItemOnClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receiver is registered before any early return below, so the unregister in onDestroy
        // still has a matching registration when the fragment bails out for a missing mail.
        bindStatusReceiver();

        mAccountManager = AccountManager.getInstance(getActivity());

        mDialogApi = DialogApi.getInstance(getActivity());

        mMailManager = MailManager.getInstance(getActivity());

        //初始化本地数据
        mAccount = mAccountManager.getDefaultAccount();

        // init account
        mMailAccount = mMailManager.getCurrentAccount();
        // With no current mail account, the default account's mail account is used and stored back
        // as current, so later MailManager calls agree on it.
        if (mMailAccount == null)
        {
            mMailAccount = mMailManager.getAccount(mAccountManager.getDefaultAccount());
            mMailManager.setCurrentAccount(mMailAccount);
        }
        mMail = mMailManager.getCurrentMail();
        // Without a current mail there is nothing to show. The host activity is finished and the
        // rest of setup is skipped, which leaves mMailFolder null so onCreateView removes the
        // fragment.
        if (mMail == null)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.finish();
                return;
            }
        }

        // init folder
        try {
            // Any lookup exception is ignored and leaves mMailFolder null, and the next check then
            // replaces it with the inbox.
            mMailFolder = mMailManager.getFolder(mMailAccount, mMail);
        } catch (Exception e) {}
        if (mMailFolder == null)
        {
            // The inbox fallback keeps the folder-dependent code (bottom bar, menus, loads)
            // working when the mail's own folder cannot be resolved.
            mMailFolder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX);
        }

        // init notification status
        MailNotificationManager.getInstance(MailChatApplication.getInstance()).reset(AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rows are rebuilt only when nothing is downloading. Each row's callbacks update the views
        // captured when the row was built, so a rebuild mid-download would send progress to views
        // that are no longer attached.
        if (downloadingAttachments.size() == 0)
        {
            refreshAttachmentViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When onCreate found no mail or folder, the fragment removes itself and returns no view.
        // commitNow can throw once state has been saved, so the state-loss variant is tried next,
        // and a second failure is ignored.
        if (mMail == null || mMailFolder == null)
        {
            if (getActivity() != null)
            {
                try {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitNow();
                } catch (Exception e) {
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
                    } catch (Exception e1) {}
                }
            }
            return null;
        }

        mMailDetailView = inflater.inflate(R.layout.fragment_mail_detail, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mMailDetailView.findViewById(R.id.container_swiperefreshlayout);
        mSwipeRefreshLayout.setEnabled(false); // 禁用下拉刷新

        // All three pop-ups are anchored on the inflated root view and must exist before the
        // bottom-bar and menu buttons can be tapped.
        mMailDetailMorePopWin = new MailDetailMorePopWin(getActivity(), mMailDetailView);
        mMailDetailForwardPopWin = new MailDetailForwardPopWin(getActivity(), mMailDetailView);
        mMailDetailChangeFontPopWin = new MailDetailChangeFontPopWin(getActivity(),mMailDetailView);
        // The progress builder is ready before the views are filled. initHeaderViews then runs
        // with an empty body, because loadMail calls it again with the real HTML, and it must
        // precede initMail, which uses the WebView it finds and configures.
        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(getActivity(), getString(R.string.creating_chatting), true);

        // header views
        initHeaderViews("", mMail.getId());

        // bottom bar
        initBottomBar();

        // load mail
        initMail();

        return mMailDetailView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the network receiver first, then marks every in-flight download as canceled.
        unbindStatusReceiver();

        cancelRemainAttachmentDownloadingTask();
    }

    /**
     * Marks each remaining download callback as canceled, on a new thread. The map is a
     * Collections.synchronizedMap, and its views must be iterated while holding the map's own
     * lock, hence the synchronized block. No entries are removed here.
     */
    private void cancelRemainAttachmentDownloadingTask()
    {
        new Thread() {
            @Override
            public void run() {
                synchronized (downloadingAttachments)
                {
                    for (Iterator<MailProgressCallback> iterator = downloadingAttachments.values().iterator(); iterator.hasNext();)
                    {
                        MailProgressCallback callback = iterator.next();
                        callback.setCanceled(true);
                    }
                }
            }
        }.start();
    }

    /**
     * Prepares the WebView and starts the first load. The long-click listener returns true, which
     * consumes long presses so the WebView's own long-press handling does not run.
     */
    private void initMail()
    {
        // clearCache(false) empties only the in-memory cache and keeps the cached files on disk.
        mMessageWebView.clearCache(false);
        mMessageWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mMessageWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // Inline images referenced as cid: URLs are served from the matching attachment's
                // local file. For "cid:img1@host" the text after the four-character prefix,
                // "img1@host", is compared with each attachment's cid. No match, a detached
                // fragment or any exception returns null, which lets the WebView handle the URL
                // itself.
                if (url.startsWith("cid:"))
                {
                    String cid = url.substring(4);
                    try {
                        for (MailAttachment attachment : mMail.getAttachments())
                        {
                            if (cid.equals(attachment.getCid()) && getActivity() != null)
                            {
                                // This runs on the WebView's request thread, not the UI thread;
                                // the attachment returned by getAttachment supplies the path that
                                // is opened as the image stream.
                                MailAttachment localAttachment = mMailManager.getAttachment(mMailAccount, mMailFolder, mMail, attachment, null);
                                return new WebResourceResponse("image/*", null, new FileInputStream(new File(localAttachment.getPath())));
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        Log.e("xxx", "shouldInterceptRequest() failed", e);
                        return null;
                    }
                }
                else
                {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every navigation is handed to the external API's openUrl, and returning true
                // stops the WebView from loading the link in place, so the body view never
                // navigates away from the mail.
                mMailManager.getExternalApi().openUrl(getActivity(), url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        });
        loadMail(false); // 下载邮件数据
    }

    /**
     * Swaps the shown mail and loads it without forcing. Callbacks from a load started for the
     * previous mail are then ignored by the id checks in loadMail.
     */
    public void loadNewMail(Mail mail)
    {
        mMail = mail;
        loadMail(false);
    }

    /**
     * Requests the mail from MailManager; forceReload is true only from the reload menu entry.
     * onRefresh and onSuccess each drop a mail whose id differs from mMail, then store it as
     * current and redraw; only onSuccess also updates the activity's indicator, stops the spinner
     * and marks an unread mail as read. The spinner turns on after the request is issued and turns
     * off only in onSuccess or onFailure.
     */
    private void loadMail(boolean forceReload)
    {
        mMailManager.loadMail(mMailAccount, mMailFolder, mMail, forceReload, new MailUpdateCallback<Mail>() {
            @Override
            public void onUpdate(int historySize) {}

            @Override
            public void onRefresh(Mail mail)
            {
                // If the user pages from mail 12 to mail 13 while 12 is still loading, the late
                // result for 12 is dropped here.
                if (mail.getId() != mMail.getId())
                {
                    return;
                }
                // The accepted mail also becomes MailManager's current mail, which
                // upgradeContactWeightOnRelay and later screens read.
                mMail = mail;
                mMailManager.setCurrentMail(mMail);
                refreshViewWithMailData();
            }

            @Override
            public void onSuccess(final Mail mail)
            {
                if (mail.getId() != mMail.getId())
                {
                    return;
                }
                mMail = mail;
                mMailManager.setCurrentMail(mMail);
                refreshViewWithMailData();

                Activity activity = getActivity();
                if (activity != null)
                {
                    // The host is cast to MailDetailActivity, and the spinner is only touched
                    // inside this UI-thread runnable.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MailDetailActivity)activity).updateMailViewIndicator(mMail);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }

                // 加载完成的邮件默认标记为已读
                if (mMail.isUnread())
                {
                    // The read flag is cleared with a null callback, so the screen neither waits
                    // for nor reacts to that request's result.
                    mMailManager.setMailsFlag(mMailAccount, mMailFolder, Collections.singletonList(mMail), Mail.Flag.UNREAD, false, null);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            ToastUtil.toast(R.string.mc_error_load_mail_failed);
                        }
                    });
                }
            }
        });
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Redraws the header, body, attachments and star for mMail on the UI thread, since callers may
     * be on any thread. The inner check skips the work if the fragment was detached between
     * posting and running.
     */
    private void refreshViewWithMailData()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null || isAdded() == false)
                    {
                        return;
                    }
                    String html = mMail.getHtml();
                    // When the mail has no HTML, its plain text (or an empty string if that is
                    // null too) is converted to HTML, so both the header scan and the WebView
                    // always receive markup.
                    if (html == null || html.length() == 0)
                    {
                        String plain = mMail.getPlain();
                        if (plain == null)
                        {
                            plain = "";
                        }
                        html = HtmlConverter.textToHtml(plain);
                    }
                    // The header is rebuilt with the real body, so the notify-number scan for sent
                    // mail can find its markup.
                    initHeaderViews(html, mMail.getId());
                    mMessageWebView.loadUrl("about:blank");
                    // The body is wrapped by HtmlConverter and loaded with a null base URL; cid:
                    // images inside it are resolved by shouldInterceptRequest.
                    mMessageWebView.loadDataWithBaseURL(null, HtmlConverter.wrapMessageContent(html), "text/html", "utf-8", null);

                    refreshAttachmentViews();

                    // The star follows the flag of the mail that was just loaded.
                    mMailFlagTip.setChecked(mMail.isFlagged());
                }
            });
        }
    }

    /**
     * Rebuilds one row for each attachment not marked inline and shows the count in the tip. With
     * none, the section is hidden and the tip text cleared. Inline attachments are skipped here.
     */
    private void refreshAttachmentViews()
    {
        mAttachmnetContainerLinearLayout.removeAllViews();
        attachments = filterNotInline(mMail.getAttachments());
        if (attachments.size() > 0)
        {
            for (MailAttachment attachment : attachments)
            {
                appendAttachment(attachment);
            }
            mAttachmnetContainerWrapper.setVisibility(View.VISIBLE);
            // The tip text is the count as a string; three non-inline attachments show "3".
            mAttachmentTipTextView.setText(attachments.size() + "");
        }
        else
        {
            mAttachmnetContainerWrapper.setVisibility(View.GONE);
            mAttachmentTipTextView.setText("");
        }

        // 根据布局调整加载附件提醒的显示与隐藏
        mAttachmnetContainerLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Whether the tip is needed depends on where the attachment section lands, which is
            // only known after layout, so it is recomputed in a global-layout callback.
            @Override
            public void onGlobalLayout() {
                //当布局完成后回调
                updateAttachmentTipVisible();
            }
        });
    }

    /**
     * Returns a new list of the attachments not marked inline, keeping their order; a null or
     * empty input gives an empty list, never null.
     */
    private List<MailAttachment> filterNotInline(List<MailAttachment> allAttachments)
    {
        List<MailAttachment> result = new ArrayList<>();
        if (allAttachments != null && allAttachments.size() > 0)
        {
            for (int i = 0; i < allAttachments.size(); i++)
            {
                MailAttachment attachment = allAttachments.get(i);
                if (!attachment.isInline())
                {
                    result.add(attachment);
                }
            }
        }
        return result;
    }

    /**
     * Builds one attachment row and wires its two tap targets. The row's download callback and
     * click listeners all close over this row's views. Whether a tap cancels, opens or starts a
     * download is decided by the id-keyed downloadingAttachments map and the attachment's
     * downloaded state.
     */
    private void appendAttachment(final MailAttachment mailAttachment)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_mail_detail_attachment, mAttachmnetContainerLinearLayout,
                false);

        TextView attachmentNameTextView = (TextView) view.findViewById(R.id.attachment_name);
        attachmentNameTextView.setText(mailAttachment.getName());

        TextView attachmentSizeTextView = (TextView) view.findViewById(R.id.attachment_size);
        attachmentSizeTextView.setText(SizeFormatter.formatSize(getActivity(), mailAttachment.getSize()));

        final ImageView iconView = (ImageView) view.findViewById(R.id.attachment_icon);
        final NumberProgressBar progressView = (NumberProgressBar) view.findViewById(R.id.progress);
        progressView.setMax(100);
        final ImageView unDownloadHintImageView = (ImageView) view.findViewById(R.id.attachment_unload_hint);
        final ImageView attachmentActionImageView = (ImageView) view.findViewById(R.id.attachment_action_iv);
        final TextView alreadyDownloadHintTextView = (TextView) view.findViewById(R.id.already_download_hint_tv);
        // The hint icons start from the attachment's downloaded state; the callbacks below switch
        // them as downloads finish or fail.
        unDownloadHintImageView.setVisibility(mailAttachment.isDownloaded() ? View.GONE : View.VISIBLE);
        alreadyDownloadHintTextView.setVisibility(mailAttachment.isDownloaded() ? View.VISIBLE : View.GONE);

        iconView.setImageResource(AttachmentUtil.getFileIconResIdByName(mailAttachment.getName()));

        // Progress and results are applied on the UI thread, and only while the id is still in
        // downloadingAttachments, so output from a download the user canceled is ignored.
        final MailProgressCallback mailDownloadCallback = new MailProgressCallback<MailAttachment>()
        {
            @Override
            public void onProgress(final int progress)
            {
                runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("xxx", "attachment download progress = " + progress);
                        if (downloadingAttachments.containsKey(mailAttachment.getId()))
                        {
                            progressView.setProgress(progress);
                            attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(MailAttachment attachment)
            {
                runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("xxx", "attachment download succcess");
                        if (downloadingAttachments.containsKey(mailAttachment.getId()))
                        {
                            // On success the id is dropped, the row switches to the downloaded
                            // look, and the file is opened straight away; the result of opening it
                            // is not handled.
                            downloadingAttachments.remove(mailAttachment.getId());
                            unDownloadHintImageView.setVisibility(View.GONE);
                            alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                            attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);

                            mMailManager.openAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, new MailActionCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {}

                                @Override
                                public void onFailure(String errorCode, String errorMessage) {}
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorCode, String errorMessage)
            {
                runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("xxx", "attachment download fail");
                        if (downloadingAttachments.containsKey(mailAttachment.getId()))
                        {
                            // On failure the row returns to the not-downloaded look and a toast
                            // appears. The id is removed, so the next tap starts a new attempt.
                            downloadingAttachments.remove(mailAttachment.getId());
                            unDownloadHintImageView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                            attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);

                            ToastUtil.toast(R.string.mc_mail_download_attachment_fail);
                        }
                    }
                });
            }
        };
        // Action icon tap, in three states. While downloading, the tap cancels. Once downloaded, a
        // list menu offers open, forward and save-as, plus preview when canPreviewAttachment
        // allows it, or upload to disk when the account has the disk module. When not downloaded,
        // the tap starts a download, or offers preview, download and forward when preview is
        // allowed.
        attachmentActionImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d("xxx", "attachment action rl");
                // Cancel: the callback is flagged, the id is removed so later callbacks are
                // ignored, and the row goes back to its idle icon.
                if (downloadingAttachments.containsKey(mailAttachment.getId()))
                {
                    mailDownloadCallback.setCanceled(true);
                    downloadingAttachments.remove(mailAttachment.getId());
                    progressView.setVisibility(View.GONE);
                    attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
                }
                else if (mailAttachment.isDownloaded())
                {
                    if (canPreviewAttachment(mailAttachment))
                    {
                        // Menu positions map to the switch cases in listed order: 0 preview, 1
                        // open, 2 forward, 3 save as.
                        DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_preview),
                                getString(R.string.mc_mail_popwin_item_open), getString(R.string.mc_mail_popwin_item_relay), getString(R.string.mc_mail_popwin_item_save_as)}, new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                            {
                                switch (position)
                                {
                                    case 0:
                                        // 预览
                                        mMailManager.setCurrentAttachment(mailAttachment);
                                        AttachmentPreviewActivity.actionStart(getActivity());
                                        break;
                                    case 1:
                                        // 打开
                                        mMailManager.openAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, new MailActionCallback<Void>()
                                        {
                                            @Override
                                            public void onSuccess(Void obj)
                                            {}

                                            @Override
                                            public void onFailure(String errorCode, String errorMessage)
                                            {}
                                        });
                                        break;
                                    case 2:
                                        // 转发（本地）
                                        mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                        break;
                                    case 3:
                                        // 另存为
                                        curTouchAttachment = mailAttachment;
                                        // Save-as keeps the attachment in curTouchAttachment
                                        // before opening the picker, because the folder choice
                                        // returns later in onActivityResult.
                                        actionChooseDirectory();
                                        break;
                                }
                            }
                        });
                    }
                    else
                    {
                        if (mAccount.isIsDiskModule())
                        {
                            // With the disk module the menu gains a fourth entry; positions are 0
                            // open, 1 forward, 2 save as, 3 upload to disk.
                            DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
                                getString(R.string.mc_mail_popwin_item_relay), getString(R.string.mc_mail_popwin_item_save_as), getString(R.string.mc_mail_popwin_item_disk)}, new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                {
                                    switch (position)
                                    {
                                        case 0:
                                            // 打开
                                            mMailManager.openAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, new MailActionCallback<Void>()
                                            {
                                                @Override
                                                public void onSuccess(Void aVoid)
                                                {
                                                }

                                                @Override
                                                public void onFailure(String s, String s1)
                                                {
                                                }
                                            });
                                            break;
                                        case 1:
                                            // 转发（本地）
                                            mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                            break;
                                        case 2:
                                            // 另存为
                                            curTouchAttachment = mailAttachment;
                                            actionChooseDirectory();
                                            break;
                                        // Upload to disk shows a loading dialog and runs
                                        // uploadfile on a new thread, because uploadfile waits on
                                        // its upload calls; uploadfile dismisses the dialog
                                        // itself.
                                        case 3:
                                            alertDialog = new LoadingAlertDialog(getActivity());
                                            alertDialog.show("正在上传");
                                            //上传到网盘的方法
                                            new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    uploadfile(mailAttachment.getPath(), mailAttachment.getSize(), mailAttachment.getName());
                                                }
                                            }).start();
                                            break;
                                    }
                                }
                            });
                        }
                        else
                        {
                            DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
                                    getString(R.string.mc_mail_popwin_item_relay), getString(R.string.mc_mail_popwin_item_save_as)}, new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                {
                                    switch (position)
                                    {
                                        case 0:
                                            // 打开
                                            mMailManager.openAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, new MailActionCallback<Void>()
                                            {
                                                @Override
                                                public void onSuccess(Void aVoid)
                                                {
                                                }

                                                @Override
                                                public void onFailure(String s, String s1)
                                                {
                                                }
                                            });
                                            break;
                                        case 1:
                                            // 转发（本地）
                                            mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                            break;
                                        case 2:
                                            // 另存为
                                            curTouchAttachment = mailAttachment;
                                            actionChooseDirectory();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (canPreviewAttachment(mailAttachment))
                    {
                        DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_preview),
                                getString(R.string.mc_mail_popwin_item_download), getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                            {
                                switch (position)
                                {
                                    case 0:
                                        // 预览
                                        mMailManager.setCurrentAttachment(mailAttachment);
                                        AttachmentPreviewActivity.actionStart(getActivity());
                                        break;
                                    case 1:
                                        // 下载
                                        if (mailAttachment.isDownloaded())
                                        {
                                            // The attachment may have finished downloading while
                                            // the menu was open; in that case only the hints are
                                            // updated and no new download starts.
                                            Log.d("xxx", "附件已下载");
                                            unDownloadHintImageView.setVisibility(View.GONE);
                                            alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            // The id is registered before loadAttachment is
                                            // called, so progress callbacks that arrive at once
                                            // already find it. The row then shows an empty
                                            // progress bar and the cancel icon.
                                            downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
                                            mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);

                                            progressView.setProgress(0);
                                            progressView.setVisibility(View.VISIBLE);
                                            attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
                                        }
                                        break;
                                    case 2:
                                        // 转发（网络）
                                        mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                        break;

                                }
                            }
                        });
                    }
                    else
                    {
                        if (mailAttachment.isDownloaded())
                        {
                            Log.d("xxx", "附件已下载");
                            unDownloadHintImageView.setVisibility(View.GONE);
                            alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
                            mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);

                            progressView.setProgress(0);
                            progressView.setVisibility(View.VISIBLE);
                            attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
                        }
                    }
                }
            }
        });
        // Tapping the row itself: while downloading, it offers cancel and forward (plus preview
        // when allowed); once downloaded, it opens the file directly; otherwise it starts the
        // download exactly as the action icon does.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (downloadingAttachments.containsKey(mailAttachment.getId()))
                {
                    if (canPreviewAttachment(mailAttachment))
                    {
                        // 附件预览
                        DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_preview),
                                getString(R.string.mc_mail_popwin_item_cancel_download), getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                            {
                                switch (position)
                                {
                                    case 0:
                                        // 预览
                                        mMailManager.setCurrentAttachment(mailAttachment);
                                        AttachmentPreviewActivity.actionStart(getActivity());
                                        break;
                                    case 1:
                                        // 取消下载
                                        mailDownloadCallback.setCanceled(true);
                                        downloadingAttachments.remove(mailAttachment.getId());
                                        progressView.setVisibility(View.GONE);
                                        attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
                                        break;
                                    case 2:
                                        // 转发
                                        mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                        break;
                                }

                            }
                        });
                    }
                    else
                    {
                        DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_cancel_download),
                                getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                            {
                                switch (position)
                                {
                                    case 0:
                                        // 取消下载
                                        mailDownloadCallback.setCanceled(true);
                                        downloadingAttachments.remove(mailAttachment.getId());
                                        progressView.setVisibility(View.GONE);
                                        attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
                                        break;
                                    case 1:
                                        // 转发
                                        mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
                                        break;
                                }
                            }
                        });
                    }
                }
                else if (mailAttachment.isDownloaded())
                {
                    // Before opening, the hints are set to the downloaded state in case the row
                    // was built before the download finished.
                    unDownloadHintImageView.setVisibility(View.GONE);
                    alreadyDownloadHintTextView.setVisibility(View.VISIBLE);

                    mMailManager.openAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, new MailActionCallback<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {
                        }

                        @Override
                        public void onFailure(String s, String s1)
                        {
                        }
                    });
                }
                else
                {
                    downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
                    mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);

                    progressView.setProgress(0);
                    progressView.setVisibility(View.VISIBLE);
                    attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);

                }

            }
        });
        mAttachmnetContainerLinearLayout.addView(view);
    }

    /**
     * Opens the file picker rooted at /sdcard with the choose-directory title. The chosen path
     * returns to onActivityResult under REQUEST_CODE_CHOOSE_DIRECTORY.
     */
    private void actionChooseDirectory()
    {
        FilePickerParam param = new FilePickerParam();
        param.selection_mode = 0;
        param.selection_type = 1;
        param.root = new File("/sdcard");
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePickerParam", param);
        String title = getString(R.string.mc_mail_choose_directory_title);
        bundle.putString("BUNDLE_KEY_TITLE", title);
        FilePickerActivity.actionPickFile(this, REQUEST_CODE_CHOOSE_DIRECTORY, bundle);
    }

    /**
     * Copies a downloaded attachment into the chosen folder under its own name. Nothing happens
     * for a null or not-downloaded attachment or a blank folder path. A target that resolves
     * outside the folder is refused with the failure toast.
     */
    private void saveAttachmentToPath(MailAttachment attachment, String targetFolderPath)
    {
        if (attachment == null || !attachment.isDownloaded() || StringUtils.isBlank(targetFolderPath))
        {
            return;
        }
        // For folder /sdcard/Download and name report.pdf, the target is
        // /sdcard/Download/report.pdf.
        String newFilePath = targetFolderPath + "/" + attachment.getName();
        boolean result = false;
        File newFile = new File(newFilePath);
        if (!isInsideFolder(new File(targetFolderPath), newFile))
        {
            ToastUtil.toast(R.string.mc_mail_attachment_save_fail);
            return;
        }
        // The copy only happens when the downloaded file still exists at the attachment's local
        // path. Any copy exception leaves result false, and the user sees the failure toast.
        // An existing file with the same name is deleted only after the full copy has been
        // written next to it, so the copy then replaces it rather than failing.
        File file = new File(attachment.getPath());
        if (file.exists())
        {
            File tempFile = null;
            try {
                // The temporary file is created inside the target folder, so the final renameTo is
                // a move within that same folder.
                tempFile = File.createTempFile("save", null, new File(targetFolderPath));
                FileUtils.copyFile(file, tempFile);
                if (newFile.exists())
                {
                    newFile.delete();
                }
                result = tempFile.renameTo(newFile);
            } catch (Exception e) {}
            // If the copy or the rename failed after the temporary file was created, that file is
            // deleted so no leftover save….tmp file remains in the folder.
            if (!result && tempFile != null)
            {
                tempFile.delete();
            }
        }
        if (result)
        {
            ToastUtil.toast(R.string.mc_mail_attachment_save_success);
        }
        else
        {
            ToastUtil.toast(R.string.mc_mail_attachment_save_fail);
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments, and appends a separator to the
     * folder so a sibling with a longer name does not match. With folder /sdcard/Down, the file
     * /sdcard/Download/x does not start with "/sdcard/Down/" and is rejected, and a name ../x
     * resolves to /sdcard/x and is rejected too. An IOException counts as outside.
     */
    private boolean isInsideFolder(File folder, File file)
    {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator))
            {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean canPreviewAttachment(MailAttachment attachment)
    {
        return false;
    }

    /**
     * Posts to the UI thread through the host activity, and silently drops the runnable when the
     * fragment is no longer attached.
     */
    private void runOnUIThread(Runnable runnable)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Called from onCreateView with an empty body and again from refreshViewWithMailData with the
     * real HTML. Each call finds the views again, reconfigures the WebView, re-registers the
     * listeners, and fills subject, contacts, toolbar, outline and details from mMail.
     * initMailContacts must run before the toolbar and outline lines, which read contactFrom.
     */
    private void initHeaderViews(final String htmlContent, final long mailId)
    {
        // find views
        mMailDetailScrollView = (MailDetailScrollView) mMailDetailView.findViewById(R.id.scrollView);
        mReadCountTextView = (TextView) mMailDetailView.findViewById(R.id.text_mail_read_count);
        mSubjectTextView = (TextView) mMailDetailView.findViewById(R.id.subject_tv);
        mHeaderOutlineContainer = (LinearLayout) mMailDetailView.findViewById(R.id.outline_container);
        mOutlineReceiverTextview = (TextView) mMailDetailView.findViewById(R.id.outline_receiver_tv);
        mOutlineTimeTextview = (TextView) mMailDetailView.findViewById(R.id.outline_time_tv);
        mExpandHeaderDetailTextView = (TextView) mMailDetailView.findViewById(R.id.expand_header_detail_tv);
        mHeaderDetailContainer = (LinearLayout) mMailDetailView.findViewById(R.id.header_detail_container);
        mHideHeaderDetailTextView = (TextView) mMailDetailView.findViewById(R.id.hide_header_detail_tv);
        mFromFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.from_fl);
        mToFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.to_fl);
        mCcFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.cc_fl);
        mDateTextView = (TextView) mMailDetailView.findViewById(R.id.date_tv);
        mNotifyNumWrapperLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.notify_num_wrapper);
        mNotifyNumTextView = (TextView) mMailDetailView.findViewById(R.id.notify_num_tv);
        ccContainerLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.cc_container);
        mMessageWebView = (MessageWebView) mMailDetailView.findViewById(R.id.mail_content_view);
        mMessageWebView.configure();
        //设置Webview缩放
        WebSettings webSettings = mMessageWebView.getSettings();
        // The text zoom comes from the stored font size, the same value the font pop-up writes, so
        // a size chosen there is used again on every later mail.
        webSettings.setTextZoom(GlobalPreferences.getMailDetailFontSize());
        // Network loads stay allowed and, from Lollipop on, where the setting exists, http
        // resources are allowed inside https pages as well.
        webSettings.setBlockNetworkLoads(false);
        // 设置混合模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mAttachmnetContainerWrapper = (LinearLayout) mMailDetailView.findViewById(R.id.attachment_container_wrapper);
        mAttachmnetContainerLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.attachment_container);
        mAttachmentTipWrapper = (RelativeLayout) mMailDetailView.findViewById(R.id.attachment_tip_wrapper_rl);
        mAttachmentTipTextView = (TextView) mMailDetailView.findViewById(R.id.attachment_tip_tv);
        // Tapping the attachment tip scrolls the page step by step down to the bottom of the
        // scroll view.
        mAttachmentTipWrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                scrollToShowAttachment();
            }
        });

        // listener
        mMailDetailScrollView.setmScrollViewListener(new MailDetailScrollView.ScrollViewListener() {
            // Every scroll re-evaluates the tip, since scrolling changes how much of the
            // attachment section is visible.
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx,int oldy) {
                updateAttachmentTipVisible();
            }
        });

        // Expanding swaps the one-line outline for the full From/To/Cc/date block, and the hide
        // link swaps them back; each direction logs its own analytics event.
        mExpandHeaderDetailTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobclickAgent.onEvent(getActivity(), "mail_detail_header_detail_show");
                mHeaderDetailContainer.setVisibility(View.VISIBLE);
                mHeaderOutlineContainer.setVisibility(View.GONE);
            }
        });
        mHideHeaderDetailTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobclickAgent.onEvent(getActivity(), "mail_detail_header_detail_hide");
                mHeaderDetailContainer.setVisibility(View.GONE);
                mHeaderOutlineContainer.setVisibility(View.VISIBLE);
            }
        });

        // hide read-counts
        mReadCountTextView.setVisibility(View.GONE);

        // subject
        mSubjectTextView.setText(StringUtils.isBlank(mMail.getSubject()) ? getString(R.string.mc_error_mail_without_subject) : mMail.getSubject());

        // contacts
        initMailContacts();
        // flag
        mMailFlagTip = (CheckBox) mMailDetailView.findViewById(R.id.flag_tip_cb);
        // The checkbox has already toggled when the click arrives, so a checked state means the
        // user asked to flag. Without an active network the click sends nothing.
        mMailFlagTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetUtil.isActive(getActivity()))
                {
                    if (mMailFlagTip.isChecked())
                    {
                        MobclickAgent.onEvent(getActivity(), "collect_mail");
                        flagMail() ;
                    }
                    else
                    {
                        unFlagMail();
                    }
                }
            }
        });

        // toolbar
        MailDetailActivity activity = (MailDetailActivity) getActivity();
        // The toolbar shows the sender's name and email, taken from the contactFrom that
        // initMailContacts has just assigned.
        if (activity != null) { activity.updateToolbar(contactFrom.getDisplayName(), contactFrom.getEmail()); }

        // The outline reads "<sender> <sent-to text> <receivers>", with the sender name shortened
        // in the middle to at most 10 characters: "abcdefghijklmno" becomes "abcd...mno".
        mOutlineReceiverTextview.setText(StringUtils.abbreviateMiddle(contactFrom.getDisplayName(), "...", 10) + " " + getString(R.string.mc_mail_send_to) + " " + buildReceiverShowString());
        // The outline date leaves out the year; the detail block shows the same time with
        // FORMAT_SHOW_YEAR added.
        mOutlineTimeTextview.setText(DateUtils.formatDateTime(getActivity(), mMail.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

        // expand header details
        inflateHeaderDetailViews(htmlContent, mailId);
    }

    /**
     * Fills contactFrom, contactsTo and contactsCc from mMail. Only the first From address is
     * used. A null To or Cc list leaves that field unchanged.
     */
    private void initMailContacts()
    {
        // from, 未获取到发件人的情况下，显示默认的发件人名称
        if (mMail.getFrom() != null && mMail.getFrom().size() > 0)
        {
            contactFrom = mailAddressToContact(mMail.getFrom().get(0));
            if (contactFrom == null)
            {
                contactFrom = BaseContactManager.getInstance().buildTempContact("", getString(R.string.mc_error_mail_without_sender));
            }
        }
        else
        {
            contactFrom = BaseContactManager.getInstance().buildTempContact("", getString(R.string.mc_error_mail_without_sender));
        }

        // to
        List<MailAddress> to = mMail.getTo();
        if (to != null)
        {
            contactsTo = mailAddressToContact(to);
        }

        // cc
        List<MailAddress> cc = mMail.getCc();
        if (cc != null)
        {
            contactsCc = mailAddressToContact(cc);
        }
    }

    /**
     * Returns null for an address that fails the email check. Otherwise it returns the stored
     * contact for the current account, or a temporary one, with the header's display name recorded
     * as its mail name.
     */
    private BaseContact mailAddressToContact(MailAddress mailAddress)
    {
        if (!net.cynefen.ares.framework.util.StringUtils.isValidEmailAddress(mailAddress.getAddress()))
        {
            return null;
        }
        BaseContact contact = contactManager.getContact(mailAddress.getAddress(), mMailManager.getCurrentAccount().getEmail());
        // 如果找不到联系人，则构建临时联系人
        if (contact == null)
        {
            contact = contactManager.buildTempContact(mailAddress.getAddress());
        }
        contact.setMailName(mailAddress.getName());
        return contact;
    }

    /**
     * Normalizes each address with replaceChinaChannelto35cn and keys a map by the result, so
     * duplicate addresses collapse and the last display name seen wins. Contacts are fetched in
     * one call, each address without a stored contact gets a temporary one, every contact gets its
     * header name, and the list is then put back into header order.
     */
    private List<BaseContact> mailAddressToContact(List<MailAddress> mailAddress)
    {
        Map<String, String> emailMap = new HashMap<>();
        for (MailAddress address: mailAddress)
        {
            emailMap.put(net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(address.getAddress()), address.getName());
        }
        List<BaseContact> contacts = contactManager.getContacts(new ArrayList<>(emailMap.keySet()), mMailManager.getCurrentAccount().getEmail());
        // 对于未存在的联系人，构建临时联系人
        for (String email: emailMap.keySet())
        {
            if (!contain(contacts, email))
            {
                contacts.add(contactManager.buildTempContact(email));
            }
        }
        // 设置备注
        for (BaseContact contact: contacts)
        {
            contact.setMailName(emailMap.get(contact.getEmail()));
        }
        // 恢复排序
        return getRawOrderResult(contacts, mailAddress);
    }

    /**
     * Restores header order by walking the original addresses and, for each one, adding every
     * contact whose email equals the normalized address. Empty input on either side gives an empty
     * list, and an address listed twice in the header yields its contact twice.
     */
    private List<BaseContact> getRawOrderResult(List<BaseContact> contacts, List<MailAddress> mailAddress)
    {
        List<BaseContact> result = new ArrayList<>();
        if (contacts == null || contacts.size() == 0 || mailAddress == null || mailAddress.size() == 0)
        {
            return result;
        }
        for (MailAddress address: mailAddress)
        {
            for (BaseContact contact: contacts)
            {
                if (org.apache.commons.lang3.StringUtils.equals(net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(address.getAddress()), contact.getEmail()))
                {
                    result.add(contact);
                }
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on each contact's email; an empty list gives false.
     */
    private boolean contain(List<BaseContact> contacts, String email)
    {
        for (BaseContact contact: contacts)
        {
            if (contact.getEmail().equals(email))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets labels and enabled states from the folder type, then wires the chat/edit, reply-all,
     * reply, forward and more buttons. Sent mail turns the chat button into an edit button, and
     * Trash greys out reply, reply-all and forward.
     */
    private void initBottomBar()
    {
        // find view
        mChatOrEditRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.chat_or_edit_btn);
        mChatOrEditImageView = (ImageView) mMailDetailView.findViewById(R.id.bottom_menu_img_chat_or_edit);
        mChatOrEditTextView = (TextView) mMailDetailView.findViewById(R.id.bottom_menu_text_chat_or_edit);

        //如果是已发送文件夹里的邮件，底栏对话的按钮显示为编辑
        if (mMailFolder.getType().equals(MailFolder.Type.SENT))
        {
            mChatOrEditImageView.setImageResource(R.drawable.mail_detail_bottom_menu_edit);
            mChatOrEditTextView.setText(R.string.mc_mail_bottom_btn_edit);
        }
        mReplyAllRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.reply_all_btn);
        mReplyRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.reply_btn);
        mRelayRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.relay_btn);
        mMoreRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.more_btn);

        ImageView replyAllImageView = (ImageView) mMailDetailView.findViewById(R.id.bottom_menu_img_reply_all);
        ImageView relayImageView = (ImageView) mMailDetailView.findViewById(R.id.bottom_menu_img_relay);
        ImageView replyImageView = (ImageView) mMailDetailView.findViewById(R.id.bottom_menu_img_reply);

        TextView replyAllTextView = (TextView) mMailDetailView.findViewById(R.id.reply_all_tv);
        TextView replyTextView = (TextView) mMailDetailView.findViewById(R.id.reply_tv);
        TextView forwardTextView = (TextView) mMailDetailView.findViewById(R.id.forward_tv);

        //如果是删除文件夹里的邮件，底栏里的回复、回复全部、转发按钮置灰不可点击
        if (mMailFolder.getType() == MailFolder.Type.TRASH)
        {
            replyAllImageView.setImageResource(R.drawable.mail_detail_bottom_menu_reply_all);
            replyImageView.setImageResource(R.drawable.mail_detail_bottom_menu_reply);
            relayImageView.setImageResource(R.drawable.mail_detail_bottom_menu_relay);
            mReplyAllRelativeLayout.setEnabled(false);
            mReplyRelativeLayout.setEnabled(false);
            mRelayRelativeLayout.setEnabled(false);
            replyAllTextView.setTextColor(getResources().getColor(R.color.ac_text_grey));
            replyTextView.setTextColor(getResources().getColor(R.color.ac_text_grey));
            forwardTextView.setTextColor(getResources().getColor(R.color.ac_text_grey));

        }
        else
        {
            replyAllImageView.setImageResource(R.drawable.mail_detail_bottom_menu_reply_all_enable);
            replyImageView.setImageResource(R.drawable.mail_detail_bottom_menu_reply_enable);
            relayImageView.setImageResource(R.drawable.mail_detail_bottom_menu_forward_enable);
            mReplyAllRelativeLayout.setEnabled(true);
            mRelayRelativeLayout.setEnabled(true);
            mRelayRelativeLayout.setEnabled(true);
            replyAllTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
            replyTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
            forwardTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
        }

        // listener
        mChatOrEditRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            // In Sent this opens the mail in the composer. Elsewhere it needs an authenticated
            // account and a sender, and it collects the deduplicated From/To/Cc addresses; when
            // only one remains, a chat with the sender starts directly, and otherwise a dialog
            // asks for a single or a group chat. For From a and To me, getALLAddress drops the own
            // address and leaves [a], so the chat with a starts at once.
            @Override
            public void onClick(View v)
            {
                if (mMailFolder.getType().equals(MailFolder.Type.SENT))
                {
                    //弹出编辑的界面
                    MailComposeActivity.actionStart(getActivity(),mMail);
                }
                else
                {
                // 开始单聊
                if (!mMailAccount.isAuthenticated())
                {
                    ToastUtil.toast(R.string.mc_mail_detail_hint_not_authenticated);
                    return;
                }
                if (mMail.getFrom() == null || mMail.getFrom().size() == 0)
                {
                    ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
                    return;
                }
                List<MailAddress> from = mMail.getFrom();
                List<MailAddress> to = mMail.getTo();
                List<MailAddress> cc = mMail.getCc();
                mEmailArray = getEmailArray(getALLAddress(from, to, cc));
                if (mMailFolder.getType() == MailFolder.Type.SENT )
                {
                    if (mEmailArray.length == 1)
                    {
                        BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), mEmailArray, null);
                        return;
                    }
                } else {
                    if (from != null && from.size() > 0)
                    {
                        if (mEmailArray.length == 1)
                        {
                            // The sender address is normalized the same way as the array entries
                            // before the chat is created.
                            String email = net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mMail.getFrom().get(0).getAddress());
                            BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), new String[]{email}, null);
                            return;
                        }
                    }
                }
                showCreateChattingDialog();
            }
            }
        });
        mReplyAllRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            // To becomes the original To list minus the account's own address, then the sender;
            // names are built the same way from display names. For From a and To [me, b] the list
            // is [b, a]. Cc is copied unchanged, and the ids of inline attachments go to the
            // composer with them.
            @Override
            public void onClick(View view)
            {
                if (mMail.getFrom() == null || mMail.getFrom().size() == 0)
                {
                    ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
                    return;
                }

                MobclickAgent.onEvent(getActivity(), "reply_all");

                // to
                List<String> to = new ArrayList<>();
                List<String> names = new ArrayList<>();
                addIfNotContains(to, mMail.getTo());
                to.remove(mMailAccount.getEmail());
                addIfNotContains(to, mMail.getFrom());

                adIfNotContainsName(names, mMail.getTo());
                names.remove(mMailAccount.getName());
                adIfNotContainsName(names, mMail.getFrom());

                // cc
                List<String> cc = new ArrayList<>();
                addIfNotContains(cc, mMail.getCc());

                List<MailAttachment> attachments = mMail.getAttachments();
                List<MailAttachment> inlineAttachments = new ArrayList<>();
                long[] inlineAttachmenIds = null;
                if (attachments != null && attachments.size() > 0)
                {
                    for (MailAttachment attachment: attachments)
                    {
                        if (attachment.isInline())
                        {
                            inlineAttachments.add(attachment);
                        }
                    }
                }
                // The id array stays null when the mail has no inline attachments.
                if (inlineAttachments.size() > 0)
                {
                    inlineAttachmenIds = new long[inlineAttachments.size()];
                    for (int i = 0; i < inlineAttachments.size(); i++)
                    {
                        inlineAttachmenIds[i] = inlineAttachments.get(i).getId();
                    }
                }

                // compose
                MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.REPLY_ALL, to.toArray(new String[0]), names.toArray(new String[0]), cc.toArray(new String[0]),
                        null, "Re: " + mMail.getSubject(), null, null,null,mMail.getId(), inlineAttachmenIds);
            }

            // Appends each non-empty address once, skipping any already in the list; a null or
            // empty source adds nothing.
            private void addIfNotContains(List<String> list, List<MailAddress> address)
            {
                if (address != null && address.size() > 0)
                {
                    for (MailAddress ad: address)
                    {
                        String email = ad.getAddress();
                        if (email != null && email.length() > 0)
                        {
                            if (!list.contains(email))
                            {
                                list.add(email);
                            }
                        }
                    }
                }
            }
            // Works like addIfNotContains but on display names, so one name shared by several
            // addresses appears once.
            private void adIfNotContainsName(List<String> list, List<MailAddress> address)
            {
                if (address != null && address.size() > 0)
                {
                    for (MailAddress ad: address)
                    {
                        String name = ad.getName();
                        if (name != null && name.length() > 0)
                        {
                            if (!list.contains(name))
                            {
                                list.add(name);
                            }
                        }
                    }
                }
            }
        });
        mReplyRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            // Replies only to the first From address and its display name, with a "Re: " subject
            // and the inline attachment ids.
            @Override
            public void onClick(View view)
            {
                if (mMail.getFrom() == null || mMail.getFrom().size() == 0)
                {
                    ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
                    return;
                }

                MobclickAgent.onEvent(getActivity(), "reply");

                // compose
                List<MailAttachment> attachments = mMail.getAttachments();
                List<MailAttachment> inlineAttachments = new ArrayList<>();
                long[] inlineAttachmenIds = null;
                if (attachments != null && attachments.size() > 0)
                {
                    for (MailAttachment attachment: attachments)
                    {
                        if (attachment.isInline())
                        {
                            inlineAttachments.add(attachment);
                        }
                    }
                }
                if (inlineAttachments.size() > 0)
                {
                    inlineAttachmenIds = new long[inlineAttachments.size()];
                    for (int i = 0; i < inlineAttachments.size(); i++)
                    {
                        inlineAttachmenIds[i] = inlineAttachments.get(i).getId();
                    }
                }
                MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.REPLY, new String[]{mMail.getFrom().get(0).getAddress()}, new String[]{mMail.getFrom().get(0).getName()},
                        null, null, "Re: " + mMail.getSubject(), null, null,null,mMail.getId(), inlineAttachmenIds);
            }
        });
        mRelayRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            // Scans the attachments. The first non-inline one opens the include/exclude pop-up and
            // ends the handler; if every attachment is inline, or there are none, the composer
            // opens directly with the inline ids.
            @Override
            public void onClick(View v)
            {
                MobclickAgent.onEvent(getActivity(), "forward");
                List<MailAttachment> attachments = mMail.getAttachments();
                List<MailAttachment> inlineAttachments = new ArrayList<>();
                if (attachments != null && attachments.size() > 0)
                {
                    for (MailAttachment attachment: attachments)
                    {
                        if (attachment.isInline())
                        {
                            inlineAttachments.add(attachment);
                        }
                        else
                        {
                            mMailDetailForwardPopWin.show();
                            return;
                        }
                    }
                }
                long[] inlineAttachmenIds = null;
                if (inlineAttachments.size() > 0)
                {
                    inlineAttachmenIds = new long[inlineAttachments.size()];
                    for (int i = 0; i < inlineAttachments.size(); i++)
                    {
                        inlineAttachmenIds[i] = inlineAttachments.get(i).getId();
                    }
                }
                MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null,
                        "Fw: " + mMail.getSubject(), null, null,null,mMail.getId(), inlineAttachmenIds);
            }
        });
        mMoreRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MobclickAgent.onEvent(getActivity(), "mail_detail_action_more");
                mMailDetailMorePopWin.show();
            }
        });
    }
    /**
     * Offers a one-to-one chat with the sender or a group chat. The display name comes from
     * contactFrom, then from the header name, then from a fixed send-to-him string. The choice is
     * recognized by comparing the tapped text with the group-chat string.
     */
    private void showCreateChattingDialog()
    {
        // 获取单聊名称
        String displayName;
        if (contactFrom.getDisplayName() != null)
        {
            displayName = contactFrom.getDisplayName();
        }
        else
        {
            displayName = mMail.getFrom().get(0).getName();
        }
        String email = net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mMail.getFrom().get(0).getAddress());

        // 显示选择dialog
        String dChatName = getString(R.string.create_single_chat_msg, displayName == null ? getString(R.string.send_mail_to_him) : displayName);
        CharSequence[] items = new CharSequence[]{dChatName, getString(R.string.create_group_chat)};
        DialogHelper.getInstance().showListMenuDialog(getActivity(), items, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (text.equals(getString(R.string.create_group_chat)))
                {
                    // 获取邮件所有的收件人
                    MobclickAgent.onEvent(getActivity(), "create_g_chat_from_mail_detial");
                    List<MailAddress> from = mMail.getFrom();
                    List<MailAddress> to = mMail.getTo();
                    List<MailAddress> cc = mMail.getCc();
                    List<MailAddress> bcc = mMail.getBcc();
                    mEmailArray = getEmailArray(getALLAddress(from, to, cc));
                }
                else
                {
                    // 单聊
                    MobclickAgent.onEvent(getActivity(), "create_d_chat_from_mail_detial");

                    mEmailArray = new String[] {email};
                }
                // 开始创建单群聊
                mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                mMaterialProgressDialog.setCancelable(false);
                BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), mEmailArray, new ClientCallBack() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMaterialProgressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMaterialProgressDialog.dismiss();
                                ToastUtil.showToast(getActivity(),R.string.create_chatting_failed);
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Joins the To and then Cc display names with "、" and drops the trailing separator: [A, B]
     * gives "A、B", and no receivers give an empty string.
     */
    private String buildReceiverShowString()
    {
        List<BaseContact> receivers = new ArrayList<>();
        receivers.addAll(contactsTo);
        receivers.addAll(contactsCc);
        if (receivers.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (BaseContact contact : receivers)
            {
                sb.append(contact.getDisplayName() + "、");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "";
    }

    private void hideNotifyNums()
    {
        mNotifyNumWrapperLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Called from the parsing thread; the id check on the UI thread drops the result if a
     * different mail is shown by then.
     */
    private void showNotifyNums(final String nums, final long mailId)
    {
        runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mailId != mMail.getId())
                {
                    return;
                }
                mNotifyNumWrapperLinearLayout.setVisibility(View.VISIBLE);
                mNotifyNumTextView.setText(nums);
            }
        });
    }

    /**
     * Rebuilds the From, To and Cc chip rows and the full date. For sent mail, a background thread
     * parses the body and shows the notifynums attribute of the first element of class k9mail that
     * has a non-blank one. The count row is hidden first, so a mail without it shows nothing, and
     * the empty body of the first call finds nothing.
     */
    private void inflateHeaderDetailViews(final String htmlContent, final long mailId)
    {
        // notify-nums
        hideNotifyNums();
        if (mMailFolder != null && mMailFolder.getType() == MailFolder.Type.SENT)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    // Jsoup parsing runs off the UI thread, and the result comes back through
                    // showNotifyNums.
                    Document document = Jsoup.parse(htmlContent);
                    Elements elements = document.getElementsByClass("k9mail");
                    for (int i = 0; i < elements.size(); i++)
                    {
                        Element element = elements.get(i);
                        String nums = element.attr("notifynums");
                        if (!StringUtils.isBlank(nums))
                        {
                            showNotifyNums(nums, mailId);
                            break;
                        }
                    }
                }
            }.start();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        View addressView;
        // A sender with a blank email, such as the placeholder built for a mail without a sender,
        // uses the gray chip layout.
        if (StringUtils.isBlank(contactFrom.getEmail()))
        {
            addressView = layoutInflater.inflate(R.layout.item_mail_detail_address_gray, mFromFlowLayout, false);
        }
        else
        {
            addressView = layoutInflater.inflate(R.layout.item_mail_detail_address, mFromFlowLayout, false);
        }
        TextView addressTextView = (TextView) addressView.findViewById(R.id.address);
        addressTextView.setText(contactFrom.getDisplayName());
        addressView.setTag(contactFrom.getEmail());
        addressView.setOnClickListener(contactItemOnClickListener);
        // The chip rows are cleared before adding, because this runs again on every refresh.
        mFromFlowLayout.removeAllViews();
        mFromFlowLayout.addView(addressView);

        // to
        mToFlowLayout.removeAllViews();
        if (contactsTo.size() > 0)
        {
            for (BaseContact address : contactsTo)
            {
                View toAddressView = layoutInflater.inflate(R.layout.item_mail_detail_address, mToFlowLayout, false);
                TextView toAddressTextView = (TextView) toAddressView.findViewById(R.id.address);
                toAddressTextView.setText(address.getDisplayName());
                toAddressView.setTag(address.getEmail());
                toAddressView.setOnClickListener(contactItemOnClickListener);
                mToFlowLayout.addView(toAddressView);
            }
        }

        // cc
        mCcFlowLayout.removeAllViews();
        // The whole Cc row is hidden when there are no Cc contacts.
        if (contactsCc.size() > 0)
        {
            ccContainerLinearLayout.setVisibility(View.VISIBLE);
            for (BaseContact address : contactsCc)
            {
                View ccAddressView = layoutInflater.inflate(R.layout.item_mail_detail_address, mCcFlowLayout, false);
                TextView ccAddressTextView = (TextView) ccAddressView.findViewById(R.id.address);
                ccAddressTextView.setText(address.getDisplayName());
                ccAddressView.setTag(address.getEmail());
                ccAddressView.setOnClickListener(contactItemOnClickListener);
                mCcFlowLayout.addView(ccAddressView);
            }
        }
        else
        {
            ccContainerLinearLayout.setVisibility(View.GONE);
        }

        // date
        mDateTextView.setText(DateUtils.formatDateTime(getActivity(), mMail.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
    }

    /**
     * Scrolls down 50 pixels per posted message and reposts itself until the view can no longer
     * scroll down. With 180 pixels left, the steps are 50, 50, 50 and a final 30 clamped by
     * ScrollView, and then it stops.
     */
    private void scrollToShowAttachment()
    {
        mMailDetailScrollView.post(new Runnable()
        {
            @Override
            public void run() {
                if (mMailDetailScrollView.canScrollVertically(1))
                {
                    mMailDetailScrollView.scrollBy(0, 50);
                    scrollToShowAttachment();
                }
            }
        });
    }

    /**
     * Shows the floating tip only while the attachment section is visible and its visible rect
     * starts at its own top edge.
     */
    private void updateAttachmentTipVisible()
    {
        boolean hasAttachment = mAttachmnetContainerWrapper.getVisibility() == View.VISIBLE;
        Rect scrollBounds = new Rect();
        mAttachmnetContainerWrapper.getLocalVisibleRect(scrollBounds);
        // If the section's upper 40 pixels are scrolled out of view, top is 40 and the tip hides;
        // when its top edge is on screen, top is 0 and the tip shows.
        boolean attachmentMoreThanHeightOfScreen = scrollBounds.top > 0;
        if (hasAttachment && !attachmentMoreThanHeightOfScreen)
        {
            mAttachmentTipWrapper.setVisibility(View.VISIBLE);
        }
        else
        {
            mAttachmentTipWrapper.setVisibility(View.GONE);
        }
    }

    // 标记为星标
    public void flagMail() {
        // Shows a progress dialog and sets FLAGGED through setMailsFlag. Success confirms the
        // checked box; failure unchecks it and shows a toast. Both outcomes are applied only while
        // the fragment is attached.
        MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_flag);
        progressDialog.show();
        List<Mail> mails = new ArrayList<>();
        mails.add(mMail);
        mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, true, new MailActionCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mMailFlagTip.setChecked(true);
                            progressDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mMailFlagTip.setChecked(false);
                            progressDialog.dismiss();
                            ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                        }
                    });
                }
            }
        });
    }

    // 取消星标
    public void unFlagMail() {
        // Mirror of flagMail: clears FLAGGED, and on failure checks the box again so it matches
        // the mail's unchanged state.
        MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unflag);
        progressDialog.show();
        List<Mail> mails = new ArrayList<Mail>();
        mails.add(mMail);
        mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, false, new MailActionCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mMailFlagTip.setChecked(false);
                            progressDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mMailFlagTip.setChecked(true);
                            progressDialog.dismiss();
                            ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the list into a String array in the same order.
     */
    private String[] getEmailArray(ArrayList<String> arrayList) {
        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * Collects the non-empty From, To and Cc addresses in that order, each normalized with
     * replaceChinaChannelto35cn, and removes later duplicates. When more than one address remains,
     * it also removes the account's own address. [a, b, a, me] becomes [a, b, me] and then [a, b].
     */
    private ArrayList<String> getALLAddress(List<MailAddress> from, List<MailAddress> to, List<MailAddress> cc) {
        ArrayList<String> address = new ArrayList<>();
        if (from != null) {
            for (int f = 0; f < from.size(); f++) {
                if(!StringUtils.isEmpty(from.get(f).getAddress())){
                    address.add(net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(from.get(f).getAddress()));
                }
            }
        }
        if (to != null) {
            for (int t = 0; t < to.size(); t++) {
                if(!StringUtils.isEmpty(to.get(t).getAddress())){
                    address.add(net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(to.get(t).getAddress()));
                }
            }
        }
        if (cc != null) {
            for (int c = 0; c < cc.size(); c++) {
                if(!StringUtils.isEmpty(cc.get(c).getAddress())){
                    address.add(net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(cc.get(c).getAddress()));
                }
            }
        }

        if (!address.isEmpty()) {//去重复--单聊去邮件中的收件人发送者
            int i = 0;int j = 0;
            // The pairwise scan keeps the first occurrence of each address; j is not advanced
            // after a removal because the next element slides into position j.
            while (i < address.size()) {
                j = i + 1;
                while (j < address.size()) {
                    if (address.get(i).equals(address.get(j))) {
                        address.remove(j);
                    } else {
                        j++;
                    }
                }
                i++;
            }
            // The own address is dropped only when something else remains, so a mail sent only to
            // oneself still yields [me].
            if(address.size()>1){
                for(int k = 0 ;k<address.size();k++){
                    if(address.get(k).equals(mMailAccount.getEmail())){
                        address.remove(k);
                    }
                }
            }
        }
        return address;
    }

    // 邮件转移到其它文件夹，选择文件夹回调
    public void handleSelectFolderResult(int resultCode, final long selectedFoldeId)
    {
        // Runs after folder selection. On RESULT_OK it reloads the folder list, searches the list
        // returned by MailHelper.getExpandedFolders for the chosen id, and moves mMail there;
        // success finishes the activity. If no folder matches, or the folder load fails, nothing
        // happens.
        if (resultCode == Activity.RESULT_OK)
        {
            mMailManager.loadFolders(mMailAccount, false, new MailUpdateCallback<List<MailFolder>>() {
                @Override
                public void onUpdate(int historySize) {}

                @Override
                public void onRefresh(List<MailFolder> obj) {}

                @Override
                public void onSuccess(List<MailFolder> obj)
                {
                    if (obj != null && obj.size() > 0)
                    {
                        List<MailFolder> folderList = MailHelper.getExpandedFolders(obj);
                        for (final MailFolder folder : folderList)
                        {
                            if (folder.getId() == selectedFoldeId)
                            {
                                final Activity activity = getActivity();
                                if (activity != null)
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The dialog is created and shown on the UI thread and
                                            // kept in the field, so the move callbacks can dismiss
                                            // it.
                                            progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_moving);
                                            progressDialog.show();
                                        }
                                    });
                                }
                                List<Mail> mails = new ArrayList<>();
                                mails.add(mMail);
                                mMailManager.moveMails(mMailAccount, mMailFolder, mails, folder, new MailActionCallback<Void>()
                                {
                                    @Override
                                    public void onSuccess(Void obj1)
                                    {
                                        final Activity activity1 = getActivity();
                                        if (activity1 != null)
                                        {
                                            activity1.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    progressDialog.dismiss();
                                                    activity1.finish();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(String s, String s1)
                                    {
                                        progressDialog.dismiss();
                                        ToastUtil.toast(R.string.mc_error_move_mail_failed);
                                    }
                                });
                                // Stops at the first folder with the chosen id.
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String s, String s1) {}
            });
        }
    }

    /**
     * Raises the contact weight of the current mail's first sender before forwarding. Any
     * exception, such as one from an empty From list, is swallowed so the forward still goes
     * ahead.
     */
    private void upgradeContactWeightOnRelay()
    {
        try {
            String email = mMailManager.getCurrentMail().getFrom().get(0).getAddress();
            BaseContactManager.getInstance().upgradeContactWeight(email, 3, mMailAccount.getEmail());
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the first path in the picker's file_chooses array is used, together with the
        // attachment remembered when save-as was chosen.
        if (requestCode == REQUEST_CODE_CHOOSE_DIRECTORY && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                String[] fileNames = data.getStringArrayExtra("file_chooses");
                if (fileNames != null && fileNames.length > 0)
                {
                    final String dirPath = fileNames[0];
                    MailAttachment theChooseAttachment = curTouchAttachment;
                    saveAttachmentToPath(theChooseAttachment, dirPath);
                }
            }
        }
    }

    /**
     * Shows the more-menu guide at most once. While the stored guide version is below 3, it is
     * shown in Chinese portrait mode, and the version is set to 3 either way, so in other
     * languages or in landscape it is skipped for good.
     */
    public void showGuideView(View view)
    {
        if (GlobalPreferences.getFunctionGuideVersion() < 3)
        {
            // 只有中文版且竖屏的情况下才显示Guide View
            if (LanguageUtil.isSwichLanguage(getActivity(), Locale.CHINESE) && !SystemTool.isScreenLand(getActivity()))
            {
                mailDetailMoreGuide = new MailDetailMoreGuide();
                mailDetailMoreGuide.show(getActivity(), view);
            }
            GlobalPreferences.setFunctionGuideVersion(3);
        }
    }

    /**
     * Dismisses and forgets a showing guide; when none is showing, the call does nothing.
     */
    private void dismissMailDetailMoreView()
    {
        if (mailDetailMoreGuide != null)
        {
            mailDetailMoreGuide.dismiss();
            mailDetailMoreGuide = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotating to landscape closes the guide, in line with the portrait-only rule used when it
        // is shown.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT &&
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            dismissMailDetailMoreView();
        }
    }

    /**
     * Runs on a worker thread. It first registers the file with the disk service. An ok reply
     * carries a fid: "0" ends with the same-name message, and any other fid leads to uploading the
     * file's bytes, after which the content reply's result picks the success or failure message. A
     * blank reply, an exception or a non-ok result ends with the failure message.
     */
    private void uploadfile(String patch, long size, String filename)
    {
        String Filename = filename.replace(":", "_");
        // The metadata JSON is built by hand after colons in the name become underscores: name
        // "a:b.pdf" and size 2048 give {"name":"a_b.pdf","size":"2048"}.
        String mail = "{" + "\"" + "name" + "\"" + ":" + "\"" + Filename + "\"," + "\"" + "size" + "\"" + ":" + "\"" + size + "\"" + "}";
        String upload_url = HttpUrls.getRequestUrl(10, "0?type=file", HttpUrls.getDiskUrl());
        String file_id = UpdataUtil.uploadfile(upload_url, mAccount.getdiskToken("disktoken"), mail);
        if (file_id != null && !"".equals(file_id))
        {
            Map<String, String> fileid = JSONUtils.parseKeyAndValueToMap(file_id);
            // The first reply is parsed into a map, and its result field must be ok before the fid
            // inside data is read.
            if (fileid.get("result").equals("ok"))
            {
                Map<String, String> fid = JSONUtils.parseKeyAndValueToMap(fileid.get("data"));
                if (fid.get("fid").equals("0"))
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            alertDialog.dismiss();
                            ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_samename));
                        }
                    });
                }
                else
                {
                    // The content request goes to an address built from the returned fid and sends
                    // the bytes that FiletoByte.File2byte returns for the attachment's local path.
                    String content_url = HttpUrls.getRequestUrl(11, fid.get("fid") + "?type=upload&is_update_version=0", HttpUrls.getDiskUrl());
                    Log.d("这是文件的地址：", patch);
                    try
                    {
                        String upload_content = UpdataUtil.uploadfilecontent(content_url, mAccount.getdiskToken("disktoken"), FiletoByte.File2byte(patch));
                        // An empty content reply is treated as a failed upload.
                        if (upload_content.equals(""))
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    alertDialog.dismiss();
                                    ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_fail));
                                }
                            });
                        }
                        else
                        {
                            final Map<String, String> result = JSONUtils.parseKeyAndValueToMap(upload_content);
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (result.get("result").equals("ok"))
                                    {
                                        alertDialog.dismiss();
                                        ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_succeed));
                                    }
                                    else
                                    {
                                        alertDialog.dismiss();
                                        ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_fail));
                                    }

                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        runOnUIThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                alertDialog.dismiss();
                                ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_fail));
                            }
                        });
                    }
                }
            }
            else
            {
                alertDialog.dismiss();
                ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_fail));
            }
        }
        else
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    alertDialog.dismiss();
                    ToastUtil.toast(getString(net.cynefen.ecloud.R.string.file_fail));
                }
            });
        }
    }

    /**
     * Registers for connectivity broadcasts on the host activity; the null check keeps a repeat
     * call from registering a second receiver.
     */
    private void bindStatusReceiver()
    {
        if (networkReceiver == null)
        {
            networkReceiver = new NetWorkReceiver();
            IntentFilter statusFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, statusFilter);
        }
    }

    /**
     * Unregisters from the same activity and clears the field, so a repeat call does nothing.
     */
    private void unbindStatusReceiver()
    {
        if (networkReceiver != null)
        {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * The more menu. Its entries are set up once, when onCreateView constructs it, from the folder
     * at that time: recall appears only in Sent, move is hidden for the Notice path, Trash or
     * Notice get the permanent-delete wording, and Trash hides mark-unread and EML.
     */
    private class MailDetailMorePopWin extends MailDetailPopWin
    {
        private View popWinView;

        private RelativeLayout containerLayout;

        private TextView mReacllTextView;
        private TextView mMoveTextView;
        private TextView mDeleteTextView;
        private TextView mMarkUnreadTextView;
        private TextView mChangeTextFontTextView;
        private TextView mEmlTextView;
        private TextView mReloadTextView;

        public MailDetailMorePopWin(Activity activity, View parent)
        {
            super(activity, parent);

            // Content comes from the simple more-menu layout; tapping the outer container closes
            // the menu.
            popWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_more_simple, null);

            containerLayout = (RelativeLayout) popWinView.findViewById(R.id.container_layout);
            containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            // 撤回
            mReacllTextView = (TextView) popWinView.findViewById(R.id.recall_tv);
            if (mMailFolder.getType().equals(MailFolder.Type.SENT)) {
                mReacllTextView.setVisibility(View.VISIBLE);
            } else {
                mReacllTextView.setVisibility(View.GONE);
            }
            mReacllTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recall passes the mail uid as a string, plus the To and Cc lists, in a
                    // bundle to MailRecallActivity. A uid of -1 is refused with a toast instead.
                    MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_recall");
                    List<String> to = new ArrayList<>();
                    List<String> cc = new ArrayList<>();
                    String uuid = mMail.getUid() + "";//当前邮件的uid
                    List<MailAddress> tolist = mMail.getTo();
                    List<MailAddress> cclist = mMail.getCc();

                    if (!uuid.equals("-1")) {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(getActivity(), MailRecallActivity.class);
                        bundle.putString("uid", uuid);
                        bundle.putSerializable("list", (Serializable) tolist);
                        bundle.putSerializable("listcc", (Serializable) cclist);
                        intent.putExtra("Message", bundle);
                        startActivity(intent);
                        dismiss();
                    }else{
                        dismiss();
                        ToastUtil.showToast(getActivity(),"不可撤回此邮件");
                    }

                }
            });
            // 移动
            mMoveTextView = (TextView) popWinView.findViewById(R.id.move_tv);
            if (mMoveTextView != null)
            {
                // listener
                mMoveTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Move needs an active network. It asks the host activity to pick a
                        // folder, passing the current folder's id, and then closes the menu.
                        if (NetUtil.isActive(getActivity()))
                        {
                            MobclickAgent.onEvent(getActivity(), "move_mail");
                            MailDetailActivity activity = (MailDetailActivity) getActivity();
                            if (activity != null)
                            {
                                activity.actionSelectFolder(mMailManager.getCurrentFolder().getId());
                            }
                            dismiss();
                        }
                        else
                        {
                            ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                        }

                    }
                });
            }
            // 删除
            mDeleteTextView = (TextView) popWinView.findViewById(R.id.delete_tv);
            // listener
            mDeleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (NetUtil.isActive(getActivity()))
                    {
                        MobclickAgent.onEvent(getActivity(), "delete_mail");
                        final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_deleting);
                        progressDialog.show();
                        List<Mail> mails = new ArrayList<>();
                        mails.add(mMail);
                        // Mail in Trash or under the Notice path is deleted with clear set to
                        // true; elsewhere clear is false. Success closes the menu and finishes the
                        // activity.
                        boolean clear = mMailFolder.getType() == MailFolder.Type.TRASH || mMailFolder.getPath().equals("Notice");
                        mMailManager.deleteMails(mMailAccount, mMailFolder, mails, clear, new MailActionCallback<Void>() {

                            @Override
                            public void onSuccess(Void result) {
                                final Activity activity = getActivity();
                                if (activity != null)
                                {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            dismiss();
                                            activity.finish();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String errorCode, String message) {
                                progressDialog.dismiss();
                                ToastUtil.toast(R.string.mc_error_delete_mail_failed);
                            }
                        });
                    }
                    else
                    {
                        ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                    }
                }
            });
            // 标记未读
            mMarkUnreadTextView = (TextView) popWinView.findViewById(R.id.unread_tv);
            if (mMarkUnreadTextView != null)
            {
                // listener
                mMarkUnreadTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isActive(getActivity()))
                        {
                            MobclickAgent.onEvent(getActivity(), "mail_detail_action_mark_unread");
                            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unread);
                            progressDialog.show();
                            List<Mail> mails = new ArrayList<>();
                            mails.add(mMail);
                            // Sets UNREAD to true; on success only the menu closes, and the detail
                            // screen stays open.
                            mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.UNREAD, true, new MailActionCallback<Void>() {

                                @Override
                                public void onSuccess(Void result) {
                                    final Activity activity = getActivity();
                                    if (activity != null)
                                    {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                                dismiss();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(String errorCode, String message) {
                                    progressDialog.dismiss();
                                    ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                                }
                            });
                        }
                        else
                        {
                            ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                        }
                    }
                });
            }
            // 更改字体
            mChangeTextFontTextView = (TextView) popWinView.findViewById(R.id.change_font_tv);
            mChangeTextFontTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The menu closes before the font pop-up opens, so only one pop-up is on
                    // screen.
                    dismiss();
                    mMailDetailChangeFontPopWin.show();
                }
            });
            // EML
            mEmlTextView = (TextView) popWinView.findViewById(R.id.eml_tv);
            if(mEmlTextView != null)
            {
                // listener
                mEmlTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        MobclickAgent.onEvent(getActivity(), "mail_detail_action_eml");
                        // Local mails get a toast instead. Otherwise loadEml fetches the file, and
                        // the composer then opens a normal mail with an "Fw: " subject and the EML
                        // file attached.
                        if (mMail.isLocal())
                        {
                            dismiss();
                            ToastUtil.toast(R.string.mc_error_local_mail_no_eml);
                        }
                        else
                        {
                            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_downloading_eml);
                            progressDialog.show();
                            mMailManager.loadEml(mMailAccount, mMailFolder, mMail, new MailActionCallback<Void>()
                            {
                                @Override
                                public void onSuccess(Void obj)
                                {
                                    progressDialog.dismiss();
                                    if (getActivity() != null)
                                    {
                                        // The attached path is rebuilt from K9MailLib.getEmlDir
                                        // and the mail uid, for example <eml dir>/42.eml for uid
                                        // 42.
                                        String emlPath = K9MailLib.getEmlDir() + "/" + mMail.getUid() + ".eml";
                                        MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.NORMAL, null, null, null,
                                                "Fw: " + mMail.getSubject(), null, null, new String[]{emlPath},-1, null);
                                    }
                                }

                                @Override
                                public void onFailure(String errorCode, String errorMessage)
                                {
                                    progressDialog.dismiss();
                                    ToastUtil.toast(R.string.mc_error_download_eml_failed);
                                }
                            });
                            dismiss();
                        }
                    }
                });
            }
            // 更新邮件
            mReloadTextView = (TextView) popWinView.findViewById(R.id.reload_tv);
            mReloadTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    MobclickAgent.onEvent(getActivity(), "mail_detail_action_reload");
                    if (mMail.isLocal())
                    {
                        ToastUtil.toast(R.string.mc_error_local_mail_no_reload);
                    }
                    else
                    {
                        // Reload forces a fresh load through loadMail(true); local mails are
                        // refused with a toast.
                        loadMail(true);
                    }
                    dismiss();
                }
            });

            // 默认 move 等按钮的显示与隐藏
            if (mMailFolder.getPath().equals("Notice"))
            {
                mMoveTextView.setVisibility(View.GONE);
            }
            else
            {
                mMoveTextView.setVisibility(View.VISIBLE);
            }
            if (mMailFolder.getType() == MailFolder.Type.TRASH
                    || mMailFolder.getPath().equals("Notice"))
            {
                mDeleteTextView.setText(R.string.mc_mail_bottom_btn_absolute_delete);
            }
            else
            {
                mDeleteTextView.setText(R.string.mc_mail_bottom_btn_delete);
            }
            if (mMailFolder.getType() == MailFolder.Type.TRASH)
            {
                mMarkUnreadTextView.setVisibility(View.GONE);
                mEmlTextView.setVisibility(View.GONE);
            }
            else
            {
                mMarkUnreadTextView.setVisibility(View.VISIBLE);
                mEmlTextView.setVisibility(View.VISIBLE);
            }

            setContentView(popWinView);
        }
    }

    /**
     * Opens the contact page for the email that inflateHeaderDetailViews stored in the tapped
     * chip's tag; for the placeholder sender that tag is blank.
     */
    private class ContactItemOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            String email = (String) view.getTag();
            MobclickAgent.onEvent(getActivity(), "mail_detail_goto_contact");
            BaseContactManager.getInstance().actionContactInfoPage(getActivity(), email);
        }
    }

    /**
     * Shown by the forward button when the mail has a non-inline attachment. Both choices raise
     * the sender's contact weight and open a forward compose; include passes every attachment id,
     * and exclude passes only the inline ones.
     */
    private class MailDetailForwardPopWin extends MailDetailPopWin
    {
        private View popWinView;

        private RelativeLayout containerLayout;

        private TextView mIncludeAttachmentTextView;

        private TextView mExcludeAttachmentTextView;

        public MailDetailForwardPopWin(Activity activity, View parent)
        {
            super(activity, parent);

            popWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_relay_simple, null);

            containerLayout = (RelativeLayout) popWinView.findViewById(R.id.container_layout);
            containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            mIncludeAttachmentTextView = (TextView) popWinView.findViewById(R.id.include_tv);
            mIncludeAttachmentTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    upgradeContactWeightOnRelay();
                    List<MailAttachment> attachments = mMail.getAttachments();
                    long[] attachmenIds = null;
                    if (attachments != null && attachments.size() > 0)
                    {
                        attachmenIds = new long[attachments.size()];
                        for (int i = 0; i < attachments.size(); i++)
                        {
                            attachmenIds[i] = attachments.get(i).getId();
                        }
                    }
                    MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null,
                            "Fw: " + mMail.getSubject(), null, null, null,mMail.getId(), attachmenIds);
                    dismiss();
                }
            });

            mExcludeAttachmentTextView = (TextView) popWinView.findViewById(R.id.exclude_tv);
            mExcludeAttachmentTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    upgradeContactWeightOnRelay();
                    List<MailAttachment> attachments = mMail.getAttachments();
                    List<MailAttachment> inlineAttachments = new ArrayList<>();
                    if (attachments != null && attachments.size() > 0)
                    {
                        for (MailAttachment attachment: attachments)
                        {
                            if (attachment.isInline())
                            {
                                inlineAttachments.add(attachment);
                            }
                        }
                    }
                    long[] inlineAttachmenIds = null;
                    if (inlineAttachments.size() > 0)
                    {
                        inlineAttachmenIds = new long[inlineAttachments.size()];
                        for (int i = 0; i < inlineAttachments.size(); i++)
                        {
                            inlineAttachmenIds[i] = inlineAttachments.get(i).getId();
                        }
                    }
                    MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null,
                            "Fw: " + mMail.getSubject(), null, null, null,mMail.getId(), inlineAttachmenIds);
                    dismiss();
                }
            });

            setContentView(popWinView);
        }
    }

    /**
     * A seek bar that sets the WebView text zoom. Each progress change is converted, saved to
     * preferences and applied at once, so dragging updates the body live and the last value is
     * kept for later mails.
     */
    private class MailDetailChangeFontPopWin extends MailDetailPopWin
    {
        private View mPopWinView;

        private RelativeLayout mContainerRelativeLayout;

        private SeekBar mSeekBar;

        public MailDetailChangeFontPopWin(Activity activity, View parent)
        {
            super(activity, parent);
            mPopWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_change_font, null);
            mContainerRelativeLayout = (RelativeLayout) mPopWinView.findViewById(R.id.container_layout);
            mContainerRelativeLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            mSeekBar = (SeekBar) mPopWinView.findViewById(R.id.change_font_seekbar);
            // The bar starts from the stored zoom, so a zoom of 100 opens it at 50, the middle.
            mSeekBar.setProgress(fontSizeToSeekbar(GlobalPreferences.getMailDetailFontSize()));
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    int currentFontSize = seekBarToFontSize(progress);
                    GlobalPreferences.setMailDetailFontSize(currentFontSize);
                    mMessageWebView.getSettings().setTextZoom(currentFontSize);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            setContentView(mPopWinView);
        }
    }

    /**
     * Maps a text zoom in 0..200 to seek bar progress in 0..100 by halving and truncating: 100
     * gives 50, and 125 gives 62.
     */
    private int fontSizeToSeekbar(int fontSize)
    {
        int progress = 0;
        int base = 0;
        int max = 200;
        progress += (fontSize - base);
        double p = progress / (double)(max - base) * 100;
        return (int) p;
    }

    /**
     * Inverse mapping that doubles the progress: 50 gives 100, and 62 gives 124.
     */
    private int seekBarToFontSize(int progress)
    {
        int fontSize = 0;
        double p = progress / (double)100 * 200;
        fontSize += p;
        return fontSize;
    }

    /**
     * Enables the star checkbox only while the network is active; before the header views exist
     * the checkbox is null, and nothing changes.
     */
    class NetWorkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetUtil.isActive(getActivity())) {
                if (mMailFlagTip != null)
                {
                    mMailFlagTip.setEnabled(true);
                }

            } else {
                if (mMailFlagTip != null)
                {
                    mMailFlagTip.setEnabled(false);
                }
            }
        }
    }
}

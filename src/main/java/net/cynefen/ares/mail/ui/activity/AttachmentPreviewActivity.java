/*
 * Screen that asks MailManager for a server-rendered preview of the attachment the detail screen
 * chose, and shows the result. initView sets up the web view. initData then reads the current
 * attachment, account and mail, works out the folder and starts loadAttachmentPreview. The
 * callback replaces the loading text on the UI thread, either with the web view or with an error
 * text.
 */
package net.cynefen.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.view.MessageWebView;

/**
 * Shows the server-side preview of the current attachment (MailManager.getCurrentAttachment()):
 * its name, then the HTML the preview call returns, or the call's error.
 */
public class AttachmentPreviewActivity extends BaseActivity {

    private TextView mNameTextView;
    private TextView mStatusTextView;
    private MessageWebView mPreviewWebView;

    /**
     * Nothing goes in the intent; the attachment must already be MailManager's current one.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, AttachmentPreviewActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_attachment_preview;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mNameTextView = (TextView) findViewById(R.id.attachment_preview_name_tv);
        mStatusTextView = (TextView) findViewById(R.id.attachment_preview_status_tv);
        mPreviewWebView = (MessageWebView) findViewById(R.id.attachment_preview_webview);
        // configure() runs first, so the network-load change below is applied on top of its
        // settings.
        mPreviewWebView.configure();
        // The preview page comes from the mail server and may load its images and styles from it.
        mPreviewWebView.getSettings().setBlockNetworkLoads(false);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.mc_mail_popwin_item_preview));

        MailManager mailManager = MailManager.getInstance(this);
        MailAttachment attachment = mailManager.getCurrentAttachment();
        // The screen is opened only after the detail screen set the attachment; without one there
        // is nothing to preview.
        if (attachment == null) {
            finish();
            return;
        }
        mNameTextView.setText(attachment.getName());
        // The loading text stays until the preview callback replaces it.
        mStatusTextView.setText(R.string.maildetail_preview_loading);

        MailAccount mailAccount = mailManager.getCurrentAccount();
        Mail mail = mailManager.getCurrentMail();
        // The mail's own folder is used, as on the detail screen; the current folder is the
        // fallback when it cannot be looked up.
        MailFolder mailFolder = null;
        try {
            mailFolder = mailManager.getFolder(mailAccount, mail);
        } catch (Exception e) {}
        // A thrown lookup and a null result both fall back to the current folder.
        if (mailFolder == null) {
            mailFolder = mailManager.getCurrentFolder();
        }

        // The callback reports either the page HTML or an error code and message.
        mailManager.loadAttachmentPreview(mailAccount, mailFolder, mail, attachment, new MailActionCallback<String>() {
            @Override
            public void onSuccess(final String html) {
                // The callback may arrive off the main thread, so the view changes are posted to
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed before the answer came; then the views are
                        // left alone.
                        if (isFinishing()) {
                            return;
                        }
                        mStatusTextView.setVisibility(View.GONE);
                        mPreviewWebView.setVisibility(View.VISIBLE);
                        // A null answer shows an empty page; no base URL is given.
                        mPreviewWebView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
                    }
                });
            }

            @Override
            public void onFailure(String errorCode, final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mPreviewWebView.setVisibility(View.GONE);
                        mStatusTextView.setVisibility(View.VISIBLE);
                        // The server's message is placed into the failure text.
                        mStatusTextView.setText(getString(R.string.maildetail_preview_failed, errorMsg));
                    }
                });
            }
        });
    }

    @Override
    public void setListener() {
    }
}

/*
 * Renders a chat message that carries a file attachment and runs its download from the row.
 * onBindView fills in the icon, name and size. It then picks a receive or a send status, depending
 * on whether the attachment has a local path, and sets the inherited send-progress views from the
 * message state. A bubble tap does one of three things: opens the local file, offers to download
 * again when the file is gone, or starts a download. The download listener keeps only events for
 * this attachment's object key and passes them through a Handler that updates the progress bar and
 * status text.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.framework.util.AttachmentUtil;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.view.NumberProgressBar;
import net.cynefen.chat.keyboard.util.FileUtils;
import net.cynefen.uitools.ToastUtil;

public class ChatRowFile extends BaseChatRow {
    protected ImageView mFileLogoImageView;
    protected TextView mFileNameTextView;
    protected TextView mFileSizeTextView;
    protected TextView mFileStatusTextView;
    protected NumberProgressBar mFileProgress;
    /**
     * The cancel icon is shown only while a download is running. Its click cancels either a
     * download or an upload, depending on the local path.
     */
    protected ImageView mCancleImage;
    protected ImageView mFileMenuImageView;

    /**
     * The attachment is captured in onBindView. It stays null for a message without an attachment,
     * and onBubbleClick reports that case with a toast.
     */
    private ChatAttachmentMsg chatAttachment;

    /**
     * These are the message codes the download listener sends to DownloadFileHandle. ChatRowImage
     * defines the same values under its own names for its own handler.
     */
    private static final int DOWNLOAD_FILE_START = 0;
    private static final int DOWNLOAD_FILE_PROGRESS = 1;
    private static final int DOWNLOAD_FILE_FAILED = 2;
    private static final int DOWNLOAD_FILE_SUCCESS = 3;
    private static final int DOWNLOAD_FILE_CANCLE = 4;

    public ChatRowFile(Context context, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Received and sent rows use different layouts, so both must contain every id looked up in
        // onFindViewById.
        inflater.inflate(message.getDirect() == ChatDirectEnum.RECEIVE ? R.layout.item_chat_row_received_file : R.layout.item_chat_row_sent_file, this);
    }

    @Override
    protected void onFindViewById() {
        mFileLogoImageView = (ImageView) findViewById(R.id.imageView_chatting_file_logo);
        mFileNameTextView = (TextView) findViewById(R.id.textView_chatting_file_name);
        mFileSizeTextView = (TextView) findViewById(R.id.textView_chatting_file_size);
        mFileStatusTextView = (TextView) findViewById(R.id.textView_chatting_file_status);
        mCancleImage = (ImageView) findViewById(R.id.imageView_chatting_file_cancel);
        mFileMenuImageView = (ImageView) findViewById(R.id.imageView_chatting_file_menu);
        mFileProgress = (NumberProgressBar) findViewById(R.id.progress);
    }

    /**
     * Returns true when the state is neither NO_DOWNLOAD nor DOWNLOAD_FAILED and a local path
     * exists, or whenever the state is DOWNLOADING. So a DOWNLOADING attachment with a null path
     * counts as downloaded, and a second tap does not start a second download.
     */
    protected boolean isFileDowned(ChatAttachmentMsg attachment) {
        return ((attachment.getAttachmentState() != ChatAttachmentStateEnum.NO_DOWNLOAD
                && attachment.getAttachmentState() != ChatAttachmentStateEnum.DOWNLOAD_FAILED
                && attachment.getAttachmentLocalPath() != null)
                || attachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOADING);
    }

    @Override
    protected void onBindView() {
        chatAttachment = message.getAttachment();

        // Without an attachment the row keeps its inflated defaults, and handleSendMessage is
        // skipped as well.
        if (chatAttachment == null) {
            return;
        }

        mCancleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing local path marks a received file that is not yet stored, so the click
                // cancels a download. Otherwise the file is local and the click cancels an upload.
                // Each branch writes its "not done" state before asking the controller to cancel.
                if (chatAttachment.getAttachmentLocalPath() == null) {
                    chatAttachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    ChatController.getInstance(context).cancelDownloadFile(mAccount, chatAttachment);
                } else {
                    ChatAttachmentMsg attachment = message.getAttachment();
                    if (attachment != null) {
                        attachment.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
                        ChatController.getInstance(context).cancelUploadFile(mAccount, attachment);
                    }
                }
            }
        });

        mFileLogoImageView.setImageBitmap(AttachmentUtil.getInstance(context).getAttachmentIcon(chatAttachment.getAttachmentName(), false));

        mFileNameTextView.setText(chatAttachment.getAttachmentName());

        // FileUtil turns the stored attachment length into display text.
        mFileSizeTextView.setText(FileUtil.getFileSize(chatAttachment.getAttachmentLength()));

        // This uses the same local-path test as the cancel click: no path means receive-side
        // status, and a path means send-side status.
        if (chatAttachment.getAttachmentLocalPath() == null) {
            setReceiveFileDownLoadState(chatAttachment);
        } else {
            setSendFileDownLoadState(chatAttachment);
        }

        // This sets the inherited progressBar, percentageView and statusView from the message's
        // send state, separately from the file download status above.
        handleSendMessage();

    }

    /**
     * 设置文件下载状态
     *
     * @param attachment
     */
    private void setReceiveFileDownLoadState(ChatAttachmentMsg attachment) {
        // Every listed branch requires a null local path. Any attachment with a path falls to the
        // final branch and shows the success text.
        final String attachmentLocalPath = attachment.getAttachmentLocalPath();
        attachment.getAttachmentChecksum();

        if (attachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD && attachmentLocalPath == null) {
            mFileStatusTextView.setText(R.string.chatting_file_no_download);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        } else if (attachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOADING && attachmentLocalPath == null) {
            mFileStatusTextView.setText(R.string.chatting_file_dowanloading);
            mCancleImage.setVisibility(View.VISIBLE);
            mFileProgress.setVisibility(View.VISIBLE);
        } else if (attachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_FAILED && attachmentLocalPath == null) {
            mFileStatusTextView.setText(R.string.chatting_file_dowanload_failed);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        } else if (attachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_SUCCESSED && attachmentLocalPath == null) {
            mFileStatusTextView.setText(R.string.chatting_file_no_download);
        } else {
            mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        }

    }

    /**
     * 设置上传文件状态
     *
     * @param attachment
     */
    private void setSendFileDownLoadState(ChatAttachmentMsg attachment) {
        final String attachmentLocalPath = attachment.getAttachmentLocalPath();

        // NO_UPLOAD and UPLOADING show their own text only while no checksum is set, and
        // UPLOAD_FAILED is shown whatever the checksum. For example, UPLOADING with a checksum
        // present shows the success text.
        if (attachment.getAttachmentState() == ChatAttachmentStateEnum.NO_UPLOAD && attachment.getAttachmentChecksum() == null) {
            mFileStatusTextView.setText(R.string.chatting_file_no_upload);
        } else if (attachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOADING && attachment.getAttachmentChecksum() == null) {
            mFileStatusTextView.setText(R.string.chatting_file_uploading);
        } else if (attachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_FAILED) {
            mFileStatusTextView.setText(R.string.chatting_file_upload_failed);
        } else {
            mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
        }

    }

    /**
     * progressBar, percentageView and statusView come from BaseChatRow and may be null for a
     * layout without them, hence each null check. SUCCESS hides all three. INPROGRESS shows the
     * progress views. FAIL and any other state show only statusView.
     */
    protected void handleSendMessage() {
        switch (message.getMessageState()) {
            case SUCCESS:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.INVISIBLE);
                }
                break;
            case FAIL:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
                break;
            case INPROGRESS:
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.VISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onUpdateView() {
        // This redraws every row through the adapter rather than updating only this one.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {

        if (chatAttachment == null) {
            ToastUtil.showToast(context, context.getString(R.string.file_does_not_exist));
            return;
        }

        // A tap during a download counts as downloaded here, so it reaches the local-path check
        // below and returns without action while the path is still null.
        if (!isFileDowned(chatAttachment)) {
            //no downloaded
            downloadFile(mAccount, message);
        } else {
            //downloaded
            String attachmentLocalPath = chatAttachment.getAttachmentLocalPath();
            if(attachmentLocalPath == null) {
                return;
            }
            File file = new File(attachmentLocalPath);

            // A stored path whose file was deleted leads to the re-download prompt instead of an
            // open attempt.
            if (file.exists()) {
                FileUtils.openFile(context, file, chatAttachment.getAttachmentName());
            } else {
                showRedownloadDialog(mAccount, message);
            }
        }
    }

    /**
     * 文件缺失，打开重新下载dialg
     */
    private void showRedownloadDialog(final ChatAccount account, final ChatMessage message) {

        String title = context.getString(R.string.dialog_tips);
        String content = context.getString(R.string.dialog_file_nofound_and_redownload);
        String btnString1 = context.getString(R.string.sure);
        final String btnString2 = context.getString(R.string.dialog_cancel);

        // The context is cast to Activity, so this row must have been created with an Activity
        // context.
        DialogHelper.getInstance().showDialog((Activity) context, title, content,
                btnString1,
                btnString2,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        downloadFile(account, message);
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * 文件下载
     *
     * @param account
     * @param message
     */
    private void downloadFile(final ChatAccount account, final ChatMessage message) {

        // The Handler is created on the thread calling downloadFile, a click or dialog callback,
        // so its messages are handled on the UI thread.
        final DownloadFileHandle handle = new DownloadFileHandle();

        // The key is captured once. Listener events carrying any other key are ignored, so only
        // this attachment's download touches this row.
        final String downloadObjectKey = chatAttachment.getAttachmentOSSObjectKey();

        ChatController.getInstance(context).downloadChatAttachment(account, message, new ProgressListener() {

            @Override
            public void onStart(String key) {
                if (downloadObjectKey.equals(key)) {
                    // The state is written to the adapter's message at this row's position before
                    // the view message is posted, so a later rebind shows the same status.
                    adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOADING);
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_FILE_START;
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onProgress(String key, int percent) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_FILE_PROGRESS;
                    Bundle bundle = new Bundle();
                    // The "progress" bundle key must match the key read in handleMessage.
                    bundle.putInt("progress", percent);
                    msg.setData(bundle);
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onFinished(String key, ChatAttachmentMsg attachment) {
                if (downloadObjectKey.equals(key)) {
                    adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_FILE_SUCCESS;
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onCancle(String key) {
                if (downloadObjectKey.equals(key)) {
                    // A cancel is stored as DOWNLOAD_FAILED, overwriting the NO_DOWNLOAD set by
                    // the cancel icon. The live view shows the not-downloaded text, but a rebind
                    // shows the failed text.
                    adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_FILE_CANCLE;
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onError(String key) {
                if (downloadObjectKey.equals(key)) {
                    adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_FILE_FAILED;
                    handle.sendMessage(msg);
                }
            }
        });

    }

    /**
     * 文件下载回调信息handle
     */
    class DownloadFileHandle extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case resets the cancel icon, progress bar and status text together, so the row
            // matches the state written to the model in the listener.
            switch (msg.what) {
                case DOWNLOAD_FILE_START:
                    // The visibility change is posted to the progress bar's queue rather than
                    // applied at once.
                    mFileProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            mCancleImage.setVisibility(View.VISIBLE);
                            mFileProgress.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case DOWNLOAD_FILE_SUCCESS:
                    mCancleImage.setVisibility(View.INVISIBLE);
                    mFileProgress.setVisibility(View.GONE);
                    // The progress value is set after the bar is already hidden, so it only
                    // matters if the bar is shown again.
                    mFileProgress.setProgress(100);
                    mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
                    break;
                case DOWNLOAD_FILE_CANCLE:
                    mCancleImage.setVisibility(View.INVISIBLE);
                    mFileProgress.setVisibility(View.GONE);
                    mFileProgress.setProgress(0);
                    mFileStatusTextView.setText(R.string.chatting_file_no_download);
                    break;
                case DOWNLOAD_FILE_FAILED:

                    mCancleImage.setVisibility(View.INVISIBLE);
                    mFileProgress.setVisibility(View.GONE);
                    mFileProgress.setProgress(0);
                    mFileStatusTextView.setText(R.string.chatting_file_dowanload_failed);
                    break;
                case DOWNLOAD_FILE_PROGRESS:
                    // The percentage arrives unchanged from the listener's onProgress.
                    int progress = msg.getData().getInt("progress");
                    mFileProgress.setProgress(progress);
                    break;
                default:
                    break;
            }
        }
    }


}

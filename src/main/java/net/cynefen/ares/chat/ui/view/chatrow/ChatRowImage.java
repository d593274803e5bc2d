/*
 * Shows an image attachment in a ProgressImageView sized from the attachment's stored width and
 * height. It reuses isFileDowned, handleSendMessage and onUpdateView from ChatRowFile. Binding
 * starts a download when the image is not local and the network is up, then loads the local path
 * through Glide, as a GIF when the name ends in .gif. Download events, filtered by object key,
 * reach this class's own DownloadFileHandle, which toggles drawing and sets the progress. A tap on
 * a downloaded image opens the image viewer over the adapter's messages.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.chat.ui.view.ProgressImageView;
import net.cynefen.ares.chat.util.ImageViewUtil;
import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;

public class ChatRowImage extends ChatRowFile {

    protected ProgressImageView mProgressImageView;

    /**
     * These codes match the values of the parent's constants but are handled only by this class's
     * DownloadFileHandle.
     */
    private static final int DOWNLOAD_IMAGE_START = 0;
    private static final int DOWNLOAD_IMAGE_PROGRESS = 1;
    private static final int DOWNLOAD_IMAGE_FAILED = 2;
    private static final int DOWNLOAD_IMAGE_SUCCESS = 3;
    private static final int DOWNLOAD_IMAGE_CANCLE = 4;

    public ChatRowImage(Context context, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(message.getDirect() == ChatDirectEnum.RECEIVE ? R.layout.item_chat_row_received_picture : R.layout.item_chat_row_sent_picture, this);
    }

    @Override
    protected void onFindViewById() {
        // Only the image view is looked up, so the inherited file-row fields stay null. This class
        // overrides onBindView and onBubbleClick so the parent's versions that use those fields
        // never run here.
        mProgressImageView = (ProgressImageView) findViewById(R.id.imageView_chatting_picture);
    }

    @Override
    protected void onBindView() {

        // Received messages and messages from this same account put the image view in type 1.
        if (message.getDirect() == ChatDirectEnum.RECEIVE || message.getFromSameAccount()) {
            mProgressImageView.setType(1);
        }

        ChatAttachmentMsg attachment = message.getAttachment();
        if (attachment == null) {
            return;
        }

        float attachmentImageWidth = 0;
        float attachmentImageHeight = 0;
        attachmentImageWidth = (attachment == null) ? 0 : attachment.getImageWidth();
        attachmentImageHeight = (attachment == null) ? 0 : attachment.getImageHeight();

        // ImageViewUtil returns the display size as width and height, in that order.
        float[] imageViewSizeArray = ImageViewUtil.countImageViewSize(attachmentImageWidth, attachmentImageHeight);

        float imageViewWidth = imageViewSizeArray[0];
        float imageViewHeight = imageViewSizeArray[1];
        ImageViewUtil.resetImageViewSize(context, mProgressImageView, imageViewWidth, imageViewHeight);

        final String attachmentLocalPath = attachment.getAttachmentLocalPath();
        attachment.getAttachmentChecksum();

        // Each bind of an image that is not yet local starts downloadImage when the network is
        // active, then continues below to set progress and load the image.
        if (!isFileDowned(attachment)) {
            mProgressImageView.setDrawing(true);

            if (NetUtil.isActive(context)) {
                downloadImage(mAccount, message); // 开始下载
            } else {
                // When offline, a never-downloaded image with no path shows zero progress. The row
                // then returns before loading any image or calling handleSendMessage.
                if (attachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD && attachmentLocalPath == null) {
                    mProgressImageView.setProgress(0);
                }
                return;
            }
        }

        // Full progress with drawing off is shown only for a finished upload or download that has
        // a local path. Any other state shows zero progress with drawing on.
        if ((attachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_SUCCESSED
                || attachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED) && attachmentLocalPath != null) {
            mProgressImageView.setProgress(100);
            mProgressImageView.setDrawing(false);
        } else {
            mProgressImageView.setProgress(0);
            mProgressImageView.setDrawing(true);
        }

        // The check is case-sensitive, so a name ending in ".GIF" goes to the plain image loader.
        if (attachment.getAttachmentName() != null && attachment.getAttachmentName().endsWith(".gif")) {
            GlideHelper.getInstance().displyGifImage(context, mProgressImageView, attachmentLocalPath);
        } else {
            GlideHelper.getInstance().displyImage(context, mProgressImageView, attachmentLocalPath);
        }

        handleSendMessage();

    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onBubbleClick() {


        ChatAttachmentMsg attachment = message.getAttachment();
        if (attachment == null) {
            return;
        }

        if (!isFileDowned(attachment)) {
            //no downloaded
            if (message.getDirect() == ChatDirectEnum.RECEIVE || message.getSender().equals(mAccount.getEmail())) {
                mProgressImageView.setType(1);
            }

            // When offline, a dialog is shown and no download is attempted.
            if (!NetUtil.isActive(context)) {
                DialogHelper.getInstance().showNoConnectedDialog((Activity) context);
                return;
            }

            downloadImage(mAccount, message);

        } else {

            // The viewer gets the whole message list of the adapter together with the tapped
            // attachment.
            ChatHelper.displayImages(context,
                    mAccount.getUuid(), adapter.getChatMessagesList(), attachment);

        }

    }

    /**
     * 下载图片
     *
     * @param account 邮箱账户
     * @param message 消息model
     */
    private void downloadImage(final ChatAccount account, final ChatMessage message) {

        final DownloadFileHandle handle = new DownloadFileHandle();

        ChatAttachmentMsg chatAttachment = message.getAttachment();

        // The attachment's own object key is changed. For example, "abc" becomes "abc_small", and
        // a later call sees the suffix and leaves it unchanged.
        if (chatAttachment.getAttachmentOSSObjectKey() != null && !chatAttachment.getAttachmentOSSObjectKey().endsWith("_small")) {
            chatAttachment.setAttachmentOSSObjectKey(chatAttachment.getAttachmentOSSObjectKey() + "_small");
        }

        final String downloadObjectKey = chatAttachment.getAttachmentOSSObjectKey();
        // Unlike ChatRowFile.downloadFile, these callbacks write no attachment state and only post
        // view messages.
        ChatController.getInstance(context).downloadChatAttachment(account, message, new ProgressListener() {
            @Override
            public void onStart(String key) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_IMAGE_START;
                    handle.sendMessage(msg);
                }

            }

            @Override
            public void onProgress(String key, int percent) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_IMAGE_PROGRESS;
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", percent);
                    msg.setData(bundle);
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onFinished(String key, ChatAttachmentMsg attachment) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_IMAGE_SUCCESS;
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onCancle(String key) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_IMAGE_CANCLE;
                    handle.sendMessage(msg);
                }
            }

            @Override
            public void onError(String key) {
                if (downloadObjectKey.equals(key)) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_IMAGE_FAILED;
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
            // Success, cancel and failure all just stop drawing and leave the last progress value
            // in place.
            switch (msg.what) {
                case DOWNLOAD_IMAGE_START:
                    mProgressImageView.setDrawing(true);
                    break;
                case DOWNLOAD_IMAGE_SUCCESS:
                    mProgressImageView.setDrawing(false);
                    break;
                case DOWNLOAD_IMAGE_CANCLE:
                    mProgressImageView.setDrawing(false);
                    break;
                case DOWNLOAD_IMAGE_FAILED:
                    mProgressImageView.setDrawing(false);
                    break;
                case DOWNLOAD_IMAGE_PROGRESS:
                    // Each progress event turns drawing on again before the new percentage is
                    // applied.
                    mProgressImageView.setDrawing(true);
                    int progress = msg.getData().getInt("progress");
                    MLog.d("qxian", ">>download image >>" + progress);
                    mProgressImageView.setProgress(progress);
                    break;
                default:
                    break;
            }
        }
    }
}

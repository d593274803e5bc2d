package net.cynefen.ares.chat.callback;

import net.cynefen.ares.chat.model.ChatAttachmentMsg;

/**
 * 用户附件行为回调接口
 * 附属于某一文件，所以需要加入与之相应的文件字段
 */
public interface ProgressListener {
    /**
     * 开始时
     * @param fileId 所属文件id
     */
    public void onStart( String fileId);

    /**
     * 更新进度
     * @param fileId 所属文件id
     * @param progress 进度
     */
    public void onProgress( String fileId, int progress);

    /**
     * 完成时
     * @param fileId 所属文件id
     * @param chatAttachmentMsg 文件对应的附件消息
     */
    public void onFinished( String fileId, ChatAttachmentMsg chatAttachmentMsg);

    /**
     * 失败时
     * @param fileId 所属文件id
     */
    public void onError(String fileId);

    /**
     * 取消时
     * @param fileId 所属文件id
     */
    public void onCancle(String fileId);
}

package net.cynefen.ares.mail.core;

/**
 * 获取数据的回调，用于更新收件箱、归档、标记、其他邮件
 *
 */
public interface MailUpdateCallback<T> extends MailActionCallback<T> {

    /**
     * 联网拉取新邮件成功后，更新文件夹中的新邮件数量
     *
     * 刷新当前文件夹中所有的邮件
     *
     * @param newMailCount 新邮件的数量
     */
    void onUpdate(int newMailCount);

    /**
     * 刷新当前文件夹中所有的邮件
     * 前提：加载更多（QueryMore）成功
     *
     * @param result 最新的邮件列表
     */
    void onRefresh(T result);

}

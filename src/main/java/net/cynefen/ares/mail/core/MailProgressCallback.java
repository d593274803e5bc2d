/*
 * Adds progress reporting and a cancel flag to MailActionCallback. The flag is only stored here;
 * whoever runs the action must poll isCanceled.
 */
package net.cynefen.ares.mail.core;

/**
 * 获取数据的回调
 *
 */
public abstract class MailProgressCallback<T> implements MailActionCallback<T> {

    /**
     * 是否已取消回调
     */
    private boolean mIsCanceled = false;

    /**
     * 更新进度
     *
     * @param progress 进度(0~100)
     */
    public abstract void onProgress(int progress);

    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Setting the flag stops nothing by itself. It only changes what isCanceled returns.
     */
    public void setCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
    }

}

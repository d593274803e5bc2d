/*
 * Listener that is notified when EIS information has been updated.
 */
package com.net.eyou.contactdata.business.listener;

/**
 * Describe:eis信息发生变化的通知
 */
public interface EISInfoListener {

    void notifyEISInfoUpdate();
}

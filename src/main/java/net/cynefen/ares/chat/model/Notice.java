/*
 * Collects what is needed to show one notification: chat type and peer, a notify id, ticker,
 * title, sub text and description, show, sound, vibrate and details flags, a list of notification
 * ids, a url and an event id. It is a Serializable bean with no logic, so every value is only what
 * the caller set.
 */
package net.cynefen.ares.chat.model;

import java.io.Serializable;
import java.util.List;

import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;

public class Notice implements Serializable {
    private ChatTypeEnum chatTypeEnum;
    private String peerId;
    /**
     * Defaults to 0 until setNotifyId is called; nothing here makes it unique.
     */
    private int notifyId;
    private String ticker;//即将要显示在状态栏的文字。如邮件主题
    private String title; // 通知栏标题  昵称
    private String subText; // 我要用来显示群的名称
    private String msgDescribe;
    /**
     * This and the other three boolean flags start as false, so each reads false until its setter
     * runs.
     */
    private boolean isShow;
    private boolean isSound;
    private boolean isVibrate;
    private List<String> notificationIdData;
    private String mUrl;//日历、邮件
    private boolean isDetails;//是否显示详情
    private String mOAEventId;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public ChatTypeEnum getChatTypeEnum() {
        return chatTypeEnum;
    }

    public void setChatTypeEnum(ChatTypeEnum chatTypeEnum) {
        this.chatTypeEnum = chatTypeEnum;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getMsgDescribe() {
        return msgDescribe;
    }

    public void setMsgDescribe(String msgDescribe) {
        this.msgDescribe = msgDescribe;
    }

    /**
     * Returns the same list instance passed to the setter, since setNotificationIdData stores the
     * reference without copying; changes through either reference are seen by both, and for Java
     * serialization the list must be a serializable implementation such as ArrayList.
     */
    public List<String> getNotificationIdData() {
        return notificationIdData;
    }

    public void setNotificationIdData(List<String> notificationIdData) {
        this.notificationIdData = notificationIdData;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isSound() {
        return isSound;
    }

    public void setSound(boolean sound) {
        isSound = sound;
    }

    public boolean isVibrate() {
        return isVibrate;
    }

    public void setVibrate(boolean vibrate) {
        isVibrate = vibrate;
    }

    /**
     * The accessors for mUrl and mOAEventId drop the m prefix, as getUrl and getOAEventId.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isDetails() {
        return isDetails;
    }

    public void setDetails(boolean details) {
        isDetails = details;
    }

    public String getOAEventId() {
        return mOAEventId;
    }

    public void setOAEventId(String OAEventId) {
        mOAEventId = OAEventId;
    }
}

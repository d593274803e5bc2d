/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.beans;

/**
 * One status change to commit: 10 read state, 11 flagged, 12 deleted, 13 moved (the value is the
 * target folder id).
 */
public class StatusObj {

    private long mOperateTime;
    private int mStatusId;
    private String mStatusValue;

    public void setOperateTime(long operateTime) {
        mOperateTime = operateTime;
    }

    public void setStatusId(int statusId) {
        mStatusId = statusId;
    }

    public void setStatusValue(String statusValue) {
        mStatusValue = statusValue;
    }
}

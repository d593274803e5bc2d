/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.response;

/**
 * Answer to committed status changes; status 0 means they were all accepted.
 */
public class CommitMailsStatusResponse extends BaseResponse {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}

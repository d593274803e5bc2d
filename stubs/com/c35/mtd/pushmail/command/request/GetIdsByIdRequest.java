/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.request;

/**
 * Request for the mail ids of a folder next to a given mail id.
 */
public class GetIdsByIdRequest extends BaseRequest {

    /**
     * Which side of the given id to list.
     */
    public enum GetIdsType {
        /** mails older than the given id (the newest ones when no id is given) */
        OLD
    }
}

/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.response;

/**
 * Answer that lists folders.
 */
public class GetFolderListResponse extends BaseResponse {

    /**
     * Which folders to list.
     */
    public enum GetFolderType {
        /** the user's own folders, without the default ones */
        SELFDEFINED
    }
}

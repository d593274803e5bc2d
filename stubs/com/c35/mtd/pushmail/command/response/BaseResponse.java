/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.response;

import com.c35.mtd.pushmail.exception.MessagingException;

/**
 * Base of the server's answers. initFeild takes the answer's message; subclasses read their
 * fields from commandMessage.
 */
public class BaseResponse {

    /** the answer's message, as given to initFeild */
    protected String commandMessage;

    public void initFeild(String message) throws MessagingException {
        commandMessage = message;
    }
}

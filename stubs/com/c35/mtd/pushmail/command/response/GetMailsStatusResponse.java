/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.response;

import com.c35.mtd.pushmail.beans.MailStatusObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer that carries the flags of a folder's mails.
 */
public class GetMailsStatusResponse extends BaseResponse {

    private List<MailStatusObj> mMailStatusObjs = new ArrayList<MailStatusObj>();

    public List<MailStatusObj> getMailStatusObjs() {
        return mMailStatusObjs;
    }
}

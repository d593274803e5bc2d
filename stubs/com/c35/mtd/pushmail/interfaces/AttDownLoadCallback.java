/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.interfaces;

import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.exception.MessagingException;

/**
 * Told about the course of one attachment download.
 */
public interface AttDownLoadCallback {

    void downloadStarted(C35Attachment attachment);

    void updateProgress(C35Attachment attachment, int progress);

    void downloadStoped(C35Attachment attachment);

    void downloadFinished(C35Attachment attachment, Account account);

    void downloadFailed(C35Attachment attachment, MessagingException e);
}

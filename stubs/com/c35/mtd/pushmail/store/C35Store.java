/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.store;

import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.beans.C35Folder;
import com.c35.mtd.pushmail.beans.C35Message;
import com.c35.mtd.pushmail.beans.FolderObj;
import com.c35.mtd.pushmail.command.request.BaseRequest;
import com.c35.mtd.pushmail.command.request.GetIdsByIdRequest;
import com.c35.mtd.pushmail.command.response.BaseResponse;
import com.c35.mtd.pushmail.command.response.CommitMailsStatusResponse;
import com.c35.mtd.pushmail.command.response.GetFolderListResponse;
import com.c35.mtd.pushmail.command.response.GetMailsStatusResponse;
import com.c35.mtd.pushmail.exception.MessagingException;
import com.c35.mtd.pushmail.interfaces.AttDownLoadCallback;
import com.fsck.k9.mail.ProgressCallback;

import java.util.List;

/**
 * The push-mail server's store. There is no such server here: opening a connection and every
 * server operation fail with MessagingException, and nothing is ever held open.
 */
public class C35Store extends Store {

    /** the message every refused operation carries */
    public static final String ERROR_NO_SERVER = "no push-mail server";

    private final String mUri;
    /** the session ticket of the open connection; none is ever issued */
    private String mTicket;

    C35Store(String uri) {
        mUri = uri;
    }

    /**
     * Connects to the store URI and logs in for a session ticket.
     */
    public void openAndGetTicket() throws MessagingException {
        throw refused();
    }

    /**
     * The ticket of the open connection, or null when none is open.
     */
    public String getTiket() {
        return mTicket;
    }

    /**
     * Drops the connection; with none open there is nothing to do.
     */
    public void closeSocket() {
        mTicket = null;
    }

    public List<C35Folder> getFolderList(String ticket, GetFolderListResponse.GetFolderType type)
            throws MessagingException {
        throw refused();
    }

    /**
     * Sends the request as the given command and hands the answer to the response's initFeild.
     */
    public void executeRequest(BaseRequest request, BaseResponse response, String command)
            throws MessagingException {
        throw refused();
    }

    public List<String> getIdsById(String folderId, int count, String mailId,
            GetIdsByIdRequest.GetIdsType type) throws MessagingException {
        throw refused();
    }

    public List<C35Message> getMailListByMailIds(List<String> mailIds, int previewSize)
            throws MessagingException {
        throw refused();
    }

    public GetMailsStatusResponse getMailsStatus(String folderId, List<String> mailIds)
            throws MessagingException {
        throw refused();
    }

    public CommitMailsStatusResponse commitMailsStatus(List<FolderObj> folderObjs)
            throws MessagingException {
        throw refused();
    }

    public void deleteMail(List<String> mailIds, boolean permanently) throws MessagingException {
        throw refused();
    }

    public C35Message getMailById(String mailId, int start, int length, int format, int attachFormat)
            throws MessagingException {
        throw refused();
    }

    /**
     * Downloads the attachment's data into the directory path, telling the callback how it goes.
     */
    public void downloadData(C35Attachment attachment, String path, AttDownLoadCallback callback,
            int port) throws MessagingException {
        MessagingException e = refused();
        if (callback != null) {
            callback.downloadFailed(attachment, e);
        }
        throw e;
    }

    /**
     * The attachment rendered as HTML by the server.
     */
    public String fileViewByHtml(String mailId, String attachmentId, String cid, String charset)
            throws MessagingException {
        throw refused();
    }

    public void sendMail(C35Message message, Account account, ProgressCallback progressCallback)
            throws MessagingException {
        throw refused();
    }

    private MessagingException refused() {
        return new MessagingException(ERROR_NO_SERVER + " for " + mUri);
    }
}

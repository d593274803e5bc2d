/*
 * Download and upload progress states of a chat attachment, four each.
 */
package net.cynefen.ares.chat.model.chatenum;

public enum ChatAttachmentStateEnum {

    NO_DOWNLOAD, DOWNLOADING, DOWNLOAD_SUCCESSED, DOWNLOAD_FAILED,
    NO_UPLOAD, UPLOADING, UPLOAD_SUCCESSED, UPLOAD_FAILED

}

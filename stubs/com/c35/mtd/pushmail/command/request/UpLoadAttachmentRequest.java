/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.request;

/**
 * Request that uploads an attachment of a mail to be sent.
 */
public class UpLoadAttachmentRequest extends BaseRequest {

    /**
     * How the attachment's data reaches the server.
     */
    public enum AttachmentType {
        /** taken on the server from an attachment of an existing mail */
        RELAY_ATT(1);

        private final int mType;

        AttachmentType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}

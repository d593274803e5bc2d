/*
 * Signals to MailChatException callers that the storage for a database or its attachments is
 * unusable, and optionally carries the cause.
 */
package net.cynefen.ares.framework.db;

import net.cynefen.ares.framework.MailChatException;

/**
 * Thrown when the storage that holds an account's database or attachments cannot be used, for
 * example when external storage is not mounted or the database file cannot be opened.
 */
public class UnavailableStorageException extends MailChatException {

    public UnavailableStorageException(String message) {
        super(message);
    }

    public UnavailableStorageException(String message, Throwable throwable) {
        super(message, throwable);
    }
}

package net.cynefen.ares.framework;

public class MailChatException extends Exception {

    /**
     * False unless a constructor says otherwise, so failures are treated as retryable by default.
     */
    private boolean permanentFailure = false;

    public MailChatException(String message) {
        super(message);
    }

    public MailChatException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public MailChatException(String message, boolean permanentFailure) {
        super(message);
        this.permanentFailure = permanentFailure;
    }

    public MailChatException(String message, boolean permanentFailure, Throwable throwable) {
        super(message, throwable);
        this.permanentFailure = permanentFailure;
    }

    /**
     * @return {@code true} if the action that caused the exception will always fail.<br>
     * {@code false}, if the action might succeed if retried later.
     */
    public boolean isPermanentFailure() {
        return permanentFailure;
    }
}

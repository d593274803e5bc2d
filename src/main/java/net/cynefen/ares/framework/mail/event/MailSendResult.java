package net.cynefen.ares.framework.mail.event;

import java.util.List;

/**
 * EventBus event posted when sending a mail ends.
 */
public class MailSendResult {

    public enum Result {
        Success, Fail
    }

    /**
     * Recipients' addresses.
     */
    public List<String> mTo;

    /**
     * Id of the mail replied to or forwarded, 0 if none.
     */
    public long mQuotedMailId;

    public Result mResult;
}

/*
 * Declares one action that forwards a mail attachment, given the context plus the account, folder
 * and message that hold it.
 */
package net.cynefen.ares.mail;

import android.content.Context;

import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;

public interface BridgeInterface {
    void actionForwardAttachment( Context context, MailAccount mailAccount, MailFolder mailFolder, Mail mail, MailAttachment attachment );
}

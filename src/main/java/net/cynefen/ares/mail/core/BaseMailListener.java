/*
 * A MailListener in which every callback does nothing. A subclass overrides only the events it
 * cares about, such as onUpdate, and inherits empty bodies for the rest.
 */
package net.cynefen.ares.mail.core;

import java.util.List;

import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

public class BaseMailListener implements MailListener {

    @Override
    public void onSwitch(MailAccount account, MailFolder folder) {
        // nothing
    }

    @Override
    public void onUpdate(MailAccount account, MailFolder folder, List<Mail> mailList)
    {
        // nothing
    }

    @Override
    public void onMove(MailAccount srcAccount, MailFolder srcFolder,
                       List<Mail> mailList, MailFolder dstFolder) {
        // nothing
    }

    @Override
    public void onDelete(MailAccount account, MailFolder folder, List<Mail> mailList)
    {
        // nothing
    }

    /**
     * Both onDelete overloads are no-ops. Override this one-argument form to react to a removed
     * account, and the three-argument form to react to removed mails.
     */
    @Override
    public void onDelete(MailAccount account) {
        // nothing
    }

}

/*
 * Holds one static MailAttachmentForwardArg so that a mail attachment's account, folder, mail and
 * attachment can be handed to another screen without serializing them. setForwardArg replaces any
 * earlier value, and after clearForwardArg, getForwardArg returns null.
 */
package net.cynefen;

import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;

public class MailAttachmentForwardHelper {


    private static MailAttachmentForwardArg forwardArg;

    public static void setForwardArg(MailAttachmentForwardArg mailAttachmentForwardArg){
        forwardArg = mailAttachmentForwardArg;
    }

    public static MailAttachmentForwardArg getForwardArg(){
        return forwardArg;
    }

    public static void clearForwardArg(){
        forwardArg = null;
    }


    public  static class MailAttachmentForwardArg {
        public MailAccount mailAccount;
        public MailFolder mailFolder;
        public Mail mail;
        public MailAttachment mailAttachment;
    }

}

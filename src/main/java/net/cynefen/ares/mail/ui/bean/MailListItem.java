package net.cynefen.ares.mail.ui.bean;

import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.mail.model.Mail;

public class MailListItem {
    public Mail mMail;
    public BaseContact mFirstRecipient;
    public BaseContact mFromContact;
    public String mRecipientInfos;
}

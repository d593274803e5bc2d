/*
 * Turns e-mail addresses into BaseContact arrays and hands them to the recipient view controller
 * for the To, Cc, Bcc or notify field. Single-address overloads drop blank input and wrap the
 * address in a one-element array. Most array overloads first look up an existing contact under the
 * default account's email and build a temporary contact only when none is found; addToRecipient
 * with a nickname array always builds temporary contacts. Overloads without nickname arrays tag
 * contacts ADD_USER_FROM_SEARCH, and those with one tag them ADD_USER_FROM_CONTACT. The
 * constructor registers this presenter with the controller, so the two reference each other.
 */
package net.cynefen.ares.mail.ui.activity.compose;

import android.content.Context;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;

import org.apache.commons.lang3.StringUtils;

public class RecipientPrensenter {

    private MailComposeActivity.MailComposeRecipientViewController mailComposeRecipientViewController;
    private Context mContext;
    private BaseContactManager baseContactManager;

    public RecipientPrensenter(MailComposeActivity.MailComposeRecipientViewController mailComposeRecipientViewController, Context context) {
        this.mailComposeRecipientViewController = mailComposeRecipientViewController;
        // The controller must be non-null, because it is called before any field is set.
        this.mailComposeRecipientViewController.setRecipientPrensenter(this);
        baseContactManager = BaseContactManager.getInstance();
        mContext = context;
    }


    /**
     * Null, empty and whitespace-only addresses are ignored.
     */
    public void addNotifyRecipient(String address) {

        if (StringUtils.isBlank(address)) {
            return;
        }

        addNotifyRecipient(new String[] {address});
    }

    /**
     * Passes the raw strings through with no contact lookup and no blank check on the elements.
     */
    public void addNotifyRecipient(String[] addresses) {
        mailComposeRecipientViewController.addNotifyRecipient(addresses);
    }


    public void addToRecipient(String address, String nickName) {
        if (StringUtils.isBlank(address)) {
            return;
        }

        addToRecipient(new String[] {address}, nickName);
    }

    /**
     * The single nickname applies to every address without an existing contact. The default
     * account is fetched on each pass, so one must exist.
     */
    public void addToRecipient(String[] addresses, String nickName) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {
            BaseContact baseContact = baseContactManager.getContact(addresses[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(addresses[i],nickName);
            }
            contacts[i] = baseContact;
        }

        mailComposeRecipientViewController.addToRecipient(contacts, MailComposeActivity.ADD_USER_FROM_SEARCH);
    }

    /**
     * Never looks up existing contacts. When nickNames is non-null it needs at least as many
     * entries as addresses.
     */
    public void addToRecipient(String[] addresses, String[] nickNames) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {

            if(nickNames!=null){
                contacts[i] = baseContactManager.buildTempContact(addresses[i],nickNames[i]);
            }else {
                //没有昵称的话，就给个默认昵称
                contacts[i] = baseContactManager.buildTempContact(addresses[i],addresses[i].split("@")[0]);
            }
        }

        mailComposeRecipientViewController.addToRecipient(contacts, MailComposeActivity.ADD_USER_FROM_CONTACT);
    }







    public void addCcRecipient(String address) {
        if (StringUtils.isBlank(address)) {
            return;
        }
        addCcRecipient(new String[] {address});
    }

    /**
     * Unknown addresses get a temporary contact built from the address alone, with no nickname.
     */
    public void addCcRecipient(String[] addresses) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {
            BaseContact baseContact = baseContactManager.getContact(addresses[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(addresses[i]);
            }
            contacts[i] = baseContact;
        }

        mailComposeRecipientViewController.addCcRecipient(contacts, MailComposeActivity.ADD_USER_FROM_SEARCH);
    }

    /**
     * nickNames is read only for addresses with no existing contact, but it must then have an
     * entry at that index.
     */
    public void addCcRecipient(String[] addresses, String[] nickNames) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {
            BaseContact baseContact = baseContactManager.getContact(addresses[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(addresses[i], nickNames[i]);
            }
            contacts[i] = baseContact;
        }

        mailComposeRecipientViewController.addCcRecipient(contacts, MailComposeActivity.ADD_USER_FROM_CONTACT);
    }





    public void addBccRecipient(String address) {
        if (StringUtils.isBlank(address)) {
            return;
        }
        addBccRecipient(new String[] {address});
    }

    /**
     * Same lookup and fallback as addCcRecipient, sent to the Bcc field.
     */
    public void addBccRecipient(String[] addresses) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {
            BaseContact baseContact = baseContactManager.getContact(addresses[i],  AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(addresses[i]);
            }
            contacts[i] = baseContact;
        }

        mailComposeRecipientViewController.addBccRecipient(contacts, MailComposeActivity.ADD_USER_FROM_SEARCH);
    }

    /**
     * Same as the nickname variant for Cc, sent to the Bcc field with the contact tag.
     */
    public void addBccRecipient(String[] addresses, String[] nickNames) {
        BaseContact[] contacts = new BaseContact[addresses.length];

        for (int i=0; i<contacts.length; ++i) {
            BaseContact baseContact = baseContactManager.getContact(addresses[i],  AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(addresses[i], nickNames[i]);
            }
            contacts[i] = baseContact;
        }

        mailComposeRecipientViewController.addBccRecipient(contacts, MailComposeActivity.ADD_USER_FROM_CONTACT);
    }








}

/*
 * Turns mail model objects into list-view items with resolved contacts, and flattens folder trees.
 * Both mail conversions follow one pattern: gather the sender, first To and all To addresses,
 * fetch contacts for them in one manager call scoped to the current account's email, index them by
 * email, then fill each item's sender, first recipient and recipient text from that map, building
 * temporary contacts for misses. Folder flattening writes into a static list shared across the
 * recursion, which is why getExpandedFolders is synchronized.
 */
package net.cynefen.ares.mail.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.bean.MailListItem;

import org.apache.commons.lang3.StringUtils;

public class MailHelper {

	/**
	 * Both singletons are fetched when the class first loads, so the application instance must
	 * already exist then.
	 */
	private static BaseContactManager sContactManager = BaseContactManager
			.getInstance();
	private static MailManager sMailManager = MailManager
			.getInstance(MailChatApplication.getInstance());

	/**
	 * Replaced with a new list on each getExpandedFolders call, so a list already returned is not
	 * changed by later calls.
	 */
	private static List<MailFolder> expandedFolders;

	public static synchronized List<MailFolder> getExpandedFolders(List<MailFolder> folders) {
		expandedFolders = new ArrayList<MailFolder>();
		doExpandFolder(folders);
		return expandedFolders;
	}

	/**
	 * Depth-first pre-order: each folder comes before its children, e.g. A with child B with child
	 * C, then D, gives A, B, C, D.
	 */
	private static void doExpandFolder(List<MailFolder> folders) {
		for (MailFolder folder : folders) {
			expandedFolders.add(folder);
			List<MailFolder> children = folder.getChildren();
			if (children != null && children.size() > 0) {
				doExpandFolder(children);
			}
		}
	}

	/**
	 * Addresses are copied as they are, without the domain rewrite applied elsewhere.
	 */
	public static List<String> addressToEmails(List<MailAddress> addresses) {
		List<String> emails = new ArrayList<String>();
		if (addresses == null) {
			return emails;
		}
		for (MailAddress address : addresses) {
			emails.add(address.getAddress());
		}
		return emails;
	}

	public static List<MailListItem> mailsToListItems(List<Mail> mails) {
		// Removes null entries from the caller's list itself, before the empty check.
		removeNullItem(mails);
		List<MailListItem> items = new ArrayList<MailListItem>();
		if (mails == null || mails.size() <= 0) { // mails==null,返回空列表
			return items;
		}

		List<String> emails = new ArrayList<String>();
		for (Mail m : mails) {
			// Emails can repeat, e.g. the first To address is added twice; the batch lookup
			// receives them as they are.
			emails.addAll(getFromContactMails(m));
			emails.addAll(getFirstRecipientMail(m));
			emails.addAll(getRecipientMails(m));
		}

		List<BaseContact> contacts = sContactManager
				.getContacts(emails, sMailManager.getCurrentAccount()
						.getEmail());
		HashMap<String, BaseContact> cmap = new HashMap<String, BaseContact>();
		for (BaseContact contact : contacts) {
			// A later contact with the same email replaces an earlier one in the map.
			cmap.put(contact.getEmail(), contact);
		}

		for (Mail mail : mails) {
			MailListItem mli = new MailListItem();
			mli.mMail = mail;
			mli.mFromContact = getFromContact(mail, cmap);
			mli.mFirstRecipient = getFirstRecipient(mail, cmap);
			mli.mRecipientInfos = getDisplayRecipientInfos(mail, cmap);
			items.add(mli);
		}
		return items;
	}

	/** 移除空的邮件元素 **/
	private static void removeNullItem(List<Mail> mails) {
		if (mails != null && mails.size() > 0) {
			for (int i = 0; i < mails.size(); i++) {
				// Decrementing i keeps the index on the element that shifted into the removed
				// slot, so [a, null, null, b] loses both nulls.
				if (mails.get(i) == null) {
					mails.remove(i);
					i--;
				}
			}
		}
	}

	public static MailListItem mailToListItem(Mail mail) {
		// Unlike mailsToListItems, which returns an empty list, a null mail gives a null item.
		if (mail == null) { // mail==null,返回空
			return null;
		}

		MailListItem mli = new MailListItem();
		mli.mMail = mail;

		List<String> emails = new ArrayList<String>();
		emails.addAll(getFromContactMails(mail));
		emails.addAll(getFirstRecipientMail(mail));
		emails.addAll(getRecipientMails(mail));

		List<BaseContact> contacts = sContactManager
				.getContacts(emails, sMailManager.getCurrentAccount()
						.getEmail());
		HashMap<String, BaseContact> cmap = new HashMap<String, BaseContact>();
		for (BaseContact contact : contacts) {
			cmap.put(contact.getEmail(), contact);
		}

		mli.mFromContact = getFromContact(mail, cmap);
		mli.mFirstRecipient = getFirstRecipient(mail, cmap);
		mli.mRecipientInfos = getDisplayRecipientInfos(mail, cmap);
		return mli;
	}

	private static String getDisplayRecipientInfos(Mail mail,
			HashMap<String, BaseContact> cmap) {
		StringBuilder recipientStr = new StringBuilder();
		List<MailAddress> addresses = mail.getTo();
		if (addresses != null && addresses.size() > 0) {
			for (MailAddress ma : addresses) {
				// The map is searched with the rewritten address, but a temp contact is built from
				// the raw one.
				BaseContact contact = cmap.get(filterEmailString(ma
						.getAddress()));

				if (contact == null) {
					contact = sContactManager.buildTempContact(ma.getAddress());
				}

				// Names are joined with '、', e.g. A then B gives A、B.
				if (recipientStr.length() == 0) {
					recipientStr.append(contact.getDisplayName());
					continue;
				}

				recipientStr.append("、" + contact.getDisplayName());
			}
		}

		// No To addresses, or only blank names, yield the localized no-recipient text.
		if (StringUtils.isBlank(recipientStr.toString())) {
			return MailChatApplication.getInstance().getString(
					R.string.mc_error_mail_without_recipient);
		}

		return recipientStr.toString();
	}

	/** 获取第一个接收人 **/
	private static BaseContact getFirstRecipient(Mail mail,
			HashMap<String, BaseContact> cmap) {
		List<MailAddress> addresses = mail.getTo();
		if (addresses != null && addresses.size() > 0) {
			// The loop returns on its first pass, so only the first To address is used; null when
			// there is none.
			for (MailAddress ma : addresses) {
				BaseContact contact = cmap.get(filterEmailString(ma
						.getAddress()));

				if (contact == null) {
					contact = sContactManager.buildTempContact(ma.getAddress());
				}

				return contact;
			}
		}
		return null;
	}

	/** 过滤因电邮系统造成的不一致的邮件地址字符串 **/
	private static String filterEmailString(String str) {
		if (StringUtils.isBlank(str)) {
			return str;
		}
		// Rewrites one domain suffix to the other so both forms of an address hit the same map
		// key.
		return str.replaceAll("@legacy-domain.example", "@mail-domain.example");
	}

	private static List<String> getFromContactMails(Mail mail) {
		List<String> emails = new ArrayList<String>();
		if (mail == null) {
			return emails;
		}

		List<MailAddress> addresses = mail.getFrom();
		// Only the first From address is used.
		MailAddress address = (addresses != null && addresses.size() > 0) ? addresses
				.get(0) : null;
		if (address != null) {
			emails.add(address.getAddress());
		}

		return emails;
	}

	private static BaseContact getFromContact(Mail mail,
			HashMap<String, BaseContact> cmap) {
		BaseContact contact = null;

		List<MailAddress> addresses = mail.getFrom();
		MailAddress address = (addresses != null && addresses.size() > 0) ? addresses
				.get(0) : null;
		// Leaves the contact null when the mail has no From address.
		if (address != null) {
			contact = cmap.get(filterEmailString(address.getAddress()));
			if (contact == null) {
				contact = sContactManager.buildTempContact(address.getAddress());
			}
		}

		return contact;
	}

	private static List<String> getRecipientMails(Mail mail) {
		List<String> emails = new ArrayList<String>();
		List<MailAddress> addresses = mail.getTo();
		if (addresses != null && addresses.size() > 0) {
			for (MailAddress address : addresses) {
				emails.add(address.getAddress());
			}
		}
		return emails;
	}

	/** 获取第一个接收人的邮件地址 **/
	private static List<String> getFirstRecipientMail(Mail mail) {
		List<String> emails = new ArrayList<>();
		List<MailAddress> addresses = mail.getTo();
		if (addresses != null && addresses.size() > 0) {
			// Returns after the first address, giving a list of at most one.
			for (MailAddress address : addresses) {
				emails.add(address.getAddress());
				return emails;
			}
		}
		return emails;
	}

}

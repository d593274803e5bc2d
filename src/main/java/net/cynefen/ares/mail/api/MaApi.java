/*
 * Adapts the app's mail model (accounts, folders, mails, attachments, addresses) to the C35
 * push-mail library. It covers validating and removing accounts, listing folders, reading unread
 * counts, listing ids, fetching headers, detail and flags, changing flags, moving, deleting,
 * downloading or previewing attachments, and sending. One shared instance keeps a concurrent map
 * of stores keyed by account email. Each remote operation first resolves a saved Account through
 * getMaAccount, which may create, validate and persist one. It then gets an opened, ticketed store
 * from getMaStore, makes its request, and closes the socket afterwards. Results are written back
 * into the passed model objects, mainly through updateMail and updateMailStatus. Every public
 * method except getDefaultFolderList is synchronized, so requests through one instance run one at
 * a time.
 */
package net.cynefen.ares.mail.api;

import android.content.Context;
import android.util.Log;

import com.c35.mtd.pushmail.EmailApplication;
import com.c35.mtd.pushmail.GlobalVariable;
import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.beans.C35Folder;
import com.c35.mtd.pushmail.beans.C35Message;
import com.c35.mtd.pushmail.beans.FolderObj;
import com.c35.mtd.pushmail.beans.MailObj;
import com.c35.mtd.pushmail.beans.MailStatusObj;
import com.c35.mtd.pushmail.beans.StatusObj;
import com.c35.mtd.pushmail.command.request.BaseRequest;
import com.c35.mtd.pushmail.command.request.GetIdsByIdRequest;
import com.c35.mtd.pushmail.command.request.UpLoadAttachmentRequest;
import com.c35.mtd.pushmail.command.response.BaseResponse;
import com.c35.mtd.pushmail.command.response.GetFolderListResponse;
import com.c35.mtd.pushmail.exception.MessagingException;
import com.c35.mtd.pushmail.interfaces.AttDownLoadCallback;
import com.c35.mtd.pushmail.logic.AccountUtil;
import com.c35.mtd.pushmail.logic.C35AccountManager;
import com.c35.mtd.pushmail.store.C35Store;
import com.c35.mtd.pushmail.store.Store;
import com.c35.mtd.pushmail.util.MailUtil;
import com.fsck.k9.mail.ProgressCallback;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailAttachmentBean;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailFolderBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the MA api.
 */
public class MaApi {

	/**
	 * tag.
	 */
	public static final String TAG = MaApi.class.getSimpleName();
	/**
	 * message of illegal parameter.
	 */
	private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
	/**
	 * message of invoke failed.
	 */
	private static final String ERROR_INVOKE_FAILED = "invoke failed";

	/**
	 * date format.
	 */
	private static DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * instance.
	 */
	private static MaApi sInstance;

	/**
	 * get api.
	 * 
	 * @param context
	 * @return api
	 */
	public synchronized static MaApi getInstance(Context context) {
		// Lazily creates the single instance. Only the first caller's context is kept, and later
		// contexts are ignored. The class-level synchronization stops two threads from building
		// two instances.
		if (null == sInstance) {
			sInstance = new MaApi(context);
		}
		return sInstance;
	}

	/**
	 * private constructor.
	 * 
	 * @param context
	 */
	private MaApi(Context context) {
		mContext = context;
		// Initializes the library with the context before the account manager is obtained and any
		// store is used.
		EmailApplication.init(mContext);
		mMaAccountManager = C35AccountManager.getInstance();
		// Stores are cached per account email. Every path that deletes or replaces an account
		// removes its entry and closes that store.
		mMaStores = new ConcurrentHashMap<String, C35Store>();
	}

	/**
	 * validate the mail account, throw exception if account isn't exist or
	 * can't log in.
	 * 
	 * @param mailAccount
	 * @throws MessagingException
	 */
	public synchronized void validateAccount(MailAccount mailAccount) throws MessagingException {
		// A null account fails at once, before any saved account is touched.
		if (null == mailAccount) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}

		// Any saved account for the same address is removed before validating, whatever its
		// password. Its cached store is dropped and its socket and store closed, so a later call
		// cannot reuse a connection built with old credentials.
		Account maAccount = findSavedMaAccount(mailAccount);
		if (maAccount != null) {
			C35Store c35Store = mMaStores.remove(maAccount.getEmail());
			if (c35Store != null) {
				c35Store.closeSocket();
				c35Store.close();
			}
			maAccount.delete(mMaAccountManager);
		}
		try {
			// Builds a fresh account from the supplied credentials. Validation then fills in
			// remote details, including the domain type checked next.
			Account newAccount = createMaAccount(mailAccount.getEmail(), mailAccount.getPassword());
			validateMaAccount(newAccount);
			// Only 35 account can be accepted.
			if (!newAccount.getDomainType().equals("2") &&
					!newAccount.getDomainType().equals("3")) {
				// A domain type other than "2" or "3" is rejected. The new account is deleted and
				// a localized error is thrown, which reaches the catch below like any other
				// failure.
				newAccount.delete(mMaAccountManager);
				throw new MessagingException(mContext.getString(R.string.mc_error_not_35_account));
			}
			saveMaAccount(newAccount);
		} catch (Throwable t) {
			// restore the previous account
			if (maAccount != null) {
				// On any failure, including the domain rejection, the previously saved account is
				// written back so the device keeps it. The original throwable is then rethrown;
				// Java's precise rethrow allows this because the try block throws only
				// MessagingException or unchecked types.
				saveMaAccount(maAccount);
			}
			throw t;
		}
	}

	/**
	 * delete the mail account on device.
	 * 
	 * @param mailAccount
	 * @throws MessagingException
	 */
	public synchronized void deleteMaAccount(MailAccount mailAccount)
			throws MessagingException {
		// Looks for a saved account whose display email, or stored email when there is no display
		// email, equals the converted address. Only the first match is removed.
		List<Account> al = mMaAccountManager.getAccountsFromSP();
		if (null != al && al.size() > 0) {
			for (Account a : al) {
				String saveEmail = a.getmEmailShow() == null ?
						a.getEmail() : a.getmEmailShow();
				if (saveEmail != null
						&& saveEmail.equals(MailUtil.convert35CNToChinaChannel(mailAccount.getEmail()))) {
					// The store map is keyed by the stored email, not the display email, so the
					// lookup uses getEmail.
					C35Store c35Store = mMaStores.remove(a.getEmail());
					if (c35Store != null) {
						c35Store.closeSocket();
						c35Store.close();
					}
					a.delete(mMaAccountManager);
					return;
				}
			}
		}
		// Reached when nothing matches, including when no accounts are saved at all.
		throw new MessagingException("未找到对应MA帐号");
	}

	/**
	 * get top folders of mail account, with self-defined folders linked to
	 * their parents.
	 * 
	 * @param mailAccount
	 * @return
	 * @throws MessagingException
	 */
	public synchronized List<MailFolder> getFolders(MailAccount mailAccount)
			throws MessagingException {
		if (null == mailAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// getMaAccount may create, validate and persist an account if none is saved for this
		// address and password.
		Account maAccount = getMaAccount(mailAccount);
		if (null == maAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		C35Store c35Store = getMaStore(maAccount);
		// Only self-defined folders are requested from the server. The standard folders are built
		// locally by getDefaultFolderList.
		List<C35Folder> maFolderList = c35Store.getFolderList(c35Store.getTiket(),
				GetFolderListResponse.GetFolderType.SELFDEFINED);
		// The socket is closed right after the single remote call. Everything after this point is
		// local list work.
		c35Store.closeSocket();

		// The default folders come first in the list, so self-defined folders can name them as
		// parents when links are resolved below.
		List<MailFolder> folderList = getDefaultFolderList(mailAccount);
		// add self-defined folder.
		for (C35Folder f : maFolderList) {
			// Self-defined folders get local id 0L, NORMAL type and a null third argument. Default
			// folders instead take their id from the type value and their third argument from the
			// account.
			folderList.add(new MailFolderBean(0L, MailFolder.Type.NORMAL, null, f));
		}

		// set parent folder relationship.
		for (MailFolder folder : folderList) {
			// A parent id of "0" marks a top-level folder. Any other parent id is looked up among
			// all folders by MA id. For example, a folder with parent ".Draft" becomes a child of
			// the draft folder. An unknown parent leaves the folder parentless, so it appears at
			// top level.
			String parentMaFolderId = folder.getMaFolder().getParentId();
			if (!"0".equals(parentMaFolderId)) {
				MailFolder parentFolder = getMailFolderByMaFolderId(folderList,
						parentMaFolderId);
				if (null != parentFolder) {
					parentFolder.addChild(folder);
					folder.setParent(parentFolder);
				}
			}
		}

		// get top folders.
		List<MailFolder> topFolderList = new ArrayList<MailFolder>();
		// Only parentless folders are returned. Nested folders are reachable through the children
		// added above.
		for (MailFolder folder : folderList) {
			if (null == folder.getParent()) {
				topFolderList.add(folder);
			}
		}
		return topFolderList;
	}

	/**
	 * get folders status. the unread count of each folder with a MA id is set.
	 * 
	 * @param mailAccount
	 * @param mailFolders
	 * @throws MessagingException
	 */
	public synchronized void getFoldersStatus(MailAccount mailAccount, List<MailFolder> mailFolders)
			throws MessagingException {
		if (null == mailAccount || null == mailFolders || mailFolders.size() < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// The account may be created here as a side effect. Its null check happens only after the
		// store lookup below.
		final Account maAccount = getMaAccount(mailAccount);

		final List<String> maFolderIds = new ArrayList<String>();
		// Folders carrying DEFAULT_MA_ID are skipped. The remaining ids keep the order of
		// mailFolders, and that order defines the positions read from the response.
		for (MailFolder f : mailFolders) {
			if (f.getMaId() != MailFolder.DEFAULT_MA_ID) {
				maFolderIds.add(f.getMaId());
			}
		}

		C35Store c35Store = getMaStore(maAccount);
		if (null == maAccount || maFolderIds.size() < 0 || null == c35Store)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		try {
			// The server's "mailCounts" array is read by position, so entry i is taken as the
			// unread count of maFolderIds.get(i).
			final int[] unReadCount = new int[maFolderIds.size()];
			// An anonymous request that carries the folder id list through getFolderIds.
			BaseRequest quest = new BaseRequest() {
				private List<String> mFolderIds = maFolderIds;

				public List<String> getFolderIds() {
					return mFolderIds;
				}
			};

			// Sent as the "getMailsCount" command. The response's initFeild calls super first so
			// that commandMessage is populated before it is parsed. A JSON error is logged and
			// turned into an invoke-failed exception.
			c35Store.executeRequest(quest, new BaseResponse() {
				@Override
				public void initFeild(String message) throws MessagingException {
					super.initFeild(message);
					try {
						JSONObject jOB = new JSONObject(commandMessage);
						JSONArray jArray = jOB.getJSONArray("mailCounts");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json = jArray.getJSONObject(i);
							unReadCount[i] = json.getInt("unreadCount");

						}
					} catch (JSONException e) {
						Log.e(TAG, "getFoldersStatus() failed", e);
						throw new MessagingException(ERROR_INVOKE_FAILED);
					}
				}
			}, "getMailsCount");

			// Copies each count to every folder with the matching MA id. For example, ids
			// ["inbox", ".Sent"] with counts [3, 0] set inbox folders to 3 and sent folders to 0.
			// A folder listed twice gets the same count.
			for(int i = 0;i<unReadCount.length;i++) {
				for (MailFolder f : mailFolders) {
					if (maFolderIds.get(i).equals(f.getMaId())) {
						f.setUnreadCount(unReadCount[i]);
					}
				}
			}
		} finally {
			// The socket is closed on success and on any exception from the request or the
			// parsing.
			c35Store.closeSocket();
		}
	}

	/**
	 * get mails' id.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 *            this folder must hit the db.
	 * @param count
	 * @return
	 * @throws MessagingException
	 */
	public synchronized List<Mail> getMailsId(MailAccount mailAccount, MailFolder mailFolder,
			int count) throws MessagingException {
		if (null == mailAccount || null == mailFolder || count < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String maFolderId = mailFolder.getMaId();
		C35Store c35Store = getMaStore(maAccount);
		if (null == maAccount || null == maFolderId || maFolderId.length() == 0
				|| null == c35Store)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// The local database id of the folder is copied into each new bean, tying the returned
		// mails to that folder.
		long folderId = mailFolder.getId();
		List<Mail> mails = new ArrayList<Mail>();
		try {
			// Asks for up to count ids in the folder, with no starting id and the OLD direction.
			List<String> maIds = c35Store.getIdsById(maFolderId, count, null,
					GetIdsByIdRequest.GetIdsType.OLD);
			for (String maId : maIds) {
				// Each id becomes a placeholder bean with -1 local ids, default subject, preview,
				// bodies, extra and exception, null address lists and 0L. getMails fills in the
				// real content later.
				mails.add(new MailBean(-1L, folderId, -1L, maId,
						null, Mail.DEFAULT_SUBJECT, Mail.DEFAULT_PREVIEW,
						Mail.DEFAULT_PLAIN, Mail.DEFAULT_HTML, null, null, null, null,
						-1L, Mail.DEFAULT_EXTRA, Mail.DEFAULT_EXCEPTION,
						0L));
			}
		} finally {
			c35Store.closeSocket();
		}
		return mails;
	}

	/**
	 * get mails. each mail is updated by its MA message.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mails
	 * @throws MessagingException
	 */
	public synchronized void getMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails)
			throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mails || mails.size() < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String maFolderId = mailFolder.getMaId();
		C35Store c35Store = getMaStore(maAccount);
		if (null == maAccount || null == maFolderId || maFolderId.length() == 0
				|| null == c35Store)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// The id list follows the order of mails, but results are matched back by id, not by
		// position.
		List<String> maIds = new ArrayList<String>();
		for (Mail mail : mails) {
			maIds.add(mail.getMaId());
		}

		try {
			// The preview length requested comes from the account settings.
			List<C35Message> c35Messages = c35Store.getMailListByMailIds(maIds,
					mailAccount.getPreviewSize());
			// A null result or a size mismatch fails the whole batch before any mail is updated.
			if (null == c35Messages || c35Messages.size() != mails.size())
				throw new MessagingException(ERROR_INVOKE_FAILED);
			for (C35Message c35Message : c35Messages) {
				// Each returned message is matched to its mail by MA id. updateMail then
				// overwrites that mail's content, addresses, attachments and flags.
				Mail mail = getMailFromMails(mails, c35Message.getMailId());
				updateMail(mail, c35Message);
			}
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * get mails' flag value. the mails' unread/flagged/answered/read-count will
	 * be set.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mails
	 * @throws MessagingException
	 */
	public synchronized void getMailsFlag(MailAccount mailAccount, MailFolder mailFolder,
			List<Mail> mails) throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mails || mails.size() < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String maFolderId = mailFolder.getMaId();
		C35Store c35Store = getMaStore(maAccount);
		if (null == maAccount || null == maFolderId || maFolderId.length() == 0
				|| null == c35Store)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		List<String> maIds = new ArrayList<String>();
		for (Mail mail : mails) {
			maIds.add(mail.getMaId());
		}

		try {
			// Asks for the status of the given ids within this folder only.
			List<MailStatusObj> mailStatusObjs = c35Store.getMailsStatus(maFolderId, maIds)
					.getMailStatusObjs();
			for (MailStatusObj mso : mailStatusObjs) {
				// Each status is matched to its mail by MA id. updateMailStatus marks the mail
				// changed only when one of its flags actually differs.
				Mail mail = getMailFromMails(mails, mso.getMailId());
				updateMailStatus(mail, mso);
			}
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * set mails' flag value. just set deleted/unread/flagged value. error will
	 * be thrown if the server doesn't accept the change.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mails
	 * @param flag
	 * @param value
	 * @throws MessagingException
	 */
	public synchronized void setMailsFlag(MailAccount mailAccount, MailFolder mailFolder,
			List<Mail> mails, Mail.Flag flag, boolean value) throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mails || mails.size() < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// Only DELETED, UNREAD and FLAGGED are accepted, so the default branch of the switch below
		// never runs for a valid flag.
		if (flag != Mail.Flag.DELETED && flag != Mail.Flag.UNREAD && flag != Mail.Flag.FLAGGED)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String folderId = mailFolder.getMaId();
		if (null == maAccount || null == folderId || folderId.length() == 0)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		StatusObj status = new StatusObj();
		// The operation time is the current wall-clock time in milliseconds.
		status.setOperateTime(System.currentTimeMillis());
		switch (flag) {
			case DELETED :
				// DELETED is sent as status id 12, with "1" for true and "0" for false.
				status.setStatusId(12);
				if (value) {
					status.setStatusValue("1");
				} else {
					status.setStatusValue("0");
				}
				break;
			case UNREAD :
				// the server stores the read state
				status.setStatusId(10);
				// The value is inverted: asking for unread (true) sends "0", and asking for read
				// (false) sends "1".
				if (value) {
					status.setStatusValue("0");
				} else {
					status.setStatusValue("1");
				}
				break;
			case FLAGGED :
				// FLAGGED is sent as status id 11, with "1" for true and "0" for false.
				status.setStatusId(11);
				if (value) {
					status.setStatusValue("1");
				} else {
					status.setStatusValue("0");
				}
				break;
			default :
				return;
		}

		// The single status object is shared by every MailObj, so all mails receive the same
		// change.
		List<StatusObj> statuss = new ArrayList<StatusObj>();
		statuss.add(status);
		List<MailObj> mailObjs = new ArrayList<MailObj>();
		for (Mail mail : mails) {
			MailObj mailObj = new MailObj();
			mailObj.setMailId(mail.getMaId());
			mailObj.setStatusObjs(statuss);
			mailObjs.add(mailObj);
		}
		// All mails are wrapped in one FolderObj tagged with this folder's MA id.
		FolderObj folderObj = new FolderObj();
		folderObj.setFolderId(folderId);
		folderObj.setMailObjs(mailObjs);

		List<FolderObj> folderObjs = new ArrayList<FolderObj>();
		folderObjs.add(folderObj);

		// The store is opened only after the payload is built, so bad input fails without touching
		// the network.
		C35Store c35Store = getMaStore(maAccount);

		try {
			// Any non-zero status in the commit result means the server refused the change, and it
			// is reported as invoke failed.
			if (c35Store.commitMailsStatus(folderObjs).getStatus() != 0)
				throw new MessagingException(ERROR_INVOKE_FAILED);
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * move mails to target folder. error will be thrown when mails can't move
	 * successfully from source folder to target folder .
	 * 
	 * @param mailAccount
	 * @param fromFolder
	 * @param mails
	 * @param toFolder
	 * @throws MessagingException
	 */
	public synchronized void moveMails(MailAccount mailAccount, MailFolder fromFolder,
			List<Mail> mails, MailFolder toFolder) throws MessagingException {
		if (null == mailAccount || null == fromFolder || null == mails || mails.size() < 1
				|| null == toFolder)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String fromFolderId = fromFolder.getMaId();
		String toFolderId = toFolder.getMaId();
		if (null == maAccount || null == fromFolderId || fromFolderId.length() == 0
				|| null == toFolderId || toFolderId.length() == 0) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
		// A move is sent as a status change with id 13, whose value is the target folder's MA id.
		StatusObj status = new StatusObj();
		status.setOperateTime(System.currentTimeMillis());
		status.setStatusId(13);
		status.setStatusValue(toFolderId);
		List<StatusObj> statuss = new ArrayList<StatusObj>();
		statuss.add(status);

		List<MailObj> mailObjs = new ArrayList<MailObj>();
		for (Mail mail : mails) {
			MailObj mailObj = new MailObj();
			mailObj.setMailId(mail.getMaId());
			mailObj.setStatusObjs(statuss);
			mailObjs.add(mailObj);
		}

		FolderObj folderObj = new FolderObj();
		// The mails are listed under the source folder; the target appears only in the status
		// value.
		folderObj.setFolderId(fromFolderId);
		folderObj.setMailObjs(mailObjs);

		List<FolderObj> folderObjs = new ArrayList<FolderObj>();
		folderObjs.add(folderObj);

		C35Store c35Store = getMaStore(maAccount);

		try {
			// A non-zero commit status fails the whole move.
			if (c35Store.commitMailsStatus(folderObjs).getStatus() != 0)
				throw new MessagingException(ERROR_INVOKE_FAILED);
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * delete mails due to the params.
	 * 
	 * @param mailAccount
	 * @param fromFolder
	 * @param mails
	 * @param permanently
	 * @throws MessagingException
	 */
	public synchronized void deleteMails(MailAccount mailAccount, MailFolder fromFolder,
			List<Mail> mails, boolean permanently) throws MessagingException {
		if (null == mailAccount || null == fromFolder || null == mails || mails.size() < 1)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String fromFolderId = fromFolder.getMaId();
		if (null == maAccount || null == fromFolderId || fromFolderId.length() == 0) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}

		// Deletion is sent by mail ids alone. The source folder id is only checked here, not
		// passed to the store.
		List<String> maIds = new ArrayList<String>();
		for (Mail mail : mails) {
			maIds.add(mail.getMaId());
		}

		C35Store c35Store = getMaStore(maAccount);

		try {
			// permanently is passed straight through to the store.
			c35Store.deleteMail(maIds, permanently);
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * get the mail's detail. mail's id, plain-text, other and attachment will
	 * be setted.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mail
	 * @return
	 * @throws MessagingException
	 */
	public synchronized Mail getMail(MailAccount mailAccount, MailFolder mailFolder, Mail mail)
			throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mail)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		String maFolderId = mailFolder.getMaId();
		String maId = mail.getMaId();
		if (null == maAccount || null == maFolderId || maFolderId.length() == 0
				|| null == maId || maId.length() == 0)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		C35Store c35Store = getMaStore(maAccount);

		try {
			// Fetches the full message for this id, with fixed numeric options passed unchanged.
			C35Message msg = c35Store.getMailById(maId, 0, 524288, 1, 4);
			// When the returned mail type is 1, the call fails with a cancel message and the mail
			// is left unchanged.
			if (msg.getMailType() == 1) {
				throw new MessagingException("CANCELED BY USER");
			}
			// Overwrites every field from the full message, then marks the mail as downloaded so
			// it can later be sent as a local attachment source.
			updateMail(mail, msg);
			mail.setDownloaded(true);
		} finally {
			c35Store.closeSocket();
		}
		return mail;
	}

	/**
	 * get MA attachment.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mail
	 * @param attachment
	 * @param path
	 * @param mailCallBack
	 * @return
	 * @throws MessagingException
	 */
	public synchronized MailAttachment getAttachment(MailAccount mailAccount,
			MailFolder mailFolder, Mail mail, MailAttachment attachment, File path,
			final MailProgressCallback<MailAttachment> mailCallBack) throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mail || null == attachment
				|| null == path)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// The attachment's MA id is required because it also becomes the file name set below.
		String maId = attachment.getMaId();
		if (null == maId || maId.length() == 0)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		if (null == maAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// The library attachment object held by the model is what gets downloaded. It is final so
		// the callback can read its id.
		final C35Attachment maAttachment = attachment.getMaAttachment();
		C35Store c35Store = getMaStore(maAccount);

		try {
			// Downloads into path through the account's upload/download port. Only progress events
			// do any work; the other events are ignored.
			c35Store.downloadData(maAttachment, path.toString(), new AttDownLoadCallback() {

				@Override
				public void downloadStarted(C35Attachment attachment) {
				}

				@Override
				public void updateProgress(C35Attachment attachment, int progress) {
					// With a callback present, cancellation is checked on every progress event and
					// recorded against the attachment id. Progress is still forwarded after a
					// cancel is recorded.
					if (mailCallBack != null) {
						if (mailCallBack.isCanceled()) {
							// tell the download to stop
							GlobalVariable.recordProgress(
									maAttachment.getId(), 1205);
						}
						mailCallBack.onProgress(progress);
					}
				}

				@Override
				public void downloadStoped(C35Attachment attachment) {
				}

				@Override
				public void downloadFinished(C35Attachment attachment, Account account) {
				}

				@Override
				public void downloadFailed(C35Attachment attachment, MessagingException e) {
				}
			}, maAccount.getUpdownloadport());

			// The stored path is the directory joined with the attachment's MA id. For example,
			// directory "/x/att" and id "5" give "/x/att/5".
			attachment.setPath(new File(path, attachment.getMaId()).getPath());
			attachment.setIsDownloaded(true);
		} finally {
			c35Store.closeSocket();
		}

		return attachment;
	}

	/**
	 * get attachment's preview.
	 * 
	 * @param mailAccount
	 * @param mailFolder
	 * @param mail
	 * @param attachment
	 * @return
	 * @throws MessagingException
	 */
	public synchronized String getAttachmentPreview(MailAccount mailAccount, MailFolder mailFolder,
			Mail mail, MailAttachment attachment) throws MessagingException {
		if (null == mailAccount || null == mailFolder || null == mail || null == attachment)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		// The preview is requested with the mail's MA id, while the attachment is identified by
		// the library object's id and cid.
		String maId = mail.getMaId();
		if (null == maAccount || null == maId || maId.length() == 0)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		C35Attachment maAttachment = attachment.getMaAttachment();
		C35Store c35Store = getMaStore(maAccount);

		try {
			// Returns the server-rendered HTML preview. The finally block still closes the socket
			// after the return value is computed.
			return c35Store.fileViewByHtml(	maId,
											maAttachment.getId(),
											maAttachment.getCid(),
											null);
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * send mail.
	 * 
	 * @param mailAccount
	 * @param mail
	 * @param sourceMail
	 * @param progressCallback
	 * @throws MessagingException
	 */
	public synchronized void sendMail(MailAccount mailAccount, Mail mail, Mail sourceMail,
			ProgressCallback progressCallback) throws MessagingException {
		if (null == mailAccount || null == mail)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = getMaAccount(mailAccount);
		// The message is built before the store is opened. Bad addresses, or local attachments
		// that are not downloaded, fail without any network call.
		C35Message msg = createMaMessage(mail, sourceMail);

		C35Store c35Store = getMaStore(maAccount);

		try {
			// The account is passed along with the message, and progress is reported through the
			// given callback.
			c35Store.sendMail(msg, maAccount, progressCallback);
		} finally {
			c35Store.closeSocket();
		}
	}

	/**
	 * get default folder list. id and ma-id are setted.
	 * 
	 * @param mailAccount
	 * @return
	 */
	public List<MailFolder> getDefaultFolderList(MailAccount mailAccount) {
		// Builds six folders in a fixed order: inbox, outbox, sent, draft, trash, spam. Each gets
		// the type's value as local id, the account's folder setting and a localized name. It
		// needs no network, lock or account lookup.
		List<MailFolder> folderList = new ArrayList<MailFolder>();
		MailFolder mailFolder;

		mailFolder = new MailFolderBean(MailFolder.Type.INBOX.getValue(), MailFolder.Type.INBOX,
				mailAccount.getInboxFolder(), createMaFolder(
						mContext.getString(R.string.mc_inbox_folder_name),
						"inbox"));
		folderList.add(mailFolder);

		// The outbox is the only default folder given DEFAULT_MA_ID instead of a server folder id.
		mailFolder = new MailFolderBean(MailFolder.Type.OUTBOX.getValue(), MailFolder.Type.OUTBOX,
				mailAccount.getOutboxFolder(), createMaFolder(
						mContext.getString(R.string.mc_outbox_folder_name),
						MailFolder.DEFAULT_MA_ID));
		folderList.add(mailFolder);

		mailFolder = new MailFolderBean(MailFolder.Type.SENT.getValue(), MailFolder.Type.SENT,
				mailAccount.getSentFolder(),
				createMaFolder(mContext.getString(R.string.mc_sent_folder_name),
						".Sent"));
		folderList.add(mailFolder);

		mailFolder = new MailFolderBean(MailFolder.Type.DRAFT.getValue(), MailFolder.Type.DRAFT,
				mailAccount.getDraftFolder(),
				createMaFolder(
						mContext.getString(R.string.mc_draft_folder_name),
						".Draft"));
		folderList.add(mailFolder);

		mailFolder = new MailFolderBean(MailFolder.Type.TRASH.getValue(), MailFolder.Type.TRASH,
				mailAccount.getTrashFolder(),
				createMaFolder(mContext.getString(R.string.mc_trash_folder_name),
						".Trash"));
		folderList.add(mailFolder);

		mailFolder = new MailFolderBean(MailFolder.Type.SPAM.getValue(), MailFolder.Type.SPAM,
				mailAccount.getSpamFolder(), createMaFolder(mContext.getString(R.string.mc_spam_folder_name),
						".Spam"));
		folderList.add(mailFolder);

		return folderList;
	}

	/**
	 * create MA account.
	 * 
	 * @param email
	 * @param password
	 * @return
	 * @throws MessagingException
	 */
	private Account createMaAccount(String email, String password) throws MessagingException {
		if (null == email || null == password)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		Account maAccount = new Account();

		// The address is stored after convert35CNToChinaChannel. Every lookup applies the same
		// conversion to the incoming address before comparing.
		maAccount.setEmail(MailUtil.convert35CNToChinaChannel(email));
		maAccount.setPassword(password);

		// Background features are switched off: the check interval is -1, and new-mail
		// notification, auto-sync and shake-for-unread are all false.
		maAccount.setAutomaticCheckIntervalMinutes(-1);
		maAccount.setNotifyNewMail(false);
		maAccount.setAutoSync(false);
		maAccount.setShakeUnRead(false);

		return maAccount;
	}

	/**
	 * validate MA account.
	 * 
	 * @param maAccount
	 * @throws MessagingException
	 */
	private void validateMaAccount(Account maAccount) throws MessagingException {
		if (null == maAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		String email = maAccount.getEmail();
		String password = maAccount.getPassword();

		try {
			// Passes maAccount itself, and callers read its domain type afterwards. Any exception
			// is wrapped in a MessagingException with TAG as its message.
			AccountUtil.getProxyDomainToAccountFromDP(email, password, maAccount);
		} catch (Exception e) {
			throw new MessagingException(TAG, e);
		}
	}

	/**
	 * save MA account.
	 * 
	 * @param maAccount
	 * @throws MessagingException
	 */
	private void saveMaAccount(Account maAccount) throws MessagingException {
		// The helper is built with a null first argument and two false flags, and is used only to
		// write the account to shared preferences.
		AccountUtil account = new AccountUtil(null, maAccount.getEmail(), maAccount.getPassword(),
				maAccount, false, TAG, false);
		account.save2SharedPreferences(maAccount);
	}

	/**
	 * get MA account. create an account and validate it if it isn't exist or be
	 * wrong.
	 * 
	 * @param mailAccount
	 * @return
	 * @throws MessagingException
	 */
	private Account getMaAccount(MailAccount mailAccount) throws MessagingException {
		if (null == mailAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// Matches saved accounts the same way as deleteMaAccount: by display email when present,
		// otherwise by stored email, against the converted address.
		List<Account> al = mMaAccountManager.getAccountsFromSP();
		if (null != al && al.size() > 0) {
			for (Account a : al) {
				String saveEmail = a.getmEmailShow() == null ?
						a.getEmail() : a.getmEmailShow();
				if (saveEmail != null &&
						saveEmail.equals(MailUtil.convert35CNToChinaChannel(mailAccount.getEmail()))) {
					// The address matches but the password differs. The old account's store is
					// closed and removed and the account deleted, and the loop goes on, so a new
					// account is built below.
					if (!a.getPassword().equals(mailAccount.getPassword())) {
						C35Store c35Store = mMaStores.remove(a.getEmail());
						if (c35Store != null) {
							c35Store.closeSocket();
							c35Store.close();
						}
						a.delete(mMaAccountManager);
					} else {
						// An exact address and password match is reused without contacting the
						// server.
						return a;
					}
				}
			}
		}

		// A new account is created, validated, domain-checked and saved. Unlike validateAccount,
		// no earlier account is restored here if this fails.
		Account maAccount = createMaAccount(mailAccount.getEmail(), mailAccount.getPassword());
		validateMaAccount(maAccount);
		// Only 35 account can be accepted.
		if (!maAccount.getDomainType().equals("2") &&
				!maAccount.getDomainType().equals("3")) {
			maAccount.delete(mMaAccountManager);
			throw new MessagingException(mContext.getString(R.string.mc_error_not_35_account));
		}
		saveMaAccount(maAccount);
		return maAccount;
	}

	/**
	 * find the saved MA account for the mail account's address, whatever its password.
	 * 
	 * @param mailAccount
	 * @return the saved account, or null
	 * @throws MessagingException
	 */
	private Account findSavedMaAccount(MailAccount mailAccount) throws MessagingException {
		// Ignores passwords and returns the first address match, or null when the list is null,
		// empty or has no match.
		List<Account> al = mMaAccountManager.getAccountsFromSP();
		if (null != al) {
			for (Account a : al) {
				String saveEmail = a.getmEmailShow() == null ?
						a.getEmail() : a.getmEmailShow();
				if (saveEmail != null &&
						saveEmail.equals(MailUtil.convert35CNToChinaChannel(mailAccount.getEmail()))) {
					return a;
				}
			}
		}
		return null;
	}

	/**
	 * get C35 store.
	 * 
	 * @param maAccount
	 * @return
	 * @throws MessagingException
	 */
	private C35Store getMaStore(Account maAccount) throws MessagingException {
		if (null == maAccount)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		// Stores are cached by stored email, so accounts saved with the same email share one
		// store.
		C35Store c35Store = mMaStores.get(maAccount.getEmail());
		if (null == c35Store) {
			// Built from the account's store URI and cast to C35Store, then cached for later
			// calls.
			c35Store = (C35Store) Store.getInstance(maAccount.getStoreUri());
			mMaStores.put(maAccount.getEmail(), c35Store);
		}
		// Called on every lookup, so each operation reopens and gets a ticket before its request.
		// Each operation pairs this with closeSocket afterwards.
		c35Store.openAndGetTicket();

		return c35Store;
	}

	/**
	 * create folder for MA.
	 * 
	 * @param name
	 * @param id
	 * @return
	 */
	private static C35Folder createMaFolder(String name, String id) {
		// Builds a folder with only a name and an id set.
		C35Folder maFolder = new C35Folder();
		maFolder.setFolderName(name);
		maFolder.setFolderId(id);
		return maFolder;
	}

	/**
	 * find the folder with the given MA folder id.
	 * 
	 * @param maFolders
	 * @param maFolderId
	 * @return
	 */
	private static MailFolder getMailFolderByMaFolderId(List<MailFolder> maFolders,
			String maFolderId) {
		// Linear search that returns the first folder whose MA id equals maFolderId, or null if
		// none does.
		for (MailFolder folder : maFolders) {
			if (maFolderId.equals(folder.getMaId()))
				return folder;
		}

		return null;
	}

	/**
	 * create MA message.
	 * 
	 * @param mail
	 * @param sourceMail
	 * @return
	 * @throws MessagingException
	 */
	private static C35Message createMaMessage(Mail mail, Mail sourceMail)
			throws MessagingException {
		C35Message msg = new C35Message();

		// Only the first from address is used, so the from list must have at least one entry.
		msg.setFrom(convertToMaAddress(mail.getFrom().get(0)));

		// The to, cc and bcc lists may be empty, but a null list fails with illegal parameter.
		msg.setTo(convertToMaAddresses(mail.getTo()));
		msg.setCc(convertToMaAddresses(mail.getCc()));
		msg.setBcc(convertToMaAddresses(mail.getBcc()));

		msg.setSubject(mail.getSubject());

		String plain = mail.getPlain();
		// A body is set together with a UTF-8 charset only when it is non-null; a mail may carry
		// plain text, HTML, both or neither.
		if (null != plain) {
			msg.setPlainText(plain);
			msg.setPlainTextCharset("UTF-8");
		}
		String html = mail.getHtml();
		if (null != html) {
			msg.setHyperText(html);
			msg.setHyperTextCharset("UTF-8");
		}

		List<MailAttachment> mailAttachments = mail.getAttachments();
		if (null != mailAttachments && mailAttachments.size() > 0) {
			List<C35Attachment> attachments = new ArrayList<C35Attachment>();
			for (MailAttachment mailAttachment : mailAttachments) {
				// A non-inline attachment whose MA id is not DEFAULT_MA_ID is relayed. It refers
				// to the attachment inside sourceMail by ids rather than uploading a file, so
				// sourceMail must be non-null in that case.
				C35Attachment attachment = new C35Attachment();
				// relay-attachment
				if (!mailAttachment.isInline()
						&& mailAttachment.getMaId() != MailAttachment.DEFAULT_MA_ID) {
					attachment.setType(UpLoadAttachmentRequest.AttachmentType.RELAY_ATT.getType());
					attachment.setFileName(mailAttachment.getName());
					attachment.setSourceMessageUid(sourceMail.getMaId());
					attachment.setSourceAttachmentId(mailAttachment.getMaId());
					attachment.setCid(mailAttachment.getCid());
				} else {
					// local-attachment
					if (!mailAttachment.isDownloaded())
						throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
					// A local attachment, including any inline one, must already be downloaded. It
					// is sent from its file path with down state 1.
					attachment.setFileName(mailAttachment.getName());
					attachment.setPath(mailAttachment.getPath());
					attachment.setCid(mailAttachment.getCid());
					attachment.setDownState(1);
				}
				attachments.add(attachment);
			}
			msg.setAttachs(attachments);
		}

		return msg;
	}

	/**
	 * convert to MA addresses.
	 * 
	 * @param addresses
	 * @return
	 * @throws MessagingException
	 */
	private static List<String> convertToMaAddresses(List<MailAddress> addresses)
			throws MessagingException {
		// A null list is rejected; an empty list gives an empty result.
		if (null == addresses)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		List<String> maAddresses = new ArrayList<String>();
		for (MailAddress address : addresses) {
			maAddresses.add(convertToMaAddress(address));
		}
		return maAddresses;
	}

	/**
	 * convert to MA address.
	 * 
	 * @param address
	 * @return
	 * @throws MessagingException
	 */
	private static String convertToMaAddress(MailAddress address) throws MessagingException {
		if (null == address)
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);

		String name = address.getName();
		String mail = address.getAddress();
		// A missing address, or one that StringUtils rejects as invalid, stops the whole send.
		if (mail == null || !StringUtils.isValidEmailAddress(mail)) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
        if (name != null && name.length() > 0){
            if(!name.matches("^\".*\"$")){
                name = "\"" + name + "\"";
            }
			return name +"<" + mail + ">";
		} else {
			return mail;
		}
	}

	/**
	 * update mail's status by mail status obj. set flag-value including unread,
	 * flagged and answered.
	 * 
	 * @param mail
	 * @param status
	 */
	private static void updateMailStatus(Mail mail, MailStatusObj status) {
		// Read value 0 means unread. Each flag sets changed only when it differs from the mail's
		// current value, so an unchanged mail keeps its previous changed state.
		boolean unread = (status.getRead() == 0);
		if (mail.isUnread() != unread) {
			mail.setUnread(unread);
			mail.setChanged(true);
		}

		boolean flagged = (status.getImportantFlag() != 0);
		if (mail.isFlagged() != flagged) {
			mail.setFlagged(flagged);
			mail.setChanged(true);
		}

		boolean answered = (status.getReplyFlag() != 0);
		if (mail.isAnswered() != answered) {
			mail.setAnswered(answered);
			mail.setChanged(true);
		}

		// The read count is always overwritten, but the reader list is parsed only when the count
		// is positive. Otherwise the previous list stays.
		mail.setReadCount(status.getDeliveredReadCount());
		if (mail.getReadCount() > 0) {
			mail.setRead(MailBean.parseAddresses(status.getDeliveredReadUsers()));
		}
	}

	/**
	 * update mail by C35 message. set all the mail's content including
	 * subject/from/to/attachment and so on.
	 * 
	 * @param mail
	 * @param c35Message
	 */
	private static void updateMail(Mail mail, C35Message c35Message) {
		// The MA id is overwritten with the server's id, even though callers matched the mail by
		// that id.
		mail.setMaId(c35Message.getMailId());

		try {
			// The send time must match "yyyy-MM-dd HH:mm". A value the parser rejects is logged,
			// and the mail gets the current time instead.
			mail.setDate(sDateFormat.parse(c35Message.getSendTime()));
		} catch (ParseException e) {
			Log.e(TAG, "Parse date failed", e);
			mail.setDate(new Date());
		}

		mail.setSubject(c35Message.getSubject());
		// The preview is derived by parsePreview from the server preview and both bodies.
		mail.setPreview(MailBean.parsePreview(c35Message.getPreview(),
				c35Message.getPlainText(),
				c35Message.getHyperText()));
		mail.setPlain(c35Message.getPlainText());
		mail.setHtml(c35Message.getHyperText());

		mail.setTo(MailBean.parseAddresses(c35Message.getTo()));
		mail.setCc(MailBean.parseAddresses(c35Message.getCc()));
		mail.setBcc(MailBean.parseAddresses(c35Message.getBcc()));

		// the reply-to address is shown as sender when present
		List<String> froms = new ArrayList<String>();
		// isBlank treats null, empty and whitespace-only values alike, and in those cases the
		// plain from address is used.
		if(org.apache.commons.lang3.StringUtils.isBlank(c35Message.getReplyTo())){
			froms.add(c35Message.getFrom());
			mail.setFrom(MailBean.parseAddresses(froms));
		}else{
			froms.add(c35Message.getReplyTo());
			mail.setFrom(MailBean.parseAddresses(froms));
		}

		// The attachment count comes from the server's attachment size field. The list is built
		// separately from the attachment objects.
		int attachmentSize = c35Message.getAttachSize();
		mail.setAttachmentCount(attachmentSize);
		mail.setAttachments(parseMaAttachments(c35Message));

		// Unread means read is 0 and flagged means the important flag is exactly 1, while
		// updateMailStatus treats any non-zero important flag as flagged. Answered means the reply
		// string is non-empty.
		mail.setUnread(c35Message.getRead() == 0);
		mail.setFlagged(c35Message.getImportantFlag() == 1);
		mail.setAnswered(c35Message.getReply().length() > 0);
		mail.setReadCount(c35Message.getDeliveredReadCount());
		// As in updateMailStatus, reader addresses are replaced only when the read count is
		// positive.
		if (mail.getReadCount() > 0) {
			mail.setRead(MailBean.parseAddresses(c35Message.getDeliveredReadUsers()));
		}
	}

	/**
	 * get mail in mails by MA id.
	 * 
	 * @param mails
	 * @param maId
	 * @return
	 */

	private static Mail getMailFromMails(List<Mail> mails, String maId) {
		// A null or empty id returns null without scanning. Otherwise the first mail with an equal
		// MA id is returned.
		if (null == maId || maId.length() <= 0)
			return null;

		for (Mail mail : mails) {
			if (maId.equals(mail.getMaId()))
				return mail;
		}
		return null;
	}

	/**
	 * parse MA attachments.
	 * 
	 * @param msg
	 * @return
	 */
	private static List<MailAttachment> parseMaAttachments(C35Message msg) {
		// Always returns a list, which is empty when the message has no attachments or a null
		// list. Each attachment is wrapped in its own bean.
		List<MailAttachment> mailAttachments = new ArrayList<MailAttachment>();
		List<C35Attachment> attachments = msg.getAttachs();
		if (null != attachments && attachments.size() > 0) {
			for (C35Attachment attachment : attachments) {
				mailAttachments.add(new MailAttachmentBean(attachment));
			}
		}
		return mailAttachments;
	}

	/**
	 * the c35 Store map.
	 */
	private Map<String, C35Store> mMaStores;
	/**
	 * the c35 account manager.
	 */
	private C35AccountManager mMaAccountManager;
	/**
	 * the context.
	 */
	private Context mContext;
}

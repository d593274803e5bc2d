/*
 * Stores each account's mail folders, mails and attachments in an SQLCipher database opened
 * through LockableDatabase, and copies attachment files into a per-account directory. One shared
 * instance, made by getInstance, keeps a map of open databases keyed by the account UUID plus
 * ".mail". Each public method first checks its arguments, throwing MailChatException with a
 * localized message, then looks up or opens that database; all but getAttachmentPath run their SQL
 * inside a LockableDatabase callback. Private static helpers turn cursor rows into model beans and
 * do the match-then-update-or-insert writes. Folder rows form a tree through parent_id, mail rows
 * point to a folder through folder_id, and attachment rows point to a mail through mail_id, so
 * deletions cascade by hand from folder to mails to attachment rows and files.
 */
package net.cynefen.ares.mail.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.c35.mtd.pushmail.beans.C35Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.framework.db.StorageManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailAttachmentBean;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailFolderBean;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MailDbApi {

    private static final String TAG = MailDbApi.class.getSimpleName();

    /**
     * Appended to the account UUID to form both the database name that keys mDatabases and the
     * directory key handed to StorageManager for attachment files.
     */
    private static final String UUID_SUFFIX = ".mail";

    /**
     * Kept for resource strings, database creation and StorageManager lookups; it is the Context
     * given to the first getInstance call.
     */
    private Context mContext;

    /**
     * The one shared instance, created lazily by getInstance and never replaced afterwards.
     */
    private static MailDbApi sInstance;

    /**
     * Open databases keyed by account UUID plus UUID_SUFFIX, filled lazily by getDatabase; no
     * method here removes an entry, so an account's database stays open for the life of the
     * instance.
     */
    private ConcurrentMap<String, LockableDatabase> mDatabases;

    /**
     * Static so the private static helpers can throw with it; the constructor fills it from
     * resources, so it is null until the first getInstance call has run.
     */
    private static String ERROR_ILLEGAL_PARAMETER;

    /**
     * Message used when a read callback hands back null instead of a result.
     */
    private static String ERROR_EMPTY_DATA;

    /**
     * Only the Context passed on the first call is kept; the Context arguments of later calls are
     * ignored.
     */
    public static synchronized MailDbApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailDbApi(context);
        }// if
        return sInstance;
    }

    private MailDbApi(Context context) {
        mContext = context;
        mDatabases = new ConcurrentHashMap<String, LockableDatabase>();
        // The messages are read here because resources need a Context, and a static initializer
        // has none.
        ERROR_ILLEGAL_PARAMETER = mContext.getString(R.string.mc_error_illegal_parameter);
        ERROR_EMPTY_DATA = mContext.getString(R.string.mc_error_empty_data);
    }

    /**
     * Reads the folder row whose _id equals the mail's folder id and builds a MailFolder with no
     * parent or children linked. A folder id of -1 is rejected before any query, and a missing row
     * ends in MailChatException with the empty-data message.
     */
    public synchronized MailFolder getFolder(MailAccount account, final Mail mail) throws MailChatException {
        if (account == null || mail == null || mail.getFolderId() == -1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final MailFolder folder = db.execute(true, new LockableDatabase.DbCallback<MailFolder>() {
            @Override
            public MailFolder doDbWork(SQLiteDatabase db) throws MailChatException {
                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    cursor = db.query("folder", null,
                                      "_id = ?",
                                      new String[]{Long.toString(mail.getFolderId())},
                                      null, null, null);

                    MailFolder folder = null;
                    // Only the first matching row is turned into a folder.
                    if (cursor.moveToNext()) {
                        folder = getFolder(cursor, mContext);
                    }// if

                    return folder;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// doDbWork
        });// db.execute

        if (folder == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return folder;
    }// getFolder

    /**
     * Reads every folder row, links the rows into a tree through parent_id, and returns only the
     * roots, each carrying its children. For example, rows INBOX (_id 1, parent_id 0) and Work
     * (_id 5, parent_id 1) give a one-element list holding INBOX, whose child list holds Work.
     * With no rows the result is an empty list, not null.
     */
    public synchronized List<MailFolder> getFolders(MailAccount account) throws MailChatException {
        if (account == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        List<MailFolder> folders = db.execute(true, new LockableDatabase.DbCallback<List<MailFolder>>() {
            @Override
            public List<MailFolder> doDbWork(SQLiteDatabase db) throws MailChatException {
                List<MailFolder> list = new ArrayList<MailFolder>();

                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    cursor = db.query("folder", null, null, null, null, null, null);

                    // parentIds stays index-aligned with list, so parentIds.get(i) is the
                    // parent_id read for list.get(i).
                    List<Long> parentIds = new ArrayList<Long>();
                    while (cursor.moveToNext()) {
                        MailFolder folder = getFolder(cursor, mContext);
                        list.add(folder);
                        parentIds.add(cursor.getLong(cursor.getColumnIndex("parent_id")));
                    }// while

                    // A child is linked to its parent once all rows are read, so a parent row may
                    // come out of the cursor after its children.
                    for (int i = 0; i < list.size(); i++) {
                        MailFolder folder = list.get(i);
                        long pid = parentIds.get(i);
                        // A parent_id of 0 marks a top-level folder; saveFolders writes 0 for the
                        // first level of the tree.
                        if (pid != 0) {
                            MailFolder parent = null;
                            // Every child triggers a scan over all folders, and the loop does not
                            // break, so the last folder carrying that id is the one taken.
                            for (MailFolder f : list) {
                                if (f.getId() == pid) {
                                    parent = f;
                                }// if
                            }// for

                            parent.addChild(folder);
                            folder.setParent(parent);
                        }// if
                    }// for
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                // Roots are the folders left without a parent after linking; child folders reach
                // the caller only through their parent's child list.
                List<MailFolder> result = new ArrayList<MailFolder>();
                for (MailFolder folder : list) {
                    if (folder.getParent() == null) {
                        result.add(folder);
                    }// if
                }// for

                return result;
            }// doDbWork
        });// db.execute

        if (folders == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return folders;
    }// getFolders

    /**
     * Writes the given folder tree and returns the tree as read back from the database. With sync
     * set, only the root folders from getFolders are compared, by path, against the top level of
     * mailFolders. A root that is missing there is removed with its subtree, mails and attachment
     * files through deleteFolder; for example, stored roots INBOX and Old against a new list of
     * INBOX delete Old. A null or empty list is rejected before anything changes.
     */
    public synchronized List<MailFolder> setFolders(MailAccount account, final List<MailFolder> mailFolders, boolean sync) throws MailChatException {
        if (account == null || mailFolders == null || mailFolders.size() == 0) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        if (sync) {
            List<MailFolder> oldFolders = getFolders(account);
            // Paths are compared with StringUtils.equals, so two null paths count as equal and
            // such a folder is kept.
            for (MailFolder folder : oldFolders) {
                boolean deleted = true;
                for (MailFolder f : mailFolders) {
                    if (StringUtils.equals(folder.getPath(), f.getPath())) {
                        deleted = false;
                        break;
                    }// if
                }// for

                if (deleted) {
                    deleteFolder(account, folder);
                }// if
            }// for
        }// if

        // The deletions above have finished in their own callbacks before this write starts, so
        // saveFolders works on the pruned table.
        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                saveFolders(mailFolders, 0, db);
                return null;
            }// doDbWork
        });// db.execute

        // Reading back gives the caller database ids and parent links that the input beans may not
        // carry.
        return getFolders(account);
    }// setFolders

    /**
     * Deletes every mail of the folder permanently, with attachment rows and files, then the
     * folder row matched by path, all in one callback; afterwards each child in the bean's child
     * list is deleted the same way in its own callback.
     */
    public synchronized void deleteFolder(MailAccount account, final MailFolder mailFolder) throws MailChatException {
        if (account == null || mailFolder == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    cursor = db.query("mail", null,
                                      "folder_id = ?",
                                      new String[]{Long.toString(mailFolder.getId())},
                                      null, null, null);

                    // Each mail is removed through the permanent branch of deleteMail, matched by
                    // _id first with ma_id as the fallback, so nothing goes to the trash folder.
                    while (cursor.moveToNext()) {
                        long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
                        deleteMail(mailId, maId, true, db);
                    }// while
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                // The folder row is matched by path, while its mails were found by the folder's
                // _id.
                db.delete("folder",
                          "path = ?",
                          new String[]{mailFolder.getPath()});

                return null;
            }// doDbWork
        });// db.execute

        // Children come from the bean's child list, not from the database, so only subfolders
        // already linked, as getFolders links them, are removed.
        for (MailFolder folder : mailFolder.getChildren()) {
            deleteFolder(account, folder);
        }// for
    }// deleteFolder

    /**
     * Returns at most size mails of the folder, latest sent_date first, each filled by the static
     * getMail with its attachment rows. A size below 1 is rejected; for example, size 20 on a
     * folder of 50 rows yields the 20 latest.
     */
    public synchronized List<Mail> getMails(MailAccount account, final MailFolder folder, final int size) throws MailChatException {
        if (account == null || folder == null || size < 1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final long folderId = folder.getId();

        List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                List<Mail> list = new ArrayList<Mail>();

                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    cursor = db.query("mail", null,
                                      "folder_id = ?",
                                      new String[]{Long.toString(folderId)},
                                      null, null,
                                      "sent_date DESC",
                                      Integer.toString(size));

                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        MailDbApi.getMail(cursor, db, mail);
                        list.add(mail);
                    }// while
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                return list;
            }// doDbWork
        });// db.execute

        if (list == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return list;
    }// getMails

    /**
     * Works like getMails by size, but rows with the LOCAL flag bit set are filtered out before
     * the limit applies, so size counts only mails without that bit.
     */
    public synchronized List<Mail> getMailsExcludeLocal(MailAccount account, final MailFolder folder, final int size) throws MailChatException {
        if (account == null || folder == null || size < 1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final long folderId = folder.getId();

        List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                List<Mail> list = new ArrayList<Mail>();

                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    String where = "folder_id = ?";
                    // The LOCAL value is inlined into the SQL rather than bound, and SQLite
                    // evaluates & before =, so the clause keeps rows whose LOCAL bit is clear; if
                    // LOCAL were 4, a flag of 5 is dropped and a flag of 1 is kept.
                    String localFlag = Long.toString(Mail.Flag.LOCAL.getValue());
                    String clause = " AND flag & " + localFlag + " = 0";
                    cursor = db.query("mail", null,
                                      where + clause,
                                      new String[]{Long.toString(folderId)},
                                      null, null,
                                      "sent_date DESC",
                                      Integer.toString(size));

                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        MailDbApi.getMail(cursor, db, mail);
                        list.add(mail);
                    }// while
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                return list;
            }// doDbWork
        });// db.execute

        if (list == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return list;
    }// getMailsExcludeLocal

    /**
     * Collects the conversation with one contact, latest first: mails sent by the contact, plus
     * mails sent by the account owner that name the contact in To, Cc or Bcc. Each match is a LIKE
     * substring test on the stored address string with the address wrapped in angle brackets, so
     * an address stored without brackets is not found.
     */
    public synchronized List<Mail> searchMail(MailAccount mailAccount, final String contactEmail) throws MailChatException {
        if (mailAccount == null || StringUtils.isEmpty(contactEmail)) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(mailAccount);


        // For @35.cn contacts the alternate address from replace35cnToChinaChannel is searched as
        // well, both as sender and as recipient of the owner's mail.
        if (contactEmail.endsWith("@35.cn")) {
            final String string35Cn = net.cynefen.ares.framework.util.StringUtils.replace35cnToChinaChannel(contactEmail);

            List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
                @Override
                public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                    List<Mail> list = new ArrayList<Mail>();

                    // open cursor
                    Cursor cursor = null;
                    // Placeholders bind in order: contact and alternate as sender, owner as
                    // sender, contact in To, Cc and Bcc, then alternate in To, Cc and Bcc; the
                    // array has to stay in step with the clause text.
                    try {
                        // query
                        cursor = db.query("mail", null,
                                          "( from_list LIKE ?  OR from_list LIKE ? )"
                                          + " OR "
                                          + "( from_list LIKE ? AND ( to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ?"
                                          + " OR to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )",

                                          new String[]{
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + string35Cn + ">%",
                                                  "%<" + mailAccount.getEmail() + ">%",
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + contactEmail + ">%",

                                                  "%<" + string35Cn + ">%",
                                                  "%<" + string35Cn + ">%",
                                                  "%<" + string35Cn + ">%"},
                                          null, null,
                                          "sent_date DESC");

                        while (cursor.moveToNext()) {
                            Mail mail = new MailBean();
                            MailDbApi.getMail(cursor, db, mail);
                            list.add(mail);
                        }// while
                    } catch (Exception e) {
                        Log.d("xxx", "" + e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try

                    return list;
                }// doDbWork
            });// db.execute

            return list;
        } else {
            List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
                @Override
                public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                    List<Mail> list = new ArrayList<Mail>();

                    // open cursor
                    Cursor cursor = null;
                    // Placeholders bind in order: contact as sender, owner as sender, then contact
                    // in To, Cc and Bcc.
                    try {
                        // query
                        cursor = db.query("mail", null,
                                          "( from_list LIKE ?  )"
                                          + " OR "
                                          + "( from_list LIKE ? AND (to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )",

                                          new String[]{
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + mailAccount.getEmail() + ">%",
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + contactEmail + ">%",
                                                  "%<" + contactEmail + ">%"},
                                          null, null,
                                          "sent_date DESC");

                        while (cursor.moveToNext()) {
                            Mail mail = new MailBean();
                            MailDbApi.getMail(cursor, db, mail);
                            list.add(mail);
                        }// while
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try

                    return list;
                }// doDbWork
            });// db.execute

            return list;
        }// if
    }// searchMail

    public synchronized List<Mail> searchMailToSelf(MailAccount mailAccount, final String contactEmail) throws MailChatException {
        if (mailAccount == null || StringUtils.isEmpty(contactEmail)) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(mailAccount);

        List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                List<Mail> list = new ArrayList<Mail>();

                // open cursor
                Cursor cursor = null;
                // Eight placeholders: the contact as sender followed by the owner three times,
                // then the owner as sender followed by the contact three times.
                try {
                    // query
                    cursor = db.query("mail", null,
                                      "( from_list LIKE ? AND (to_list LIKE ?OR cc_list LIKE ?OR bcc_list LIKE ?)  )"
                                      + " OR "
                                      + "( from_list LIKE ? AND (to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )",

                                      new String[]{
                                              "%<" + contactEmail + ">%", "%<" + mailAccount.getEmail() + ">%", "%<" + mailAccount.getEmail() + ">%", "%<" + mailAccount.getEmail() + ">%",
                                              "%<" + mailAccount.getEmail() + ">%",
                                              "%<" + contactEmail + ">%", "%<" + contactEmail + ">%", "%<" + contactEmail + ">%"},
                                      null, null,
                                      "sent_date DESC");

                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        MailDbApi.getMail(cursor, db, mail);
                        list.add(mail);
                    }// while
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                return list;
            }// doDbWork
        });// db.execute

        return list;
    }// searchMailToSelf


    /**
     * Searches one folder for filter as a substring of the column chosen by range: subject, sender
     * list, To list, or, for any other range, the HTML body, plain body, subject, sender list and
     * To list together. Cc and Bcc lists are never searched, and a null or empty filter is
     * rejected.
     */
    public synchronized List<Mail> searchMails(MailAccount account, final MailFolder folder, Mail.SearchRange range, String filter) throws MailChatException {
        if (account == null || folder == null || filter == null || filter.length() == 0) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final long folderId = folder.getId();

        // the filter is passed as bound arguments, one per LIKE placeholder
        final StringBuffer clause = new StringBuffer();
        final List<String> args = new ArrayList<String>();
        // The folder id comes first because the final clause begins with folder_id = ?, followed
        // by one argument per LIKE. For example, range SUBJECT with filter "abc" gives [id,
        // "%abc%"], while the default range gives the id plus five copies of "%abc%".
        args.add(Long.toString(folderId));
        // % and _ in filter are not escaped, so they act as LIKE wildcards.
        String like = "%" + filter + "%";
        switch (range) {
            case SUBJECT: {
                clause.append("subject LIKE ?");
                args.add(like);
                break;
            }// case
            case SENDER: {
                clause.append("from_list LIKE ?");
                args.add(like);
                break;
            }// case
            case RECIPIENT: {
                clause.append("to_list LIKE ?");
                args.add(like);
                break;
            }// case
            default: {
                clause.append("( html_text LIKE ?");
                clause.append(" OR plain_text LIKE ?");
                clause.append(" OR subject LIKE ?");
                clause.append(" OR from_list LIKE ?");
                clause.append(" OR to_list LIKE ? )");
                for (int i = 0; i < 5; i++) {
                    args.add(like);
                }// for
                break;
            }// case
        }// switch

        List<Mail> list = db.execute(true, new LockableDatabase.DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws MailChatException {
                List<Mail> list = new ArrayList<Mail>();

                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    cursor = db.query("mail", null,
                                      "folder_id = ? AND " + clause.toString(),
                                      args.toArray(new String[args.size()]),
                                      null, null,
                                      "sent_date DESC");

                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        MailDbApi.getMail(cursor, db, mail);
                        list.add(mail);
                    }// while
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                return list;
            }// doDbWork
        });// db.execute

        if (list == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return list;
    }// searchMails

    /**
     * Refills each given bean in place from its stored row in folder, matched by uid when the bean
     * has one, otherwise by ma_id; a bean with no matching row is left unchanged. A bean with
     * neither uid nor ma_id throws and stops the loop, after the earlier beans have already been
     * refilled.
     */
    public synchronized void getMails(MailAccount account, final MailFolder folder, final List<Mail> mails) throws MailChatException {
        if (account == null || folder == null || mails == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final long folderId = folder.getId();

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                for (Mail mail : mails) {
                    Long uid = mail.getUid();
                    String maId = mail.getMaId();

                    // open cursor
                    Cursor cursor = null;
                    try {
                        // query
                        if (uid != -1) {
                            cursor = db.query("mail", null,
                                              "folder_id = ? AND uid = ?",
                                              new String[]{Long.toString(folderId), Long.toString(uid)},
                                              null, null, null);
                        } else if (maId != null && maId.length() > 0) {
                            cursor = db.query("mail", null,
                                              "folder_id = ? AND ma_id = ?",
                                              new String[]{Long.toString(folderId), maId},
                                              null, null, null);
                        } else {
                            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
                        }// if

                        if (cursor.moveToNext()) {
                            MailDbApi.getMail(cursor, db, mail);
                        }// if
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try

                }// for

                return null;
            }// doDbWork
        });// db.execute
    }// getMails

    /**
     * Refills mail in place from the row found by _id, or, when _id is -1, by ma_id across all
     * folders, and returns that same object. folder is only checked for null and is not used in
     * the query; when no row matches, the empty-data exception is thrown.
     */
    public synchronized Mail getMail(MailAccount account, final MailFolder folder, final Mail mail) throws MailChatException {
        if (account == null || folder == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        final long id = mail.getId();
        final String maId = mail.getMaId();

        Mail result = db.execute(true, new LockableDatabase.DbCallback<Mail>() {
            @Override
            public Mail doDbWork(SQLiteDatabase db) throws MailChatException {
                // open cursor
                Cursor cursor = null;
                try {
                    // query
                    if (id != -1) {
                        cursor = db.query("mail", null,
                                          "_id = ?",
                                          new String[]{Long.toString(id)},
                                          null, null, null);
                    } else if (maId != null && maId.length() > 0) {
                        cursor = db.query("mail", null,
                                          "ma_id = ?",
                                          new String[]{maId},
                                          null, null, null);
                    } else {
                        throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
                    }// if

                    if (cursor.moveToNext()) {
                        MailDbApi.getMail(cursor, db, mail);
                        return mail;
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try

                return null;
            }// doDbWork
        });// db.execute

        if (result == null) {
            throw new MailChatException(ERROR_EMPTY_DATA);
        }// if

        return result;
    }// getMail

    /**
     * Stores every mail into mailFolder through the static setMail inside one callback, which sets
     * each bean's id. A failure on one mail throws and leaves the remaining mails unprocessed.
     */
    public synchronized void setMails(MailAccount account, final MailFolder mailFolder, final List<Mail> mails) throws MailChatException {
        if (account == null || mailFolder == null || mails == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                for (Mail mail : mails) {
                    MailDbApi.setMail(mailFolder, mail, db);
                }// for

                return null;
            }// doDbWork
        });// db.execute
    }// setMails

    /**
     * Writes one attachment row for mail through setMailAttachment, which updates by _id or ma_id
     * or else inserts, and sets the row id on the bean. folder is only checked for null. mail_id
     * is taken from mail.getId(), so a mail that has not been stored yet yields a row with mail_id
     * -1.
     */
    public synchronized void setAttachment(MailAccount account, final MailFolder folder, final Mail mail, final MailAttachment mailAttachment) throws MailChatException {

        if (account == null || folder == null || mail == null || mailAttachment == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                MailDbApi.setMailAttachment(mail, mailAttachment, db);
                return null;
            }// doDbWork
        });// db.execute
    }// setAttachment

    /**
     * Only the uid check is limited to folder; the _id and ma_id checks look across all folders.
     * Nothing in the bean or the database is changed.
     */
    public synchronized boolean isMailExist(MailAccount account, final MailFolder folder, final Mail mail) throws MailChatException {

        if (account == null || folder == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        // Returns true on the first match by _id, then by uid in the folder, then by ma_id. The ma_id
        // check is skipped only when maId is the DEFAULT_MA_ID reference itself.
        return db.execute(true, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) throws MailChatException {
                long id = mail.getId();
                Long uid = mail.getUid();
                String maId = mail.getMaId();

                // open cursor
                Cursor cursor = null;
                // query
                if (id != -1) {
                    try {
                        cursor = db.query("mail", null,
                                          "_id = ?",
                                          new String[]{Long.toString(id)},
                                          null, null, null);

                        if (cursor.moveToNext()) {
                            return true;
                        }// if
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try
                }// if

                if (uid != -1) {
                    try {
                        cursor = db.query("mail", null,
                                          "folder_id = ? AND uid = ?",
                                          new String[]{Long.toString(folder.getId()), Long.toString(uid)},
                                          null, null, null);

                        if (cursor.moveToNext()) {
                            return true;
                        }// if
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try
                }// if

                if (maId != Mail.DEFAULT_MA_ID) {
                    try {
                        cursor = db.query("mail", null,
                                          "ma_id = ?",
                                          new String[]{maId},
                                          null, null, null);

                        if (cursor.moveToNext()) {
                            return true;
                        }// if
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }// if
                    }// try
                }// if

                return false;
            }// doDbWork
        });// db.execute
    }// isMailExist

    /**
     * Stores one mail into mailFolder and returns its row id; the bean gets that id and its
     * attachments are rewritten. The static setMail explains how an existing row is matched.
     */
    public synchronized long setMail(MailAccount account, final MailFolder mailFolder, final Mail mail) throws MailChatException {
        if (account == null || mailFolder == null || mail == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Long id = db.execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) throws MailChatException {
                return MailDbApi.setMail(mailFolder, mail, db);
            }// doDbWork
        });// db.execute

        return id;
    }// setMail


    /**
     * Moves each mail to targetFolder by _id, or by ma_id as a fallback, and clears its uid. The
     * source folder argument is only checked for null. An empty list does nothing, and a mail with
     * no matching row throws and stops the loop.
     */
    public synchronized void moveMails(MailAccount account, final MailFolder folder, final List<Mail> mails, final MailFolder targetFolder) throws MailChatException {
        if (account == null || folder == null || mails == null || targetFolder == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                if (mails.size() > 0) {
                    for (Mail mail : mails) {
                        MailDbApi.moveMail(mail, targetFolder, db);
                    }// for
                }// if

                return null;
            }// doDbWork
        });// db.execute
    }// moveMails

    /**
     * With permanent set, each mail's row, attachment rows and attachment files are removed;
     * otherwise only the mail's folder_id is pointed at the trash folder and its attachments stay.
     */
    public synchronized void deleteMails(MailAccount account, final MailFolder folder, final List<Mail> mails, final boolean permanent) throws MailChatException {
        if (account == null || folder == null || mails == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                if (mails.size() > 0) {
                    for (Mail mail : mails) {
                        MailDbApi.deleteMail(mail, permanent, db);
                    }// for
                }// if

                return null;
            }// doDbWork
        });// db.execute
    }// deleteMails

    /**
     * Copies file into the account's attachment directory under a random UUID name, stores an
     * attachment row for mail, and appends the new attachment to the mail's in-memory list,
     * returning the row id. The mail must already be stored (id not -1) and file must exist; the
     * source file is left in place.
     */
    public synchronized long addAttachment(MailAccount account, final MailFolder folder, final Mail mail, File file, String name, String cid) throws MailChatException {
        if (account == null || folder == null || mail == null || file == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if


        LockableDatabase db = getDatabase(account);

        if (mail.getId() == -1 || !file.exists()) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        File attachmentFile;

        try {
            File attachmentDir = getAttachmentPath(account);
            // A random name keeps copies of files with the same name apart; the shown name is kept
            // in the name column instead.
            attachmentFile = new File(attachmentDir, UUID.randomUUID().toString());

            FileInputStream inputStream = new FileInputStream(file);
            FileOutputStream outputStream = new FileOutputStream(attachmentFile);

            try {
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
                inputStream.close();
            }// try

        } catch (IOException ex) {
            // Any I/O failure while copying surfaces as MailChatException with the
            // illegal-parameter message, and no attachment row is written.
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// try

        final MailAttachment attachment;
        // A null or empty name falls back to the source file's name, not the UUID name of the
        // copy.
        if (name == null || name.length() == 0) {
            name = file.getName();
        }// if

        // Size and path describe the copy, and encoding is fixed to base64; the id -1 makes
        // setMailAttachment skip its _id match.
        attachment = new MailAttachmentBean(
                -1,
                mail.getId(),
                MailAttachment.DEFAULT_SECTION_ID,
                MailAttachment.DEFAULT_MA_ID,
                name,
                attachmentFile.length(),
                cid,
                attachmentFile.getPath(),
                "base64",
                0);

        // Marked as downloaded because the content is already on disk.
        attachment.setIsDownloaded(true);

        long result = db.execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) throws MailChatException {
                long attachmentId = MailDbApi.setMailAttachment(mail, attachment, db);
                return attachmentId;
            }// doDbWork
        });// db.execute

        // setMailAttachment already sets the id on insert or ma_id match; this sets it from the
        // returned value in every case.
        attachment.setId(result);

        // Adding the attachment to the in-memory list matters for later setMail calls: their
        // cleanup deletes the files of stored attachments whose paths are not in this list.
        List<MailAttachment> attachments = mail.getAttachments();
        if (attachments == null) {
            attachments = new ArrayList<MailAttachment>();
            mail.setAttachments(attachments);
        }// if

        attachments.add(attachment);

        return result;
    }// addAttachment

    /**
     * With isAttachmentsOnly, every attachment row gets path set to MailAttachment.DEFAULT_PATH
     * and its DOWNLOADED bit cleared, while mail and folder rows stay; otherwise all mail,
     * attachment and folder rows are deleted. Either way, every file in the attachment directory
     * is then deleted.
     */
    public synchronized void clean(MailAccount account, final boolean isAttachmentsOnly) throws MailChatException {
        if (account == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        Void result = db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                if (isAttachmentsOnly) {
                    // Both constants are concatenated into the SQL text, so DEFAULT_PATH must
                    // already read as a valid SQL value. flag & ~N clears only that bit; if
                    // DOWNLOADED were 2, a flag of 3 becomes 1.
                    String sql = "UPDATE attachment"
                                 + " SET path = " + MailAttachment.DEFAULT_PATH
                                 + " , flag = flag & ~" + MailAttachment.Flag.DOWNLOADED.getValue();
                    db.execSQL(sql);
                } else {
                    String sql = "DELETE FROM mail";
                    db.execSQL(sql);

                    sql = "DELETE FROM attachment";
                    db.execSQL(sql);

                    sql = "DELETE FROM folder";
                    db.execSQL(sql);
                }// if

                return null;
            }// doDbWork
        });// db.execute

        // Files are removed after the rows change. listFiles returns null when the directory is
        // missing or cannot be read, and then nothing is deleted; a file that cannot be deleted
        // now is scheduled for deletion when the VM exits.
        File attachmentDir = getAttachmentPath(account);
        File[] files = attachmentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }// if
            }// for
        }// if

    }// clean

    /**
     * Asks StorageManager for the directory keyed by the account UUID plus the suffix, on the
     * storage provider recorded on the account's database; the database is opened first if it is
     * not open yet.
     */
    public synchronized File getAttachmentPath(MailAccount account) throws MailChatException {
        if (account == null) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        LockableDatabase db = getDatabase(account);

        StorageManager sm = StorageManager.getInstance(mContext);

        if (db != null && sm != null) {
            return sm.getAttachmentDirectory(account.getUuid() + UUID_SUFFIX, db.getStorageProviderId());
        } else {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if
    }// getAttachmentPath

    /**
     * Returns the cached database for the account, or creates, opens and caches a new one, always
     * with the provider id "Internal Storage". Every caller is synchronized on this instance, so
     * two threads cannot both create a database for the same account. account is not checked here;
     * callers check it.
     */
    private synchronized LockableDatabase getDatabase(MailAccount account) throws MailChatException {
        String name = account.getUuid() + UUID_SUFFIX;

        LockableDatabase db = mDatabases.get(name);
        if (db == null) {
            db = new LockableDatabase(mContext, name, new MailDbSchema());
            db.setStorageProviderId("Internal Storage");
            // Opened before it is put in the map, so an open that throws leaves nothing cached.
            db.open();
            mDatabases.put(name, db);
        }// if

        return db;
    }// getDatabase

    /**
     * Writes a folder subtree depth first. Each folder row is matched by path and updated, or
     * inserted when no row has that path, and then its children are saved with parent_id set to
     * this folder's _id. The first call passes 0, which getFolders reads as top level. For
     * example, on a first sync INBOX with child Work makes INBOX _id 1 with parent_id 0, then Work
     * with parent_id 1.
     */
    private static void saveFolders(List<MailFolder> mailFolders, long parentId, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        for (MailFolder folder : mailFolders) {
            // One ContentValues is reused, and clearing it drops the path that a previous insert
            // added.
            values.clear();
            values.put("parent_id", parentId);
            values.put("type", folder.getType().getValue());
            values.put("name", folder.getName());
            values.put("ma_id", folder.getMaId());
            values.put("flag", folder.getFlag());

            long pid = 0;
            // path is the match key, so the update leaves it out; it is added only for an insert.
            int result = db.update("folder", values, "path = ?", new String[]{folder.getPath()});
            if (result == 0) {
                // insert
                values.put("path", folder.getPath());
                // pid becomes the new row id, which the children below receive as their parent_id.
                pid = db.insert("folder", null, values);
            } else {
                // query
                Cursor cursor = null;
                // update returns only a row count, so the updated folder's _id is read back by
                // path for its children.
                try {
                    cursor = db.query("folder", null, "path = ?", new String[]{folder.getPath()}, null, null, null);
                    if (cursor.moveToNext()) {
                        pid = cursor.getLong(cursor.getColumnIndex("_id"));
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// if

            List<MailFolder> children = folder.getChildren();
            if (children != null && children.size() > 0) {
                saveFolders(children, pid, db);
            }// if
        }// for
    }// saveFolders


    /**
     * Builds a MailFolder from the current row. For the six special types the stored name is
     * replaced by the localized resource string, so these names follow the device language; other
     * types keep the stored name.
     */
    private static MailFolder getFolder(android.database.Cursor cursor, Context context) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        MailFolder.Type type = MailFolder.Type.getTypeByValue(cursor.getInt(cursor.getColumnIndex("type")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));

        switch (type) {
            case INBOX: {
                name = context.getString(R.string.mc_inbox_folder_name);
                break;
            }// case
            case OUTBOX: {
                name = context.getString(R.string.mc_outbox_folder_name);
                break;
            }// case
            case SENT: {
                name = context.getString(R.string.mc_sent_folder_name);
                break;
            }// case
            case DRAFT: {
                name = context.getString(R.string.mc_draft_folder_name);
                break;
            }// case
            case TRASH: {
                name = context.getString(R.string.mc_trash_folder_name);
                break;
            }// case
            case SPAM: {
                name = context.getString(R.string.mc_spam_folder_name);
                break;
            }// case
        }// switch

        MailFolder folder = new MailFolderBean(id, type, name, path, maId, flag);
        return folder;
    }// getFolder


    /**
     * Fills mail from the current mail row, parsing the four address columns and loading its
     * attachment rows with one more query per mail, then marks it partial. A stored sent_date of
     * -1 becomes the current time at the moment of reading.
     */
    private static void getMail(android.database.Cursor cursor, SQLiteDatabase db, Mail mail) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
        long uid = cursor.getLong(cursor.getColumnIndex("uid"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        long time = cursor.getLong(cursor.getColumnIndex("sent_date"));
        Date sentDate = (time == -1) ? new Date() : new Date(time);
        String subject = cursor.getString(cursor.getColumnIndex("subject"));
        String preview = cursor.getString(cursor.getColumnIndex("preview"));
        String plain = cursor.getString(cursor.getColumnIndex("plain_text"));
        String html = cursor.getString(cursor.getColumnIndex("html_text"));
        String from = cursor.getString(cursor.getColumnIndex("from_list"));
        String to = cursor.getString(cursor.getColumnIndex("to_list"));
        String cc = cursor.getString(cursor.getColumnIndex("cc_list"));
        String bcc = cursor.getString(cursor.getColumnIndex("bcc_list"));
        long attachmentCount = cursor.getLong(cursor.getColumnIndex("att_count"));
        String extra = cursor.getString(cursor.getColumnIndex("extra"));
        String exception = cursor.getString(cursor.getColumnIndex("exception"));
        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
        String references = cursor.getString(cursor.getColumnIndex("reference"));
        String mailchatId = cursor.getString(cursor.getColumnIndex("mailchat_id"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));

        mail.setId(id);
        mail.setFolderId(folderId);
        mail.setUid(uid);
        mail.setMaId(maId);
        mail.setDate(sentDate);
        mail.setSubject(subject);
        mail.setPreview(preview);
        mail.setPlain(plain);
        mail.setHtml(html);
        mail.setFrom(MailBean.parseAddressString(from));
        mail.setTo(MailBean.parseAddressString(to));
        mail.setCc(MailBean.parseAddressString(cc));
        mail.setBcc(MailBean.parseAddressString(bcc));
        mail.setAttachmentCount(attachmentCount);
        mail.setExtra(extra);
        mail.setException(exception);
        mail.setMessageId(messageId);
        mail.setReferences(references);
        mail.setMailchatId(mailchatId);
        mail.setFlag(flag);
        // This runs after setId because getMailAttachments queries by the bean's _id.
        mail.setAttachments(getMailAttachments(mail, db));
        mail.setPartial(true);
    }// getMail

    /**
     * Collects every attachment row whose mail_id equals the mail's _id, in cursor order; with
     * none, the list is empty.
     */
    private static List<MailAttachment> getMailAttachments(Mail mail, SQLiteDatabase db) {
        List<MailAttachment> list = new ArrayList<MailAttachment>();

        // open cursor
        Cursor cursor = null;
        try {
            // query
            cursor = db.query("attachment", null,
                              "mail_id = ?",
                              new String[]{Long.toString(mail.getId())},
                              null, null, null);

            while (cursor.moveToNext()) {
                MailAttachment attachment = getMailAttachment(mail, cursor);
                list.add(attachment);
            }// while
        } finally {
            if (cursor != null) {
                cursor.close();
            }// if
        }// try

        return list;
    }// getMailAttachments

    /**
     * Builds the attachment bean from the row and gives it a C35Attachment carrying the mail's
     * ma_id together with the attachment's ma_id, name, size and cid.
     */
    private static MailAttachment getMailAttachment(Mail mail, android.database.Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long mailId = cursor.getLong(cursor.getColumnIndex("mail_id"));
        String sectionId = cursor.getString(cursor.getColumnIndex("section_id"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long size = cursor.getLong(cursor.getColumnIndex("size"));
        String cid = cursor.getString(cursor.getColumnIndex("cid"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));
        MailAttachment attachment = new MailAttachmentBean(id, mailId, sectionId, maId, name, size, cid, path, encoding, flag);

        C35Attachment maAttachment = new C35Attachment();
        maAttachment.setMailId(mail.getMaId());
        maAttachment.setId(attachment.getMaId());
        maAttachment.setFileName(attachment.getName());
        maAttachment.setFileSize(attachment.getSize());
        maAttachment.setCid(attachment.getCid());
        attachment.setMaAttachment(maAttachment);

        return attachment;
    }// getMailAttachment

    /**
     * Writes mail into mailFolder and returns its _id. An existing row is sought in order by _id,
     * by mailchat_id in the folder, by uid in the folder, then by ma_id in any folder; each step
     * runs only if no earlier one updated a row, and an insert follows if none did. For example, a
     * bean with _id -1, uid 42 and a mailchat_id no row has falls to the uid step and updates the
     * row with uid 42 in that folder.
     */
    private static long setMail(MailFolder mailFolder, Mail mail, SQLiteDatabase db) throws MailChatException {
        ContentValues values = new ContentValues();

        values.put("folder_id", mailFolder.getId());
        // Columns are added only when the bean holds a non-default value, so an update keeps the
        // stored uid, ma_id, preview and bodies instead of overwriting them. These default checks
        // compare by reference against the Mail constants.
        if (mail.getUid() != -1) {
            values.put("uid", mail.getUid());
        }// if
        if (mail.getMaId() != Mail.DEFAULT_MA_ID) {
            values.put("ma_id", mail.getMaId());
        }// if
        // getDate must not be null; the time is stored in milliseconds.
        values.put("sent_date", mail.getDate().getTime());
        values.put("subject", mail.getSubject());

        if (mail.getPreview() != Mail.DEFAULT_PREVIEW) {
            values.put("preview", mail.getPreview());
        }// if
        if (mail.getPlain() != Mail.DEFAULT_PLAIN) {
            values.put("plain_text", mail.getPlain());
        }// if
        if (mail.getHtml() != Mail.DEFAULT_HTML) {
            values.put("html_text", mail.getHtml());
        }// if

        values.put("from_list", MailBean.generateAddressString(mail.getFrom()));
        values.put("to_list", MailBean.generateAddressString(mail.getTo()));
        values.put("cc_list", MailBean.generateAddressString(mail.getCc()));
        values.put("bcc_list", MailBean.generateAddressString(mail.getBcc()));
        values.put("att_count", mail.getAttachmentCount());

        values.put("extra", mail.getExtra());
        values.put("exception", mail.getException());

        values.put("message_id", mail.getMessageId());
        values.put("reference", mail.getReferences());
        values.put("mailchat_id", mail.getMailchatId());

        // flag is written as a whole, replacing every stored bit.
        values.put("flag", mail.getFlag());

        // check by Id
        long folderId = mailFolder.getId();
        long mailId = mail.getId();
        String mailchatId = mail.getMailchatId();
        Long uid = mail.getUid();
        String maId = mail.getMaId();

        int result = 0;
        if (mailId != -1) {
            result = db.update("mail", values, "_id = ?", new String[]{Long.toString(mailId)});
        }// if

        // After an update by mailchat_id the row's _id is read back, because update returns only a
        // count.
        if (result < 1 && mailchatId != Mail.DEFAULT_MAILCHAT_ID && mailchatId.length() > 0) {
            result = db.update("mail", values, "mailchat_id = ? AND folder_id = ?", new String[]{mailchatId, Long.toString(folderId)});
            if (result > 0) {
                // query
                Cursor cursor = null;
                try {
                    cursor = db.query("mail", null,
                                      "mailchat_id = ? AND folder_id = ?",
                                      new String[]{mailchatId, Long.toString(folderId)},
                                      null, null, null);
                    if (cursor.moveToNext()) {
                        mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// if
        }// if

        // Third match: by uid in the target folder (an IMAP uid is unique only within its folder).
        // It runs only when neither _id nor mailchat_id matched a row.
        if (result < 1 && uid != -1) {
            result = db.update("mail", values, "uid = ? AND folder_id = ?", new String[]{Long.toString(uid), Long.toString(folderId)});
            if (result > 0) {
                // query
                Cursor cursor = null;
                try {
                    cursor = db.query("mail", null,
                                      "uid = ? AND folder_id = ?",
                                      new String[]{Long.toString(uid), Long.toString(folderId)},
                                      null, null, null);
                    if (cursor.moveToNext()) {
                        mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// if
        }// if

        // ma_id is matched across all folders, unlike the mailchat_id and uid steps.
        if (result < 1 && (maId != Mail.DEFAULT_MA_ID && maId.length() > 0)) {
            result = db.update("mail", values, "ma_id = ?", new String[]{maId});
            if (result > 0) {
                // query
                Cursor cursor = null;
                try {
                    cursor = db.query("mail", null,
                                      "ma_id = ?",
                                      new String[]{maId},
                                      null, null, null);
                    if (cursor.moveToNext()) {
                        mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// if
        }// if

        // insert
        if (result < 1) {
            // insert returns -1 on failure, and the check below turns that into an exception.
            mailId = db.insert("mail", null, values);
        }// if

        if (mailId == -1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        // A mail that already had an _id loses all its stored attachment rows here, and the files
        // that it no longer holds. The attachments held in memory are then written again below.
        if (mail.getId() != -1) {
            deleteMailAttachments(mail, db);
        }// if

        // The new id is set only after the cleanup, which keyed on the id the bean held before
        // this write.
        mail.setId(mailId);

        List<MailAttachment> attachments = mail.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (MailAttachment attachment : attachments) {
                // Attachments tied to another mail's id are skipped; new ones (mail_id -1) and
                // this mail's own are written with mail_id set to this mail.
                if (attachment.getMailId() == -1 || attachment.getMailId() == mail.getId()) {
                    setMailAttachment(mail, attachment, db);
                }// if
            }// for
        }// if

        return mailId;
    }// setMail

    /**
     * Writes one attachment row with mail_id taken from mail and returns its _id. A row is matched
     * by _id, then by a non-empty ma_id, or else inserted; the bean's id is set on an ma_id match
     * or an insert. Every column is written, so an update replaces the stored path and flag with
     * the bean's values.
     */
    private static long setMailAttachment(Mail mail, MailAttachment attachment, SQLiteDatabase db) throws MailChatException {
        ContentValues values = new ContentValues();

        values.put("mail_id", mail.getId());
        values.put("section_id", attachment.getSectionId());
        values.put("ma_id", attachment.getMaId());
        values.put("name", attachment.getName());
        values.put("size", attachment.getSize());
        values.put("cid", attachment.getCid());
        values.put("path", attachment.getPath());
        values.put("encoding", attachment.getEncoding());
        values.put("flag", attachment.getFlag());

        int result = 0;
        long id = attachment.getId();
        String maId = attachment.getMaId();

        // check by Id
        if (id != -1) {
            result = db.update("attachment", values, "_id = ?", new String[]{Long.toString(id)});
        }// if

        // check by maId
        if (result < 1 && (maId != null && maId.length() > 0)) {
            // The ma_id match is not limited to this mail, so a row with the same ma_id under
            // another mail is moved to this mail by the mail_id in values.
            result = db.update("attachment", values, "ma_id = ?", new String[]{maId});
            if (result > 0) {
                // query
                Cursor cursor = null;
                try {
                    cursor = db.query("attachment", null,
                                      "ma_id = ?",
                                      new String[]{maId},
                                      null, null, null);
                    if (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        attachment.setId(id);
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
            }// if
        }// if

        // insert
        if (result < 1) {
            id = db.insert("attachment", null, values);
            if (id != -1) {
                attachment.setId(id);
            }// if
        }// if

        // Only a failed insert leaves id at -1 here, and it is reported with the illegal-parameter
        // message.
        if (id == -1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        return id;
    }// setMailAttachment

    /**
     * Updates the row matched by _id, or by a non-empty ma_id as a fallback, then mirrors the new
     * folder id in the bean; when no row matches it throws and the bean is left unchanged.
     */
    private static void moveMail(Mail mail, MailFolder folder, SQLiteDatabase db) throws MailChatException {
        ContentValues values = new ContentValues();
        values.put("folder_id", folder.getId());
        // a sent mail, moved from the outbox, keeps the Message-ID that it was sent with
        values.put("message_id", mail.getMessageId());
        // the uid of the source folder does not apply in the target folder
        values.put("uid", -1);
        long id = mail.getId();
        String maId = mail.getMaId();

        int result = 0;
        if (id != -1) {
            result = db.update("mail", values, "_id = ?", new String[]{Long.toString(id)});
        }// if

        if (result < 1 && (maId != null && maId.length() > 0)) {
            result = db.update("mail", values, "ma_id = ?", new String[]{maId});
        }// if

        if (result < 1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        mail.setFolderId(folder.getId());
        // The uid is reset in memory as well as in the database row.
        mail.setUid(-1);
    }// moveMail

    /**
     * Passes the bean's _id and ma_id to the shared implementation below.
     */
    private static void deleteMail(Mail mail, boolean permanent, SQLiteDatabase db) throws MailChatException {
        deleteMail(mail.getId(), mail.getMaId(), permanent, db);
    }// deleteMail

    /**
     * Permanent deletion matches by _id first, then ma_id, and throws if no row matched.
     * Attachment cleanup uses the _id of the deleted row.
     */
    private static void deleteMail(long id, String maId, boolean permanent, SQLiteDatabase db) throws MailChatException {
        if (permanent) {
            int result = 0;
            if (id != -1) {
                result = db.delete("mail", "_id = ?", new String[]{Long.toString(id)});
            }// if

            // The _id has to be read before deleting by ma_id, since afterwards no row is left to
            // read it from; when several rows share the ma_id, only the first row's attachments
            // are cleaned up.
            if (result < 1 && maId != null && maId.length() > 0) {
                Cursor cursor = null;
                try {
                    cursor = db.query("mail", null,
                                      "ma_id = ?",
                                      new String[]{maId},
                                      null, null, null);
                    if (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                    }// if
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }// if
                }// try
                result = db.delete("mail", "ma_id = ?", new String[]{maId});
            }// if

            if (result < 1) {
                throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
            }// if

            // An empty keep-set means the file of every stored attachment path of the mail is
            // deleted along with the rows.
            deleteMailAttachments(id, Collections.<String>emptySet(), db);
        } else {
            // A soft delete stores the _id of the trash folder row, found by its type. With no
            // trash folder row, the TRASH type value is stored.
            long trashId = MailFolder.Type.TRASH.getValue();
            Cursor cursor = null;
            try {
                cursor = db.query("folder", null,
                                  "type = ?",
                                  new String[]{String.valueOf(MailFolder.Type.TRASH.getValue())},
                                  null, null, null);
                // When several folder rows have the TRASH type, the first one returned is used.
                if (cursor.moveToNext()) {
                    trashId = cursor.getLong(cursor.getColumnIndex("_id"));
                }// if
            } finally {
                if (cursor != null) {
                    cursor.close();
                }// if
            }// try
            // Only folder_id changes, so attachment rows and files are kept on a soft delete.
            ContentValues values = new ContentValues();
            values.put("folder_id", trashId);

            int result = 0;
            if (id != -1) {
                result = db.update("mail", values, "_id = ?", new String[]{Long.toString(id)});
            }// if

            if (result < 1 && (maId != null && maId.length() > 0)) {
                result = db.update("mail", values, "ma_id = ?", new String[]{maId});
            }// if

            if (result < 1) {
                throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
            }// if
        }// if
    }// deleteMail

    /**
     * Called by setMail before it rewrites a stored mail; the paths of the attachments the bean
     * holds form the keep-set passed below.
     */
    private static void deleteMailAttachments(Mail mail, SQLiteDatabase db) throws MailChatException {
        // The mail is written again with the attachments that it holds: their files stay.
        Set<String> keptPaths = new HashSet<String>();
        if (mail.getAttachments() != null) {
            for (MailAttachment attachment : mail.getAttachments()) {
                keptPaths.add(attachment.getPath());
            }// for
        }// if
        deleteMailAttachments(mail.getId(), keptPaths, db);
    }// deleteMailAttachments

    /**
     * Deletes the file of every attachment row of mailId whose path is non-empty and not in
     * keptPaths, ignoring failed file deletes, then deletes all those rows. For example, stored
     * paths a and b with keptPaths {a} remove b's file, both rows go, and setMail then inserts the
     * row for a again.
     */
    private static void deleteMailAttachments(long mailId, Set<String> keptPaths, SQLiteDatabase db) throws MailChatException {
        // -1 means the mail was never stored, so it is rejected before any query on mail_id.
        if (mailId == -1) {
            throw new MailChatException(ERROR_ILLEGAL_PARAMETER);
        }// if

        Cursor cursor = null;
        try {
            cursor = db.query("attachment", null,
                              "mail_id = ?",
                              new String[]{Long.toString(mailId)},
                              null, null, null);

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                if (path != null && path.length() > 0 && !keptPaths.contains(path)) {
                    File file = new File(path);
                    file.delete();
                }// if
            }// while
        } finally {
            if (cursor != null) {
                cursor.close();
            }// if
        }// try

        db.delete("attachment", "mail_id = ?", new String[]{Long.toString(mailId)});
    }// deleteMailAttachments

}// MailDbApi

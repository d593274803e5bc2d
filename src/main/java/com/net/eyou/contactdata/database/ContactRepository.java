/*
 * Keeps one SQLCipher store per mail account holding contacts, per-contact notes in
 * contacts_remark, and an enterprise directory split over enterprise_department,
 * enterprise_contacts and the link table enterprise_contacts_department. getInstance creates and
 * opens the store once per account uuid and caches it. Every query or write runs inside a
 * LockableDatabase.DbCallback passed to database.execute. Most reads join these tables with SELECT
 * * and the cursor mappers pick fields by column position, so table column order and Schemas enum
 * order must match. Directory data is written from server entities or from a JSON snapshot, and
 * server search answers only through callbacks.
 */
package com.net.eyou.contactdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.net.eyou.contactdata.business.callback.SearchContactCallback;
import com.net.eyou.contactdata.database.Schemas.ContactsRemarkSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.ContactsSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseContactDepartmentSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseContactsSchemaColumns;
import com.net.eyou.contactdata.database.Schemas.EnterpriseDepartmentSchemaColumns;
import com.net.eyou.contactdata.model.ContactInfo;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.ContactRemarkInfo;
import com.net.eyou.contactdata.model.GroupEntity;
import com.net.eyou.contactdata.model.GroupReusltEntity;
import com.net.eyou.contactdata.model.SearchUser;
import com.net.eyou.contactdata.model.USerReusltEntity;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.model.eis.ContactEISInfo;
import com.net.eyou.contactdata.model.eis.EISNode;
import com.net.eyou.contactdata.util.GsonUtils;
import com.net.eyou.contactdata.util.network.Protocol;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.ContactResultListener;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so instances exist only through getInstance. One object per account
 * uuid is shared by all its callers, so its methods can be reached from several threads and reach
 * the store only through database.execute.
 */
public class ContactRepository {

    /**
     * Maps each account uuid to a plain Object used as that account's monitor in getInstance, so
     * creating one account's repository does not wait on another account. Entries are added with
     * putIfAbsent and nothing here removes them.
     */
    private static ConcurrentMap<String, Object> sAccountLocks = new ConcurrentHashMap();
    /**
     * Cache of opened repositories keyed by account uuid. It is written only inside the per-uuid
     * synchronized block of getInstance, so at most one repository per uuid is stored.
     */
    private static ConcurrentMap<String, ContactRepository> sRepositories = new ConcurrentHashMap<>();
    private static final String CONTACT_STORE_SUFFIX = ".contacts";

    /**
     * Upper bound on the rows returned by getFrequentContact. It is appended to the LIMIT clause
     * as text, so a value of 100 yields LIMIT 0,100.
     */
    private static int MAX_LOAD_FREQUENT_CONTACT_COUNT = 100;

    /**
     * Handle to this account's contact store. It is opened in the constructor, and every query and
     * write below reaches the SQLiteDatabase through its execute method.
     */
    private LockableDatabase database;
    /**
     * Builds the store file name from the account uuid plus CONTACT_STORE_SUFFIX, so uuid abc
     * gives abc.contacts, and passes a ContactsSchemaDefinition for the same uuid before opening.
     */
    private ContactRepository(Context context, String uuid) throws Exception {
        database = new LockableDatabase(context, uuid + CONTACT_STORE_SUFFIX, new ContactsSchemaDefinition(uuid));
        database.setStorageProviderId("Internal Storage");
        try {
            database.open();
        } catch (Exception e) {
            // A failure while opening is rethrown as a plain Exception that carries only the
            // original's toString text, so callers cannot inspect the original type or stack
            // trace. getInstance then stores nothing, and a later call tries to open the store
            // again.
            throw new Exception(e.toString() + "");
        }
    }

    public static ContactRepository getInstance(Account account, Context context) throws Exception {
        String uuid = account.getUuid();

        // putIfAbsent makes concurrent first calls for one uuid agree on a single lock object. A
        // separate get followed by put could leave two threads holding different locks, and both
        // could open the store.
        sAccountLocks.putIfAbsent(uuid, new Object());
        synchronized (sAccountLocks.get(uuid)) {
            // The lookup and the put below both run under the per-uuid lock, so a thread that was
            // waiting here sees the repository stored by the first thread and does not create a
            // second one.
            ContactRepository contactRepository = sRepositories.get(uuid);
            if (contactRepository == null) {
                contactRepository = new ContactRepository(context, uuid);
                sRepositories.put(uuid, contactRepository);
            }
            return contactRepository;
        }
    }

    /**
     * Stores one page of directory data received as server entities. A GroupReusltEntity writes
     * its groups as department rows. A USerReusltEntity writes each user to enterprise_contacts
     * and links the user to a department. Any other type, null included, fails both instanceof
     * tests and writes nothing. Rows are written with replace, so an existing row that conflicts
     * on a unique key is removed and the new row inserted in its place, not merged.
     */
    public void saveOrUpdateContaict(Object contacts) throws MailChatException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {

                long startTime = System.currentTimeMillis();

                try {
                    if (contacts instanceof GroupReusltEntity) {
                        GroupReusltEntity group = (GroupReusltEntity) contacts;
                        // Every group in the entity gets the entity's pid as its parent and the
                        // entity's child count, so one call describes the child departments of a
                        // single parent.
                        List<GroupEntity> groupEntityList = group.getGroup();
                        for (GroupEntity groupEntity : groupEntityList) {

                            ContentValues values = new ContentValues();
                            values.put(EnterpriseDepartmentSchemaColumns.ID + "", groupEntity.getGroup_id());
                            values.put(EnterpriseDepartmentSchemaColumns.NAME + "", groupEntity.getGroup_name());
                            // If pid or childCount is text that is not a decimal integer,
                            // Integer.valueOf throws. The catch below logs the error, and the
                            // groups after that point in this call are not written.
                            values.put(EnterpriseDepartmentSchemaColumns.PARENT_ID + "", Integer.valueOf(group.getPid()));
                            // New departments start with sort id 0, closed, and with zero members.
                            // When replace swaps out an existing row, any sort id or member count
                            // stored earlier by cleanAllAndSaveEnterpriseContact is lost.
                            values.put(EnterpriseDepartmentSchemaColumns.SORT_ID + "", "0");
                            values.put(EnterpriseDepartmentSchemaColumns.IS_OPEN + "", 0);
                            values.put(EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT + "", 0);
                            values.put(EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT + "", Integer.valueOf(group.getChildCount()));

                            long id = database.replace("enterprise_department", null, values);
                            if (id > 0) {
                                Log.w("Insert Department\uff1a", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                            }
                        }
                    } else if (contacts instanceof USerReusltEntity) {
                        USerReusltEntity users = (USerReusltEntity) contacts;
                        List<UserEntity> usersList = users.getUser();
                        for (UserEntity userEntity : usersList) {
                            ContentValues values = new ContentValues();
                            // The email is the two user fields joined with an at sign. The same
                            // string is written to the link table below, and the join queries
                            // match the two tables on it.
                            values.put(EnterpriseContactsSchemaColumns.EMAIL + "", userEntity.getAn() + "@" + userEntity.getDn());
                            values.put(EnterpriseContactsSchemaColumns.NAME + "", userEntity.getRn());
                            values.put(EnterpriseContactsSchemaColumns.NICK_NAME + "", userEntity.getReal_name());
                            // USED_MAILCHAT is set to 1, the avatar hash is left empty, and the
                            // sort and top ids are set to 0 for every user written on this path.
                            values.put(EnterpriseContactsSchemaColumns.USED_MAILCHAT + "", 1);
                            values.put(EnterpriseContactsSchemaColumns.AVATAR_HASH + "", "");
                            values.put(EnterpriseContactsSchemaColumns.SORTID + "", 0);
                            values.put(EnterpriseContactsSchemaColumns.TOPID + "", 0);

                            // Phone and company are put only when they are not blank. Because
                            // replace rebuilds the whole row, leaving them out stores whatever the
                            // schema gives an omitted column, not an earlier value.
                            if (!StringUtils.isBlank(userEntity.getMobile())) {
                                values.put(EnterpriseContactsSchemaColumns.PHONE + "", userEntity.getMobile());
                            }

                            if (!StringUtils.isBlank(userEntity.getDn())) {
                                values.put(EnterpriseContactsSchemaColumns.COMPANY + "", userEntity.getDn());
                            }

                            long id = database.replace("enterprise_contacts", null, values);
                            if (id > 0) {
                                Log.w("Insert Department\uff1a", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                            }
                            ContentValues valuesUser = new ContentValues();
                            // The link row ties the user's email to the entity's pid, so every
                            // user in one call lands in the same department. IS_LEADER is written
                            // as 0 even when an earlier row had it set.
                            valuesUser.put(EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + "", Integer.valueOf(users.getPid()));
                            valuesUser.put(EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + "", userEntity.getAn() + "@" + userEntity.getDn());
                            valuesUser.put(EnterpriseContactDepartmentSchemaColumns.NAME + "", userEntity.getRn());
                            valuesUser.put(EnterpriseContactDepartmentSchemaColumns.IS_LEADER + "", 0);

                            long idUser = database.replace("enterprise_contacts_department", null, valuesUser);
                            if (idUser > 0) {
                                Log.w("Insert Department\uff1a", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                            }


                        }
                    }
                } catch (Exception e) {
                    // The error is logged and not rethrown, so the callback returns normally even
                    // after a partial write. Callers of this method see no exception for bad
                    // entity data.
                    Log.d("xx", "xx cleanAllAndSaveEnterpriseContact false" + e.toString());
                }
                // Elapsed milliseconds for the whole callback. The value is only logged.
                long duration = System.currentTimeMillis() - startTime;

                Log.d("xxx", "EIS \u6570\u636e\u5e93\u66f4\u65b0\u5b8c\u6210, duration = " + duration);

                return null;
            }
        });
    }

    /**
     * Builds the flat node list for the directory tree: one node per contact-department link, then
     * one node per department marked as a parent. A person in several departments appears once per
     * department. Remark and contact data come from left joins. When a person has no remark or
     * contact row, those fields read as null strings and zero numbers.
     */
    public List<EISNode> getEISNodes() throws Exception {
        // The inner join keeps only people who have a link row that points to an existing
        // department. Its SELECT * yields the enterprise_contacts, enterprise_department and
        // enterprise_contacts_department columns in that order, and the remark and contact columns
        // follow. cursorToEISNode reads this exact layout by position.
        final String sql = "SELECT * FROM ("
                + "SELECT * FROM  enterprise_contacts, enterprise_department, enterprise_contacts_department "
                + "WHERE enterprise_contacts." + EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " ) AS eis_contact"
                + " LEFT JOIN contacts_remark AS remark"
                + " ON remark." + ContactsRemarkSchemaColumns.EMAIL + " = eis_contact." + EnterpriseContactsSchemaColumns.EMAIL
                + " LEFT JOIN contact AS contact"
                + " ON contact." + ContactsSchemaColumns.EMAIL + " = eis_contact." + EnterpriseContactsSchemaColumns.EMAIL
                ;

        return database.execute(false, new LockableDatabase.DbCallback<List<EISNode>>() {
            @Override
            public List<EISNode> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                long startTime = System.currentTimeMillis();
                List<EISNode> eisNodes = new ArrayList<>();

                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, null);

                    List<EISNode> contactEISNodes = new ArrayList<>();

                    while (cursor.moveToNext()) {
                        contactEISNodes.add(cursorToEISNode(cursor));
                    }
                    eisNodes.addAll(contactEISNodes);
                } finally {
                    // The cursor is closed even when reading throws. The same variable is reused
                    // for the department query below, so it must be closed first.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // This second query reads every department on its own, including departments with
                // no members or links. Its rows are mapped with cursorToEISNode_Department, which
                // reads plain enterprise_department positions with no offset.
                String eisDepSql = "SELECT *" + "FROM enterprise_department";
                try {
                    cursor = database.rawQuery(eisDepSql, null);
                    List<EISNode> departmentEISModels = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        EISNode eisDepModel = cursorToEISNode_Department(cursor);
                        // setIsParent(true) is what marks these nodes as departments. Contact
                        // nodes from the first query never call it.
                        eisDepModel.setIsParent(true);
                        departmentEISModels.add(eisDepModel);
                    }
                    eisNodes.addAll(departmentEISModels);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                long duration = System.currentTimeMillis() - startTime;
                Log.d("xxx", "eis db load duration = " + duration);

                return eisNodes;
            }
        });
    }

    /**
     * Runs the same two queries as getEISNodes and maps the rows the same way. It returns contact
     * nodes first and department nodes after them.
     */
    public List<EISNode> getEISNodes1() throws Exception {
        final String sql = "SELECT * FROM ("
                + "SELECT * FROM  enterprise_contacts, enterprise_department, enterprise_contacts_department "
                + "WHERE enterprise_contacts." + EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " ) AS eis_contact"
                + " LEFT JOIN contacts_remark AS remark"
                + " ON remark." + ContactsRemarkSchemaColumns.EMAIL + " = eis_contact." + EnterpriseContactsSchemaColumns.EMAIL
                + " LEFT JOIN contact AS contact"
                + " ON contact." + ContactsSchemaColumns.EMAIL + " = eis_contact." + EnterpriseContactsSchemaColumns.EMAIL;

        return database.execute(false, new LockableDatabase.DbCallback<List<EISNode>>() {
            @Override
            public List<EISNode> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                long startTime = System.currentTimeMillis();
                List<EISNode> eisNodes = new ArrayList<>();

                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, null);

                    List<EISNode> contactEISNodes = new ArrayList<>();

                    while (cursor.moveToNext()) {
                        contactEISNodes.add(cursorToEISNode(cursor));
                    }
                    eisNodes.addAll(contactEISNodes);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                String eisDepSql = "SELECT *" + "FROM enterprise_department";
                try {
                    cursor = database.rawQuery(eisDepSql, null);
                    List<EISNode> departmentEISModels = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        EISNode eisDepModel = cursorToEISNode_Department(cursor);
                        eisDepModel.setIsParent(true);
                        departmentEISModels.add(eisDepModel);
                    }
                    eisNodes.addAll(departmentEISModels);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                long duration = System.currentTimeMillis() - startTime;
                Log.d("xxx", "eis db load duration = " + duration);

                return eisNodes;
            }
        });
    }

    public List<ContactInfoWrapper> getSameDomainContacts(final String selfDomain) throws Exception {
        // The LEFT JOINs keep contacts that have no remark or directory entry. A contact linked to
        // several departments yields one row per department, so it appears more than once in the
        // result.
        final String sql = "" +
                "SELECT * FROM contact" +
                " LEFT JOIN contacts_remark" +
                " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + ContactsRemarkSchemaColumns.EMAIL + ")" +
                " LEFT JOIN (" +
                " SELECT * FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL +
                " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = " + 0 +
                " AND contact." + Schemas.ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/'" +
                " ORDER BY contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC " +
                "";

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {

            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                // Gather data
                List<ContactInfoWrapper> contacts = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, new String[]{"%" + selfDomain});
                    while (cursor.moveToNext()) {
                        contacts.add(cursorToContactInfoWrapper_Contact_Remark_Eis(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }

    /**
     * Returns non-deleted contacts whose remark has IMPORTANT set to 1, ordered by email, with
     * remark and directory details.
     */
    public List<ContactInfoWrapper> getImportantContact() throws Exception {

        // Because contacts_remark.IMPORTANT is tested in WHERE, contacts without a remark row drop
        // out. The left join gives them NULL there, and NULL = 1 is not true.
        final String sql = "" +
                "SELECT * FROM contact" +
                " LEFT JOIN contacts_remark" +
                " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")" +
                " LEFT JOIN (" +
                " SELECT * FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL +
                " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = " + 0 +
                " AND contacts_remark." + Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " = " + 1 +
                " ORDER BY contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC " +
                "";

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {

            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                // Gather data
                List<ContactInfoWrapper> contacts = new LinkedList<ContactInfoWrapper>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        contacts.add(cursorToContactInfoWrapper_Contact_Remark_Eis(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }

    /**
     * Returns non-deleted contacts whose IS_EIS_CONTACT flag is 0, ordered by email. Contacts
     * written by batchUpdateContactEIS get the flag 1 and are left out.
     */
    public List<ContactInfoWrapper> getPersonalContact() throws Exception {

        final String sql = "" +
                "SELECT * FROM contact" +
                " LEFT JOIN contacts_remark" +
                " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")" +
                " LEFT JOIN (" +
                " SELECT * FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL +
                " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = " + 0 +
                " AND contact." + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + " = " + 0 +
                " ORDER BY contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC " +
                "";

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {

            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                // Gather data
                List<ContactInfoWrapper> contacts = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        contacts.add(cursorToContactInfoWrapper_Contact_Remark_Eis(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }

    /**
     * Counterpart of getSameDomainContacts using NOT LIKE. It returns non-deleted contacts whose
     * email does not end with excludeDomain, with their remark and directory details.
     */
    public List<ContactInfoWrapper> getContactsExcludeDomain(final String excludeDomain) throws Exception {

        final String sql = "" +
                "SELECT * FROM contact" +
                " LEFT JOIN contacts_remark" +
                " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")" +
                " LEFT JOIN (" +
                " SELECT * FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL +
                " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = " + 0 +
                " AND contact." + Schemas.ContactsSchemaColumns.EMAIL + " NOT LIKE ? ESCAPE '/'" +
                " ORDER BY contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC " +
                "";


        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                // Gather data
                List<ContactInfoWrapper> contacts = new LinkedList<>();
                Cursor cursor = null;
                try {
                    // A contact with a NULL email satisfies neither LIKE nor NOT LIKE, so it is
                    // absent from both this list and the one returned by getSameDomainContacts.
                    cursor = database.rawQuery(sql, new String[]{"%" + excludeDomain});
                    while (cursor.moveToNext()) {
                        contacts.add(cursorToContactInfoWrapper_Contact_Remark_Eis(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }

    /**
     * Soft delete: sets DELETED to 1 on the contact with this email and keeps both the row and its
     * remark. Reads that filter on DELETED = 0 stop returning the contact, while getContact with
     * includeDeleted true and getContactInfo still find it. Returns true when at least one row was
     * updated and false when no contact has this email.
     */
    public boolean deleteContact(final String email) throws Exception {
        return database.execute(true, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsSchemaColumns.DELETED + "", 1);
                int affectedRow = database.update("contact",
                        contentValues, " " + ContactsSchemaColumns.EMAIL + " = ? ", new String[]{email});

                return affectedRow > 0;
            }
        });
    }

    /**
     * Hard delete: removes the contact row and the contacts_remark row for this email. The
     * directory tables are not touched, so the person still appears in getEISNodes and
     * getAllEnterpriseContact.
     */
    public void deleteContactReal(final String email) throws Exception {

        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {

                database.delete("contact",
                        " " + Schemas.ContactsSchemaColumns.EMAIL + " = ? ",
                        new String[]{email});

                database.delete("contacts_remark",
                        Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?",
                        new String[]{email});

                return null;
            }
        });

    }

    /**
     * Updates an existing contact and writes its remark. When either part of the wrapper is null
     * it returns false without touching the store. The contact update matches on the contact's
     * email and changes nothing if no row exists. The remark is written with replace, so it is
     * created when missing. Once both statements have run it returns true, whether or not the
     * contact row existed. Both objects are written with the emails they already hold, without
     * filterContactEmail.
     */
    public boolean updateContactAndRemark(final ContactInfoWrapper contacts) throws Exception {
        final ContactInfo contactInfo = contacts.contactInfo;
        final ContactRemarkInfo remark = contacts.remarkInfo;

        if (contactInfo == null || remark == null) {
            return false;
        }

        return database.execute(true, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                String email = contactInfo.getEmail();
                ContentValues contactInfoValues = contactInfoToContentValues(contactInfo);
                ContentValues remarkValues = remarkToContentValues(remark);

                database.update("contact", contactInfoValues, Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[]{email});
                database.replace("contacts_remark", null, remarkValues);

                return true;
            }
        });
    }

    /**
     * Sets only AVATAR_HASH on the contact with this email. The other columns keep their values,
     * and nothing happens when no row matches.
     */
    public void updateContactAvatarHash(final String contactEmail, final String avatarHash) throws Exception {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsSchemaColumns.AVATAR_HASH + "", avatarHash);

                database.update("contact", contentValues,
                        Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[]{contactEmail});

                return null;
            }
        });
    }

    /**
     * Upserts directory people into the contact table. For each entry the email is filtered first.
     * An insert that ignores conflicts then creates the row when it is missing, and an update by
     * email overwrites email, mail name and the two flags on an existing row. Columns not in the
     * values, such as send count or DELETED, keep their stored values.
     */
    public void batchUpdateContactEIS(final List<ContactInfo> enterpriseContacts) throws Exception {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {

                for (ContactInfo contactInfo : enterpriseContacts) {

                    // Filtering changes the caller's ContactInfo in place. It must run before the
                    // values are built, so the insert, the update and the WHERE argument all use
                    // the filtered email.
                    filterContactEmail(contactInfo);

                    ContentValues contentValues = contactInfoToContentValues_EisInsert(contactInfo);

                    database.insertWithOnConflict("contact", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    // Under CONFLICT_IGNORE the insert leaves an existing row unchanged, so this
                    // update is what refreshes it. When the insert did create the row, the update
                    // writes the same values again.
                    database.updateWithOnConflict("contact", contentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? ",
                            new String[]{contactInfo.getEmail()},
                            SQLiteDatabase.CONFLICT_IGNORE);
                }

                return null;
            }
        });
    }

    /**
     * Adds contacts seen in mail. A missing email gets a row holding only email and mail name. For
     * an existing row the following update still overwrites the mail name, while the counts and
     * flags are kept.
     */
    public void batchInsertContactsIgnoreConflict(final List<ContactInfo> contacts) throws Exception {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                for (ContactInfo contactInfo : contacts) {
                    filterContactEmail(contactInfo);
                    ContentValues contentValues = contactInfoToContentValues_MailNewContactInsert(contactInfo);
                    database.insertWithOnConflict("contact", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    database.updateWithOnConflict("contact", contentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? ",
                            new String[]{contactInfo.getEmail()},
                            SQLiteDatabase.CONFLICT_IGNORE);
                }

                return null;
            }
        });

    }

    /**
     * Inserts a new contact together with its remark. A null contact or remark returns false with
     * no write. insertOrThrow raises an SQLException when an insert fails, for example on a
     * unique-key conflict, so true is returned only after both inserts succeed.
     */
    public boolean insertContactAndRemark(final ContactInfoWrapper contacts) throws Exception {
        final ContactInfo contactInfo = contacts.contactInfo;
        final ContactRemarkInfo remark = contacts.remarkInfo;

        if (contactInfo == null || remark == null) {
            return false;
        }
        // The remark's email is copied from the contact before filtering so that both rows share
        // one key. This runs before the callback, so the caller's remark object changes even if an
        // insert later fails.
        remark.setEmail(contactInfo.getEmail());

        return database.execute(true, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                filterContactEmail(contactInfo);
                filterContactEmail(remark);
                ContentValues contentValues = contactInfoToContentValues(contactInfo);
                ContentValues remarkValues = remarkToContentValues(remark);
                database.insertOrThrow("contact", null, contentValues);
                database.insertOrThrow("contacts_remark", null, remarkValues);

                return true;
            }
        });
    }

    /**
     * Overwrites every column produced by contactInfoToContentValues on the row with this email,
     * including the send and receive counts and the DELETED flag, so the ContactInfo passed in
     * must be fully loaded. A null contact or a blank email returns silently, and a missing row
     * stays missing.
     */
    public void updateContactInfo(final ContactInfo contactInfo) throws Exception {
        if (contactInfo == null || StringUtils.isBlank(contactInfo.getEmail())) {
            return;
        }

        final ContentValues contentValues = contactInfoToContentValues(contactInfo);

        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                database.update("contact", contentValues,
                        Schemas.ContactsSchemaColumns.EMAIL + " = ?", new String[]{contactInfo.getEmail()});
                return null;
            }
        });
    }

    /**
     * Sets or clears the important mark for an email. The conflict-ignoring insert creates a
     * remark row holding only email and the flag when none exists. The update then sets the flag
     * on an existing row and leaves its other remark fields unchanged.
     */
    public void setContactImportant(final String email, final boolean important) throws Exception {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsRemarkSchemaColumns.EMAIL + "", email);
                contentValues.put(ContactsRemarkSchemaColumns.IMPORTANT + "", important ? 1 : 0);
                database.insertWithOnConflict("contacts_remark", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                database.update("contacts_remark", contentValues,
                        ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[]{email});
                return null;
            }
        });
    }

    /**
     * Inserts contacts that are missing and adds the given amounts to their send counts.
     */
    public void batchUpgradeSendCount(final List<ContactInfo> emails, final List<Integer> upgradeCount) throws Exception {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                // The two lists are paired by index. When their sizes differ the whole batch is
                // skipped silently and nothing is written.
                if (emails.size() != upgradeCount.size()) {
                    return null;
                }

                for (int i = 0; i < emails.size(); i++) {
                    ContactInfo contactInfo = emails.get(i);
                    // filterContactEmail changes the caller's object before the values are built,
                    // so the insert and the UPDATE both use the same email.
                    filterContactEmail(contactInfo);
                    final int count = upgradeCount.get(i);

                    ContentValues contentValues = contactInfoToContentValues(contactInfo);
                    // A missing contact is inserted with every value from contactInfo, including
                    // its own send count. CONFLICT_IGNORE leaves an existing row as it is.
                    database.insertWithOnConflict("contact", null,
                            contentValues, SQLiteDatabase.CONFLICT_IGNORE);

                    // The increment is applied in SQL, so it adds to the stored value instead of
                    // overwriting it. Example: a new contact whose ContactInfo has send count 0,
                    // with count 2, ends at 2. An existing row at 5 with count 2 ends at 7. The
                    // int is concatenated into the statement, while the email is bound as a
                    // parameter.
                    database.execSQL("" +
                            "UPDATE contact SET "
                            + Schemas.ContactsSchemaColumns.SEND_COUNT + " = " + Schemas.ContactsSchemaColumns.SEND_COUNT + "+" + count
                            + " WHERE contact." + Schemas.ContactsSchemaColumns.EMAIL + " = ?",
                            new Object[]{contactInfo.getEmail() + ""});
                }

                return null;
            }
        });
    }

    /**
     * Loads one contact with its directory details. It ignores the DELETED flag and does not read
     * the remark table. Returns null when no row matches. When the contact is linked to several
     * departments, only the first joined row is mapped.
     */
    public ContactInfo getContactInfo(final String email) throws Exception {
        final String sql =
                "SELECT * FROM contact"
                + " LEFT JOIN ("
                + " SELECT * FROM "
                + "enterprise_contacts, enterprise_department, enterprise_contacts_department"
                + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL
                + " " +
                " WHERE contact." + Schemas.ContactsSchemaColumns.EMAIL + " = ?";

        LockableDatabase.DbCallback<ContactInfo> callback = new LockableDatabase.DbCallback<ContactInfo>() {
            @Override
            public ContactInfo doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContactInfo contactInfo = null;

                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, new String[]{email});
                    if (cursor.moveToFirst()) {
                        contactInfo = cursorToContactInfo(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfo;
            }
        };
        return database.execute(true, callback);
    }

    /**
     * Writes the contact with replace after filtering its email. A row that conflicts on a unique
     * key is removed and a full new row inserted. Returns true unless replace reports -1, which it
     * returns on failure.
     */
    public boolean insertOrReplaceContact(final ContactInfo contact) throws Exception {

        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                filterContactEmail(contact);

                ContentValues contentValues = contactInfoToContentValues(contact);

                long id = database.replace("contact", null, contentValues);

                return id != -1;
            }
        });
    }
    /**
     * Plain insert after filtering the email. insert returns -1 instead of throwing when it fails,
     * including on a conflict with an existing row, and that case gives false.
     */
    public boolean insertContact(final ContactInfo contact) throws Exception {
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                filterContactEmail(contact);

                ContentValues contentValues = contactInfoToContentValues(contact);
                long id = database.insert("contact", null, contentValues);

                return id != -1;
            }
        });
    }

    /**
     * Creates or overwrites the remark for this email with replace, after filtering the email.
     * Returns false when replace reports -1.
     */
    public boolean insertOrReplaceRemark(final ContactRemarkInfo contactRemarkInfo) throws Exception {
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                filterContactEmail(contactRemarkInfo);

                ContentValues contentValues = remarkToContentValues(contactRemarkInfo);
                long id = database.replace("contacts_remark", null, contentValues);

                return id != -1;
            }
        });
    }

    /**
     * Counts the remark rows with this email and reports whether there is at least one. The string
     * concatenation binds a null email as the text null, so it matches only a stored email of that
     * text.
     */
    public boolean remarkExists(final String email) throws Exception {
        final String sql = "SELECT COUNT (*) FROM contacts_remark WHERE " + ContactsRemarkSchemaColumns.EMAIL + " = ?";
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                Cursor cursor = null;
                int count = 0;
                try {
                    cursor = database.rawQuery(sql, new String[]{"" + email});
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                return count > 0 ? true : false;
            }
        });
    }

    /**
     * Same count check against the contact table. Deleted contacts still count, because DELETED is
     * not tested.
     */
    public boolean contactExists(final String email) throws Exception {
        final String sql = "SELECT COUNT (*) FROM contact WHERE " + ContactsSchemaColumns.EMAIL + " = ?";
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                Cursor cursor = null;
                int count = 0;
                try {
                    cursor = database.rawQuery(sql, new String[]{"" + email});
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                return count > 0 ? true : false;
            }
        });
    }


    /**
     * Loads the contact with the given email together with its remark and EIS information.
     *
     * @param email
     * @param includeDeleted also return contacts marked as deleted
     * @return
     * @throws Exception
     */
    public ContactInfoWrapper getContact(final String email, final boolean includeDeleted) throws Exception {
        // With includeDeleted false, the clause requires DELETED = 0 before the email test. With
        // true, WHERE holds only the email comparison. The email is always bound as a parameter,
        // never concatenated.
        final String sql =
                "SELECT * FROM contact"
                + " LEFT JOIN contacts_remark"
                + " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")"
                + " LEFT JOIN ("
                + " SELECT * FROM "
                + "enterprise_contacts, enterprise_department, enterprise_contacts_department"
                + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL
                + " WHERE "
                + (includeDeleted ? "" : "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0 AND ")
                + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = ?"
                ;

        return database.execute(false, new LockableDatabase.DbCallback<ContactInfoWrapper>() {
            @Override
            public ContactInfoWrapper doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContactInfoWrapper contactInfoWrapper = null;
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, new String[]{email});
                    // Only the first row is mapped. More rows exist when the contact is linked to
                    // several departments, and they differ only in their directory columns.
                    if (cursor.moveToFirst()) {
                        contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrapper;
            }

        });
    }

    /**
     * Loads the non-deleted contacts whose email is in the array, each with remark and directory
     * details. The array is bound directly as the query arguments, one per placeholder.
     * makePlaceholders runs before execute, so an empty array throws a RuntimeException out of
     * this method. Result order follows the database, not the array, and a contact in several
     * departments appears once per department.
     */
    public List<ContactInfoWrapper> getContacts(final String[] emails) throws Exception {
        String sql =
                "SELECT * FROM contact"
                        + " LEFT JOIN contacts_remark"
                        + " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")"
                        + " LEFT JOIN ("
                        + " SELECT * FROM "
                        + "enterprise_contacts, enterprise_department, enterprise_contacts_department"
                        + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                        + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                        + " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL
                        + " WHERE contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0 AND contact." + Schemas.ContactsSchemaColumns.EMAIL + " IN (" + makePlaceholders(emails.length) + ")"
                ;
        final String finalSql = sql;

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                List<ContactInfoWrapper> contacts = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(finalSql, emails);
                    while (cursor.moveToNext()) {
                        contacts.add(cursorToContactInfoWrapper_Contact_Remark_Eis(cursor));
                    }
                } catch (Exception e) {
                    // Query or mapping errors are only logged. The method then returns the rows
                    // mapped so far, which may be an empty list.
                    Log.d("xxx", e.toString() + "");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }

    /**
     * Builds the comma-separated question marks for an IN clause. Example: len 3 gives ?,?,? which
     * is five characters, matching the initial capacity len * 2 - 1.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Loads the remark saved for the given email.
     *
     * @param email
     * @return
     * @throws Exception
     */
    public ContactRemarkInfo getContactRemarkInfo(final String email) throws Exception {

        return database.execute(false, new LockableDatabase.DbCallback<ContactRemarkInfo>() {
            @Override
            public ContactRemarkInfo doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContactRemarkInfo contactRemarkInfo = null;
                // This is a single-table query, so cursorToRemark reads the fields by column name
                // instead of by offset. Returns null when no remark exists for the email.
                String sql = "SELECT * FROM contacts_remark" +
                        " WHERE " + ContactsRemarkSchemaColumns.EMAIL + " = ?";

                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, new String[]{email});
                    if (cursor.moveToFirst()) {
                        contactRemarkInfo = cursorToRemark(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactRemarkInfo;
            }
        });
    }

    /**
     * Searches non-deleted contacts whose email, contact name, remark name or directory name
     * contains the keyword. Important contacts come first, then higher send counts, then email
     * order.
     */
    public List<ContactInfoWrapper> searchAllContactFromLocal(final String keyword) throws Exception {

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                List<ContactInfoWrapper> emails = new LinkedList<>();
                // Each of the four LIKE tests declares ESCAPE '/', which matches the slash escapes
                // added by sqliteEscape. A contact in several departments can appear once for each
                // matching department row.
                String SQL = "SELECT * FROM contact"
                        + " LEFT JOIN contacts_remark"
                        + " ON contact." + ContactsSchemaColumns.EMAIL + " = contacts_remark." + ContactsRemarkSchemaColumns.EMAIL
                        + " LEFT JOIN ( SELECT * FROM  enterprise_contacts, enterprise_department, enterprise_contacts_department " +
                        "WHERE enterprise_contacts." + EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                                + " AND enterprise_department." + EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                                + " ) AS eis_info ON contact." + ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL

                                + " WHERE "
                                + " (   contact." + ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/'"
                                + " OR contact." + ContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/'"
                                + " OR contacts_remark." + ContactsRemarkSchemaColumns.NAME + " LIKE ? ESCAPE '/'"
                                + " OR eis_info." + EnterpriseContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/' ) "
                                + "AND (" + ContactsSchemaColumns.DELETED + " = 0 )"
                                + "ORDER BY contacts_remark." + ContactsRemarkSchemaColumns.IMPORTANT + " DESC,"
                                + " contact." + ContactsSchemaColumns.SEND_COUNT + " DESC,"
                                + " contact." + ContactsSchemaColumns.EMAIL + " ASC ";

                Cursor cursor = null;
                try {
                    // The same escaped keyword, wrapped in percent signs, is bound four times.
                    // Example: keyword 50% escapes to 50/%, and the pattern %50/%% matches only
                    // text containing a literal 50%. A null keyword throws from sqliteEscape, and
                    // the finally block still runs.
                    String keyStr = sqliteEscape(keyword);
                    cursor = database.rawQuery(SQL,
                            new String[]{"%" + keyStr + "%", "%" + keyStr + "%", "%" + keyStr + "%", "%" + keyStr + "%"});
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        emails.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return emails;
            }
        });

    }


    /**
     * Searches contacts on the server and hands the results to the callback and the listener.
     */
    public void searchAllContactFromServer(String keyword, Account account, int type, SearchContactCallback callback, List<BaseContact> searchResult,
                                           ContactResultListener resultListener) throws Exception {
        // This list is filled only inside onResponse. The method itself returns before the request
        // completes, so results reach callers only through callback, searchResult and
        // resultListener.
        List<ContactInfoWrapper> persons = new ArrayList<>();
        // Protocol sends the keyword and type for this account. The overrides below parse the
        // body, ignore errors and publish the hits.
        Protocol.getInstance().searchUserLIst(account, keyword, type, new VmailCallBack<SearchUser>() {
            @Override
            public SearchUser parseNetworkResponse(Response response, int arg1) throws Exception {
                SearchUser users = null;
                // A non-success HTTP status leaves users null. If onResponse is then called with
                // null, no hits are converted, but the callbacks below still run with an empty
                // list.
                if (response.isSuccessful()) {
                    users = GsonUtils.convertObj(response.body().string(), SearchUser.class);
                }

                return users;
            }

            // Nothing is done on error, so this path informs no caller.
            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {}

            @Override
            public void onResponse(SearchUser response, int arg1) {
                // Order matters here. The callback receives only the new hits; they are then
                // appended to searchResult, and resultListener receives the whole searchResult
                // list, including entries it already held. With a null searchResult the listener
                // receives null. addAll compiles only because ContactInfoWrapper is assignable to
                // BaseContact.
                if (response != null) {
                    searchResult(response.getUser(), persons);
                }
                if (callback != null) {
                    callback.searchContactCallback(keyword, persons);
                }
                if (searchResult != null) {
                    searchResult.addAll(persons);
                }
                if (resultListener != null) {
                    resultListener.getResult(searchResult);
                }
            }
        });


    }

    /**
     * Converts server hits into wrappers appended to persons. The email is account name and domain
     * name joined by an at sign. The real name fills name, mail name, directory name and remark
     * name, and the role fills both position fields.
     */
    private void searchResult(List<SearchUser.UserBean> listPerson, List<ContactInfoWrapper> persons) {
        List<String> title = null;
        for (SearchUser.UserBean userBean : listPerson) {
            ContactInfoWrapper person = new ContactInfoWrapper();
            String acct = userBean.getAcct_name();
            String name = userBean.getReal_name();
            String domainName = userBean.getDomain_name();
            String department = "";
            String role = userBean.getRole();
            List<List<String>> gNames = userBean.getGn();
            // The department comes from the last entry of the last list returned by getGn.
            // Example: [[Sales, East], [Sales, West]] gives West, and an empty last list leaves it
            // empty. Without that list, a non-blank org unit is used; otherwise the department
            // stays an empty string.
            if (gNames != null && gNames.size() > 0) {
                title = gNames.get(gNames.size() - 1);
                if (title != null && title.size() > 0) {
                    department = title.get(title.size() - 1);
                }
            } else if (StringUtils.isNotBlank(userBean.getOrg_unit())) {
                department = userBean.getOrg_unit();
            }
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setEmail(acct + "@" + domainName);
            contactInfo.setMailName(name);
            contactInfo.setDepartment(department);
            contactInfo.setEisName(name);
            contactInfo.setName(name);
            contactInfo.setPosition(role);

            ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
            remarkInfo.setEmail(acct + "@" + domainName);
            remarkInfo.setName(name);
            remarkInfo.setPosition(role);
            person.contactInfo = contactInfo;
            person.remarkInfo = remarkInfo;
            persons.add(person);

        }
    }

    /**
     * Escapes text for a LIKE pattern that declares ESCAPE '/'. The slash itself is doubled first,
     * because the slashes added by later steps would otherwise be doubled as well. Example: a_b(1)
     * becomes a/_b/(1/). Single quotes are doubled as in SQL text literals. A null keyword throws
     * a NullPointerException.
     */
    public static String sqliteEscape(String keyWord) {
        keyWord = keyWord.replace("/", "//");
        keyWord = keyWord.replace("'", "''");
        keyWord = keyWord.replace("[", "/[");
        keyWord = keyWord.replace("]", "/]");
        keyWord = keyWord.replace("%", "/%");
        keyWord = keyWord.replace("&", "/&");
        keyWord = keyWord.replace("_", "/_");
        keyWord = keyWord.replace("(", "/(");
        keyWord = keyWord.replace(")", "/)");
        return keyWord;
    }

    /**
     * Reports whether any directory person is stored by counting enterprise_contacts rows.
     * Departments and links are not counted.
     */
    public boolean existsEisData() throws Exception {

        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                long count = 0;
                Cursor cursor = null;

                try {
                    cursor = database.rawQuery("SELECT COUNT(*) FROM enterprise_contacts", null);
                    // COUNT(*) returns exactly one row, so the result of moveToFirst is not
                    // checked.
                    cursor.moveToFirst();
                    count = cursor.getLong(0);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return count > 0;
            }
        });
    }

    /**
     * Lists every contact-department link in the directory as a ContactInfo, without reading the
     * contact or remark tables, so a person in several departments yields several entries. Rows
     * are mapped by position, with the enterprise_contacts columns first.
     */
    public List<ContactInfo> getAllEnterpriseContact() throws Exception {
        final String sql = "SELECT * FROM enterprise_contacts, enterprise_department, enterprise_contacts_department"
                + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID;

        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfo>>() {
            @Override
            public List<ContactInfo> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                List<ContactInfo> contactInfos = new ArrayList<>();
                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        contactInfos.add(cursorToContactInfo_EnterpriseContact(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return contactInfos;
            }
        });
    }

    /**
     * Replaces the whole directory with a server snapshot. When result is present and equals 1,
     * all three directory tables are emptied and refilled from deps, users and rels; any other
     * result leaves them untouched. Rows are inserted with CONFLICT_IGNORE, so a row that
     * conflicts on a unique key with one already inserted is dropped and the first one kept.
     */
    public void cleanAllAndSaveEnterpriseContact(final JSONObject resultJson) throws Exception {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                long startTime = System.currentTimeMillis();

                try {
                    // isNull guards against a missing or JSON-null result before optInt. Any value
                    // other than 1 skips the whole refresh and keeps the old directory.
                    if (!resultJson.isNull("result") &&
                            resultJson.optInt("result") == 1
                            ) {
                        // Links are deleted first, then people, then departments. All three tables
                        // are emptied before any insert, so the snapshot never merges with old
                        // rows.
                        database.execSQL("DELETE FROM enterprise_contacts_department");
                        database.execSQL("DELETE FROM enterprise_contacts");
                        database.execSQL("DELETE FROM enterprise_department");

                        // The top-level name is stored as COMPANY on every user in this snapshot
                        // when it is not blank.
                        String name = resultJson.optString("name");

                        // getJSONArray throws if "deps", "users" or "rels" is missing. The catch
                        // below then logs the error and rethrows it, so the deletes and inserts
                        // made before the throw are not committed.
                        JSONArray depsJson = resultJson.getJSONArray("deps");
                        for (int i = 0; i < depsJson.length(); i++) {
                            JSONObject departmentJson = depsJson.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            // optString turns missing keys and JSON nulls into SQL NULL. Numbers
                            // arrive as their text form and are stored through ContentValues as
                            // strings.
                            values.put(EnterpriseDepartmentSchemaColumns.ID + "", optString(departmentJson, "i"));
                            values.put(EnterpriseDepartmentSchemaColumns.NAME + "", optString(departmentJson, "n"));
                            values.put(EnterpriseDepartmentSchemaColumns.PARENT_ID + "", optString(departmentJson, "p"));
                            values.put(EnterpriseDepartmentSchemaColumns.SORT_ID + "", optString(departmentJson, "s"));
                            values.put(EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT + "", optString(departmentJson, "cnt"));
                            values.put(EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT + "", optString(departmentJson, "sub"));

                            database.insertWithOnConflict("enterprise_department",
                                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }

                        JSONArray usersJson = resultJson.getJSONArray("users");
                        for (int i = 0; i < usersJson.length(); i++) {
                            JSONObject userJson = usersJson.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            values.put(EnterpriseContactsSchemaColumns.EMAIL + "", optString(userJson, "e"));
                            values.put(EnterpriseContactsSchemaColumns.NAME + "", optString(userJson, "n"));
                            values.put(EnterpriseContactsSchemaColumns.NICK_NAME + "", optString(userJson, "k"));
                            values.put(EnterpriseContactsSchemaColumns.USED_MAILCHAT + "", optString(userJson, "s"));
                            values.put(EnterpriseContactsSchemaColumns.AVATAR_HASH + "", optString(userJson, "a"));
                            // Sort and top ids default to 1 when absent or not numeric, unlike
                            // saveOrUpdateContaict, which writes 0.
                            values.put(EnterpriseContactsSchemaColumns.SORTID + "", userJson.optInt("ss", 1));
                            values.put(EnterpriseContactsSchemaColumns.TOPID + "", userJson.optInt("tt", 1));

                            // Mobile, work and home numbers joined with commas
                            JSONArray mobilePhones = userJson.optJSONArray("mp");
                            String phone = "";
                            for (int mi = 0; mobilePhones != null && mi < mobilePhones.length(); mi++) {
                                phone = phone + "," + mobilePhones.optString(mi);
                            }
                            JSONArray workPhones = userJson.optJSONArray("wp");
                            for (int wi = 0; workPhones != null && wi < workPhones.length(); wi++) {
                                phone = phone + "," + workPhones.optString(wi);
                            }
                            JSONArray homePhones = userJson.optJSONArray("hp");
                            for (int hi = 0; homePhones != null && hi < homePhones.length(); hi++) {
                                phone = phone + "," + homePhones.optString(hi);
                            }
                            // Each number is prefixed with a comma, so the leading comma is cut
                            // here. Example: mp [111], wp [222] and no hp give ,111,222, which
                            // becomes 111,222. With no numbers the phone stays empty, and PHONE is
                            // left out of the row.
                            if (phone.length() > 1 && phone.charAt(0) == ',') {
                                phone = phone.substring(1);
                            }

                            if (!StringUtils.isBlank(phone)) {
                                values.put(EnterpriseContactsSchemaColumns.PHONE + "", phone);
                            }

                            if (!StringUtils.isBlank(name)) {
                                values.put(EnterpriseContactsSchemaColumns.COMPANY + "", name);
                            }

                            database.insertWithOnConflict("enterprise_contacts",
                                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }

                        JSONArray relsJson = resultJson.getJSONArray("rels");
                        for (int i = 0; i < relsJson.length(); i++) {
                            JSONObject relJson = relsJson.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            // Each rel links a person's email to a department id with a leader
                            // flag. The join queries need both ends to exist before the person
                            // appears in them.
                            values.put(EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + "", optString(relJson, "b"));
                            values.put(EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + "", optString(relJson, "u"));
                            values.put(EnterpriseContactDepartmentSchemaColumns.IS_LEADER + "", optString(relJson, "l"));

                            database.insertWithOnConflict("enterprise_contacts_department",
                                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }

                } catch (Exception e) {
                    Log.d("xx", "xx cleanAllAndSaveEnterpriseContact false" + e.toString());
                    // Rethrowing lets the failure reach the caller through execute, unlike
                    // saveOrUpdateContaict, which only logs.
                    throw new RuntimeException(e);
                }
                long duration = System.currentTimeMillis() - startTime;

                Log.d("xxx", "EIS \u6570\u636e\u5e93\u66f4\u65b0\u5b8c\u6210, duration = " + duration);

                return null;
            }
        });
    }

    /**
     * Returns null when the key is absent or holds JSON null; otherwise it returns the value's
     * string form through optString with a null fallback. The isNull check is needed because
     * optString turns JSON null into the text null. Example: {i: 5} gives 5 as text, and {i: null}
     * gives null.
     */
    public static String optString(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            return jsonObject.optString(key, null);
        }
    }


    /**
     * Returns at most MAX_LOAD_FREQUENT_CONTACT_COUNT non-deleted contacts with a positive send
     * count, highest count first, each with remark and directory details.
     */
    public List<ContactInfoWrapper> getFrequentContact() throws Exception {

        final List<ContactInfoWrapper> eisContacts = new LinkedList<>();


        // LIMIT 0,n skips zero rows and takes n. Duplicate rows for contacts in several
        // departments count toward n.
        final String sql = "SELECT * FROM contact"
                + " LEFT JOIN contacts_remark"
                + " ON (contact." + Schemas.ContactsSchemaColumns.EMAIL + " = contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + ")"
                + " LEFT JOIN ("
                + " SELECT * FROM "
                + "enterprise_contacts, enterprise_department, enterprise_contacts_department"
                + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " ) AS eis_info ON contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + EnterpriseContactsSchemaColumns.EMAIL

                + " WHERE contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0 AND "
                + "contact." + ContactsSchemaColumns.SEND_COUNT + " > 0 ORDER BY contact." + ContactsSchemaColumns.SEND_COUNT + " DESC LIMIT 0," + MAX_LOAD_FREQUENT_CONTACT_COUNT;


        return database.execute(false, new LockableDatabase.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                List<ContactInfoWrapper> entityList = new LinkedList<>();
                // Gather data

                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        entityList.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return entityList;
            }
        });
    }

    /**
     * Loads the directory details for one email from the three-table join, taking the first
     * department row. Returns null when the person has no link to an existing department.
     */
    private ContactEISInfo getContactEISInfo(final String email) throws Exception {
        final String sql = "SELECT * FROM enterprise_contacts, enterprise_department, enterprise_contacts_department"
                + " WHERE enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL
                + " AND enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID
                + " AND enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = ? "
                ;

        return database.execute(false, new LockableDatabase.DbCallback<ContactEISInfo>() {
            @Override
            public ContactEISInfo doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                ContactEISInfo contactEISInfo = null;
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, new String[]{email});
                    if (cursor.moveToFirst()) {
                        contactEISInfo = cursorToContactEISInfo(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactEISInfo;
            }
        });
    }

    /**
     * Maps the contact and remark columns of a contact LEFT JOIN contacts_remark row by position.
     * When the contact has no remark, the remark fields read NULL as null strings and 0, so
     * IMPORTANT reads false.
     */
    private ContactInfoWrapper cursorToContactInfoWrapper(Cursor cursor) {
        ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(ContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(ContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setCompany(cursor.getString(ContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setDepartment(cursor.getString(ContactsSchemaColumns.DEPARTMENT.ordinal()));
        contactInfo.setPosition(cursor.getString(ContactsSchemaColumns.POSITION.ordinal()));
        contactInfo.setSendCount(cursor.getInt(ContactsSchemaColumns.SEND_COUNT.ordinal()));
        contactInfo.setReceiveCount(cursor.getInt(ContactsSchemaColumns.RECEIVE_COUNT.ordinal()));
        contactInfo.setDeleted(cursor.getInt(ContactsSchemaColumns.DELETED.ordinal()) == 1);
        contactInfo.setAvatarHash(cursor.getString(ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEISContact(cursor.getInt(ContactsSchemaColumns.IS_EIS_CONTACT.ordinal()) == 1);
        contactInfo.setUsedMailChat(cursor.getInt(ContactsSchemaColumns.USED_MAILCHAT.ordinal()) == 1);
        contactInfo.setMailName(cursor.getString(ContactsSchemaColumns.MAIL_NAME.ordinal()));

        contactInfoWrapper.contactInfo = contactInfo;


        // Remark columns start right after the contact columns, so a remark column with ordinal k
        // sits at index columnOffset + k. Example: with 16 contact columns, remark ordinal 2 is
        // read from index 18.
        int columnOffset = ContactsSchemaColumns.values().length;
        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(ContactsRemarkSchemaColumns.EMAIL.ordinal() + columnOffset));
        remarkInfo.setName(cursor.getString(ContactsRemarkSchemaColumns.NAME.ordinal() + columnOffset));
        remarkInfo.setCompany(cursor.getString(ContactsRemarkSchemaColumns.COMPANY.ordinal() + columnOffset));
        remarkInfo.setDepartment(cursor.getString(ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + columnOffset));
        remarkInfo.setPosition(cursor.getString(ContactsRemarkSchemaColumns.POSITION.ordinal() + columnOffset));
        remarkInfo.setPhones(cursor.getString(ContactsRemarkSchemaColumns.PHONES.ordinal() + columnOffset));
        remarkInfo.setAddress(cursor.getString(ContactsRemarkSchemaColumns.ADDRESS.ordinal() + columnOffset));
        remarkInfo.setOthers(cursor.getString(ContactsRemarkSchemaColumns.OTHERS.ordinal() + columnOffset));
        remarkInfo.setImportant(cursor.getInt(ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + columnOffset) == 1);

        contactInfoWrapper.remarkInfo = remarkInfo;

        return contactInfoWrapper;
    }

    /**
     * Reads a row of contact joined with contacts_remark and eis_info.
     * @param cursor
     * @return
     */
    private ContactInfoWrapper cursorToContactInfoWrapper_Contact_Remark_Eis(Cursor cursor) {

        ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(ContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(ContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setCompany(cursor.getString(ContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setDepartment(cursor.getString(ContactsSchemaColumns.DEPARTMENT.ordinal()));
        contactInfo.setPosition(cursor.getString(ContactsSchemaColumns.POSITION.ordinal()));
        contactInfo.setSendCount(cursor.getInt(ContactsSchemaColumns.SEND_COUNT.ordinal()));
        contactInfo.setReceiveCount(cursor.getInt(ContactsSchemaColumns.RECEIVE_COUNT.ordinal()));
        contactInfo.setDeleted(cursor.getInt(ContactsSchemaColumns.DELETED.ordinal()) == 1);
        contactInfo.setAvatarHash(cursor.getString(ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEISContact(cursor.getInt(ContactsSchemaColumns.IS_EIS_CONTACT.ordinal()) == 1);
        contactInfo.setUsedMailChat(cursor.getInt(ContactsSchemaColumns.USED_MAILCHAT.ordinal()) == 1);
        contactInfo.setMailName(cursor.getString(ContactsSchemaColumns.MAIL_NAME.ordinal()));
        contactInfo.setPhone(cursor.getString(ContactsSchemaColumns.PHONE.ordinal()));
        contactInfo.setWork_num(cursor.getString(ContactsSchemaColumns.WORK_NUM.ordinal()));

        contactInfoWrapper.contactInfo = contactInfo;

        // This mapper assumes the row layout contact, then contacts_remark, then the eis_info
        // columns. Every query that calls it uses that order; a query with another order would
        // read the wrong fields.
        int columnOffset = ContactsSchemaColumns.values().length;
        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(ContactsRemarkSchemaColumns.EMAIL.ordinal() + columnOffset));
        remarkInfo.setName(cursor.getString(ContactsRemarkSchemaColumns.NAME.ordinal() + columnOffset));
        remarkInfo.setCompany(cursor.getString(ContactsRemarkSchemaColumns.COMPANY.ordinal() + columnOffset));
        remarkInfo.setDepartment(cursor.getString(ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + columnOffset));
        remarkInfo.setPosition(cursor.getString(ContactsRemarkSchemaColumns.POSITION.ordinal() + columnOffset));
        remarkInfo.setPhones(cursor.getString(ContactsRemarkSchemaColumns.PHONES.ordinal() + columnOffset));
        remarkInfo.setAddress(cursor.getString(ContactsRemarkSchemaColumns.ADDRESS.ordinal() + columnOffset));
        remarkInfo.setOthers(cursor.getString(ContactsRemarkSchemaColumns.OTHERS.ordinal() + columnOffset));
        remarkInfo.setImportant(cursor.getInt(ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + columnOffset) == 1);

        contactInfoWrapper.remarkInfo = remarkInfo;



        // Moving past both tables gives the start of eis_info, whose first block is
        // enterprise_contacts. When the contact has no directory entry, all these columns are
        // NULL, so the Eis fields read null and the flags read false.
        columnOffset += ContactsRemarkSchemaColumns.values().length;

        contactInfo.setEisName(cursor.getString(EnterpriseContactsSchemaColumns.NAME.ordinal() + columnOffset));
        contactInfo.setEisNickName(cursor.getString(EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + columnOffset));
        contactInfo.setEisAvatarHash(cursor.getString(EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + columnOffset));
        contactInfo.setEisUsedMailChat(cursor.getInt(EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal() + columnOffset) == 1);
        contactInfo.setEisCompany(cursor.getString(EnterpriseContactsSchemaColumns.COMPANY.ordinal() + columnOffset));
        contactInfo.setEisPhone(cursor.getString(EnterpriseContactsSchemaColumns.PHONE.ordinal() + columnOffset));

        columnOffset += EnterpriseContactsSchemaColumns.values().length;



        // Skipping the enterprise_contacts block lands on enterprise_department, whose NAME gives
        // the directory department. The link-table block follows it and supplies IS_LEADER.
        contactInfo.setEisDepartment(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal() + columnOffset));

        int columnIsLeaderOffset = columnOffset + EnterpriseDepartmentSchemaColumns.values().length;

        contactInfo.setLeader(cursor.getInt(columnIsLeaderOffset + EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal()) == 1);

        return contactInfoWrapper;
    }

    /**
     * Full column set of a contact row, used for inserts, replaces and full updates. Every caller
     * therefore writes all these columns, including counts and flags taken from the object.
     */
    private ContentValues contactInfoToContentValues(ContactInfo contactInfo) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(ContactsSchemaColumns.EMAIL + "", contactInfo.getEmail());
        contentValues.put(ContactsSchemaColumns.NAME + "", contactInfo.getName());
        contentValues.put(ContactsSchemaColumns.COMPANY + "", contactInfo.getCompany());
        contentValues.put(ContactsSchemaColumns.DEPARTMENT + "", contactInfo.getDepartment());
        contentValues.put(ContactsSchemaColumns.POSITION + "", contactInfo.getPosition());
        contentValues.put(ContactsSchemaColumns.SEND_COUNT + "", contactInfo.getSendCount());
        contentValues.put(ContactsSchemaColumns.RECEIVE_COUNT + "", contactInfo.getReceiveCount());
        contentValues.put(ContactsSchemaColumns.DELETED + "", contactInfo.isDeleted() ? 1 : 0);
        contentValues.put(ContactsSchemaColumns.AVATAR_HASH + "", contactInfo.getAvatarHash());
        contentValues.put(ContactsSchemaColumns.IS_EIS_CONTACT + "", contactInfo.isEISContact() ? 1 : 0);
        contentValues.put(ContactsSchemaColumns.USED_MAILCHAT + "", contactInfo.isUsedMailChat() ? 1 : 0);
        contentValues.put(ContactsSchemaColumns.MAIL_NAME + "", contactInfo.getMailName());
        contentValues.put(ContactsSchemaColumns.PHONE + "", contactInfo.getPhone());
        contentValues.put(ContactsSchemaColumns.WORK_NUM + "", contactInfo.getWork_num());

        return contentValues;
    }

    /**
     * Values for inserting an EIS contact.
     *
     * @param contactInfo
     * @return
     */
    private ContentValues contactInfoToContentValues_EisInsert(ContactInfo contactInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsSchemaColumns.EMAIL + "", contactInfo.getEmail());
        contentValues.put(ContactsSchemaColumns.MAIL_NAME + "", contactInfo.getMailName());
        // IS_EIS_CONTACT and USED_MAILCHAT are always 1 here, whatever the object holds. No other
        // contact column is set, so stored counts survive the update in batchUpdateContactEIS.
        contentValues.put(ContactsSchemaColumns.IS_EIS_CONTACT + "", 1);
        contentValues.put(ContactsSchemaColumns.USED_MAILCHAT + "", 1);
        return contentValues;

    }

    /**
     * Values for inserting a contact taken from mail.
     *
     * @param contactInfo
     * @return
     */
    private ContentValues contactInfoToContentValues_MailNewContactInsert(ContactInfo contactInfo) {
        // Holds only email and mail name, so the upsert in batchInsertContactsIgnoreConflict never
        // touches the counts, flags or other fields of an existing row.
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsSchemaColumns.EMAIL + "", contactInfo.getEmail());
        contentValues.put(ContactsSchemaColumns.MAIL_NAME + "", contactInfo.getMailName());
        return contentValues;
    }

    /**
     * Reads by column name because it serves the single-table remark query in
     * getContactRemarkInfo, where positional offsets are not needed.
     */
    private ContactRemarkInfo cursorToRemark(Cursor cursor) {
        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.EMAIL + "")));
        remarkInfo.setName(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.NAME + "")));
        remarkInfo.setCompany(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.COMPANY + "")));
        remarkInfo.setDepartment(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.DEPARTMENT + "")));
        remarkInfo.setPosition(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.POSITION + "")));
        remarkInfo.setPhones(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.PHONES + "")));
        remarkInfo.setAddress(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.ADDRESS + "")));
        remarkInfo.setOthers(cursor.getString(cursor.getColumnIndex(ContactsRemarkSchemaColumns.OTHERS + "")));
        remarkInfo.setImportant(cursor.getInt(cursor.getColumnIndex(ContactsRemarkSchemaColumns.IMPORTANT + "")) == 1);


        return remarkInfo;
    }

    private ContentValues remarkToContentValues(ContactRemarkInfo remarkInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsRemarkSchemaColumns.EMAIL + "", remarkInfo.getEmail());
        contentValues.put(ContactsRemarkSchemaColumns.NAME + "", remarkInfo.getName());
        contentValues.put(ContactsRemarkSchemaColumns.COMPANY + "", remarkInfo.getCompany());
        contentValues.put(ContactsRemarkSchemaColumns.DEPARTMENT + "", remarkInfo.getDepartment());
        contentValues.put(ContactsRemarkSchemaColumns.POSITION + "", remarkInfo.getPosition());
        contentValues.put(ContactsRemarkSchemaColumns.PHONES + "", remarkInfo.getPhones());
        contentValues.put(ContactsRemarkSchemaColumns.ADDRESS + "", remarkInfo.getAddress());
        contentValues.put(ContactsRemarkSchemaColumns.OTHERS + "", remarkInfo.getOthers());
        contentValues.put(ContactsRemarkSchemaColumns.IMPORTANT + "", remarkInfo.isImportant() ? 1 : 0);

        return contentValues;
    }

    /**
     * Maps a contact LEFT JOIN eis_info row as used by getContactInfo. Contact fields are read by
     * name. The directory fields use positions that start right after the contact columns, because
     * that query has no remark table in between.
     */
    private ContactInfo cursorToContactInfo(Cursor cursor) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(cursor.getColumnIndex(ContactsSchemaColumns.EMAIL + "")));
        contactInfo.setName(cursor.getString(cursor.getColumnIndex(ContactsSchemaColumns.NAME + "")));
        contactInfo.setCompany(cursor.getString((cursor.getColumnIndex(ContactsSchemaColumns.COMPANY + ""))));
        contactInfo.setDepartment(cursor.getString((cursor.getColumnIndex(ContactsSchemaColumns.DEPARTMENT + ""))));
        contactInfo.setPosition(cursor.getString((cursor.getColumnIndex(ContactsSchemaColumns.POSITION + ""))));
        contactInfo.setAvatarHash(cursor.getString((cursor.getColumnIndex(ContactsSchemaColumns.AVATAR_HASH + ""))));
        contactInfo.setSendCount(cursor.getInt(cursor.getColumnIndex(ContactsSchemaColumns.SEND_COUNT + "")));
        contactInfo.setReceiveCount(cursor.getInt(cursor.getColumnIndex(ContactsSchemaColumns.RECEIVE_COUNT + "")));
        contactInfo.setDeleted(1 == cursor.getInt(cursor.getColumnIndex(ContactsSchemaColumns.DELETED + "")));
        contactInfo.setEISContact(1 == cursor.getInt(cursor.getColumnIndex(ContactsSchemaColumns.IS_EIS_CONTACT + "")));
        contactInfo.setUsedMailChat(1 == cursor.getInt(cursor.getColumnIndex(ContactsSchemaColumns.USED_MAILCHAT + "")));
        contactInfo.setMailName(cursor.getString(cursor.getColumnIndex(ContactsSchemaColumns.MAIL_NAME + "")));
        contactInfo.setPhone(cursor.getString(cursor.getColumnIndex(ContactsSchemaColumns.PHONE + "")));
        contactInfo.setWork_num(cursor.getString(cursor.getColumnIndex(ContactsSchemaColumns.WORK_NUM + "")));


        // EIS columns follow the contact columns
        int columnOffset = ContactsSchemaColumns.values().length;
        contactInfo.setEisName(cursor.getString(EnterpriseContactsSchemaColumns.NAME.ordinal() + columnOffset));
        contactInfo.setEisNickName(cursor.getString(EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + columnOffset));
        contactInfo.setEisAvatarHash(cursor.getString(EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + columnOffset));
        contactInfo.setEisUsedMailChat(cursor.getInt(EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal() + columnOffset) == 1);
        contactInfo.setEisCompany(cursor.getString(EnterpriseContactsSchemaColumns.COMPANY.ordinal() + columnOffset));
        contactInfo.setEisPhone(cursor.getString(EnterpriseContactsSchemaColumns.PHONE.ordinal() + columnOffset));

        columnOffset += EnterpriseContactsSchemaColumns.values().length;

        // This overwrites the department read from the contact table above with the directory
        // department name. For a contact with no directory entry the column is NULL, so the
        // department becomes null.
        contactInfo.setDepartment(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal() + columnOffset));

        int columnIsLeaderOffset = columnOffset + EnterpriseDepartmentSchemaColumns.values().length;

        contactInfo.setLeader(cursor.getInt(columnIsLeaderOffset + EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal()) == 1);

        return contactInfo;
    }

    /**
     * Maps a row of the plain three-table join, so the enterprise_contacts columns start at index
     * 0 and the department and link blocks follow. setEISContact(true) marks every result as a
     * directory contact.
     */
    private ContactInfo cursorToContactInfo_EnterpriseContact(Cursor cursor) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setEisName(cursor.getString(EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setEisNickName(cursor.getString(EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactInfo.setEisAvatarHash(cursor.getString(EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEisUsedMailChat(cursor.getInt(EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()) == 1);
        contactInfo.setEisCompany(cursor.getString(EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setEISContact(true);

        int columnOffset = EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setDepartment(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal() + columnOffset));

        int columnIsLeaderOffset = columnOffset + EnterpriseDepartmentSchemaColumns.values().length;

        contactInfo.setLeader(cursor.getInt(columnIsLeaderOffset + EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal()) == 1);

        return contactInfo;
    }

    /**
     * Maps one row of the contact query in getEISNodes. Positions follow that query's order:
     * enterprise_contacts, enterprise_department, enterprise_contacts_department, then the remark
     * and contact tables from the outer left joins.
     */
    private EISNode cursorToEISNode(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setEmail(cursor.getString(EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        eisNode.setName(cursor.getString(EnterpriseContactsSchemaColumns.NAME.ordinal()));
        eisNode.setMailChatName(cursor.getString(EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        eisNode.setAvatarHash(cursor.getString(EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        eisNode.setUsedMailChat(cursor.getInt(EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()) == 1);
        eisNode.setSortid(cursor.getInt(EnterpriseContactsSchemaColumns.SORTID.ordinal()));
        eisNode.setTopid(cursor.getInt(EnterpriseContactsSchemaColumns.TOPID.ordinal()));

        int columnOffset = EnterpriseContactsSchemaColumns.values().length;
        eisNode.setDepartmentId(cursor.getString(EnterpriseDepartmentSchemaColumns.ID.ordinal() + columnOffset));
        eisNode.setDepartmentName(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal() + columnOffset));
        eisNode.setParentId(cursor.getString(EnterpriseDepartmentSchemaColumns.ID.ordinal() + columnOffset));
        eisNode.setTotalMemberCount(cursor.getInt(EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal() + columnOffset));
        eisNode.setChildDepCount(cursor.getInt(EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal() + columnOffset));

        // isLeaderOffset is the start of the link-table block. Example: with 10
        // enterprise_contacts columns and 8 department columns, a link column of ordinal 3 is read
        // at index 21.
        int isLeaderOffset = EnterpriseDepartmentSchemaColumns.values().length + columnOffset;
        eisNode.setLeader(cursor.getInt(EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + isLeaderOffset) == 1);

        // Remark columns follow the link-table block. When the person has no remark they are NULL,
        // giving null strings and important false.
        int remarkOffset = isLeaderOffset + EnterpriseContactDepartmentSchemaColumns.values().length;

        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(ContactsRemarkSchemaColumns.EMAIL.ordinal() + remarkOffset));
        remarkInfo.setName(cursor.getString(ContactsRemarkSchemaColumns.NAME.ordinal() + remarkOffset));
        remarkInfo.setCompany(cursor.getString(ContactsRemarkSchemaColumns.COMPANY.ordinal() + remarkOffset));
        remarkInfo.setDepartment(cursor.getString(ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + remarkOffset));
        remarkInfo.setPosition(cursor.getString(ContactsRemarkSchemaColumns.POSITION.ordinal() + remarkOffset));
        remarkInfo.setPhones(cursor.getString(ContactsRemarkSchemaColumns.PHONES.ordinal() + remarkOffset));
        remarkInfo.setAddress(cursor.getString(ContactsRemarkSchemaColumns.ADDRESS.ordinal() + remarkOffset));
        remarkInfo.setOthers(cursor.getString(ContactsRemarkSchemaColumns.OTHERS.ordinal() + remarkOffset));
        remarkInfo.setImportant((cursor.getInt(ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + remarkOffset)) == 1);
        eisNode.setRemarkInfo(remarkInfo);

        // Only AVATAR_HASH is taken from the trailing contact block. It is stored apart from the
        // directory avatar hash read above.
        int contactOffset = remarkOffset + ContactsRemarkSchemaColumns.values().length;
        eisNode.setContactAvatarHash(cursor.getString(ContactsSchemaColumns.AVATAR_HASH.ordinal() + contactOffset));

        return eisNode;

    }

    /**
     * Maps a row of the plain enterprise_department query, so the ordinals index the row directly
     * with no offset.
     */
    private EISNode cursorToEISNode_Department(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setDepartmentId(cursor.getString(EnterpriseDepartmentSchemaColumns.ID.ordinal()));
        eisNode.setDepartmentName(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal()));

        eisNode.setParentId(cursor.getString(EnterpriseDepartmentSchemaColumns.PARENT_ID.ordinal()));
        eisNode.setSort(cursor.getString(EnterpriseDepartmentSchemaColumns.SORT_ID.ordinal()));

        eisNode.setTotalMemberCount(cursor.getInt(EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal()));
        eisNode.setChildDepCount(cursor.getInt(EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal()));

        return eisNode;
    }

    /**
     * Maps a row of the three-table join in getContactEISInfo. The department name and leader flag
     * come from the blocks after enterprise_contacts.
     */
    private ContactEISInfo cursorToContactEISInfo(Cursor cursor) {
        ContactEISInfo contactEISInfo = new ContactEISInfo();
        contactEISInfo.setEmail(cursor.getString(EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactEISInfo.setName(cursor.getString(EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactEISInfo.setNickName(cursor.getString(EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactEISInfo.setAvatarHash(cursor.getString(EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactEISInfo.setUsedMailChat(cursor.getInt(EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()) == 1);
        contactEISInfo.setCompany(cursor.getString(EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactEISInfo.setPhone(cursor.getString(EnterpriseContactsSchemaColumns.PHONE.ordinal()));

        int columnOffset = EnterpriseContactsSchemaColumns.values().length;
        contactEISInfo.setDepartment(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal() + columnOffset));

        int isLeaderOffset = EnterpriseDepartmentSchemaColumns.values().length + columnOffset;
        contactEISInfo.setLeader(cursor.getInt(EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + isLeaderOffset) == 1);

        return contactEISInfo;
    }

    /**
     * Replaces the contact's email in place with the form returned by filterEmailString. Callers
     * that build ContentValues afterwards therefore store the filtered email.
     */
    public void filterContactEmail(ContactInfo contactInfo) {
        contactInfo.setEmail(filterEmailString(contactInfo.getEmail()));
    }

    /**
     * Filters whichever of the two parts is present and skips a null part. A null wrapper throws.
     */
    public void filterContactEmail(ContactInfoWrapper contactInfoWrapper) {
        ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;

        if (contactInfo != null) {
            filterContactEmail(contactInfo);
        }

        if (remarkInfo != null) {
            filterContactEmail(remarkInfo);
        }
    }

    public void filterContactEmail(ContactRemarkInfo contactRemarkInfo) {
        contactRemarkInfo.setEmail(filterEmailString(contactRemarkInfo.getEmail()));
    }

    /**
     * Calls the framework StringUtils helper by its full name, because the commons-lang3
     * StringUtils import already takes the short name in this file.
     */
    public String filterEmailString(String email) {
        email = net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(email);
        return email;
    }

    /**
     * Copies every directory field from contactEISInfo onto the Eis fields of contactInfo. Does
     * nothing when either one is null.
     */
    private void fillEISInfo(ContactInfo contactInfo, ContactEISInfo contactEISInfo) {
        if (contactInfo != null && contactEISInfo != null) {
            contactInfo.setEisName(contactEISInfo.getName());
            contactInfo.setEisNickName(contactEISInfo.getNickName());
            contactInfo.setEisAvatarHash(contactEISInfo.getAvatarHash());
            contactInfo.setEisCompany(contactEISInfo.getCompany());
            contactInfo.setEisDepartment(contactEISInfo.getDepartment());
            contactInfo.setLeader(contactEISInfo.isLeader());
            contactInfo.setEisUsedMailChat(contactEISInfo.isUsedMailChat());
            contactInfo.setEisPhone(contactEISInfo.getPhone());
        }
    }


    /**
     * Lists the departments whose PARENT_ID equals the group's id, filling only id and name. A
     * MailChatException is printed and null is returned, so callers must handle null as well as an
     * empty list.
     */
    public List<GroupEntity> getLoadGroupInfo(GroupEntity group) {
        final String sql = "SELECT * FROM enterprise_department" +
                " WHERE enterprise_department." + EnterpriseDepartmentSchemaColumns.PARENT_ID + " = ?";
        final String[] selectionArgs = new String[]{group.getGroup_id()};

        List<GroupEntity> entityList = null;
        try {

            entityList = database.execute(false, new LockableDatabase.DbCallback<List<GroupEntity>>() {
                @Override
                public List<GroupEntity> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                    List<GroupEntity> entityList = new ArrayList<>();
                    // Gather data

                    Cursor cursor = null;
                    try {
                        cursor = database.rawQuery(sql, selectionArgs);
                        while (cursor.moveToNext()) {
                            GroupEntity contactInfoWrapper = cursorToGroupEntity(cursor);
                            entityList.add(contactInfoWrapper);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return entityList;
                }
            });
        } catch (MailChatException e) {
            e.printStackTrace();
        }
        return entityList;
    }


    /**
     * Single-table query, so the ordinals index the row directly.
     */
    private GroupEntity cursorToGroupEntity(Cursor cursor) {
        GroupEntity groupEntity = new GroupEntity();
        groupEntity.setGroup_name(cursor.getString(EnterpriseDepartmentSchemaColumns.NAME.ordinal()));
        groupEntity.setGroup_id(cursor.getString(EnterpriseDepartmentSchemaColumns.ID.ordinal()));
        return groupEntity;
    }

    /**
     * Lists the link rows of one department as UserEntity objects that hold only the email and the
     * NAME stored on the link row. Links written by cleanAllAndSaveEnterpriseContact do not set
     * NAME. A MailChatException gives null.
     */
    public List<UserEntity> getLoadUsersInfo(GroupEntity group) {
        final String sql = "SELECT * FROM enterprise_contacts_department" +
                " WHERE enterprise_contacts_department." + EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " = ?";
        final String[] selectionArgs = new String[]{group.getGroup_id()};

        List<UserEntity> entityList = null;

        try {
                entityList = database.execute(false, new LockableDatabase.DbCallback<List<UserEntity>>() {
                @Override
                public List<UserEntity> doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException, MailChatException {
                    List<UserEntity> entityList = new ArrayList<>();
                    // Gather data

                    Cursor cursor = null;

                    try {
                        cursor = database.rawQuery(sql, selectionArgs);
                        while (cursor.moveToNext()) {
                            UserEntity contactInfoWrapper = cursorToUserEntity(cursor);
                            entityList.add(contactInfoWrapper);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return entityList;
                }
            });
        } catch (MailChatException e) {
            e.printStackTrace();
        }
        return entityList;
    }

    /**
     * Reads by link-table ordinals. The result carries only the email and the name from the link
     * row.
     */
    private UserEntity cursorToUserEntity(Cursor cursor) {
        UserEntity groupEntity = new UserEntity();
        groupEntity.setEmail(cursor.getString(EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL.ordinal()));
        groupEntity.setRn(cursor.getString(EnterpriseContactDepartmentSchemaColumns.NAME.ordinal()));

        return groupEntity;
    }


    /**
     * Hostname check that returns exactly what the default HttpsURLConnection verifier returns for
     * the same host and session.
     */
    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s,
                              SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    /**
     * Creates a TLS socket factory with the platform's default key managers and a new
     * SecureRandom. Any failure is swallowed and null is returned, so a caller must check for
     * null.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory sSLSocketFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            sSLSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {}

        return sSLSocketFactory;
    }



}

/*
 * Stores and queries one account's contacts in a SQLCipher-backed database. The database joins
 * plain contacts, personal remarks and the enterprise directory, which holds members, departments
 * and the member-to-department relation. getInstance gives out one repository per account UUID,
 * and each public read or write runs its SQL inside a DbCallback passed to
 * LockableDatabaseContact.execute. Most reads select every column of a join and let private
 * cursorTo* readers pick values by position, so those readers rely on each table's columns being
 * in the same order as its Schemas enum constants. Writes build ContentValues through the
 * *ToContentValues helpers and usually pass emails through filterContactEmail first.
 */
package com.net.eyou.contactdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.net.eyou.contactdata.model.ContactEISInfo;
import com.net.eyou.contactdata.model.ContactInfo;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.ContactRemarkInfo;
import com.net.eyou.contactdata.model.eis.EISNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.framework.db.LockableDatabaseContact;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance wraps one opened database file, and all of its public methods share that file.
 * Instances are created only through getInstance, because the constructor is private and opens the
 * database at once.
 */
public class ContactRepositoryContact
{
    /**
     * Cache of repositories keyed by account UUID, filled lazily by getInstance. This class adds
     * entries but never removes them, so a repository and its open database stay alive for the
     * life of the process once created.
     */
    private static ConcurrentMap<String, ContactRepositoryContact> sRepositories;
    /**
     * One plain Object per account UUID, used as the monitor in getInstance. Creation for
     * different accounts can then run in parallel, while two threads asking for the same account
     * wait on each other.
     */
    private static ConcurrentMap<String, Object> sAccountLocks;
    /**
     * Row cap for getFrequentContact, set to 100 in the static initializer and spliced into that
     * query's LIMIT clause.
     */
    private static int MAX_LOAD_FREQUENT_CONTACT_COUNT;
    private static final String CONTACT_STORE_SUFFIX = ".contacts";
    /**
     * Set once in the constructor. Every query and update in this class goes through its execute
     * method with an anonymous DbCallback.
     */
    private LockableDatabaseContact database;
    
    /**
     * Names the database file as the account UUID plus ".contacts", hands the schema definition
     * the same UUID, selects the storage provider and opens the file. If open fails, the instance
     * is never returned and so never cached.
     */
    private ContactRepositoryContact(final Context context, final String accountUuid) throws Exception {
        this.database = new LockableDatabaseContact(context, accountUuid + ".contacts", new ContactsSchemaDefinitionContact(accountUuid));
        this.database.setStorageProviderId("Internal Storage");
        try {
            this.database.open();
        }
        catch (Exception e) {
            // The rethrown exception carries only the original exception's toString text, so
            // callers of getInstance see a plain Exception whatever failed inside open.
            throw new Exception("" + e.toString());
        }
    }
    
    /**
     * Returns the cached repository for the account or creates, caches and returns a new one.
     * Calling it twice with the same account returns the same object.
     */
    public static ContactRepositoryContact getInstance(final Account account, final Context context) throws Exception {
        final String accountUuid = account.getUuid();
        // putIfAbsent keeps the first lock object when two threads race here, so both threads then
        // synchronize on the same monitor that get returns.
        ContactRepositoryContact.sAccountLocks.putIfAbsent(accountUuid, new Object());
        synchronized (ContactRepositoryContact.sAccountLocks.get(accountUuid)) {
            ContactRepositoryContact contactRepositoryContactTest = ContactRepositoryContact.sRepositories.get(accountUuid);
            // Checking and filling the cache under the per-account lock makes sure only one
            // constructor call, and so only one database open, happens for each UUID.
            if (contactRepositoryContactTest == null) {
                contactRepositoryContactTest = new ContactRepositoryContact(context, accountUuid);
                ContactRepositoryContact.sRepositories.put(accountUuid, contactRepositoryContactTest);
            }
            return contactRepositoryContactTest;
        }
    }
    
    public List<EISNode> getEISNodes() throws Exception {
        // The inner query pairs each enterprise member with each of its departments through the
        // relation table. The outer left joins add remark and contact columns, which stay NULL
        // when the email has no such row. The row layout is therefore enterprise contact,
        // department, relation, remark, then contact columns, and cursorToEISNode reads it in
        // exactly that order.
        final String sql = "SELECT * FROM (SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_contact " + "LEFT JOIN " + (Object)"contacts_remark" + " AS " + "remark" + " ON " + (Object)"remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + " = " + (Object)"eis_contact" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " LEFT JOIN " + (Object)"contact" + " AS " + (Object)"contact" + " ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_contact" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL;
        return (List<EISNode>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<EISNode>>() {
            @Override
            public List<EISNode> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final long start = System.currentTimeMillis();
                // Member nodes go into this list first and department nodes after them. A caller
                // building a tree receives children before their parent departments.
                final List<EISNode> eisList = (List<EISNode>)new ArrayList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    final List<EISNode> lst = (List<EISNode>)new ArrayList();
                    while (cursor.moveToNext()) {
                        final EISNode node = ContactRepositoryContact.this.cursorToEISNode(cursor);
                        lst.add(node);
                    }
                    // Collecting into a local list and appending only after the loop means a
                    // failure part-way through the cursor leaves eisList without that batch, and
                    // the exception still leaves the callback.
                    eisList.addAll(lst);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                try {
                    // Second pass: every department row, including departments that have no
                    // members, becomes its own node. Only department columns are selected, so
                    // cursorToEISNode_Department reads them from position 0.
                    cursor = db.rawQuery("SELECT *FROM " + (Object)"enterprise_department", (String[])null);
                    final List<EISNode> lst = (List<EISNode>)new ArrayList();
                    while (cursor.moveToNext()) {
                        final EISNode node = ContactRepositoryContact.this.cursorToEISNode_Department(cursor);
                        // Marks the node as a department rather than a member. Member nodes built
                        // by cursorToEISNode never get this flag set here.
                        node.setIsParent(true);
                        lst.add(node);
                    }
                    eisList.addAll(lst);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Elapsed wall-clock time for both queries together, written to the debug log
                // under the tag "xxx".
                final long timecost = System.currentTimeMillis() - start;
                Log.d("xxx", "eis db load duration = " + timecost);
                return eisList;
            }
        });
    }
    
    /**
     * Runs the same two queries in the same order as getEISNodes and returns a list built the same
     * way: member nodes first, then department nodes flagged as parents.
     */
    public List<EISNode> getEISNodes1() throws Exception {
        final String sql = "SELECT * FROM (SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_contact " + "LEFT JOIN " + (Object)"contacts_remark" + " AS " + "remark" + " ON " + (Object)"remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + " = " + (Object)"eis_contact" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " LEFT JOIN " + (Object)"contact" + " AS " + (Object)"contact" + " ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_contact" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL;
        return (List<EISNode>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<EISNode>>() {
            @Override
            public List<EISNode> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final long start = System.currentTimeMillis();
                final List<EISNode> eisList = (List<EISNode>)new ArrayList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    final List<EISNode> lst = (List<EISNode>)new ArrayList();
                    while (cursor.moveToNext()) {
                        final EISNode node = ContactRepositoryContact.this.cursorToEISNode(cursor);
                        lst.add(node);
                    }
                    eisList.addAll(lst);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                try {
                    cursor = db.rawQuery("SELECT *FROM " + (Object)"enterprise_department", (String[])null);
                    final List<EISNode> lst = (List<EISNode>)new ArrayList();
                    while (cursor.moveToNext()) {
                        final EISNode node = ContactRepositoryContact.this.cursorToEISNode_Department(cursor);
                        node.setIsParent(true);
                        lst.add(node);
                    }
                    eisList.addAll(lst);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                final long timecost = System.currentTimeMillis() - start;
                Log.d("xxx", "eis db load duration = " + timecost);
                return eisList;
            }
        });
    }
    
    /**
     * Lists non-deleted contacts whose email ends with the given domain, each with its remark and
     * enterprise data, sorted by email ascending. The three-way join layout matches what
     * cursorToContactInfoWrapper_Contact_Remark_Eis expects.
     */
    public List<ContactInfoWrapper> getSameDomainContacts(final String selfDomain) throws Exception {
        // The LIKE clause declares '/' as its escape character, the same one sqliteEscape
        // produces. The domain argument itself is passed without sqliteEscape.
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/' ORDER BY " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " ASC ";
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> lst = (List<ContactInfoWrapper>)new LinkedList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[] { "%" + selfDomain });
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper wrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        lst.add(wrapper);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return lst;
            }
        });
    }
    
    /**
     * Lists non-deleted contacts flagged important in their remark row, with remark and enterprise
     * data, ordered by email.
     */
    public List<ContactInfoWrapper> getImportantContact() throws Exception {
        // The IMPORTANT = 1 test runs on the left-joined remark table. A contact with no remark
        // row has NULL there, so it fails the test and is left out, just as if the join were an
        // inner join.
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " = 1 ORDER BY " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " ASC ";
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> lst = (List<ContactInfoWrapper>)new LinkedList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper wrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        lst.add(wrapper);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return lst;
            }
        });
    }
    
    /**
     * Lists non-deleted contacts whose IS_EIS_CONTACT flag is 0, meaning rows not marked by
     * batchUpdateContactEIS, together with remark and enterprise data, ordered by email.
     */
    public List<ContactInfoWrapper> getPersonalContact() throws Exception {
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + " = 0 ORDER BY " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " ASC ";
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> lst = (List<ContactInfoWrapper>)new LinkedList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper wrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        lst.add(wrapper);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return lst;
            }
        });
    }
    
    public List<ContactInfoWrapper> getContactsExcludeDomain(final String excludeDomain) throws Exception {
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " NOT LIKE ? ESCAPE '/' ORDER BY " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " ASC ";
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> lst = (List<ContactInfoWrapper>)new LinkedList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[] { "%" + excludeDomain });
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper wrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        lst.add(wrapper);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return lst;
            }
        });
    }
    
    /**
     * Soft delete: sets DELETED to 1 on the contact row and keeps the row and its remark. The list
     * queries in this class filter on DELETED = 0, so they stop returning it, while getContact
     * with withDeleted true still finds it.
     */
    public boolean deleteContact(final String email) throws Exception {
        return (boolean)this.database.execute(true, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final ContentValues values = new ContentValues();
                values.put("" + (Object)Schemas.ContactsSchemaColumns.DELETED, 1);
                final int row = db.update("contact", values, " " + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { email });
                // True when at least one row had this email. An unknown email updates nothing and
                // gives false, and no exception is raised.
                return row > 0;
            }
        });
    }
    
    /**
     * Hard delete: removes the contact row and then its remark row, both matched by exact email.
     * Enterprise directory rows for the same email are not touched, so the address can still
     * appear in EIS queries.
     */
    public void deleteContactReal(final String email) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                db.delete("contact", " " + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { email });
                db.delete("contacts_remark", Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[] { email });
                return null;
            }
        });
    }
    
    /**
     * Rewrites an existing contact row and stores its remark. If either part of the wrapper is
     * null, it returns false without opening a callback. Otherwise it returns true even when no
     * contact row matched the email.
     */
    public boolean updateContactAndRemark(final ContactInfoWrapper contactInfoWrapper) throws Exception {
        final ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        final ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;
        if (contactInfo == null || remarkInfo == null) {
            return false;
        }
        return (boolean)this.database.execute(true, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final String contactEmail = contactInfo.getEmail();
                final ContentValues contactValues = ContactRepositoryContact.this.contactInfoToContentValues(contactInfo);
                final ContentValues remarkValues = ContactRepositoryContact.this.remarkToContentValues(remarkInfo);
                // update only changes an existing row: with no contact for this email nothing is
                // inserted, and all columns from contactInfoToContentValues are overwritten,
                // including send count and deleted flag.
                db.update("contact", contactValues, Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { contactEmail });
                // replace inserts the remark or replaces the whole row with the same key, so
                // remark columns missing from the object become NULL rather than keeping old
                // values.
                db.replace("contacts_remark", (String)null, remarkValues);
                return true;
            }
        });
    }
    
    /**
     * Changes only the contact's avatar hash column. Unlike updateContactInfo, the other contact
     * columns keep their stored values. An unknown email matches no row and nothing is written.
     */
    public void updateContactAvatarHash(final String contactEmail, final String avatarHash) throws Exception {
        this.database.execute(false, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final ContentValues contactValues = new ContentValues();
                contactValues.put("" + (Object)Schemas.ContactsSchemaColumns.AVATAR_HASH, avatarHash);
                db.update("contact", contactValues, Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { contactEmail });
                return null;
            }
        });
    }
    
    /**
     * Marks each given email as an enterprise contact in the contact table. Each email is first
     * passed through filterContactEmail, which also changes the email held by the caller's
     * ContactInfo objects.
     */
    public void batchUpdateContactEIS(final List<ContactInfo> enterpriseContacts) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                for (final ContactInfo contactInfo : enterpriseContacts) {
                    ContactRepositoryContact.this.filterContactEmail(contactInfo);
                    final ContentValues eisInsertValues = ContactRepositoryContact.this.contactInfoToContentValues_EisInsert(contactInfo);
                    // Conflict mode 4 is SQLiteDatabase.CONFLICT_IGNORE. The insert adds a row
                    // holding only email and IS_EIS_CONTACT = 1 when the email is new and is
                    // skipped quietly otherwise, and the update then sets the flag on an existing
                    // row. The pair works as an upsert that leaves every other column alone.
                    final long insertResult = db.insertWithOnConflict("contact", (String)null, eisInsertValues, 4);
                    final int updateResult = db.updateWithOnConflict("contact", eisInsertValues, Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { contactInfo.getEmail() }, 4);
                }
                return null;
            }
        });
    }
    
    /**
     * Same insert-then-update upsert as batchUpdateContactEIS, but it writes the contact's mail
     * name instead of the enterprise flag. An existing row gets its MAIL_NAME overwritten, with
     * NULL if the object has none, while counts, names and flags stay as stored.
     */
    public void batchInsertContactsIgnoreConflict(final List<ContactInfo> contacts) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                for (final ContactInfo contactInfo : contacts) {
                    ContactRepositoryContact.this.filterContactEmail(contactInfo);
                    final ContentValues eisInsertValues = ContactRepositoryContact.this.contactInfoToContentValues_MailNewContactInsert(contactInfo);
                    final long insertResult = db.insertWithOnConflict("contact", (String)null, eisInsertValues, 4);
                    final int updateResult = db.updateWithOnConflict("contact", eisInsertValues, Schemas.ContactsSchemaColumns.EMAIL + " = ? ", new String[] { contactInfo.getEmail() }, 4);
                }
                return null;
            }
        });
    }
    
    /**
     * Inserts a brand-new contact and its remark. It returns false without touching the database
     * when either part of the wrapper is null, and true after both inserts succeed.
     */
    public boolean insertContactAndRemark(final ContactInfoWrapper contactInfoWrapper) throws Exception {
        final ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        final ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;
        if (contactInfo == null || remarkInfo == null) {
            return false;
        }
        // Copies the contact's email onto the remark before filtering, so both rows get the same
        // normalised key even if the remark was built with another or no email.
        remarkInfo.setEmail(contactInfo.getEmail());
        return (boolean)this.database.execute(true, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactRepositoryContact.this.filterContactEmail(contactInfo);
                ContactRepositoryContact.this.filterContactEmail(remarkInfo);
                final ContentValues contactValues = ContactRepositoryContact.this.contactInfoToContentValues(contactInfo);
                final ContentValues remarkValues = ContactRepositoryContact.this.remarkToContentValues(remarkInfo);
                // insertOrThrow raises an exception instead of returning -1 when an insert fails,
                // for example on a constraint conflict, so the callback stops and the method does
                // not return false in that case.
                db.insertOrThrow("contact", (String)null, contactValues);
                db.insertOrThrow("contacts_remark", (String)null, remarkValues);
                return true;
            }
        });
    }
    
    /**
     * Overwrites every contact column of the row with the object's email. Null contacts and blank
     * emails are ignored. The email is used as given, without filterContactEmail, and no row is
     * created when none matches.
     */
    public void updateContactInfo(final ContactInfo contactInfo) throws Exception {
        if (contactInfo == null || (StringUtils.isBlank(contactInfo.getEmail()))) {
            return;
        }
        // Built before execute, so a failure in contactInfoToContentValues happens on the caller's
        // thread before any database work. Send count and deleted flag in the object replace the
        // stored ones.
        final ContentValues contentValues = this.contactInfoToContentValues(contactInfo);
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                db.update("contact", contentValues, Schemas.ContactsSchemaColumns.EMAIL + " = ?", new String[] { contactInfo.getEmail() });
                return null;
            }
        });
    }
    
    /**
     * Sets or clears the important flag in the remark table, creating a remark row with only email
     * and flag when none exists.
     */
    public void setContactImportant(final String email, final boolean important) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL, email);
                contentValues.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.IMPORTANT, important ? 1 : 0);
                // Ignore-mode insert followed by a plain update: a new email gets a fresh row from
                // the insert, and an existing one keeps its other remark columns while the update
                // rewrites IMPORTANT, so setting the flag twice is harmless.
                final long insertResult = db.insertWithOnConflict("contacts_remark", (String)null, contentValues, 4);
                final int updateResult = db.update("contacts_remark", contentValues, Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[] { email });
                return null;
            }
        });
    }
    
    /**
     * Adds per-contact increments to SEND_COUNT, pairing emails.get(i) with upgradeCount.get(i).
     * Contacts not yet stored are first inserted with their full values.
     */
    public void batchUpgradeSendCount(final List<ContactInfo> emails, final List<Integer> upgradeCount) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                // Lists of different lengths are ignored as a whole: the callback returns before
                // writing anything, and the caller gets no error.
                if (emails.size() != upgradeCount.size()) {
                    return null;
                }
                for (int i = 0; i < emails.size(); ++i) {
                    final ContactInfo contactInfo = emails.get(i);
                    ContactRepositoryContact.this.filterContactEmail(contactInfo);
                    final int updateSendCount = upgradeCount.get(i);
                    final ContentValues contactInfoContentValues = ContactRepositoryContact.this.contactInfoToContentValues(contactInfo);
                    // Ignore-mode insert creates the row only if the email is new. The UPDATE
                    // below then adds the increment in SQL. A stored count of 5 with increment 3
                    // becomes 8. A new contact whose object carries count 2 is inserted with 2 and
                    // ends at 5, not at 3.
                    final long insertResult = db.insertWithOnConflict("contact", (String)null, contactInfoContentValues, 4);
                    // The increment is an int concatenated into the SQL text, and the email is
                    // still bound as a parameter. A negative increment lowers the count.
                    final String updateSql = "UPDATE contact SET " + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT + " = " + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT + "+" + updateSendCount + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ?";
                    db.execSQL(updateSql, new Object[] { "" + contactInfo.getEmail() });
                }
                return null;
            }
        });
    }
    
    /**
     * Returns the contact row for an exact email with enterprise fields filled in, or null when no
     * row matches. Deleted contacts are included. No remark table is joined, which is the layout
     * cursorToContactInfo expects.
     */
    public ContactInfo getContactInfo(final String email) throws Exception {
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + "  WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ?";
        return (ContactInfo)this.database.execute(true, new LockableDatabaseContact.DbCallback<ContactInfo>() {
            @Override
            public ContactInfo doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactInfo contactInfo = null;
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[] { email });
                    if (cursor.moveToFirst()) {
                        contactInfo = ContactRepositoryContact.this.cursorToContactInfo(cursor);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfo;
            }
        });
    }
    
    /**
     * Writes the whole contact with SQL REPLACE: a row with the same key is replaced, so columns
     * not set from the object become NULL or default. True means SQLite returned a row id, and
     * false means the call reported -1.
     */
    public boolean insertOrReplaceContact(final ContactInfo contact) throws Exception {
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactRepositoryContact.this.filterContactEmail(contact);
                final long result = db.replace("contact", (String)null, ContactRepositoryContact.this.contactInfoToContentValues(contact));
                return result != -1L;
            }
        });
    }
    
    /**
     * Plain insert of the full contact after email filtering. db.insert returns -1 rather than
     * throwing when the insert fails, for example on a constraint conflict, and that gives false
     * here.
     */
    public boolean insertContact(final ContactInfo contact) throws Exception {
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactRepositoryContact.this.filterContactEmail(contact);
                final long result = db.insert("contact", (String)null, ContactRepositoryContact.this.contactInfoToContentValues(contact));
                return result != -1L;
            }
        });
    }
    
    /**
     * Replaces the whole remark row for the filtered email, or inserts it. It returns false only
     * when replace reports -1.
     */
    public boolean insertOrReplaceRemark(final ContactRemarkInfo contactRemarkInfo) throws Exception {
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactRepositoryContact.this.filterContactEmail(contactRemarkInfo);
                final long result = db.replace("contacts_remark", (String)null, ContactRepositoryContact.this.remarkToContentValues(contactRemarkInfo));
                return result != -1L;
            }
        });
    }
    
    /**
     * Counts remark rows with exactly this email and reports whether any exist.
     */
    public boolean remarkExists(final String email) throws Exception {
        final String sql = "SELECT COUNT (*) FROM " + (Object)"contacts_remark" + " WHERE " + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?";
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                net.sqlcipher.Cursor cursor = null;
                int foundCount = 0;
                try {
                    // String.valueOf turns a null email into the text "null", so a null argument
                    // looks up that literal string instead of failing.
                    cursor = db.rawQuery(sql, new String[] { String.valueOf(email) });
                    if (cursor.moveToFirst()) {
                        foundCount = cursor.getInt(0);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return foundCount > 0;
            }
        });
    }
    
    /**
     * Same count check as remarkExists, against the contact table. Deleted contacts still count as
     * existing here.
     */
    public boolean contactExists(final String email) throws Exception {
        final String sql = "SELECT COUNT (*) FROM " + (Object)"contact" + " WHERE " + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ?";
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                net.sqlcipher.Cursor cursor = null;
                int foundCount = 0;
                try {
                    cursor = db.rawQuery(sql, new String[] { String.valueOf(email) });
                    if (cursor.moveToFirst()) {
                        foundCount = cursor.getInt(0);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return foundCount > 0;
            }
        });
    }
    
    /**
     * Loads one contact with remark and enterprise data, or null when nothing matches. If the
     * relation table holds more than one department for the email, the join gives one row per
     * department and only the first row read is used.
     */
    public ContactInfoWrapper getContact(final String email, final boolean withDeleted) throws Exception {
        // withDeleted true drops the DELETED = 0 condition entirely. With false, a soft-deleted
        // contact is treated as missing and the method returns null.
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (withDeleted ? "" : ((Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND ")) + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = ?";
        return (ContactInfoWrapper)this.database.execute(false, new LockableDatabaseContact.DbCallback<ContactInfoWrapper>() {
            @Override
            public ContactInfoWrapper doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactInfoWrapper contactInfoWrapper = null;
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[] { email });
                    if (cursor.moveToFirst()) {
                        contactInfoWrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrapper;
            }
        });
    }
    
    /**
     * Loads the non-deleted contacts whose emails are in the array, in whatever order SQLite
     * returns them. Unknown emails are simply absent from the result.
     */
    public List<ContactInfoWrapper> getContacts(final String[] emails) throws Exception {
        // The placeholder list is built before execute, so an empty array makes makePlaceholders
        // throw a RuntimeException here rather than returning an empty list.
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " IN (" + this.makePlaceholders(emails.length) + ")";
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> contactInfoWrappers = (List<ContactInfoWrapper>)new ArrayList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    // The array elements are bound one-to-one to the generated placeholders, so
                    // the count always matches the SQL built above.
                    cursor = db.rawQuery(sql, emails);
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper contactInfoWrapper = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                }
                catch (Exception e) {
                    Log.d("xxx", "" + e.toString());
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
            }
        });
    }
    
    /**
     * Builds a comma-separated list of bind markers: length 3 gives "?,?,?", five characters,
     * which is the 3 * 2 - 1 reserved in the StringBuilder. A length below one is rejected because
     * "IN ()" would not be valid SQL.
     */
    private String makePlaceholders(final int length) {
        if (length < 1) {
            throw new RuntimeException("No placeholders");
        }
        final StringBuilder sb = new StringBuilder(length * 2 - 1);
        sb.append("?");
        for (int i = 1; i < length; ++i) {
            sb.append(",?");
        }
        return sb.toString();
    }
    
    /**
     * Reads the single remark row for an email from the remark table alone, returning null when
     * none exists. Since no join is involved, cursorToRemark can find columns by name.
     */
    public ContactRemarkInfo getContactRemarkInfo(final String email) throws Exception {
        return (ContactRemarkInfo)this.database.execute(false, new LockableDatabaseContact.DbCallback<ContactRemarkInfo>() {
            @Override
            public ContactRemarkInfo doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final String sqlRemark = "SELECT * FROM " + (Object)"contacts_remark" + " WHERE " + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?";
                ContactRemarkInfo wrapper = null;
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlRemark, new String[] { email });
                    if (cursor.moveToFirst()) {
                        wrapper = ContactRepositoryContact.this.cursorToRemark(cursor);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return wrapper;
            }
        });
    }
    
    /**
     * Free-text search over non-deleted contacts, matching the keyword anywhere in the email,
     * contact name, remark name or enterprise name. Results come with remark and enterprise data.
     */
    public List<ContactInfoWrapper> searchAllContact(final String keyword) throws Exception {
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> contacts = (List<ContactInfoWrapper>)new LinkedList();
                // Sort order: contacts marked important first, then by descending send count, then
                // by email.
                final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + " LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE (" + "    " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/' OR " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/' OR " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.NAME + " LIKE ? ESCAPE '/' " + "OR " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/' " + ") AND (" + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 )" + "ORDER BY " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " DESC, " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT + " DESC, " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " ASC ";
                net.sqlcipher.Cursor cursor = null;
                try {
                    // The keyword is escaped once and bound four times, each wrapped in '%'. For
                    // keyword "a_b" every bound value is "%a/_b%", so '_' matches only itself. A
                    // null keyword throws a NullPointerException inside sqliteEscape.
                    final String sqlKey = ContactRepositoryContact.sqliteEscape(keyword);
                    cursor = db.rawQuery(sql, new String[] { "%" + sqlKey + "%", "%" + sqlKey + "%", "%" + sqlKey + "%", "%" + sqlKey + "%" });
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper contactInfo = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contacts.add(contactInfo);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }
    
    /**
     * Prefixes LIKE wildcard and bracket characters with '/', the ESCAPE character declared in
     * this class's queries, after first doubling any existing '/'. Single quotes are doubled.
     * Example: "50%_off" becomes "50/%/_off". '/' is handled first so the escapes added later are
     * not doubled again.
     */
    public static String sqliteEscape(final String keyWord) {
        final String keyword = keyWord.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]").replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
        return keyword;
    }
    
    /**
     * True when the enterprise contacts table holds at least one row. A COUNT query always returns
     * exactly one row, so the result of moveToFirst is not checked.
     */
    public boolean existsEisData() throws Exception {
        return (boolean)this.database.execute(false, new LockableDatabaseContact.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                net.sqlcipher.Cursor cursor = null;
                long foundCount = 0L;
                try {
                    cursor = db.rawQuery("SELECT COUNT(*) FROM " + (Object)"enterprise_contacts", (String[])null);
                    cursor.moveToFirst();
                    foundCount = cursor.getLong(0);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return foundCount > 0L;
            }
        });
    }
    
    /**
     * Lists enterprise members that have at least one department relation, one entry per
     * member-department pair. Members without a relation row are dropped by the inner join. The
     * SELECT * layout (member, department, relation) is what cursorToContactInfo_EnterpriseContact
     * reads.
     */
    public List<ContactInfo> getAllEnterpriseContact() throws Exception {
        final String sql = "SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID;
        return (List<ContactInfo>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfo>>() {
            @Override
            public List<ContactInfo> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfo> contacts = (List<ContactInfo>)new ArrayList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    while (cursor.moveToNext()) {
                        final ContactInfo contactInfo = ContactRepositoryContact.this.cursorToContactInfo_EnterpriseContact(cursor);
                        contacts.add(contactInfo);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
            }
        });
    }
    
    /**
     * Replaces the whole enterprise directory with the contents of a server reply. Nothing is
     * deleted or written unless "result" is present and equals 1. Elapsed time is logged after a
     * run that does not throw.
     */
    public void cleanAllAndSaveEnterpriseContact(final JSONObject resultJson) throws Exception {
        this.database.execute(true, new LockableDatabaseContact.DbCallback<Void>() {
            @Override
            public Void doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final long start = System.currentTimeMillis();
                try {
                    if (!resultJson.isNull("result") && resultJson.optInt("result") == 1) {
                        // The relation table is emptied first, then members, then departments.
                        // Rows from the previous directory never mix with the new ones.
                        db.execSQL("DELETE FROM " + (Object)"enterprise_contacts_department");
                        db.execSQL("DELETE FROM " + (Object)"enterprise_contacts");
                        db.execSQL("DELETE FROM " + (Object)"enterprise_department");
                        final String company = resultJson.optString("name");
                        // getJSONArray throws when "deps", "users" or "rels" is missing or not an
                        // array. The catch below turns that into a RuntimeException after the
                        // tables have already been emptied inside this callback.
                        final JSONArray deps = resultJson.getJSONArray("deps");
                        for (int i = 0; i < deps.length(); ++i) {
                            final JSONObject dep = deps.getJSONObject(i);
                            final ContentValues depcv = new ContentValues();
                            // Each department field is copied from its short JSON key through
                            // optString, so a missing or JSON-null key stores NULL instead of the
                            // text "null".
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID, ContactRepositoryContact.optString(dep, "i"));
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.NAME, ContactRepositoryContact.optString(dep, "n"));
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID, ContactRepositoryContact.optString(dep, "p"));
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID, ContactRepositoryContact.optString(dep, "s"));
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT, ContactRepositoryContact.optString(dep, "cnt"));
                            depcv.put("" + (Object)Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT, ContactRepositoryContact.optString(dep, "sub"));
                            // Ignore-mode insert, conflict mode 4: a department that clashes with
                            // a row already inserted from this reply is skipped and the first one
                            // kept.
                            final long depResult = db.insertWithOnConflict("enterprise_department", (String)null, depcv, 4);
                        }
                        final JSONArray familys = resultJson.getJSONArray("users");
                        for (int j = 0; j < familys.length(); ++j) {
                            final JSONObject user = familys.getJSONObject(j);
                            final ContentValues usercv = new ContentValues();
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL, ContactRepositoryContact.optString(user, "e"));
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.NAME, ContactRepositoryContact.optString(user, "n"));
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.NICK_NAME, ContactRepositoryContact.optString(user, "k"));
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT, ContactRepositoryContact.optString(user, "s"));
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH, ContactRepositoryContact.optString(user, "a"));
                            // Sort and top values default to 1 when the keys are absent or not
                            // numeric.
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.SORTID, user.optInt("ss", 1));
                            usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.TOPID, user.optInt("tt", 1));
                            // mobile, work and home numbers joined into one comma-separated string
                            String phones = "";
                            final JSONArray jmps = user.optJSONArray("mp");
                            for (int k = 0; jmps != null && k < jmps.length(); ++k) {
                                phones = phones + "," + jmps.optString(k);
                            }
                            final JSONArray jwps = user.optJSONArray("wp");
                            for (int k = 0; jwps != null && k < jwps.length(); ++k) {
                                phones = phones + "," + jwps.optString(k);
                            }
                            final JSONArray jhps = user.optJSONArray("hp");
                            for (int k = 0; jhps != null && k < jhps.length(); ++k) {
                                phones = phones + "," + jhps.optString(k);
                            }
                            if (phones.length() > 1 && phones.charAt(0) == ',') {
                                phones = phones.substring(1);
                            }
                            // A user with no phone entries leaves the PHONE column unset, and a
                            // blank company name is not stored on any member.
                            if (!StringUtils.isBlank(phones)) {
                                usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.PHONE, phones);
                            }
                            if (!StringUtils.isBlank(company)) {
                                usercv.put("" + (Object)Schemas.EnterpriseContactsSchemaColumns.COMPANY, company);
                            }
                            final long userResult = db.insertWithOnConflict("enterprise_contacts", (String)null, usercv, 4);
                        }
                        // Relations link a department id to a member email, with an optional
                        // leader flag. They are inserted last, after both sides exist, and
                        // duplicates are skipped by the ignore conflict mode.
                        final JSONArray reletions = resultJson.getJSONArray("rels");
                        for (int l = 0; l < reletions.length(); ++l) {
                            final JSONObject reletion = reletions.getJSONObject(l);
                            final ContentValues rel = new ContentValues();
                            rel.put("" + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID, ContactRepositoryContact.optString(reletion, "b"));
                            rel.put("" + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL, ContactRepositoryContact.optString(reletion, "u"));
                            rel.put("" + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER, ContactRepositoryContact.optString(reletion, "l"));
                            final long relResult = db.insertWithOnConflict("enterprise_contacts_department", (String)null, rel, 4);
                        }
                    }
                }
                catch (Exception e) {
                    Log.d("xx", "xx cleanAllAndSaveEnterpriseContact false" + e.toString());
                    throw new RuntimeException(e);
                }
                final long timecost = System.currentTimeMillis() - start;
                Log.d("xxx", "EIS \u6570\u636e\u5e93\u66f4\u65b0\u5b8c\u6210, duration = " + timecost);
                return null;
            }
        });
    }
    
    /**
     * Returns null when the key is absent or holds JSON null. Otherwise it returns org.json's
     * string form of the value, so numbers and booleans come back as text.
     */
    public static String optString(final JSONObject sourceJson, final String key) {
        if (sourceJson.isNull(key)) {
            return null;
        }
        return sourceJson.optString(key, (String)null);
    }
    
    /**
     * Returns at most MAX_LOAD_FREQUENT_CONTACT_COUNT non-deleted contacts with a positive send
     * count, busiest first, each with remark and enterprise data. A contact with several
     * department relations can take more than one of those slots.
     */
    public List<ContactInfoWrapper> getFrequentContact() throws Exception {
        final List<ContactInfoWrapper> wrappers = (List<ContactInfoWrapper>)new LinkedList();
        // "LIMIT 0,100" in SQLite means skip 0 rows and return up to 100. Contacts with send count
        // 0 never appear however few others there are.
        final String sql = "SELECT * FROM " + (Object)"contact" + " LEFT JOIN " + (Object)"contacts_remark" + " ON (" + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"contacts_remark" + "." + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL + ") LEFT JOIN ( SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " ) AS eis_info ON " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.EMAIL + " = " + (Object)"eis_info" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " WHERE " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.DELETED + " = 0 AND " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT + " > 0 ORDER BY " + (Object)"contact" + "." + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT + " DESC LIMIT 0," + ContactRepositoryContact.MAX_LOAD_FREQUENT_CONTACT_COUNT;
        return (List<ContactInfoWrapper>)this.database.execute(false, new LockableDatabaseContact.DbCallback<List<ContactInfoWrapper>>() {
            @Override
            public List<ContactInfoWrapper> doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                final List<ContactInfoWrapper> wrappers = (List<ContactInfoWrapper>)new LinkedList();
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, (String[])null);
                    while (cursor.moveToNext()) {
                        final ContactInfoWrapper contactInfo = ContactRepositoryContact.this.cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        wrappers.add(contactInfo);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return wrappers;
            }
        });
    }
    
    /**
     * Looks up one enterprise member by exact email through the member, department and relation
     * tables. It returns the first row's data, or null when the member has no department relation.
     */
    private ContactEISInfo getContactEISInfo(final String email) throws Exception {
        final String sql = "SELECT * FROM " + (Object)"enterprise_contacts" + ", " + (Object)"enterprise_department" + ", " + (Object)"enterprise_contacts_department" + " WHERE " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " + (Object)"enterprise_department" + "." + (Object)Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " + (Object)"enterprise_contacts_department" + "." + (Object)Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " AND " + (Object)"enterprise_contacts" + "." + (Object)Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = ? ";
        return (ContactEISInfo)this.database.execute(false, new LockableDatabaseContact.DbCallback<ContactEISInfo>() {
            @Override
            public ContactEISInfo doDbWork(final net.sqlcipher.database.SQLiteDatabase db) throws LockableDatabase.WrappedException, MailChatException {
                ContactEISInfo contactEISInfo = null;
                net.sqlcipher.Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[] { email });
                    if (cursor.moveToFirst()) {
                        contactEISInfo = ContactRepositoryContact.this.cursorToContactEISInfo(cursor);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactEISInfo;
            }
        });
    }
    
    /**
     * Reads a contact-then-remark row by position. Remark values start right after the contact
     * columns, at the number of ContactsSchemaColumns constants. This only holds when the query
     * selects contact columns first and remark columns second, each in enum order.
     */
    private ContactInfoWrapper cursorToContactInfoWrapper(final Cursor cursor) {
        final ContactInfoWrapper contact = new ContactInfoWrapper();
        final ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(Schemas.ContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(Schemas.ContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setCompany(cursor.getString(Schemas.ContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setDepartment(cursor.getString(Schemas.ContactsSchemaColumns.DEPARTMENT.ordinal()));
        contactInfo.setPosition(cursor.getString(Schemas.ContactsSchemaColumns.POSITION.ordinal()));
        contactInfo.setSendCount(cursor.getInt(Schemas.ContactsSchemaColumns.SEND_COUNT.ordinal()));
        contactInfo.setReceiveCount(cursor.getInt(Schemas.ContactsSchemaColumns.RECEIVE_COUNT.ordinal()));
        contactInfo.setDeleted(1 == cursor.getInt(Schemas.ContactsSchemaColumns.DELETED.ordinal()));
        contactInfo.setAvatarHash(cursor.getString(Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEISContact(1 == cursor.getInt(Schemas.ContactsSchemaColumns.IS_EIS_CONTACT.ordinal()));
        contactInfo.setUsedMailChat(1 == cursor.getInt(Schemas.ContactsSchemaColumns.USED_MAILCHAT.ordinal()));
        contactInfo.setMailName(cursor.getString(Schemas.ContactsSchemaColumns.MAIL_NAME.ordinal()));
        contact.contactInfo = contactInfo;
        // remark columns follow the contact columns in the joined row
        final int offset = Schemas.ContactsSchemaColumns.values().length;
        final ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offset));
        remarkInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offset));
        remarkInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offset));
        remarkInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offset));
        remarkInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offset));
        remarkInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offset));
        remarkInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offset));
        remarkInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offset));
        remarkInfo.setImportant(1 == cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offset));
        contact.remarkInfo = remarkInfo;
        return contact;
    }
    
    /**
     * Reads the three-part layout that the list queries produce: contact columns, then remark
     * columns, then the eis_info subquery's member, department and relation columns. Each block's
     * start is the previous start plus the previous enum's constant count. When a joined part is
     * missing, its columns are NULL, giving null strings and false flags.
     */
    private ContactInfoWrapper cursorToContactInfoWrapper_Contact_Remark_Eis(final Cursor cursor) {
        final ContactInfoWrapper contact = new ContactInfoWrapper();
        final ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(Schemas.ContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(Schemas.ContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setCompany(cursor.getString(Schemas.ContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setDepartment(cursor.getString(Schemas.ContactsSchemaColumns.DEPARTMENT.ordinal()));
        contactInfo.setPosition(cursor.getString(Schemas.ContactsSchemaColumns.POSITION.ordinal()));
        contactInfo.setSendCount(cursor.getInt(Schemas.ContactsSchemaColumns.SEND_COUNT.ordinal()));
        contactInfo.setReceiveCount(cursor.getInt(Schemas.ContactsSchemaColumns.RECEIVE_COUNT.ordinal()));
        contactInfo.setDeleted(1 == cursor.getInt(Schemas.ContactsSchemaColumns.DELETED.ordinal()));
        contactInfo.setAvatarHash(cursor.getString(Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEISContact(1 == cursor.getInt(Schemas.ContactsSchemaColumns.IS_EIS_CONTACT.ordinal()));
        contactInfo.setUsedMailChat(1 == cursor.getInt(Schemas.ContactsSchemaColumns.USED_MAILCHAT.ordinal()));
        contactInfo.setMailName(cursor.getString(Schemas.ContactsSchemaColumns.MAIL_NAME.ordinal()));
        contact.contactInfo = contactInfo;
        final int offsetremark = Schemas.ContactsSchemaColumns.values().length;
        final ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offsetremark));
        remarkInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offsetremark));
        remarkInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offsetremark));
        remarkInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offsetremark));
        remarkInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offsetremark));
        remarkInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offsetremark));
        remarkInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offsetremark));
        remarkInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offsetremark));
        remarkInfo.setImportant(1 == cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offsetremark));
        contact.remarkInfo = remarkInfo;
        // Enterprise member columns begin after contact and remark columns. If either of those
        // tables gains a column without a matching enum constant, every later read here shifts.
        final int offseteis = Schemas.ContactsRemarkSchemaColumns.values().length + offsetremark;
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal() + offseteis));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + offseteis));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + offseteis));
        contactInfo.setEisUsedMailChat(1 == cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal() + offseteis));
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal() + offseteis));
        contactInfo.setEisPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal() + offseteis));
        final int offseteisdepart = Schemas.EnterpriseContactsSchemaColumns.values().length + offseteis;
        // When a department row is joined, its name overwrites the department read from the
        // contact columns. Without one, the department from the contact columns is kept.
        if (!cursor.isNull(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteisdepart)) {
            contactInfo.setDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteisdepart));
        }
        // The relation block starts after the department columns. Without a relation row IS_LEADER
        // is NULL, which getInt reads as 0, so the leader flag is false.
        contactInfo.setLeader(1 == cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + (Schemas.EnterpriseDepartmentSchemaColumns.values().length + offseteisdepart)));
        return contact;
    }
    
    /**
     * Maps every contact column from the object, booleans as 1 or 0. Updates using these values
     * overwrite all columns, and the readers treat only 1 as true.
     */
    private ContentValues contactInfoToContentValues(final ContactInfo contact) {
        final ContentValues cv = new ContentValues();
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.NAME, contact.getName());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.COMPANY, contact.getCompany());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.DEPARTMENT, contact.getDepartment());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.POSITION, contact.getPosition());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT, contact.getSendCount());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.RECEIVE_COUNT, contact.getReceiveCount());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.DELETED, contact.isDeleted() ? 1 : 0);
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.AVATAR_HASH, contact.getAvatarHash());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.IS_EIS_CONTACT, contact.isEISContact() ? 1 : 0);
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.USED_MAILCHAT, contact.isUsedMailChat() ? 1 : 0);
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.MAIL_NAME, contact.getMailName());
        return cv;
    }
    
    /**
     * Only email and the enterprise flag, so the upsert in batchUpdateContactEIS leaves every
     * other stored column untouched.
     */
    private ContentValues contactInfoToContentValues_EisInsert(final ContactInfo contact) {
        final ContentValues cv = new ContentValues();
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.IS_EIS_CONTACT, 1);
        return cv;
    }
    
    /**
     * Only email and mail name, for the upsert in batchInsertContactsIgnoreConflict.
     */
    private ContentValues contactInfoToContentValues_MailNewContactInsert(final ContactInfo contact) {
        final ContentValues cv = new ContentValues();
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());
        cv.put("" + (Object)Schemas.ContactsSchemaColumns.MAIL_NAME, contact.getMailName());
        return cv;
    }
    
    /**
     * Finds remark columns by name, which suits the single-table query in getContactRemarkInfo
     * where no other table adds columns with the same names.
     */
    private ContactRemarkInfo cursorToRemark(final Cursor cursor) {
        final ContactRemarkInfo contact = new ContactRemarkInfo();
        contact.setEmail(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL)));
        contact.setName(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.NAME)));
        contact.setCompany(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.COMPANY)));
        contact.setDepartment(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.DEPARTMENT)));
        contact.setPosition(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.POSITION)));
        contact.setPhones(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.PHONES)));
        contact.setAddress(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.ADDRESS)));
        contact.setOthers(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.OTHERS)));
        contact.setImportant(1 == cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsRemarkSchemaColumns.IMPORTANT)));
        return contact;
    }
    
    /**
     * Maps every remark column, with important stored as 1 or 0. A REPLACE with these values sets
     * any field left null on the object to NULL.
     */
    private ContentValues remarkToContentValues(final ContactRemarkInfo remarkInfo) {
        final ContentValues cv = new ContentValues();
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.EMAIL, remarkInfo.getEmail());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.NAME, remarkInfo.getName());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.COMPANY, remarkInfo.getCompany());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.DEPARTMENT, remarkInfo.getDepartment());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.POSITION, remarkInfo.getPosition());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.PHONES, remarkInfo.getPhones());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.ADDRESS, remarkInfo.getAddress());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.OTHERS, remarkInfo.getOthers());
        cv.put("" + (Object)Schemas.ContactsRemarkSchemaColumns.IMPORTANT, remarkInfo.isImportant() ? 1 : 0);
        return cv;
    }
    
    /**
     * Reads getContactInfo's layout: contact columns found by name, then enterprise member,
     * department and relation columns by position after the contact columns. There is no remark
     * block, so offsets start at the contact column count rather than after remarks.
     */
    private ContactInfo cursorToContactInfo(final Cursor cursor) {
        final ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.EMAIL)));
        contactInfo.setName(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.NAME)));
        contactInfo.setCompany(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.COMPANY)));
        contactInfo.setDepartment(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.DEPARTMENT)));
        contactInfo.setPosition(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.POSITION)));
        contactInfo.setAvatarHash(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.AVATAR_HASH)));
        contactInfo.setSendCount(cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.SEND_COUNT)));
        contactInfo.setReceiveCount(cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.RECEIVE_COUNT)));
        contactInfo.setDeleted(1 == cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.DELETED)));
        contactInfo.setEISContact(1 == cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.IS_EIS_CONTACT)));
        contactInfo.setUsedMailChat(1 == cursor.getInt(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.USED_MAILCHAT)));
        contactInfo.setMailName(cursor.getString(cursor.getColumnIndex("" + (Object)Schemas.ContactsSchemaColumns.MAIL_NAME)));
        // The department name from a joined department row replaces the contact's own department,
        // as in the wrapper reader. Without such a row the contact value stays.
        final int offset = Schemas.ContactsSchemaColumns.values().length;
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal() + offset));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + offset));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + offset));
        contactInfo.setEisUsedMailChat(1 == cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal() + offset));
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal() + offset));
        contactInfo.setEisPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal() + offset));
        final int offseteis = Schemas.EnterpriseContactsSchemaColumns.values().length + offset;
        if (!cursor.isNull(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteis)) {
            contactInfo.setDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteis));
        }
        contactInfo.setLeader(1 == cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + (Schemas.EnterpriseDepartmentSchemaColumns.values().length + offseteis)));
        return contactInfo;
    }
    
    /**
     * Reads an inner-join row of member, department and relation columns, starting at position 0.
     * Each result is marked as an enterprise contact, and the department comes straight from the
     * department name column.
     */
    private ContactInfo cursorToContactInfo_EnterpriseContact(final Cursor cursor) {
        final ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEisUsedMailChat(1 == cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()));
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setEISContact(true);
        final int offseteisdepart = Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteisdepart));
        contactInfo.setLeader(1 == cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + (Schemas.EnterpriseDepartmentSchemaColumns.values().length + offseteisdepart)));
        return contactInfo;
    }
    
    /**
     * Reads getEISNodes' member rows in the order member, department, relation, remark, contact.
     * Remark fields come from the left-joined remark table and are null or false when no remark
     * row exists.
     */
    private EISNode cursorToEISNode(final Cursor cursor) {
        final EISNode contactInfo = new EISNode();
        contactInfo.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setMailChatName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactInfo.setAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setUsedMailChat(1 == cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()));
        contactInfo.setSortid(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.SORTID.ordinal()));
        contactInfo.setTopid(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.TOPID.ordinal()));
        final int offseteisdepart = Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setDepartmentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offseteisdepart));
        contactInfo.setDepartmentName(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteisdepart));
        // a member node's parent is the department it belongs to
        contactInfo.setParentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offseteisdepart));
        contactInfo.setTotalMemberCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal() + offseteisdepart));
        contactInfo.setChildDepCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal() + offseteisdepart));
        final int offseteisreletion = Schemas.EnterpriseDepartmentSchemaColumns.values().length + offseteisdepart;
        contactInfo.setLeader(1 == cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + offseteisreletion));
        // Remark columns start after member, department and relation columns. The value is reused
        // below to reach into the contact block.
        int offeisremark = Schemas.EnterpriseContactDepartmentSchemaColumns.values().length + offseteisreletion;
        final ContactRemarkInfo remakrInfo = new ContactRemarkInfo();
        remakrInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offeisremark));
        remakrInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offeisremark));
        remakrInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offeisremark));
        remakrInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offeisremark));
        remakrInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offeisremark));
        remakrInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offeisremark));
        remakrInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offeisremark));
        remakrInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offeisremark));
        remakrInfo.setImportant(1 == cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offeisremark));
        contactInfo.setRemarkInfo(remakrInfo);
        // Skipping the remark columns lands on the first contact column, and adding AVATAR_HASH's
        // ordinal reaches the contact's avatar hash. It is null when the member has no contact
        // row.
        offeisremark += Schemas.ContactsRemarkSchemaColumns.values().length + Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal();
        contactInfo.setContactAvatarHash(cursor.getString(offeisremark));
        return contactInfo;
    }
    
    /**
     * Reads a department-only row by position, for the second query of getEISNodes. Member and
     * remark fields of the node stay unset.
     */
    private EISNode cursorToEISNode_Department(final Cursor cursor) {
        final EISNode node = new EISNode();
        node.setDepartmentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal()));
        node.setDepartmentName(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal()));
        node.setParentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID.ordinal()));
        node.setSort(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID.ordinal()));
        node.setTotalMemberCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal()));
        node.setChildDepCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal()));
        return node;
    }
    
    /**
     * Reads the member, department and relation layout used by getContactEISInfo, starting at
     * position 0, and fills a ContactEISInfo.
     */
    private ContactEISInfo cursorToContactEISInfo(final Cursor cursor) {
        final ContactEISInfo contactInfo = new ContactEISInfo();
        contactInfo.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactInfo.setAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setUsedMailChat(1 == cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_MAILCHAT.ordinal()));
        contactInfo.setCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal()));
        final int offseteisdepart = Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offseteisdepart));
        contactInfo.setLeader(1 == cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + (Schemas.EnterpriseDepartmentSchemaColumns.values().length + offseteisdepart)));
        return contactInfo;
    }
    
    /**
     * Replaces the contact's email in place with its filtered form. The caller's object is
     * changed, so the filtered email is the one later used as the row key.
     */
    public void filterContactEmail(final ContactInfo contact) {
        contact.setEmail(this.filterEmailString(contact.getEmail()));
    }
    
    /**
     * Filters whichever parts of the wrapper are present, and skips null parts.
     */
    public void filterContactEmail(final ContactInfoWrapper contactInfoWrapper) {
        final ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        final ContactRemarkInfo contactRemarkInfo = contactInfoWrapper.remarkInfo;
        if (contactInfo != null) {
            this.filterContactEmail(contactInfo);
        }
        if (contactRemarkInfo != null) {
            this.filterContactEmail(contactRemarkInfo);
        }
    }
    
    public void filterContactEmail(final ContactRemarkInfo contactRemarkInfo) {
        contactRemarkInfo.setEmail(this.filterEmailString(contactRemarkInfo.getEmail()));
    }
    
    /**
     * Returns whatever the framework's replaceChinaChannelto35cn gives for this email. Every
     * filterContactEmail overload ends here.
     */
    public String filterEmailString(final String email) {
        return net.cynefen.ares.framework.util.StringUtils.replaceChinaChannelto35cn(email);
    }
    
    /**
     * Copies enterprise fields from a ContactEISInfo onto a ContactInfo, doing nothing if either
     * is null. Existing values on the contact are overwritten, including with nulls.
     */
    private void fillEISInfo(final ContactInfo contactInfo, final ContactEISInfo contactEISInfo) {
        if (contactInfo == null || contactEISInfo == null) {
            return;
        }
        contactInfo.setEisName(contactEISInfo.getName());
        contactInfo.setEisNickName(contactEISInfo.getNickName());
        contactInfo.setEisAvatarHash(contactEISInfo.getAvatarHash());
        contactInfo.setEisCompany(contactEISInfo.getCompany());
        contactInfo.setEisDepartment(contactEISInfo.getDepartment());
        contactInfo.setLeader(contactEISInfo.isLeader());
        contactInfo.setEisUsedMailChat(contactEISInfo.isUsedMailChat());
        contactInfo.setEisPhone(contactEISInfo.getPhone());
    }
    
    static {
        // Both maps are concurrent because getInstance reads and writes them from any thread, and
        // the lock map is touched before any synchronization takes place.
        ContactRepositoryContact.sRepositories = new ConcurrentHashMap<String, ContactRepositoryContact>();
        ContactRepositoryContact.sAccountLocks = new ConcurrentHashMap<String, Object>();
        ContactRepositoryContact.MAX_LOAD_FREQUENT_CONTACT_COUNT = 100;
    }
}

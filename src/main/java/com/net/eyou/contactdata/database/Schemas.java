/*
 * Holds the table names of the contacts database and one enum per table whose constants carry the
 * SQL column names. Each enum's toString returns that column name, so callers build SQL and
 * ContentValues keys by concatenating the constants. A constant's name() is not the column name.
 */
package com.net.eyou.contactdata.database;

public class Schemas
{

	/***
	 * Database table name definition for contacts
	 */
	public static final String Contact_Schema_Name = "contact";
	public static final String EnterpriseContacts_Schema_Name = "enterprise_contacts";
	public static final String EnterpriseDepartment_Schema_Name = "enterprise_department";
	public static final String EnterpriseContactDepartment_Schema_Name = "enterprise_contacts_department";
	public static final String ContactsRemark_Schema_Name ="contacts_remark";


	/***
	 * Contacts Schema columns definition
	 */
	public enum ContactsSchemaColumns
	{
		EMAIL("email"),
		NAME("name"), // use display name as the name

		COMPANY("company"),
		DEPARTMENT("department"),
		POSITION("position"),

		/**
		 * Contacts send/receive count
		 */
		SEND_COUNT("send_count"),
		RECEIVE_COUNT("receive_count"),
		DELETED("deleted"),

		//是否是eis联系人
		IS_EIS_CONTACT("is_eis_contact"),

		AVATAR_HASH("avatar_hash"),

		USED_MAILCHAT("used_mailchat"),

		//eis contact name for mail session show title
		MAIL_NAME("mail_name"),

		//eis contact phone
        PHONE("phone"),

        //eis contact work number
        WORK_NUM("work_num");

		/**
		 * This field is public and not final. Reassigning it changes the name used by SQL strings
		 * or keys built afterwards, while strings already built, such as the static CREATE
		 * statements, keep the old one.
		 */
		public String mColumnName;

		ContactsSchemaColumns(String cloumn)
		{
			mColumnName = cloumn;
		}

		@Override
		public String toString()
		{
			return mColumnName;
		}
	}

	/***
	 * EIS contacts
	 */
	public enum EnterpriseContactsSchemaColumns
	{
		EMAIL("eis_email"),
		NAME("eis_name"),
		NICK_NAME("eis_nick_name"),
		AVATAR_HASH("eis_avatar_hash"),
		PHONE("eis_phone"),
		USED_MAILCHAT("eis_used_mailchat"),
		COMPANY("eis_company"),
		/**
		 * sortid and topid lack the eis_ prefix. The version 4 upgrade step also adds them, each
		 * defaulting to 1.
		 */
		SORTID("sortid"),
		TOPID("topid");

		public String mColumnName;

		EnterpriseContactsSchemaColumns(String cloumn)
		{
			mColumnName = cloumn;
		}

		@Override
		public String toString()
		{
			return mColumnName;
		}
	}

	// EIS contacts department
	public enum EnterpriseDepartmentSchemaColumns{
		ID("eis_id"),
		NAME("eis_name"),
		PARENT_ID("eis_parent_id"),
		SORT_ID("eis_sort_id"),
		IS_OPEN("eis_is_open"),
		MEMBER_TOTAL_COUNT("eis_member_total_count"),
		CHILD_DEPARTMENT_COUNT("eis_child_department_count");

		public String mColumnName;

		EnterpriseDepartmentSchemaColumns(String cloumn)
		{
			mColumnName = cloumn;
		}

		@Override
		public String toString()
		{
			return mColumnName;
		}
	}

	public enum EnterpriseContactDepartmentSchemaColumns{
		/**
		 * These two columns link a department id to a contact email. The enterprise department and
		 * contacts tables declare foreign keys onto them.
		 */
		DEPARTMENT_ID("eis_department_id"),
		CONTACTS_EMAIL("eis_contacts_email"),
		NAME("name"),
		IS_LEADER("eis_is_leader");

		public String mColumnName;

		EnterpriseContactDepartmentSchemaColumns(String cloumn)
		{
			mColumnName = cloumn;
		}

		@Override
		public String toString()
		{
			return mColumnName;
		}
	}

	/***
	 * Contacts remark schema
	 */
	public enum ContactsRemarkSchemaColumns{
		EMAIL("remark_email"),
		NAME("remark_name"),

		COMPANY("remark_company"),
		DEPARTMENT("remark_department"),
		POSITION("remark_position"),

		PHONES("remark_phone"),
		ADDRESS("remark_address"),
		OTHERS("remark_others"),

		IMPORTANT("remark_important");

		/**
		 * Package-private here, unlike the public field in the other enums.
		 */
		String mColumnName;
		ContactsRemarkSchemaColumns(String cloumn){
			mColumnName = cloumn;
		}

		@Override
		public String toString(){
			return mColumnName;
		}
	}

}

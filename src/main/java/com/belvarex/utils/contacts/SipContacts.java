/*
 * Constants for a contacts table: its name, base content URIs for the table, for one row and for
 * an extensionId path, cursor MIME types built from the table name, and the column name strings
 * for contact fields.
 */
package com.belvarex.utils.contacts;

import android.net.Uri;

//联系人表
public class SipContacts {

	// 表名
	public static final String CONTACTS_TABLE = "contacts";
	// ID字段
	public static final String _ID = "_id";

	// id的URI
	public static final Uri CONTACTS_ID_URI_BASE = Uri
			.parse("content://com.belvarex.db/"+CONTACTS_TABLE+"/#");

	// uri字段
	public static final Uri CONTACTS_URI_BASE = Uri
			.parse("content://com.belvarex.db/"+CONTACTS_TABLE);
	// extension_id
	public static final Uri CONTACTS_URI_BASE_EXTENSION_ID = Uri
			.parse("content://com.belvarex.db/"+CONTACTS_TABLE+"/extensionId");
	
	public static final String CONTACTS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvarex."
			+ CONTACTS_TABLE;
	public static final String CONTACTS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvarex."
			+ CONTACTS_TABLE;

	// id
	public static final String CONTACTS_ID = "contacts_id";
	


	/**
	 * Most column names are camelCase, but CONTACTS_ID, EMAIL_ID and FREE_MARK hold snake_case
	 * strings, so callers should use these constants rather than retype names.
	 */
	public static final String USER_NAME = "userName";
	public static final String REAL_NAME = "realName";
	public static final String COMPANY_NAME = "companyName";
	public static final String COMPANY_ID = "companyId";
	public static final String DOMAIN = "domain";
	public static final String SEX = "sex";
	public static final String EMAIL = "email";
	public static final String POSITION = "position";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String EXTENSION_CODE = "extensionCode";
	public static final String HEAD_IMAGE = "headImage";
	/**
	 * The constant name reads UPDATA, yet its string value is updateDate; the string value, not
	 * the constant name, is what names the column.
	 */
	public static final String UPDATA_DATE = "updateDate";
	public static final String CREATE_DATE = "createDate";
	public static final String GESTURE = "gesture";
	public static final String EXTENSION_ID = "extensionId";
	public static final String OFFICE_NAME = "officeName";
	public static final String ISUSER = "isuser";
	public static final String ISNEW = "isnew";
	public static final String FIRSTWORD = "firstword";
	public static final String EMAIL_ID = "email_id";
	public static final String FREE_MARK = "free_mark";

}

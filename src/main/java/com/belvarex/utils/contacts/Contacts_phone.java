/*
 * Constants for a table of contact phone numbers: its name, content URIs for the whole table and
 * for one row, cursor MIME types, and column names for contact id, phone number and extension id.
 */
package com.belvarex.utils.contacts;

import android.net.Uri;

//内部联系人号码表
public class Contacts_phone {

	// 表名
	public static final String CONTACTS_PHONE_TABLE = "contacts_phone";
	// ID字段
	public static final String _ID = "_id";

	// id的URI
	public static final Uri CONTACTS_PHONE_ID_URI_BASE = Uri
			.parse("content://com.belvarex.db/"+CONTACTS_PHONE_TABLE+"/#");

	// uri字段
	public static final Uri CONTACTS_PHONE_URI_BASE = Uri
			.parse("content://com.belvarex.db/"+CONTACTS_PHONE_TABLE);

	/**
	 * Both MIME strings join the Android dir or item cursor prefix to the table name.
	 */
	public static final String CONTACTS_PHONE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvarex."
			+ CONTACTS_PHONE_TABLE;
	public static final String CONTACTS_PHONE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvarex."
			+ CONTACTS_PHONE_TABLE;

	// 内部联系人id
	public static final String contacts_id = "contacts_id";
	// 内部联系人号码
	public static final String phone_number = "phone_number";
	//extension_id
	public static final String extension_id = "extension_id";
}

/*
 * Wraps ContentResolver calls for the app's own provider and the system contacts behind one
 * process-wide instance. Account reads always address row 1 through queryAccount, and
 * contacts_phone reads and writes go to that table's base uri. Each query method closes its own
 * cursor, except queryCPCursor, which hands the open cursor to the caller.
 */
package com.belvarex.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.belvarex.api.SipProfile;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

/**
 * Reads and writes the app's tables through its provider, and names from the system contacts.
 */
public class DBManager {

	private static DBManager instance;

	private final Context context;

	private DBManager(Context context) {
		this.context = context;
	}

	public static synchronized DBManager getInstance(Context context) {
		// The instance is rebuilt when a different application context arrives. It keeps only the
		// application context, so holding it does not keep an activity alive.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DBManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Asks for every column of the accounts row with id 1. The provider narrows the query with
	 * id=?.
	 */
	private Cursor queryAccount() {
		return context.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1L),
				null, null, null, null);
	}

	/**
	 * The user from account 1: the extension code serves as the phone number and display_name as the
	 * real name. Null before the first login.
	 */
	public Bean_extension getUserBean() {
		Cursor c = queryAccount();
		Bean_extension bean = null;
		if (c != null) {
			// Only the first row is read, and the uri names a single id.
			if (c.moveToFirst()) {
				bean = new Bean_extension();
				// These reads rely on the full projection of queryAccount, since each named column
				// is one the accounts table creates.
				bean.setPhoneNumber(c.getString(c.getColumnIndex("extensionCode")));
				bean.setExtensionCode(c.getString(c.getColumnIndex("extensionCode")));
				bean.setExtensionId(c.getString(c.getColumnIndex("extensionId")));
				bean.setRealName(c.getString(c.getColumnIndex("display_name")));
				bean.setHeadImage(c.getString(c.getColumnIndex("headImage")));
				bean.setEmail(c.getString(c.getColumnIndex("email")));
				bean.setSex(c.getString(c.getColumnIndex("sex")));
				bean.setFirstWord(c.getString(c.getColumnIndex("firstword")));
			}
			c.close();
		}
		return bean;
	}

	/** The user's extension id from account 1; null before the first login. */
	public String queryExtensionId() {
		Cursor c = queryAccount();
		String extensionId = null;
		if (c != null) {
			if (c.moveToFirst()) {
				// Stored as TEXT in the accounts table, so it comes back as the string that was
				// saved.
				extensionId = c.getString(c.getColumnIndex("extensionId"));
			}
			c.close();
		}
		return extensionId;
	}

	/** Rows of the contacts_phone table. */
	public Cursor queryCPCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The caller owns the returned cursor and must close it. It is registered for changes to
		// the whole contacts_phone table.
		return context.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, projection, selection,
				selectionArgs, sortOrder);
	}

	public void updateCPTable(String where, ContentValues values) {
		// The where clause goes in with no arguments, so any values must be written into it. Every
		// matching row gets the same values.
		context.getContentResolver().update(Contacts_phone.CONTACTS_PHONE_URI_BASE, values, where, null);
	}

	/** Empties the contacts and contacts_phone tables. */
	public void cleanContactsTable() {
		// A null selection deletes all rows, and each of the two deletes notifies observers of its
		// own table.
		context.getContentResolver().delete(SipContacts.CONTACTS_URI_BASE, null, null);
		context.getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, null, null);
	}

	/** Display name of the system contact with this id; null when there is none. */
	public String queryContactNameFromSystemContactByContactId(String contactId) {
		// Looks the system contact up by _id, with the id bound as an argument rather than joined
		// into the clause.
		Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.Contacts._ID + "=?",
				new String[] { contactId }, null);
		String name = null;
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}
}

/*
 * Runs the app's content provider over two SQLite files: belvarex.db for contacts, contacts_phone,
 * accounts and outgoing_filters, and harass.db for the harass table. Every operation takes the
 * same path: match the uri or throw, pick the table and database, add the row key from a numeric
 * path to the selection, then run the SQL. Each write notifies the table's base uri, and each
 * query cursor watches that uri, so observers of any path of a table refresh after any write to
 * it.
 */
package com.belvarex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.belvarex.api.SipManager;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.Harass_phone;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

/**
 * Serves content://com.belvarex.db/: contacts, contacts_phone, accounts and outgoing_filters
 * from belvarex.db, and harass_phone from harass.db (DBAdapter_harass.DatabaseHelper).
 * A path ending in a number addresses one row by its key (_id, or id for accounts).
 */
public class DBProvider extends ContentProvider {

	public static final String AUTHORITY = "com.belvarex.db";

	/**
	 * Odd codes name a whole table, and the following even code names one row of it by number.
	 * HARASS has no row form.
	 */
	private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHONE = 3, CONTACTS_PHONE_ID = 4,
			ACCOUNTS = 5, ACCOUNTS_ID = 6, FILTERS = 7, FILTERS_ID = 8, HARASS = 9;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, SipContacts.CONTACTS_TABLE, CONTACTS);
		// The extension-id path maps to the whole-table code and adds no selection, so it reaches
		// the same rows as the plain contacts path.
		URI_MATCHER.addURI(AUTHORITY, SipContacts.CONTACTS_TABLE + "/" + SipContacts.EXTENSION_ID, CONTACTS);
		// # matches only digits, so any other extra segment is unknown and makes match throw.
		URI_MATCHER.addURI(AUTHORITY, SipContacts.CONTACTS_TABLE + "/#", CONTACTS_ID);
		URI_MATCHER.addURI(AUTHORITY, Contacts_phone.CONTACTS_PHONE_TABLE, CONTACTS_PHONE);
		URI_MATCHER.addURI(AUTHORITY, Contacts_phone.CONTACTS_PHONE_TABLE + "/#", CONTACTS_PHONE_ID);
		URI_MATCHER.addURI(AUTHORITY, SipProfile.ACCOUNTS_TABLE, ACCOUNTS);
		URI_MATCHER.addURI(AUTHORITY, SipProfile.ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
		URI_MATCHER.addURI(AUTHORITY, SipManager.FILTERS_TABLE, FILTERS);
		URI_MATCHER.addURI(AUTHORITY, SipManager.FILTERS_TABLE + "/#", FILTERS_ID);
		URI_MATCHER.addURI(AUTHORITY, Harass_phone.HARASS_PHONE_TABLE, HARASS);
	}

	/**
	 * Both helpers are made in onCreate and open their databases only on the first
	 * getWritableDatabase.
	 */
	private DBHelper dbHelper;
	private DBAdapter_harass.DatabaseHelper harassHelper;

	public static class DBHelper extends SQLiteOpenHelper {
		/**
		 * onUpgrade runs when this number rises and changes nothing, so existing databases keep
		 * the tables as first created.
		 */
		private static final int DATABASE_VERSION = 1;

		public DBHelper(Context context) {
			super(context, "belvarex.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// extensionId -1 means "not an app user"; the contacts grid shows the free mark when it is above -1.
			db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contacts_id INTEGER,"
					+ " realName TEXT, userName TEXT, firstword TEXT, phoneNumber TEXT, extensionCode TEXT,"
					+ " extensionId INTEGER DEFAULT -1, email TEXT, email_id TEXT, headImage TEXT,"
					+ " isnew INTEGER DEFAULT 0, isuser INTEGER DEFAULT 0, free_mark INTEGER DEFAULT 0, gesture TEXT,"
					+ " companyId TEXT, companyName TEXT, createDate TEXT, updateDate TEXT, domain TEXT,"
					+ " officeName TEXT, position TEXT, sex TEXT);");
			// _id is the number's Data row id in the system contacts.
			db.execSQL("CREATE TABLE contacts_phone(_id INTEGER PRIMARY KEY, contacts_id INTEGER,"
					+ " phone_number TEXT, extension_id TEXT, gesture TEXT, phone_type TEXT, head_image TEXT);");
			// id, not _id, is the account key, which is why rowSelection uses id=? for
			// ACCOUNTS_ID.
			db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY AUTOINCREMENT, wizard TEXT,"
					+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT, username TEXT,"
					+ " data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER, use_rfc5626 INTEGER,"
					+ " rfc5626_instance_id TEXT, extensionId TEXT, extensionCode TEXT, headImage TEXT,"
					+ " email TEXT, sex TEXT, firstword TEXT);");
			db.execSQL("CREATE TABLE outgoing_filters(_id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER,"
					+ " priority INTEGER DEFAULT 0, matches TEXT, replace TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		harassHelper = new DBAdapter_harass.DatabaseHelper(getContext());
		// Returning true reports the provider as loaded. The databases themselves open later.
		return true;
	}

	/** Table name for the uri's match, or null when the provider does not serve it. */
	private static String table(int match) {
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
			return SipContacts.CONTACTS_TABLE;
		case CONTACTS_PHONE:
		case CONTACTS_PHONE_ID:
			return Contacts_phone.CONTACTS_PHONE_TABLE;
		case ACCOUNTS:
		case ACCOUNTS_ID:
			return SipProfile.ACCOUNTS_TABLE;
		case FILTERS:
		case FILTERS_ID:
			return SipManager.FILTERS_TABLE;
		case HARASS:
			return Harass_phone.HARASS_PHONE_TABLE;
		default:
			// Not reached for a matched uri, since every registered code has a case above.
			return null;
		}
	}

	/**
	 * Every public operation calls this first, so an unknown uri fails with
	 * IllegalArgumentException before any database opens.
	 */
	private static int match(Uri uri) {
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private SQLiteDatabase db(int match) {
		// Queries also use the writable database. Only the harass table lives in the second file.
		return match == HARASS ? harassHelper.getWritableDatabase() : dbHelper.getWritableDatabase();
	}

	/** Base uri of the table, which the observers of every path of that table watch. */
	private static Uri baseUri(int match) {
		return Uri.parse("content://" + AUTHORITY + "/" + table(match));
	}

	/** Narrows the selection to the row a numeric path names. */
	private static String rowSelection(int match, String selection) {
		// ANDs the key condition onto the caller's selection. For example, "isuser=?" on
		// contacts/5 becomes "(isuser=?) AND (_id=?)".
		if (match == CONTACTS_ID || match == CONTACTS_PHONE_ID || match == FILTERS_ID) {
			return DatabaseUtils.concatenateWhere(selection, "_id=?");
		}
		if (match == ACCOUNTS_ID) {
			return DatabaseUtils.concatenateWhere(selection, "id=?");
		}
		return selection;
	}

	private static String[] rowArgs(int match, Uri uri, String[] selectionArgs) {
		// The row number is appended after the caller's arguments, matching the key placeholder
		// that rowSelection puts last. For example, args {"1"} on contacts/5 give {"1","5"}, so
		// the two methods must change together.
		if (match == CONTACTS_ID || match == CONTACTS_PHONE_ID || match == FILTERS_ID || match == ACCOUNTS_ID) {
			return DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { Long.toString(ContentUris.parseId(uri)) });
		}
		return selectionArgs;
	}

	@Override
	public String getType(Uri uri) {
		// Only contacts and contacts_phone declare MIME types. accounts, outgoing_filters and
		// harass give null.
		switch (match(uri)) {
		case CONTACTS:
			return SipContacts.CONTACTS_CONTENT_TYPE;
		case CONTACTS_ID:
			return SipContacts.CONTACTS_CONTENT_ITEM_TYPE;
		case CONTACTS_PHONE:
			return Contacts_phone.CONTACTS_PHONE_CONTENT_TYPE;
		case CONTACTS_PHONE_ID:
			return Contacts_phone.CONTACTS_PHONE_CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		// No grouping or having clause is used. A null projection returns every column.
		Cursor c = db(match).query(table(match), projection, rowSelection(match, selection),
				rowArgs(match, uri, selectionArgs), null, null, sortOrder);
		// Watching the base uri means notifyChange after a write to any row of the table refreshes
		// this cursor.
		c.setNotificationUri(getContext().getContentResolver(), baseUri(match));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// SQLiteDatabase.insert returns -1 on failure. The method then returns null and notifies
		// no one.
		long rowId = db(match).insert(table(match), null, values);
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		// For the belvarex.db tables the SQLite row id is the INTEGER PRIMARY KEY, so the returned
		// uri names the new row's _id or id.
		return ContentUris.withAppendedId(baseUri(match), rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = match(uri);
		SQLiteDatabase db = db(match);
		int count = 0;
		// One transaction covers all rows. A row whose insert fails is skipped and not counted,
		// while an exception before setTransactionSuccessful rolls back every row.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (db.insert(table(match), null, v) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies once for the whole batch, even when count is 0.
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db(match).update(table(match), values, rowSelection(match, selection),
				rowArgs(match, uri, selectionArgs));
		// Notifies even when no row matched, so observers may reload needlessly but never miss a
		// change.
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		// A null selection on a whole-table path deletes every row, as
		// DBManager.cleanContactsTable relies on.
		int count = db(match).delete(table(match), rowSelection(match, selection),
				rowArgs(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return count;
	}
}

/*
 * Backs Robolectric tests with an in-memory SQLite copy of the contacts authority. onCreate builds
 * the tables, triggers and views once. add registers the provider on first use and writes through
 * the ContentResolver, so its rows pass through insert. query, insert, update and delete hand
 * their arguments straight to SQLite, on the table or view that the URI's last path segment names.
 */
package com.belvarex.utils;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system contacts (authority com.android.contacts), which Robolectric lacks: raw contacts and
 * their Data rows, read back through the contacts, data/phones and data/emails views. Each raw
 * contact is its own aggregate contact (contact_id starts as its _id); deleting it deletes its
 * Data rows.
 */
public class FakeContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// x is never read: insert sets it to null when handed empty values, because SQLite cannot
		// insert a row that names no column.
		db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, x TEXT, contact_id INTEGER)");
		// This runs AFTER INSERT because the AUTOINCREMENT _id is known only once the row exists.
		db.execSQL("CREATE TRIGGER aggregate AFTER INSERT ON raw_contacts BEGIN UPDATE raw_contacts"
				+ " SET contact_id = new._id WHERE _id = new._id; END");
		db.execSQL("CREATE TRIGGER gone AFTER DELETE ON raw_contacts BEGIN DELETE FROM data"
				+ " WHERE raw_contact_id = old._id; END");
		db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT)");
		// Template for the display_name column, where %s is the expression holding the raw contact
		// id; a contact with no name Data row gets null.
		String name = "(SELECT data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = "
				+ "'vnd.android.cursor.item/name') AS display_name";
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, " + String.format(name, "raw_contacts._id")
				+ ", _id AS name_raw_contact_id FROM raw_contacts");
		// Each entry is a view name and a mimetype suffix. The names match the last segments of
		// the Phone and Email content URIs (data/phones, data/emails), which is how table() finds
		// these views.
		for (String kind : new String[] { "phones:phone_v2", "emails:email_v2" }) {
			String[] k = kind.split(":");
			db.execSQL("CREATE VIEW " + k[0] + " AS SELECT _id, (SELECT contact_id FROM raw_contacts r"
					+ " WHERE r._id = raw_contact_id) AS contact_id, data1, "
					+ String.format(name, "data.raw_contact_id") + " FROM data WHERE mimetype = 'vnd.android.cursor.item/"
					+ k[1] + "'");
		}
		return true;
	}

	/** Registers the provider if need be and adds a contact (null values left out); returns its id. */
	public static long add(String name, String email, String... numbers) {
		// A null client means the authority is not registered yet; an existing client is closed at
		// once, since only the check was needed.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
		if (client == null) {
			Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		} else {
			client.close();
		}
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		// Pairs of mimetype suffix and value: add("Ann", null, "1", "2") gives name/Ann,
		// email_v2/null, phone_v2/1 and phone_v2/2, hence three Data rows, with the null email
		// skipped.
		List<String> rows = new ArrayList<String>(Arrays.asList("name", name, "email_v2", email));
		for (String number : numbers) {
			rows.addAll(Arrays.asList("phone_v2", number));
		}
		for (int i = 0; i < rows.size(); i += 2) {
			if (rows.get(i + 1) != null) {
				ContentValues v = new ContentValues();
				v.put("raw_contact_id", raw);
				v.put("mimetype", "vnd.android.cursor.item/" + rows.get(i));
				v.put("data1", rows.get(i + 1));
				cr.insert(Data.CONTENT_URI, v);
			}
		}
		return raw;
	}

	private static String table(Uri uri) {
		// Only the last segment counts, so a URI with an id appended names that id, not a table.
		return uri.getPathSegments().get(uri.getPathSegments().size() - 1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values.size() == 0) {
			values.putNull("x");
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// SQLite takes no writes on a view without INSTEAD OF triggers, so update and delete must
		// name raw_contacts or data.
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

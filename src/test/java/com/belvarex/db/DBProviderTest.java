/*
 * Robolectric tests for the app's content providers, used the way the screens call them. Contacts
 * go through the SipContacts URIs, the contacts_phone table goes through Contacts_phone and
 * DBManager, and harass markers go through Harass_phone, which is backed by the imported
 * harass.db. values() builds rows from key/value pairs, and column() flattens a cursor's first
 * column, so most assertions compare one comma-joined string. Each test starts from the empty
 * database of its own application.
 */
package com.belvarex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belvarex.database.DBManager;
import com.belvarex.ui.Harass;
import com.belvarex.ui.Harass_phone;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Keys and values alternate, and every non-null value is stored as its toString. For example,
	 * values("isuser", 1) puts "1". An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
		}
		return v;
	}

	/** The first column of each row, joined by ",". */
	private static String column(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void contactsAsTheScreensUseThem() {
		// a contact made on the create screen, the user's own row, and one with a gesture
		Uri created = cr.insert(SipContacts.CONTACTS_URI_BASE, values("realName", "张三", "firstword", "zhangsan",
				"phoneNumber", "13800000001", "extensionCode", "13800000001", "contacts_id", "7"));
		cr.insert(SipContacts.CONTACTS_URI_BASE, values("realName", "我", "firstword", "wo", "phoneNumber", "13900000000",
				"extensionCode", "13900000000", "isuser", 1));
		cr.insert(SipContacts.CONTACTS_URI_BASE, values("realName", "Bob", "firstword", "bob", "phoneNumber", "555",
				"extensionCode", "555", "gesture", "147"));
		long id = Long.parseLong(created.getLastPathSegment());

		// without an extension id a contact is no app user (the grid's free mark needs > -1)
		Cursor c = cr.query(SipContacts.CONTACTS_URI_BASE, new String[] { "extensionId" }, "_id=" + id, null, null);
		c.moveToFirst();
		// A contact inserted without an extensionId reads back as -1.
		assertEquals(-1, c.getInt(0));
		c.close();
		assertEquals("bob,wo,zhangsan", column(cr.query(SipContacts.CONTACTS_URI_BASE, new String[] { "firstword" },
				null, null, " firstword asc")));

		// the server's answer marks app users by phone number (SipHome.onResponse_)
		assertEquals(1, cr.update(SipContacts.CONTACTS_URI_BASE, values("extensionId", 42, "free_mark", 1),
				"phoneNumber=?", new String[] { "13800000001" }));
		assertEquals("42", column(cr.query(SipContacts.CONTACTS_URI_BASE, new String[] { "extensionId" },
				"free_mark=1", null, null)));
		assertEquals("Bob", column(cr.query(SipContacts.CONTACTS_URI_BASE, new String[] { "realName" },
				"gesture IS NOT NULL and gesture!=''", null, null)));
		// the call log looks a number up through the extensionId uri
		assertEquals(Long.toString(id), column(cr.query(SipContacts.CONTACTS_URI_BASE_EXTENSION_ID,
				new String[] { "_id" }, "extensionCode=" + DatabaseUtils.sqlEscapeString("13800000001") + " and "
						+ "realName=" + DatabaseUtils.sqlEscapeString("张三"), null, null)));
		// Appending the _id to the base URI selects that single row.
		assertEquals("张三", column(cr.query(Uri.withAppendedPath(SipContacts.CONTACTS_URI_BASE, Long.toString(id)),
				new String[] { "realName" }, null, null, null)));

		assertEquals(1, cr.delete(SipContacts.CONTACTS_URI_BASE, "_id=" + id, null));
		// After the delete, two rows remain, and sorting by realName puts "Bob" before "我".
		assertEquals("Bob,我", column(cr.query(SipContacts.CONTACTS_URI_BASE, new String[] { "realName" }, null, null,
				"realName")));
	}

	@Test
	public void contactsPhoneKeepsTheSystemDataIds() {
		// The rows carry explicit _ids 101, 102 and 205, and the ids read back at 412 show that
		// bulkInsert keeps them.
		ContentValues[] phones = { values("_id", 101, "contacts_id", 7, "phone_number", "13800000001"),
				values("_id", 102, "contacts_id", 7, "phone_number", "010-1234"),
				values("_id", 205, "contacts_id", 8, "phone_number", "555") };
		assertEquals(3, cr.bulkInsert(Contacts_phone.CONTACTS_PHONE_URI_BASE, phones));
		assertEquals("101,102", column(cr.query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[] { "_id" },
				"contacts_id=" + "7", null, "_id")));

		DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
		// a gesture saved for one number (Activity_gesture_edit_contacts), then looked up
		db.updateCPTable("phone_number=" + DatabaseUtils.sqlEscapeString("010-1234"), values("gesture", "258"));
		assertEquals("258", column(db.queryCPCursor(new String[] { "gesture" }, "gesture=?", new String[] { "258" },
				null)));
		cr.update(Contacts_phone.CONTACTS_PHONE_URI_BASE, values("extension_id", "42"), "phone_number=?",
				new String[] { "555" });
		// A row updated through the resolver is visible through DBManager, so both reach the same
		// table.
		assertEquals("42", column(db.queryCPCursor(new String[] { "extension_id", "phone_number" }, "phone_number=?",
				new String[] { "555" }, null)));

		// This extra contact shows that cleanContactsTable also empties the contacts table, not
		// only contacts_phone.
		cr.insert(SipContacts.CONTACTS_URI_BASE, values("realName", "x", "firstword", "x"));
		db.cleanContactsTable();
		assertEquals("", column(db.queryCPCursor(null, null, null, null)));
		assertEquals("", column(cr.query(SipContacts.CONTACTS_URI_BASE, null, null, null, null)));
		assertNull(db.queryContactNameFromSystemContactByContactId("7"));
	}

	@Test
	public void harassMarkersGoToTheImportedHarassDb() {
		// first run: SipHome imports the bundled database, then stores the server's markers
		Common.imporDatabase(RuntimeEnvironment.getApplication(), "harass.db");
		// The server's strings are padded with spaces. Trimming them at 445 and 446 is what lets
		// the lookup by the bare number at 453 match.
		ArrayList<Harass> markers = new Gson().fromJson("[{\"markerId\":3,\"phoneNumber\":\" 01087654321 \","
				+ "\"markerName\":\" 推销 \",\"count\":12,\"createDate\":1426809600000,\"updateDate\":1426896000000}]",
				new TypeToken<ArrayList<Harass>>() {
				}.getType());
		ContentValues[] rows = new ContentValues[markers.size()];
		for (int i = 0; i < rows.length; i++) {
			Harass harass = markers.get(i);
			rows[i] = new ContentValues();
			rows[i].put("markerid", harass.getMarkerId());
			rows[i].put("phonenumber", harass.getPhoneNumber().trim());
			rows[i].put("marker_name", harass.getMarkerName().trim());
			rows[i].put("count", harass.getCount());
			rows[i].put("createdate", harass.getCreateDate());
			rows[i].put("updatedate", harass.getUpdateDate());
		}
		assertEquals(1, cr.bulkInsert(Harass_phone.HARASS_PHONE_URI_BASE, rows));

		Cursor c = cr.query(Harass_phone.HARASS_PHONE_URI_BASE, null, "phonenumber" + "=?",
				new String[] { "01087654321" }, null);
		c.moveToFirst();
		assertEquals("推销", c.getString(c.getColumnIndex("marker_name")));
		// updatedate is stored as the server's millisecond value, unchanged.
		assertEquals(1426896000000L, c.getLong(c.getColumnIndex("updatedate")));
		c.close();
		// Flag 0 opens the file read-write. A count of 1 after one insert shows that the provider
		// wrote into this imported file and that its table started empty.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("harass.db").getPath(), null, 0);
		assertEquals(1, DatabaseUtils.queryNumEntries(file, "harass_phone"));
		file.close();
	}
}

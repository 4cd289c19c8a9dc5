/*
 * Tests the helpers in Common with Robolectric's providers and sound shadows. The contacts test
 * installs FakeContactsProvider, writes system contacts as raw contacts with data rows, and checks
 * the rows the copy puts into the app's contacts and phone tables along with the user's own row.
 * The other tests cover tone lengths and order, the mobile and email checks, the screen split into
 * thirds, day differences and URL query parsing.
 */
package com.belvarex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.belvarex.api.SipProfile;
import com.belvarex.database.DBManager;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = context.getContentResolver();

	/** A system contact as the create screen writes it; returns its Data row ids. */
	private long[] systemContact(String name, String email, String... numbers) {
		// A raw contact with no values; its id links the data rows below.
		long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
		data(raw, StructuredName.CONTENT_ITEM_TYPE, name);
		// Email is optional; the second contact has no email and no name.
		if (email != null) {
			data(raw, Email.CONTENT_ITEM_TYPE, email);
		}
		long[] ids = new long[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			ids[i] = data(raw, Phone.CONTENT_ITEM_TYPE, numbers[i]);
		}
		return ids;
	}

	private long data(long raw, String mimetype, String value) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mimetype);
		v.put(Data.DATA1, value);
		// Returns the data row id, which the copy must keep as the phone row id.
		return Long.parseLong(cr.insert(Data.CONTENT_URI, v).getLastPathSegment());
	}

	@Test
	public void copiesSystemContactsAndTheUser() {
		// Registered under the contacts authority so reads of the system contacts reach the fake.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		long[] zhang = systemContact("张三", "zs@example.com", "138 0000 0001", "010-1234");
		long[] noName = systemContact(null, null, "555");
		// the user, as PostLocalContactsThread reads them from the account
		Bean_extension me = new Bean_extension();
		me.setNew(false);
		me.setFreemark(true);
		me.setPhoneNumber("13900000000");
		me.setExtensionCode("13900000000");
		me.setRealName("我");
		me.setExtensionId("1001");
		me.setFirstWord("1");

		// Copies both system contacts and the user: three rows in all.
		assertTrue(Common.copyLocalContactsToBoubi2(context, me));

		// Sorted by firstword: the user's "1" comes first, then the nameless "555", then
		// "zhangsan".
		Cursor c = cr.query(SipContacts.CONTACTS_URI_BASE, null, null, null, " firstword asc");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("我", c.getString(c.getColumnIndex("realName")));
		assertEquals(1, c.getInt(c.getColumnIndex("isuser")));
		assertEquals(1001, c.getInt(c.getColumnIndex("extensionId")));
		c.moveToNext();
		// A contact with no name is named by its number and gets extension -1.
		assertEquals("555", c.getString(c.getColumnIndex("realName")));
		assertEquals(-1, c.getInt(c.getColumnIndex("extensionId")));
		c.moveToNext();
		assertEquals("zhangsan", c.getString(c.getColumnIndex("firstword")));
		// The first number is stored with its spaces removed.
		assertEquals("13800000001", c.getString(c.getColumnIndex("phoneNumber")));
		assertEquals("zs@example.com", c.getString(c.getColumnIndex("email")));
		String contactsId = c.getString(c.getColumnIndex("contacts_id"));
		// The head image must equal what pseudoRandomHeadImageByContactId gives for that contact
		// id.
		assertEquals(Common.pseudoRandomHeadImageByContactId(Integer.parseInt(contactsId), context),
				c.getString(c.getColumnIndex("headImage")));
		c.close();

		c = cr.query(Contacts_phone.CONTACTS_PHONE_URI_BASE, null, "contacts_id=" + contactsId, null, "_id");
		// Both numbers of the first contact are phone rows, keyed by their data row ids, in insert
		// order.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(zhang[0], c.getLong(c.getColumnIndex("_id")));
		c.moveToNext();
		assertEquals(zhang[1], c.getLong(c.getColumnIndex("_id")));
		// "010-1234" is stored without its dash.
		assertEquals("0101234", c.getString(c.getColumnIndex("phone_number")));
		c.close();
		assertEquals("张三", DBManager.getInstance(context).queryContactNameFromSystemContactByContactId(contactsId));
		assertEquals("13900000000", SipProfile.getMyInfoFromContacts(context).getPhoneNumber());
		// The nameless contact's number has exactly one phone row.
		assertEquals(noName.length, DBManager.getInstance(context)
				.queryCPCursor(null, "phone_number=?", new String[] { "555" }, null).getCount());
	}

	@Test
	public void callTonesReportTheirLength() {
		// Returns the length played, 3000 ms for this tone.
		assertEquals(3000, Common.playNobodyHold(context));
		Common.playDuDu(context);
		Common.stopAllRing();
		assertEquals(3000, Common.playUnline(context));
		// The tones played so far, in order: playNobodyHold gives the busy tone, playDuDu the
		// ringtone, playUnline the congestion tone.
		int[] types = new int[3];
		for (int i = 0; i < 3; i++) {
			types[i] = ShadowToneGenerator.getPlayedTones().get(i).type();
		}
		assertArrayEquals(new int[] { ToneGenerator.TONE_SUP_BUSY, ToneGenerator.TONE_SUP_RINGTONE,
				ToneGenerator.TONE_SUP_CONGESTION }, types);
	}

	@Test
	public void validators() {
		assertTrue(Common.isMobile("13812345678"));
		// A number must start with an allowed prefix and have 11 digits.
		assertFalse(Common.isMobile("12812345678"));
		assertFalse(Common.isMobile("1381234567"));
		assertTrue(Common.isEmail("li.si@example.com"));
		assertFalse(Common.isEmail("lisi@example"));
		assertFalse(Common.isEmail("li si@example.com"));

		int width = Common.getDevicePix(context)[0];
		// The width is split in three: 0 falls in the first part, half the width in the second,
		// the last pixel in the third.
		assertEquals(1, Common.checkPostionView(0, context));
		assertEquals(2, Common.checkPostionView(width / 2, context));
		assertEquals(3, Common.checkPostionView(width - 1, context));
	}

	@Test
	public void daysSinceADate() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Today counts as 0 days, a week ago as 7.
		assertEquals(0, Common.getChaTime(f.format(new Date())));
		assertEquals(7, Common.getChaTime(f.format(new Date(System.currentTimeMillis() - 7 * 86400000L))));
		// an unreadable date lets the harass fetch run
		assertTrue(Common.getChaTime("20150320") >= 7);
	}

	@Test
	public void urlParameters() {
		// "y" has no "=", so it is dropped; "z" keeps everything after its first "="; "e" maps to
		// the empty string.
		Map<String, String> params = Common.getParamsFromUrl("http://h/api?x=1&y&z=a=b&e=");
		assertEquals(3, params.size());
		assertEquals("1", params.get("x"));
		assertEquals("a=b", params.get("z"));
		assertEquals("", params.get("e"));
		// The returned map can be written to.
		params.put("extensionId", "1");
		// A URL with no query gives an empty map.
		assertTrue(Common.getParamsFromUrl("http://h/api").isEmpty());
	}
}

/*
 * Builds a Base_activity under Robolectric and checks two of its helpers: how getParamsFromUrl
 * turns a URL's query string into a map, and which intents placeCallAgora and placeCallGsm start
 * for a number.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.belvarex.utils.contacts.Contacts_phone;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the base screen that the server calls and the two kinds of call rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Base_activityTest {

	@Test
	public void urlQueryIsSplitUndecodedIntoAMutableMap() {
		Base_activity screen = Robolectric.buildActivity(Base_activity.class).create().get();
		// In this query, k=a=b splits only at the first '=', so k maps to a=b. flag has no '=' and
		// is dropped. The percent escape stays undecoded, and k2 appears twice, so its later value
		// 2 wins.
		Map<String, String> params = screen.getParamsFromUrl(
				"http://h/api?call=postContacts&k=a=b&flag&name=%E4%B8%AD&k2=1&k2=2");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("call", "postContacts");
		expected.put("k", "a=b");
		expected.put("name", "%E4%B8%AD");
		expected.put("k2", "2");
		assertEquals(expected, params);
		// The returned map must accept new entries; the test throws here if it is unmodifiable.
		params.put("contacts", "x");

		Map<String, String> none = screen.getParamsFromUrl("http://h/api");
		assertTrue(none.isEmpty());
		none.put("image", "x");
		// A null URL gives an empty map rather than an exception.
		assertTrue(screen.getParamsFromUrl(null).isEmpty());
	}

	@Test
	public void webCallCarriesNumberAndContactIdAndGsmCallDialsTheSystem() {
		Base_activity screen = Robolectric.buildActivity(Base_activity.class).create().get();
		ContentValues row = new ContentValues();
		row.put("_id", 11);
		row.put("contacts_id", 7);
		row.put("phone_number", "13800000007");
		// Stores number 13800000007 under contact 7 so the web call can look the contact up by its
		// number.
		screen.getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, row);

		screen.placeCallAgora("13800000007");
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.belvarex.ui.newcall.incall.Activity_outcall", call.getComponent().getClassName());
		assertEquals("13800000007", call.getStringExtra("outcall_phone"));
		// The id was stored as an integer but arrives as a string extra, hence "7".
		assertEquals("7", call.getStringExtra("contacts_id"));

		screen.placeCallAgora("10086");
		call = shadowOf(screen).getNextStartedActivity();
		assertEquals("10086", call.getStringExtra("outcall_phone"));
		// A number with no row in the contacts phone table gets no contacts_id extra at all.
		assertNull(call.getStringExtra("contacts_id"));

		assertTrue(!screen.placeCallGsmed);
		screen.placeCallGsm("10086");
		call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// placeCallGsm starts a system ACTION_CALL with a tel: URI and sets placeCallGsmed, which
		// starts out false.
		assertTrue(screen.placeCallGsmed);
	}
}

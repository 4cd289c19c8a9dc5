/*
 * Shared setup for the SipHome contact tests. The constructor starts a StubServer on a free port,
 * points the server URL preference at it, registers the first number and inserts account row 1
 * with that extension id. It then hands Robolectric the binder of a freshly created
 * Service_postContacts, so a bind from the activity under test reaches real service code. The
 * static helpers read JSON from a URL, read one column from a content provider, and idle the main
 * looper until a condition holds.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A user registered at a stub server as 13800000001 ("我", account 1), with the contacts upload
 * service bound as the system would bind it.
 */
public class SignedIn {
	private final Application app = RuntimeEnvironment.getApplication();
	public final StubServer server = new StubServer();
	public final String me;

	public SignedIn() throws Exception {
		// server.start(0) is evaluated inside the URL, so the preference names the port actually
		// chosen; register below needs it already set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GenerateApiUrl.SERVER_URL_KEY,
				"http://127.0.0.1:" + server.start(0) + "/api").commit();
		me = register("13800000001");
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", me);
		account.put("extensionCode", "13800000001");
		account.put("display_name", "我");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		// One service instance is created here, and its binder is returned for every bind of that
		// component during the test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service_postContacts.class),
				Robolectric.buildService(Service_postContacts.class).create().get().onBind(null));
	}

	public String register(String phone) throws Exception {
		GenerateApiUrl api = new GenerateApiUrl(app);
		read(api.getExtensionValidateCode(phone, "", ""));
		return read(api.extensionValidate(phone, server.codeFor(phone), "male")).getJSONObject("extension")
				.getString("extensionId");
	}

	/** Account 1 under another extension id. */
	public void account(String extensionId) {
		ContentValues account = new ContentValues();
		account.put("extensionId", extensionId);
		// Only the extensionId column of row id=1 changes; the other fields set in the constructor
		// stay.
		app.getContentResolver().update(SipProfile.ACCOUNT_URI, account, "id=1", null);
	}

	public static JSONObject read(String url) throws Exception {
		// try-with-resources closes the scanner, and with it the connection's stream, even when
		// parsing throws.
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** The column's values of the selected rows, in its order, joined by commas. */
	public static String column(Uri uri, String column, String selection) {
		// The column name also serves as the sort order; with no matching row the result is an
		// empty string.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, column);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Commas go only between values, so the values 1 and -1 give "1,-1".
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return sb.toString();
	}

	/** Runs the main looper until done holds (at most ten seconds). */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a timeout fails here instead of passing silently.
		assertTrue(done.call());
	}
}

/*
 * JUnit rule that, before each test, starts a server on a free port and points the app's server
 * URL preference at it. It registers a phone through the verification code flow and writes the
 * resulting account and own-contact rows into the providers. Tests use api to build request URLs,
 * read to call them directly, and settle to wait until the app's own Volley requests are answered
 * on the main looper. after stops the server; assertSignedOut checks the state an unbind leaves.
 */
package com.belvarex.ui.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.belvarex.api.SipProfile;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.Activity_firstLogin;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** A user registered at a fresh stub server, with the account and own contacts row of a login. */
public class SignedIn extends ExternalResource {
	public final Context app = RuntimeEnvironment.getApplication();
	public final StubServer server = new StubServer();
	public GenerateApiUrl api;
	public String extId;

	@Override
	protected void before() throws Exception {
		// start(0) binds any free port and returns it. The URL is stored before api is built, so
		// its URLs point at this server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GenerateApiUrl.SERVER_URL_KEY,
				"http://127.0.0.1:" + server.start(0) + "/api").commit();
		api = new GenerateApiUrl(app);
		// Registration yields the server's extensionId, which the account and contact rows below
		// carry.
		extId = profile().getString("extensionId");
		ContentValues v = new ContentValues();
		// Account row 1, the row the settings test renames.
		v.put("id", 1);
		v.put("extensionId", extId);
		v.put("extensionCode", "13800000001");
		v.put("display_name", "张三");
		v.put("email", "z@a.cn");
		v.put("headImage", "login_head");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, v);
		v = new ContentValues();
		// The own-contact row repeats the account's name, phone, email and head image.
		v.put(SipContacts.REAL_NAME, "张三");
		v.put(SipContacts.EXTENSION_CODE, "13800000001");
		v.put(SipContacts.EXTENSION_ID, extId);
		v.put(SipContacts.EMAIL, "z@a.cn");
		v.put(SipContacts.HEAD_IMAGE, "login_head");
		v.put(SipContacts.ISUSER, 1);
		app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** The user's extension as the server keeps it (a fresh login answers it). */
	public JSONObject profile() throws Exception {
		// The code must be requested first: codeFor then returns the code the server issued, and
		// validation answers with the extension.
		read(api.getExtensionValidateCode("13800000001", "", ""));
		return read(api.extensionValidate("13800000001", server.codeFor("13800000001"), "male"))
				.getJSONObject("extension");
	}

	public static JSONObject read(String url) throws Exception {
		// Blocking GET on the test thread; the server answers on its own threads.
		InputStream in = new URL(url).openStream();
		// With the \\A delimiter, next() returns the whole body as one token. An empty body throws
		// NoSuchElementException.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** Runs the main looper until the app's requests are answered (Volley answers there). */
	public static void settle() throws Exception {
		RequestQueue queue = VolleyRequestQueueSingleton.getInstance(RuntimeEnvironment.getApplication())
				.getRequestQueue();
		// Starts at 1 so the loop runs at least once.
		final int[] pending = { 1 };
		// At most 2000 rounds of 5 ms, about ten seconds, after which it returns without failing.
		for (int i = 0; i < 2000 && pending[0] > 0; i++) {
			Thread.sleep(5);
			// Volley delivers responses on the main looper, and Robolectric runs that looper only
			// when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			// The filter always returns false, so cancelAll cancels nothing. It only visits each
			// request still in the queue, and the count becomes the number pending.
			pending[0] = 0;
			queue.cancelAll(new RequestQueue.RequestFilter() {
				public boolean apply(Request<?> r) {
					pending[0]++;
					return false;
				}
			});
		}
	}

	/** After an unbind: the listed screens finish, login opens, the user's rows and settings are gone. */
	public static void assertSignedOut(Activity screen, Activity listed) throws Exception {
		// Waits up to about ten seconds for the unbind to finish the screen.
		for (int i = 0; i < 2000 && !screen.isFinishing(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(listed.isFinishing());
		assertEquals(Activity_firstLogin.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNull(DBManager.getInstance(screen).getUserBean());
		assertNull(SipProfile.getMyInfoFromContacts(screen));
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(screen);
		// Each default is the opposite of the expected value, so a missing key fails rather than
		// passes.
		assertFalse(prefs.getPreferenceBooleanValue("has_already_setup", true));
		assertEquals(-1, prefs.getPreferenceIntegerValueHaveDefault("postlocalcontactsstate", 0));
		assertEquals(-2, prefs.getPreferenceIntegerValueHaveDefault("postlocalcontactscopystate", 0));
	}
}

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
import com.belvarex.ui.Activity_firstLogin;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A user registered at a fresh stub server, with the account and own contacts row of a login. */
public class SignedIn {
	public final Context app = RuntimeEnvironment.getApplication();
	public final StubServer server = new StubServer();
	public final GenerateApiUrl api;
	public final String extId;

	public SignedIn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GenerateApiUrl.SERVER_URL_KEY,
				"http://127.0.0.1:" + server.start(0) + "/api").commit();
		api = new GenerateApiUrl(app);
		String phone = "13800000001";
		extId = profile().getString("extensionId");
		ContentValues v = new ContentValues();
		v.put("id", 1);
		v.put("extensionId", extId);
		v.put("extensionCode", phone);
		v.put("display_name", "张三");
		v.put("email", "z@a.cn");
		v.put("headImage", "login_head");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, v);
		v = new ContentValues();
		v.put(SipContacts.REAL_NAME, "张三");
		v.put(SipContacts.EXTENSION_CODE, phone);
		v.put(SipContacts.EXTENSION_ID, extId);
		v.put(SipContacts.EMAIL, "z@a.cn");
		v.put(SipContacts.HEAD_IMAGE, "login_head");
		v.put(SipContacts.ISUSER, 1);
		app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v);
	}

	/** The user's extension as the server keeps it (a fresh login answers it). */
	public JSONObject profile() throws Exception {
		read(api.getExtensionValidateCode("13800000001", "", ""));
		return read(api.extensionValidate("13800000001", server.codeFor("13800000001"), "male"))
				.getJSONObject("extension");
	}

	public static JSONObject read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** Runs the main looper until done says so. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the app's requests are answered (Volley answers there). */
	public static void settle() throws Exception {
		final RequestQueue queue = VolleyRequestQueueSingleton.getInstance(RuntimeEnvironment.getApplication())
				.getRequestQueue();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				final int[] pending = { 0 };
				queue.cancelAll(new RequestQueue.RequestFilter() {
					public boolean apply(Request<?> r) {
						pending[0]++;
						return false;
					}
				});
				return pending[0] == 0;
			}
		});
	}

	/** After an unbind: the listed screens finish, login opens, the user's rows and settings are gone. */
	public static void assertSignedOut(Activity screen, Activity listed) throws Exception {
		final Activity s = screen;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
		assertTrue(listed.isFinishing());
		assertEquals(Activity_firstLogin.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Context app = screen.getApplicationContext();
		assertNull(DBManager.getInstance(app).getUserBean());
		assertNull(SipProfile.getMyInfoFromContacts(app));
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
		assertFalse(prefs.getPreferenceBooleanValue("has_already_setup", true));
		assertEquals(-1, prefs.getPreferenceIntegerValueHaveDefault("postlocalcontactsstate", 0));
		assertEquals(-2, prefs.getPreferenceIntegerValueHaveDefault("postlocalcontactscopystate", 0));
	}
}

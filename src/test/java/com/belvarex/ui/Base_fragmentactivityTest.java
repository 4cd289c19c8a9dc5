/*
 * Drives the contacts upload of Base_fragmentactivity against a StubServer on a free local port. A
 * Screen subclass records what each callback receives instead of showing it. The test starts the
 * post with PostDoubiContacts, writes the export file itself, and then sends the completion
 * broadcast the screen reacts to. The Volley answers come back through the main looper, so waitFor
 * keeps idling it until the recorded field is filled.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts upload: on ACTION_CONTACTS_POST_OVER the exported file goes to the server, and the
 * fetch then finds the registered ones among the posted numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class Base_fragmentactivityTest {

	/**
	 * Post results and fetch results land in separate fields; errors counts post failures so a
	 * test can prove a failure is reported only once.
	 */
	public static class Screen extends Base_fragmentactivity {
		Object posted;
		Object fetched;
		int errors;

		@Override
		public void onResponse_post(JSONObject response) {
			posted = response;
		}

		@Override
		public void onErrorResponse_post(String error) {
			posted = error;
			errors++;
		}

		@Override
		public void onResponse_(JSONObject response) {
			fetched = response;
		}

		@Override
		public void onErrorResponse_(VolleyError error) {
			fetched = error;
		}
	}

	private StubServer server;
	private Application app;
	private GenerateApiUrl api;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		// Port 0 lets the server pick any free port; that port goes into the server URL preference
		// before GenerateApiUrl and the screen are created.
		int port = server.start(0);
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(GenerateApiUrl.SERVER_URL_KEY, "http://127.0.0.1:" + port + "/api").commit();
		api = new GenerateApiUrl(app);
		// Robolectric runs no service; the broadcasts below stand for PostLocalContactsThread's.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.belvarex.ui.Service_postContacts"));
		// setup() takes the screen through create, start and resume before each test.
		screen = Robolectric.buildActivity(Screen.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Two-step activation: request a code for the number, then confirm it with the code the server
	 * issued, returning the new extension id.
	 */
	private String register(String phone) throws Exception {
		read(api.getExtensionValidateCode(phone, "", ""));
		return read(api.extensionValidate(phone, server.codeFor(phone), "male"))
				.getJSONObject("extension").getString("extensionId");
	}

	private static JSONObject read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes next() return the whole stream as one token.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	private void postOver(boolean result, String value) {
		app.sendBroadcast(new Intent(Base_fragmentactivity.ACTION_CONTACTS_POST_OVER)
				.putExtra("result", result).putExtra("value", value));
	}

	private void waitFor(String field) throws Exception {
		// At most 2000 rounds of 5 ms. If the field never fills, it returns silently and the
		// caller's assertion or cast fails instead.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((field.equals("posted") ? screen.posted : screen.fetched) != null) {
				return;
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void exportedFileIsPostedAndTheFetchFindsTheRegisteredNumbers() throws Exception {
		String own = register("13800000001");
		register("13800000002");
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", own);
		// Account row 1 carries the first registered extension id, which the post and the later
		// fetch go out under.
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		new PreferencesProviderWrapper(app).setPreferenceIntegerValue("postlocalcontactscopystate", 3);

		screen.PostDoubiContacts();
		// The file is written after PostDoubiContacts and before the completion broadcast. Of its
		// two numbers only 13800000002 was registered, so the fetch later finds exactly one.
		FileOutputStream out = new FileOutputStream(Common.getContactsTempFile(app));
		out.write("〒李 四〒〒〒13800000002\n〒王五〒〒〒13900000009\n".getBytes("UTF-8"));
		out.close();
		// result true with no value reports a finished export, which sends the file to the server.
		postOver(true, null);
		waitFor("posted");
		assertTrue(((JSONObject) screen.posted).getBoolean("result"));

		screen.GetDoubiContacts(null);
		waitFor("fetched");
		JSONObject fetched = (JSONObject) screen.fetched;
		assertEquals(1, fetched.getJSONArray("extensions").length());
		assertEquals("13800000002", fetched.getJSONArray("extensions").getJSONObject(0).getString("phoneNumber"));
	}

	@Test
	public void failedRunReachesTheScreenOnceAndPostsNothing() throws Exception {
		screen.PostDoubiContacts();
		// A failed run carries the exception text in value, and the screen passes that text to
		// onErrorResponse_post.
		postOver(false, "java.io.IOException: boom");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("java.io.IOException: boom", screen.posted);
		// A second completion after the failure is ignored: errors stays at 1 and no fetch answer
		// arrives.
		postOver(true, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, screen.errors);
		assertNull(screen.fetched);
	}
}

/*
 * Robolectric tests of Activity_firstLogin against a StubServer on a free local port. The test
 * fills the fields, taps the buttons, reads the issued code from the stub and checks the toasts,
 * the account row and the start of SipHome. setUp points GenerateApiUrl.SERVER_URL_KEY at the stub
 * before building the activity, and tearDown destroys the activity and stops the server. until()
 * idles the main looper between polls so that the answers the screen handles there can arrive.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.utils.PreferencesProviderWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Registration: the code the server issued gives the account row and opens SipHome. */
@RunWith(RobolectricTestRunner.class)
public class Activity_firstLoginTest {
	private static final String PHONE = "13800000001";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private String base;
	private ActivityController<Activity_firstLogin> controller;
	private Activity_firstLogin screen;

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		base = "http://127.0.0.1:" + server.start(0) + "/api";
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(GenerateApiUrl.SERVER_URL_KEY, base).commit();
		controller = Robolectric.buildActivity(Activity_firstLogin.class).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	/**
	 * Polls up to 2000 times, 5 ms apart, plus the time spent idling. It then fails with the given
	 * message if the check still does not hold.
	 */
	private void until(String what, Check check) throws Exception {
		for (int i = 0; i < 2000 && !check.done(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(what, check.done());
	}

	interface Check {
		boolean done();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The toasts are reset first so that a toast from an earlier step cannot satisfy the wait for
	 * noti_submitsuccess.
	 */
	private void askCode() throws Exception {
		ShadowToast.reset();
		type(R.id.activityFirsrLogin_number, PHONE);
		click(R.id.activityFirstlogin_getauthcode);
		until("toast", new Check() {
			public boolean done() {
				return app.getString(R.string.noti_submitsuccess).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Any toast, or the screen finishing, counts as the server's answer.
	 */
	private void submit(String code) throws Exception {
		ShadowToast.reset();
		type(R.id.activityFierstlogin_authcode, code);
		click(R.id.activityFirstlogin_submit);
		until("answer", new Check() {
			public boolean done() {
				return ShadowToast.getLatestToast() != null || screen.isFinishing();
			}
		});
	}

	private Cursor account() {
		return app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
	}

	@Test
	public void registersWithTheServersCodeAndOpensHome() throws Exception {
		// A seven-digit number is refused locally with phone_sure, without any request being made.
		type(R.id.activityFirsrLogin_number, "1380000");
		click(R.id.activityFirstlogin_getauthcode);
		assertEquals(app.getString(R.string.phone_sure), ShadowToast.getTextOfLatestToast());

		askCode();
		Button getCode = (Button) screen.findViewById(R.id.activityFirstlogin_getauthcode);
		// While the code is pending, the button cannot be clicked and shows a countdown such as "
		// (42s)".
		assertFalse(getCode.isClickable());
		assertTrue(getCode.getText().toString().matches(" *\\(\\d+s\\)"));
		String code = server.codeFor(PHONE);

		type(R.id.activityFierstlogin_authcode, code);
		click(R.id.activityFirstlogin_submit);
		// Until the protocol box is ticked, the submit is refused with select_protocol, even with
		// the right code.
		assertEquals(app.getString(R.string.select_protocol), ShadowToast.getTextOfLatestToast());

		((CheckBox) screen.findViewById(R.id.activity_firstLoginCheck)).setChecked(true);
		// Sends a six-digit code that surely differs from the server's: "100001" if the issued
		// code is "100000", otherwise "100000".
		submit(code.equals("100000") ? "100001" : "100000");
		assertEquals(app.getString(R.string.noti_authcode_error), ShadowToast.getTextOfLatestToast());
		// After a wrong code, the submit button can be clicked again.
		assertTrue(screen.findViewById(R.id.activityFirstlogin_submit).isClickable());
		assertFalse(screen.isFinishing());

		submit(code);
		assertTrue(screen.isFinishing());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
		// The has_already_setup flag set here is what sends the second screen at 768 straight to
		// SipHome.
		assertTrue(new PreferencesProviderWrapper(app).getPreferenceBooleanValue("has_already_setup", false));
		Cursor c = account();
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(c.getColumnIndex("id")));
		assertEquals("1001", c.getString(c.getColumnIndex("extensionId")));
		assertEquals("我", c.getString(c.getColumnIndex("display_name")));
		assertEquals("1", c.getString(c.getColumnIndex("firstword")));
		// The host in acc_id comes from the server URL. The reg_uri adds a port, which is matched
		// only as digits.
		assertEquals("<sips:" + PHONE + "@127.0.0.1>", c.getString(c.getColumnIndex("acc_id")));
		assertTrue(c.getString(c.getColumnIndex("reg_uri")).matches("sips:127\\.0\\.0\\.1:\\d+"));
		c.close();

		// Once set up, the screen goes straight on to SipHome.
		Activity_firstLogin again = Robolectric.buildActivity(Activity_firstLogin.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(SipHome.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountRowTakesTheNameTheServerHoldsWithItsPinyin() throws Exception {
		askCode();
		// The test activates the number and renames the extension by plain GET requests to the
		// stub, so that the server holds a name before the screen logs in.
		read(base + "?call=activate&phoneNumber=" + PHONE + "&authCode=" + server.codeFor(PHONE) + "&sex=male");
		read(base + "?call=updateExtension&extensionId=1001&realName=%20%E5%BC%A0%E4%B8%89%20");
		// Asking again issues the code that the submit at 781 uses.
		askCode();
		((CheckBox) screen.findViewById(R.id.activity_firstLoginCheck)).setChecked(true);
		submit(server.codeFor(PHONE));

		Cursor c = account();
		assertTrue(c.moveToFirst());
		// The row takes the server's name trimmed, and the firstword is its pinyin.
		assertEquals("张三", c.getString(c.getColumnIndex("display_name")));
		assertEquals("zhangsan", c.getString(c.getColumnIndex("firstword")));
		assertEquals(PHONE, c.getString(c.getColumnIndex("username")));
		c.close();
	}

	@Test
	public void anAnswerWithANullExtensionFailsAndLetsTheUserSubmitAgain() throws Exception {
		// A bare HttpServer on a free port answers every path with an extension of null.
		HttpServer nullServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nullServer.createContext("/", e -> {
			// With HttpServer, a length of 0 means a body of unknown length, sent chunked until
			// close.
			e.sendResponseHeaders(200, 0);
			e.getResponseBody().write("{\"extension\":null}".getBytes());
			e.close();
		});
		nullServer.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GenerateApiUrl.SERVER_URL_KEY,
				"http://127.0.0.1:" + nullServer.getAddress().getPort() + "/api").commit();
		// A new GenerateApiUrl is built after the preference change so that the screen's requests
		// reach nullServer.
		screen.api = new GenerateApiUrl(app);
		type(R.id.activityFirsrLogin_number, PHONE);
		((CheckBox) screen.findViewById(R.id.activity_firstLoginCheck)).setChecked(true);
		// No code was requested, so the submit goes straight to the server. The null extension
		// gives noti_submitfail and the submit button is enabled again.
		submit("100000");
		nullServer.stop(0);
		assertEquals(app.getString(R.string.noti_submitfail), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.activityFirstlogin_submit).isClickable());
	}

	/**
	 * Only the request's effect on the stub matters, so the body is closed unread.
	 */
	private static void read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		in.close();
	}
}

package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.belvarex.R;

import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact sync and harass markers as SipHome runs them against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SipHomeContactsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
	private SignedIn user;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
		server = user.server;
		FakeContactsProvider.add("李四", null, "138 0000 0002");
		FakeContactsProvider.add("王五", "ww@example.com", "13900000009");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String contact(String phone, String column) {
		Cursor c = app.getContentResolver().query(SipContacts.CONTACTS_URI_BASE, null, "phoneNumber=?",
				new String[] { phone }, null);
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return value;
	}

	@Test
	public void firstStartCopiesPostsAndMarksTheRegisteredContacts() throws Exception {
		final String friend = user.register("13800000002");
		Robolectric.buildActivity(SipHome.class).setup();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(contact("13800000002", "free_mark"));
			}
		});
		assertEquals(SipHome.POST_LOCAL_CONTACTS_STATE_SUCCESS,
				prefs.getPreferenceIntegerValueHaveDefault(SipHome.POST_LOCAL_CONTACTS_STATE, 0));
		assertEquals(friend, contact("13800000002", "extensionId"));
		assertEquals("-1", contact("13900000009", "extensionId"));
		assertEquals("ww@example.com", contact("13900000009", "email"));
	}

	@Test
	public void failedUploadStaysFailedUntilTheNextRefreshPostsAgain() throws Exception {
		user.register("13800000002");
		ContentValues stranger = new ContentValues();
		stranger.put("extensionId", "9999");
		app.getContentResolver().update(SipProfile.ACCOUNT_URI, stranger, "id=1", null);
		// an upload left "in progress" by an earlier run is posted again
		prefs.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_ING);
		final SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getPreferenceIntegerValueHaveDefault(SipHome.POST_LOCAL_CONTACTS_STATE,
						0) == SipHome.POST_LOCAL_CONTACTS_STATE_FAILE;
			}
		});
		assertEquals("-1", contact("13800000002", "extensionId"));

		// an answer with a code stores nothing, whatever else it holds
		home.upFreeContactsFinished = false;
		home.onResponse_(new JSONObject("{'code':'500','extensions':[{'phoneNumber':'13900000009','extensionId':'7'}]}"));
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return home.upFreeContactsFinished;
			}
		});
		assertEquals("-1", contact("13900000009", "extensionId"));

		stranger.put("extensionId", user.me);
		app.getContentResolver().update(SipProfile.ACCOUNT_URI, stranger, "id=1", null);
		home.refreshFreeContacts();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(contact("13800000002", "free_mark"));
			}
		});
		assertEquals("-1", contact("13900000009", "extensionId"));
	}

	@Test
	public void pullToRefreshFetchesNewlyRegisteredContacts() throws Exception {
		final SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return home.upFreeContactsFinished && prefs.getPreferenceIntegerValueHaveDefault(
						SipHome.POST_LOCAL_CONTACTS_STATE, 0) == SipHome.POST_LOCAL_CONTACTS_STATE_SUCCESS;
			}
		});
		user.register("13900000009");
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		SwipeRefreshLayout pull = (SwipeRefreshLayout) home.findViewById(R.id.refresh_layout);
		pull.setRefreshing(true);
		((Fragment_contacts) home.getSupportFragmentManager().getFragments().get(1)).onRefresh();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(contact("13900000009", "free_mark"));
			}
		});
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void harassMarkersAreFetchedWeeklyAndNameTheCaller() throws Exception {
		server.addMarker("01087654321", "推销", System.currentTimeMillis());
		Robolectric.buildActivity(SipHome.class).setup();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return marker("01087654321") != null;
			}
		});
		assertEquals("推销", marker("01087654321"));
		Activity_outcall call = Robolectric.buildActivity(Activity_outcall.class,
				new Intent().putExtra("outcall_phone", "01087654321")).setup().get();
		assertEquals("推销", ((TextView) call.findViewById(R.id.contact_name_display_name)).getText().toString());

		// within seven days of the last fetch the server is not asked again
		server.addMarker("01011112222", "诈骗", System.currentTimeMillis());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		prefs.setPreferenceStringValue("last_harass_gettime", day.format(new Date(System.currentTimeMillis() - 6 * 86400000L)));
		Robolectric.buildActivity(SipHome.class).setup();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(marker("01011112222"));
		prefs.setPreferenceStringValue("last_harass_gettime", day.format(new Date(System.currentTimeMillis() - 7 * 86400000L)));
		Robolectric.buildActivity(SipHome.class).setup();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return marker("01011112222") != null;
			}
		});
		assertEquals(day.format(new Date()), prefs.getPreferenceStringValue("last_harass_gettime", null));
	}

	private String marker(String phone) {
		Cursor c = app.getContentResolver().query(Harass_phone.HARASS_PHONE_URI_BASE, null, "phonenumber=?",
				new String[] { phone }, null);
		String name = c.moveToFirst() ? c.getString(c.getColumnIndex("marker_name")) : null;
		c.close();
		return name;
	}
}

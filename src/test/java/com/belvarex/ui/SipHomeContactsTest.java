/*
 * Runs SipHome against the StubServer through a SignedIn user and checks the contact sync and the
 * harass-marker fetch by reading the app's content providers. Two phone contacts are added before
 * each test. Starting SipHome copies them, posts them and marks the registered ones, while a
 * preference records the upload state. waitUntil idles the main looper because network answers and
 * the upload thread report back through it.
 */
package com.belvarex.ui;

import static com.belvarex.ui.SignedIn.column;
import static com.belvarex.ui.SignedIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.clicklog.ClickLogManager;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.utils.Common;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Contact sync and harass markers as SipHome runs them against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SipHomeContactsTest {

	/**
	 * Reads the same preference store SipHome writes, so tests can both observe and preset the
	 * upload state.
	 */
	private final PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(RuntimeEnvironment.getApplication());
	private SignedIn user;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
		// The spaced number is later found as 13800000002, so the copy stores numbers without the
		// spaces.
		FakeContactsProvider.add("李四", null, "138 0000 0002");
		FakeContactsProvider.add("王五", null, "13900000009");
	}

	@After
	public void tearDown() {
		user.server.stop();
	}

	private static String contact(String phone, String column) {
		// Returns "" when no contact row has that number.
		return column(SipContacts.CONTACTS_URI_BASE, column, "phoneNumber='" + phone + "'");
	}

	private int state() {
		// 0 is the value before any upload has run.
		return prefs.getPreferenceIntegerValueHaveDefault(SipHome.POST_LOCAL_CONTACTS_STATE, 0);
	}

	@Test
	public void firstStartCopiesPostsAndMarksTheRegisteredContacts() throws Exception {
		String friend = user.register("13800000002");
		// Sets a head picture for the friend, with image appended by hand, so the sync stores a
		// headImage URL ending in call=headPic&id=p1.
		SignedIn.read(new GenerateApiUrl(RuntimeEnvironment.getApplication()).getHeadPicUpdateUrl(friend, "p1")
				+ "&image=x@AAAA");
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		waitUntil(() -> home.upFreeContactsFinished && contact("13800000002", "free_mark").equals("1"));
		assertEquals(SipHome.POST_LOCAL_CONTACTS_STATE_SUCCESS, state());
		assertEquals(friend, contact("13800000002", "extensionId"));
		assertTrue(contact("13800000002", "headImage").endsWith("call=headPic&id=p1"));
		// A number without an extension keeps extensionId -1.
		assertEquals("-1", contact("13900000009", "extensionId"));

		// pull to refresh fetches again
		user.register("13900000009");
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		SwipeRefreshLayout pull = (SwipeRefreshLayout) home.findViewById(R.id.refresh_layout);
		// setRefreshing(true) mimics the pull. Then the contacts fragment, at index 1 of the
		// fragment list once its tab was shown, is refreshed directly.
		pull.setRefreshing(true);
		((Fragment_contacts) home.getSupportFragmentManager().getFragments().get(1)).onRefresh();
		waitUntil(() -> contact("13900000009", "free_mark").equals("1"));
		// The spinner is switched off once the new answer has been stored.
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void stoppingOrDestroyingTheUploadServiceLetsGoOfItsThread() throws Exception {
		for (int i = 0; i < 2; i++) {
			ServiceController<Service_postContacts> service = Robolectric.buildService(Service_postContacts.class).create();
			// Start runs the upload on the service's thread field, read here by reflection; join
			// waits for it to end before the stop.
			service.get().Start();
			((Thread) ReflectionHelpers.getField(service.get(), "thread")).join();
			if (i == 0) {
				service.get().stopPostIfCan();
			} else {
				service.destroy();
			}
			// Both stopPostIfCan and destroy must clear the field.
			assertNull(ReflectionHelpers.getField(service.get(), "thread"));
		}

		// where stop() does not work, the interrupt alone ends the copy and the export unfinished
		Thread.currentThread().interrupt();
		// The copy runs on the test thread here, so the interrupt flag set just above is the one
		// it sees.
		assertFalse(Common.copyLocalContactsToBoubi2(RuntimeEnvironment.getApplication(), null));
		new PostLocalContactsThread(RuntimeEnvironment.getApplication()).run();
		// Clears the flag so it does not carry into later tests.
		Thread.interrupted();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast carries result false.
		assertFalse(sent.get(sent.size() - 1).getBooleanExtra("result", true));
	}

	@Test
	public void failedUploadStaysFailedUntilTheNextRefreshPostsAgain() throws Exception {
		user.register("13800000002");
		// Account 1 now names an extension id the server never issued, and the upload ends in the
		// failed state.
		user.account("9999");
		// an upload left "in progress" by an earlier run is posted again
		prefs.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_ING);
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		waitUntil(() -> state() == SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
		assertEquals("-1", contact("13800000002", "extensionId"));

		// an answer with a code stores nothing, whatever else it holds
		home.upFreeContactsFinished = false;
		home.onResponse_(new JSONObject("{'code':'500','extensions':[{'phoneNumber':'13900000009','extensionId':'7'}]}"));
		waitUntil(() -> home.upFreeContactsFinished);
		assertEquals("-1", contact("13900000009", "extensionId"));

		user.account(user.me);
		// After account 1 points back at the registered user, refreshFreeContacts posts again and
		// the mark appears.
		home.refreshFreeContacts();
		waitUntil(() -> contact("13800000002", "free_mark").equals("1"));
	}

	@Test
	public void harassMarkersAreFetchedWeeklyAndNameTheCaller() throws Exception {
		user.server.addMarker("01087654321", "推销", System.currentTimeMillis());
		Robolectric.buildActivity(SipHome.class).setup();
		// A first SipHome start fetches the markers and stores each under its number.
		waitUntil(() -> marker("01087654321").equals("推销"));
		ActivityController<Activity_outcall> call = Robolectric.buildActivity(Activity_outcall.class,
				new Intent().putExtra("outcall_phone", "01087654321")).setup();
		// The outgoing call screen shows the marker name where a contact name would go.
		assertEquals("推销", ((TextView) call.get().findViewById(R.id.contact_name_display_name)).getText().toString());
		// the call screen's listener and the click log it starts are static: later tests start without them
		call.pause().stop().destroy();
		ReflectionHelpers.setStaticField(ClickLogManager.class, "clickLogManager", null);
		ReflectionHelpers.setStaticField(ClickLogManager.class, "context", null);

		// within seven days of the last fetch the server is not asked again
		user.server.addMarker("01011112222", "诈骗", System.currentTimeMillis());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// Six days back is within the week, so no fetch should happen. The fixed 500 ms sleep
		// gives a request, if one were sent, time to be answered before the check.
		prefs.setPreferenceStringValue("last_harass_gettime", day.format(new Date(now - 6 * 86400000L)));
		Robolectric.buildActivity(SipHome.class).setup();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", marker("01011112222"));
		// Exactly seven days back triggers the fetch, after which the stored date is today.
		prefs.setPreferenceStringValue("last_harass_gettime", day.format(new Date(now - 7 * 86400000L)));
		Robolectric.buildActivity(SipHome.class).setup();
		waitUntil(() -> marker("01011112222").equals("诈骗"));
		assertEquals(day.format(new Date()), prefs.getPreferenceStringValue("last_harass_gettime", null));
	}

	private static String marker(String phone) {
		// The harass table uses the columns phonenumber and marker_name, unlike the contacts
		// table.
		return column(Harass_phone.HARASS_PHONE_URI_BASE, "marker_name", "phonenumber='" + phone + "'");
	}
}

/*
 * Tests the outgoing web call screen end to end. setUp registers the caller and the target at a
 * server and installs a call log provider. call builds the screen for a number and waits until it
 * rings, fails or finishes. fail ends the FYCall call without the screen noticing, then delivers
 * an SDK error. The tests read the screen's texts, the call log rows, the toasts and the next
 * started intent. Only one screen lives at a time: call destroys the previous one, and tearDown
 * destroys the last.
 */
package com.belvarex.ui.newcall.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYError;
import com.belvarex.R;
import com.belvarex.ui.Harass_phone;
import com.belvarex.ui.calllog.FakeCallLogProvider;
import com.belvarex.ui.newcall.SignedIn;
import com.belvarex.ui.newcall.agora.receiver.Brod;
import com.belvarex.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web call screen against the stub server and the FYCall stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Activity_outcallTest {
	/**
	 * RINGING ends with a space, matching the state text the screen sets.
	 */
	static final String TARGET = "13800000002", RINGING = "对方正在响铃 ";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so the next call and tearDown can destroy the screen.
	 */
	private ActivityController<Activity_outcall> last;
	private SignedIn signedIn;

	@Before
	public void setUp() throws Exception {
		signedIn = new SignedIn(app, "13800000001");
		signedIn.register(TARGET);
		// The screen's call log writes land in this provider, which callLog queries.
		Robolectric.setupContentProvider(FakeCallLogProvider.class, CallLog.AUTHORITY);
	}

	@After
	public void tearDown() {
		last.destroy();
		signedIn.server.stop();
	}

	/** The screen as placeCallAgora opens it, once it rings, fails or finishes. */
	private Activity_outcall call(String phone, String contactsId, boolean settle) throws Exception {
		// Destroying the previous screen here is why only the newest one still holds a sensor
		// listener in the failure-code test.
		if (last != null) {
			last.destroy();
		}
		last = Robolectric.buildActivity(Activity_outcall.class, new Intent(app, Activity_outcall.class)
				.putExtra("outcall_phone", phone).putExtra("contacts_id", contactsId));
		final Activity_outcall a = last.setup().get();
		// Robolectric leaves the window's visibility GONE; the chronometer ticks only in a visible one.
		a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// With settle false this returns at once, so the end button can be pressed before the call
		// rings.
		SignedIn.settle(() -> !settle || a.isFinishing() || text(a, R.id.contact_name_sip_address).equals(RINGING));
		return a;
	}

	private static String text(Activity_outcall a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Number, type, duration and name of each call-log row. */
	private String callLog() {
		StringBuilder rows = new StringBuilder();
		// One column concatenated in SQL, so each row reads as number, type, duration and name
		// separated by spaces.
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "number||' '||type||' '||duration||' '||name" }, null, null, null);
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(';');
		}
		c.close();
		return rows.toString();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The stand-in's call ends unheard by the screen, which then hears the failure, as from the SDK. */
	private static void fail(Activity_outcall a, int code) {
		// With the listener removed, the screen misses the normal hang-up. idle(0) runs the end's
		// callbacks, and the listener is back before onCallFailed arrives, as the SDK would
		// deliver it.
		FYCall.removeListener(a);
		FYCall.instance().endCall();
		idle(0);
		FYCall.addListener(a);
		a.onCallFailed(new FYError(code, 0));
	}

	@Test
	public void androidTargetIsCalledAtItsFyIdAndTheEndButtonLogsTheTalkTime() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		String raw = app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment();
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, "vnd.android.cursor.item/name");
		v.put(Data.DATA1, "李四");
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put("contacts_id", raw);
		v.put("phone_number", TARGET);
		app.getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, v);
		Activity_outcall a = call(TARGET, raw, true);
		assertEquals("李四", text(a, R.id.contact_name_display_name));
		assertEquals(RINGING, text(a, R.id.contact_name_sip_address));
		// After 2 s of looper time the talk timer is shown.
		idle(2000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.call_out_time).getVisibility());
		a.findViewById(R.id.jingyin_btn).performClick();
		a.findViewById(R.id.yangshengqi_btn).performClick();
		// The mute and speaker flags are private in FYCall, so they are read by reflection after
		// the two clicks.
		for (String flag : new String[] { "muteEnabled", "speakerEnabled" }) {
			Field f = FYCall.class.getDeclaredField(flag);
			f.setAccessible(true);
			assertTrue(f.getBoolean(FYCall.instance()));
		}
		idle(65500);
		String shown = text(a, R.id.call_out_time);
		// 65.5 s more reads just over a minute; the range allows for when the chronometer began
		// ticking.
		assertTrue(shown, shown.matches("01:0[0-5]"));
		idle(3600000);
		shown = text(a, R.id.call_out_time);
		// After another hour the format gains an hour field, such as 1:01:05.
		assertTrue(shown, shown.matches("1:01:0[0-6]"));
		// A won game broadcast makes ending the call open the envelope screen.
		app.sendBroadcast(new Intent(Brod.ACTION_REDENVELPOE_GAMERESULT).putExtra("gameresult", true));
		idle(0);
		a.findViewById(R.id.endButton).performClick();
		assertTrue(a.isFinishing());
		// The talk time is logged in seconds, from the chronometer's h:mm:ss.
		assertEquals(String.valueOf(3660 + Integer.parseInt(shown.substring(5))), Brod.totLong);
		// Type 2 is CallLog.Calls.OUTGOING_TYPE.
		assertEquals(TARGET + " 2 " + Brod.totLong + " 李四;", callLog());
		// The game was won: the red envelope follows.
		Intent envelope = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_redEnvelope.class.getName(), envelope.getComponent().getClassName());
		assertEquals(Brod.totLong, envelope.getStringExtra("calltime"));
	}

	/** Each failure code group: call-log entry, toast, and GSM hand-over (SIM ready) or finish. */
	@Test
	public void failureCodeGroupsAndTheExitOfEachState() throws Exception {
		// Each row holds a code, the total call-log rows expected after it, and the toast or null.
		// Rows add up across cases: 1, 2, 3, then 302201 in both forms adds none.
		Object[][] cases = { { 303000, 1, "呼叫失败,请重试!" }, { 302202, 2, null }, { 12345, 3, null },
				{ 302201, 3, null }, { -302201, 3, null } };
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ContentValues marker = new ContentValues();
		marker.put("phonenumber", TARGET);
		// With no contacts id, this marker name is what the screen shows as the display name.
		marker.put("marker_name", "快递");
		app.getContentResolver().insert(Harass_phone.HARASS_PHONE_URI_BASE, marker);
		for (Object[] c : cases) {
			int code = (Integer) c[0];
			// A negative code means the same failure with the SIM absent; abs gives the code
			// passed to fail.
			shadowOf(tm).setSimState(code < 0 ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
			// Cleared so that a null expectation really means no toast for this case.
			ShadowToast.reset();
			Activity_outcall a = call(TARGET, null, true);
			assertEquals("快递", text(a, R.id.contact_name_display_name));
			fail(a, Math.abs(code));
			idle(5000);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertEquals("" + code, c[1], callLog().split(";").length);
			Intent next = shadowOf(a).getNextStartedActivity();
			// Only 302201 with a ready SIM hands over to a tel: intent and keeps the screen open.
			assertEquals("" + code, code == 302201 ? "tel:" + TARGET : null, next == null ? null : next.getDataString());
			assertEquals("" + code, code != 302201, a.isFinishing());
		}
		// The sensor listener of each screen destroyed so far is gone.
		assertEquals(1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
		// A ringing call the far side ends counts as refused; the end button pressed before any
		// answer leaves the default state; both are logged. A filtered number is never logged.
		Activity_outcall a = call(TARGET, null, true);
		// The far side ends the call while it rings.
		FYCall.instance().endCall();
		idle(5000);
		assertTrue(a.isFinishing());
		call(TARGET, null, false).findViewById(R.id.endButton).performClick();
		assertTrue(last.get().isFinishing());
		// Three rows from the failure codes plus these two.
		assertEquals(5, callLog().split(";").length);
		// A true preference keyed by the number marks it filtered. The screen then shows the
		// saorao string with no number, and ending logs nothing, so the count stays 5.
		new PreferencesProviderWrapper(app).setPreferenceBooleanValue(TARGET, true);
		a = call(TARGET, null, true);
		assertEquals(app.getString(R.string.saorao), text(a, R.id.contact_name_display_name));
		assertEquals("", text(a, R.id.contact_name_display_phoneNumber));
		a.findViewById(R.id.endButton).performClick();
		assertEquals(5, callLog().split(";").length);
	}

	@Test
	public void nonAndroidTargetIsNotifiedAndRedialledElevenTimesThenHandedToGsm() throws Exception {
		// The server reports the target as iOS, so the screen notifies it through the server and
		// redials after each failure.
		signedIn.server.setOs(TARGET, "ios");
		Activity_outcall a = call(TARGET, null, true);
		final TextView state = (TextView) a.findViewById(R.id.contact_name_sip_address);
		for (int redial = 1; redial <= 12; redial++) {
			// Cleared so the wait can tell when the redial is ringing again.
			state.setText("");
			fail(a, 302201);
			idle(6000);
			final int r = redial;
			// After the twelfth failure there is no redial to wait for.
			SignedIn.settle(() -> r > 11 || state.length() > 0);
			// Failures 1 to 11 each redial to ringing; the 12th hands over to the system dialler.
			assertEquals("" + redial, redial <= 11 ? RINGING : "", state.getText().toString());
		}
		assertEquals("tel:" + TARGET, shadowOf(a).getNextStartedActivity().getDataString());
		// Handed over, the screen stays open and logs nothing. Only one notification is sent
		// across all the redials.
		assertFalse(a.isFinishing());
		assertEquals("", callLog());
		assertEquals(1, signedIn.server.notifications().size());
		assertEquals(TARGET, signedIn.server.notifications().get(0).get("phoneNumber"));
	}

	@Test
	public void unknownTargetOrUnreachableServerFallsBackToTheSystemCall() throws Exception {
		// First round: a number never registered. Second round: the target, with the server
		// stopped after the first round.
		String[] toasts = { "对方还没有注册", app.getString(R.string.query_fy_fail) };
		for (int i = 0; i < 2; i++) {
			Activity_outcall a = call(i == 0 ? "13900000009" : TARGET, null, true);
			assertTrue(ShadowToast.showedToast(toasts[i]));
			assertTrue(a.isFinishing());
			// Both rounds fall back to ACTION_CALL.
			assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
			signedIn.server.stop();
		}
		// Restarted so tearDown has a running server to stop.
		signedIn.server.start(0);
	}
}

/*
 * Tests gesture dialing from the home screen: contacts rows with gestures and a free mark are
 * inserted, SipHome is built, and a long press on its home menu item opens the gesture panel.
 * Drawing a pattern on the panel's pad shows the single matching contact. Tapping the head image
 * then calls that contact, by a phone call or through the outgoing call activity depending on the
 * free mark.
 */
package com.belvarex.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.utils.contacts.SipContacts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Gesture dialing in the dial page's gesture panel, opened by a long press on home. */
@RunWith(RobolectricTestRunner.class)
public class Fragment_gesture_callTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SipHome home;

	/**
	 * Stores the name as both the real name and the first word, and the extension code as 8
	 * followed by the phone number.
	 */
	private void contact(String name, String phone, String gesture, int free) {
		ContentValues v = new ContentValues();
		v.put(SipContacts.REAL_NAME, name);
		v.put(SipContacts.FIRSTWORD, name);
		v.put(SipContacts.PHONE_NUMBER, phone);
		v.put(SipContacts.EXTENSION_CODE, "8" + phone);
		v.put(SipContacts.GESTURE, gesture);
		v.put(SipContacts.FREE_MARK, free);
		app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v);
	}

	/** Draws through the points (1 to 9), then shows the result for a second. */
	private void draw(int... points) {
		LocusPassWordView v = (LocusPassWordView) home.findViewById(R.id.mPassWordView);
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		// Runs one step more than there are points, and the extra step repeats the last point as
		// the lift. For points 1, 2, 3, 5 that gives a down at 1, moves at 2, 3 and 5, and an up
		// at 5, with event times 0 to 4.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)] - 1;
			float x = (v.getWidth() - cell * 3) / 2 + cell * (p % 3 + 0.5f);
			float y = (v.getHeight() - cell * 3) / 2 + cell * (p / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, y, 0));
		}
	}

	private String shown() {
		return ((TextView) home.findViewById(R.id.gesture_text)).getText().toString();
	}

	private void openPanel() {
		// Preferences are committed synchronously before SipHome is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1/api")
				.putInt("postlocalcontactsstate", 2).commit();
		home = Robolectric.buildActivity(SipHome.class).setup().get();
		home.findViewById(R.id.layout_bottomMenu_home).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theGestureOfOneContactShowsItAndATapOnTheHeadCallsIt() {
		contact("王五", "13900000005", "1235", 0);
		contact("赵六", "13900000006", "7895", 1);
		openPanel();
		draw(1, 2, 3, 5);
		assertEquals("王五  13900000005", shown());
		home.findViewById(R.id.gesture_ba).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		// Free mark 0 gives a plain system call to the tel: URI of the phone number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000005", call.getDataString());

		// a free contact (a registered user) gets the web call
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(7, 8, 9, 5);
		home.findViewById(R.id.gesture_ba).performClick();
		call = shadowOf(home).getNextStartedActivity();
		// Free mark 1 starts the outgoing call activity with the bare phone number as
		// outcall_phone.
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("13900000006", call.getStringExtra("outcall_phone"));
	}

	@Test
	public void noMatchOrSeveralMatchesToastAndLeaveNothingToCall() {
		// Two contacts share 159, so that pattern matches several contacts, while 123 matches
		// none.
		contact("甲", "13900000001", "159", 1);
		contact("乙", "13900000002", "159", 1);
		contact("丙", "13900000003", "357", 1);
		openPanel();
		draw(3, 5, 7);
		assertEquals("丙  13900000003", shown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(1, 2, 3);
		assertEquals("手势无对应联系人，请重新输入！", ShadowToast.getTextOfLatestToast());
		// No match clears the shown text as well as showing a toast.
		assertEquals("", shown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(1, 5, 9);
		assertEquals("拨号异常！", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.gesture_ba).performClick();
		// After several matches no contact is selected, so the head tap starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}

/*
 * Seeds the fake call log with three calls and one app contact, opens SipHome's call log tab and
 * drives the list with synthetic touches: swipe left to reveal delete, swipe right to close, tap
 * to call, and the detail button. Gestures go through the activity's decor view at screen
 * coordinates taken from the list's position. After each gesture the main looper is idled. Reloads
 * that finish off the main thread are awaited by polling: sleep, then idle, up to a limit.
 */
package com.belvarex.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.contacts.Activity_createContacts;
import com.belvarex.utils.contacts.SipContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The call log tab: newest first, swipe to delete, tap to call, details of the number. */
@RunWith(RobolectricTestRunner.class)
public class Fragment_calllogListTest {

	/**
	 * Both are set by the test before any helper runs; the helpers assume they are non-null.
	 */
	private SipHome home;
	private ListView list;

	/**
	 * Each x in xs is one event at a fixed y, 50 pixels below the row's top. The first is DOWN,
	 * the last is UP and any between are MOVE. For example, 100, 100 is a tap, and 200, 50, 50 is
	 * a down at 200, a move to 50 and an up at 50, which is a 150-pixel swipe to the left.
	 */
	private void touch(int child, float... xs) {
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		float y = at[1] + list.getChildAt(child).getTop() + 50;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE;
			// Event times step by 1 ms, so the events arrive in order after the down time t.
			home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xs[i], y, 0));
		}
		// Runs what the gesture posted, such as click handling and animations, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private float slid(int child) {
		// Translation of the row's item view: 0 when closed, negative when slid left.
		return list.getChildAt(child).findViewById(R.id.call_log_itemview).getTranslationX();
	}

	private String name(int child) {
		return ((TextView) list.getChildAt(child).findViewById(R.id.call_log_name)).getText().toString();
	}

	@Test
	public void newestFirstSwipeDeletesTapCallsDigitsOnlyAndDetailsOpenTheContact() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(FakeCallLogProvider.class, CallLog.AUTHORITY);
		String[][] calls = { { "10086", "1000", null }, { "13800000002", "3000", "张三" },
				{ "+8613800000003", "2000", null } };
		for (String[] c : calls) {
			ContentValues v = new ContentValues();
			v.put(CallLog.Calls.NUMBER, c[0]);
			v.put(CallLog.Calls.DATE, Long.parseLong(c[1]));
			v.put(CallLog.Calls.CACHED_NAME, c[2]);
			app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		}
		ContentValues contact = new ContentValues();
		contact.put(SipContacts.EXTENSION_CODE, "13800000002");
		contact.put(SipContacts.REAL_NAME, "张三");
		contact.put(SipContacts.FIRSTWORD, "Z");
		long id = Long.parseLong(app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, contact)
				.getLastPathSegment());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1/api")
				.putInt("postlocalcontactsstate", 2).commit();
		// stateList is static, so it is cleared before the adapter is built to start from an empty
		// state.
		Adapter_calllog_list.stateList.clear();
		home = Robolectric.buildActivity(SipHome.class).setup().get();
		home.findViewById(R.id.layout_bottomMenu_calllog).performClick();
		// Idling lets the fragment that the tab click adds load its rows before the list is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) home.findViewById(android.R.id.list);
		// Rows are sorted by date, newest first: 3000, 2000, then 1000. The newest row shows its
		// cached name 张三 instead of its number.
		assertEquals("张三", name(0));
		assertEquals("+8613800000003", name(1));
		assertEquals("10086", name(2));

		touch(1, 200, 50, 50);
		float open = slid(1);
		// Opened, the row sits left by the delete button's intrinsic width plus 20 pixels.
		assertEquals(-(home.getResources().getDrawable(R.drawable.btn_calllog_delete).getIntrinsicWidth() + 20), open, 0);
		// The rows that were not touched stay at 0.
		assertEquals(0, slid(0) + slid(2), 0);
		// A swipe to the right of the open row brings it back to 0.
		touch(1, 50, 150, 150);
		assertEquals(0, slid(1), 0);
		// Tapping +8613800000003 starts no call and shows a toast, because only digit-only numbers
		// are called.
		touch(1, 100, 100);
		assertEquals("请输入正确的号码！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		touch(1, 200, 50, 50);
		list.getChildAt(1).findViewById(R.id.call_log_delete).performClick();
		// Deletion completes asynchronously. This polls up to 400 times at 5 ms, about two
		// seconds, until the count drops to 2.
		for (int i = 0; i < 400 && list.getCount() != 2; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getCount());
		// 10086 moves up to take the deleted row's place.
		assertEquals("10086", name(1));

		// A tap on a digit-only number starts Activity_outcall with the number in the
		// outcall_phone extra.
		touch(1, 100, 100);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals("com.belvarex.ui.newcall.incall.Activity_outcall", call.getComponent().getClassName());
		assertEquals("10086", call.getStringExtra("outcall_phone"));
		// a tap below the last call calls no one
		float below = list.getChildAt(1).getBottom() + 20;
		// Events go straight to the list at a y below its last child, so no row lies under the
		// tap.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, below, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, below, 0));
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// Row 0's number matches the app contact's extensionCode, so detail opens with that
		// contact's _id as the "value" extra. Row 1 has no contact, so detail opens the create
		// screen with the number prefilled.
		list.getChildAt(0).findViewById(R.id.call_log_detail).performClick();
		assertEquals(id, shadowOf(home).getNextStartedActivity().getIntExtra("value", 0));
		list.getChildAt(1).findViewById(R.id.call_log_detail).performClick();
		Intent create = shadowOf(home).getNextStartedActivity();
		assertEquals(Activity_createContacts.class.getName(), create.getComponent().getClassName());
		assertEquals("10086", create.getStringExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER));

		// An emptied call log shows its empty text.
		app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		// The empty view shows once the reload after the delete has been applied; this polls as
		// above.
		for (int i = 0; i < 400 && !home.findViewById(android.R.id.empty).isShown(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, home.findViewById(android.R.id.empty).isShown());
		assertEquals(0, list.getAdapter().getCount());
	}
}

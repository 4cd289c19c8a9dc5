package com.belvarex.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_contactsDetailTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A contact row as the sync writes it, with its numbers; returns its _id. */
	private int contact(String realName, String userName, String code, int free, String... phones) {
		ContentValues v = new ContentValues();
		v.put("realName", realName);
		v.put("userName", userName);
		v.put("extensionCode", code);
		v.put("free_mark", free);
		v.put("phoneNumber", phones[0]);
		v.put("contacts_id", 7 + free);
		v.put("email", "zs@example.com");
		v.put("headImage", "head_3");
		for (String phone : phones) {
			ContentValues p = new ContentValues();
			p.put("contacts_id", 7 + free);
			p.put("phone_number", phone);
			app.getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, p);
		}
		return Integer.parseInt(app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v)
				.getLastPathSegment());
	}

	private static Activity_contactsDetail open(int id) {
		return Robolectric.buildActivity(Activity_contactsDetail.class, new Intent().putExtra("value", id)).setup()
				.get();
	}

	private static String text(Activity_contactsDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static float size(LinearLayout strip, int i) {
		return ((TextView) strip.getChildAt(i)).getTextSize();
	}

	@Test
	public void showsTheContactSwipesItsNumbersAndCallsSharesEdits() {
		int id = contact("张三", "zs", "1001", 1, "13800000002", "010-1234", "13900000009");
		Activity_contactsDetail detail = open(id);
		assertEquals("张三", text(detail, R.id.contactsDetail_realName));
		assertEquals("zs@example.com", text(detail, R.id.contactsDetail_mailEdi));
		assertEquals(R.drawable.head_3, shadowOf(((ImageView) detail.findViewById(R.id.contactsDetail_head))
				.getDrawable()).getCreatedFromResId());

		// the middle number, larger, sits in the middle of the screen
		LinearLayout strip = (LinearLayout) detail.findViewById(R.id.contactsDetail_phoneContent);
		View scroll = detail.findViewById(R.id.contactsDetail_phoneScrollContent);
		assertEquals(3, strip.getChildCount());
		assertEquals("010-1234", ((TextView) strip.getChildAt(1)).getText().toString());
		assertTrue(size(strip, 1) > size(strip, 0));
		int[] at = new int[2];
		strip.getChildAt(1).getLocationOnScreen(at);
		int centre = at[0] + strip.getChildAt(1).getWidth() / 2;
		int screen = app.getResources().getDisplayMetrics().widthPixels;
		assertTrue(centre + " of " + screen, Math.abs(centre - screen / 2) < strip.getChildAt(1).getWidth() / 2);
		// a swipe to the right brings the first number to the middle
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 2000 },
				{ MotionEvent.ACTION_UP, 2000 } }) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
		}
		assertTrue(size(strip, 0) > size(strip, 1));

		detail.findViewById(R.id.contactsDetail_call).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("13800000002", call.getStringExtra("outcall_phone"));
		assertEquals("8", call.getStringExtra("contacts_id"));
		detail.findViewById(R.id.contactsDetail_share).performClick();
		assertEquals(Activity_shares.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.contactsDetail_editIcon).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(Activity_createContacts.class.getName(), edit.getComponent().getClassName());
		assertEquals(Activity_createContacts.TAG_CONTACTS_EDIT,
				edit.getIntExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 0));
		assertEquals(id, edit.getIntExtra("value", 0));
	}

	@Test
	public void nameFallsBackAndOthersGoToTheSystemCallUnlessStarOrHash() {
		Activity_contactsDetail userName = open(contact("", "李四", "1002", 0, "13900000009"));
		assertEquals("李四", text(userName, R.id.contactsDetail_realName));
		userName.findViewById(R.id.contactsDetail_call).performClick();
		Intent call = shadowOf(userName).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000009", call.getDataString());

		Activity_contactsDetail code = open(contact(null, null, "1003", 0, "*21#"));
		assertEquals("1003", text(code, R.id.contactsDetail_realName));
		code.findViewById(R.id.contactsDetail_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(code).getNextStartedActivity());
		assertEquals("请输入正确的号码！", ShadowToast.getTextOfLatestToast());
	}
}

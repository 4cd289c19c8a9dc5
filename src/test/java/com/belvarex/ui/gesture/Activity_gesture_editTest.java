package com.belvarex.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import com.belvarex.R;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.SipContacts;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting or changing a contact's gesture: old gesture first, then the new one twice. */
@RunWith(RobolectricTestRunner.class)
public class Activity_gesture_editTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Draws the pattern (points 1-9) on the pad with touch events and lifts. */
	static void draw(LocusPassWordView v, String pattern) {
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		for (int k = 0; k < pattern.length(); k++) {
			int i = pattern.charAt(k) - '1';
			float x = (v.getWidth() - cell * 3) / 2 + cell * (i % 3 + 0.5f);
			float y = (v.getHeight() - cell * 3) / 2 + cell * (i / 3 + 0.5f);
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (k == pattern.length() - 1) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String gestureOf(long id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipContacts.CONTACTS_URI_BASE,
				new String[] { "gesture" }, "_id=" + id, null, null);
		c.moveToFirst();
		String g = c.getString(0);
		c.close();
		return g;
	}

	/** The editor as the grid's tile for the first contact opens it. */
	private Activity fromTile() throws Exception {
		Activity_gesture grid = Robolectric.buildActivity(Activity_gesture.class).setup().get();
		GridView g = (GridView) grid.findViewById(R.id.gesture_gridView);
		Activity_gestureTest.waitForTiles(g, 2);
		g.getAdapter().getView(0, null, g).findViewById(R.id.gesture_add_list).performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_gesture_edit_Activity.class, intent).setup().get();
	}

	@Test
	public void tileChangesTheGestureAfterTheOldOne() throws Exception {
		long id = Activity_gestureTest.contact("张三", "8001", "13800000001", "123");
		Activity a = fromTile();
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView);
		assertEquals("请先输入原手势！", ShadowToast.getTextOfLatestToast());
		draw(pad, "123");
		assertEquals("请输入新手势！", ShadowToast.getTextOfLatestToast());
		draw(pad, "4569");
		draw(pad, "4569");
		assertEquals("保存成功。", ShadowToast.getTextOfLatestToast());
		assertEquals("4569", gestureOf(id));
		assertTrue(new File(Common.getImagePath(app) + "/gesture_4569.png").isFile());
		assertTrue(a.isFinishing());
	}
}

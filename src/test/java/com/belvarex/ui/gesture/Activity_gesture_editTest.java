/*
 * Tests the contact gesture editor, reached through a tile on the gesture grid, using a draw
 * helper that turns a digit pattern into touch events on the 3 by 3 pad. The editor asks for the
 * old gesture when the contact has one, then takes the new gesture twice and saves it to the
 * contacts row and to an image file. gestureOf and picker are shared with the other gesture tests.
 */
package com.belvarex.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.SipContacts;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting or changing a contact's gesture: old gesture first, then the new one twice. */
@RunWith(RobolectricTestRunner.class)
public class Activity_gesture_editTest {

	@Before
	public void loadOnTestThread() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Draws the pattern (points 1-9) on the pad with touch events and lifts. */
	static void draw(LocusPassWordView v, String pattern) {
		// Assumes a square 3 by 3 grid centred in the view, each cell a third of the shorter side;
		// for a 300 by 400 pad the cell is 100 and the y offset 50, so point 5 (index 4) lands at
		// x 150, y 200.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		for (int k = 0; k < pattern.length(); k++) {
			// Digits 1 to 9 map to indexes 0 to 8, read row by row.
			int i = pattern.charAt(k) - '1';
			float x = (v.getWidth() - cell * 3) / 2 + cell * (i % 3 + 0.5f);
			float y = (v.getHeight() - cell * 3) / 2 + cell * (i / 3 + 0.5f);
			// The first point starts the stroke and each later point extends it; every event has
			// time 0.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (k == pattern.length() - 1) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Drains the main looper so work posted by the pad after the lift, such as its toasts,
		// runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the gesture column of a contacts row by _id; the row must exist.
	 */
	static String gestureOf(long id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipContacts.CONTACTS_URI_BASE,
				new String[] { "gesture" }, "_id=" + id, null, null);
		c.moveToFirst();
		String g = c.getString(0);
		c.close();
		return g;
	}

	/** The editor as the grid's tile for the first contact opens it; the grid has n tiles. */
	private Activity fromTile(int n) throws Exception {
		Activity_gesture grid = Robolectric.buildActivity(Activity_gesture.class).setup().get();
		GridView g = (GridView) grid.findViewById(R.id.gesture_gridView);
		Activity_gestureTest.waitForTiles(g, n);
		// Tile 0 is the first contact with a gesture; its click records the editor intent, which
		// then builds the editor.
		g.getAdapter().getView(0, null, g).findViewById(R.id.gesture_add_list).performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_gesture_edit_Activity.class, intent).setup().get();
	}

	@Test
	public void tileChangesTheGestureAfterTheOldOne() throws Exception {
		long id = Activity_gestureTest.contact("张三", "8001", "13800000001", "123");
		Activity a = fromTile(2);
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView);
		// A contact with a gesture gets the old-gesture prompt as soon as the editor opens.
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

	@Test
	public void addTilePicksAContactThenSetsItsGesture() throws Exception {
		// A contact without a gesture leaves only the add tile, which opens the editor with no
		// contact.
		long id = Activity_gestureTest.contact("李四", "8003", "13800000003", null);
		Activity grid = Robolectric.buildActivity(Activity_gesture.class).setup().get();
		GridView g = (GridView) grid.findViewById(R.id.gesture_gridView);
		Activity_gestureTest.waitForTiles(g, 1);
		g.getAdapter().getView(0, null, g).findViewById(R.id.gesture_add_list).performClick();
		Activity a = Robolectric.buildActivity(Activity_gesture_edit_Activity.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView);
		draw(pad, "123");
		// Drawing before a contact is chosen is refused with a toast.
		assertEquals("请先选择联系人！", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.gesture_add).performClick();
		GridView list = picker(a);
		list.getChildAt(0).findViewById(R.id.fragment_contactsItem_headimg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After a pick, the picker grid is gone from the layout and the title shows the picked
		// name.
		assertNull(a.findViewById(android.R.id.list));
		assertEquals("李四", ((TextView) a.findViewById(R.id.layout_titlebar_title)).getText().toString());
		draw(pad, "159");
		draw(pad, "159");
		assertEquals("159", gestureOf(id));
	}

	@Test
	public void wrongOldGestureMismatchAndUsedGestureAreRefused() throws Exception {
		long id = Activity_gestureTest.contact("张三", "8001", "13800000001", "123");
		Activity_gestureTest.contact("王五", "8002", "13800000002", "456");
		Activity a = fromTile(3);
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView);
		// A wrong old gesture is refused, and the editor keeps waiting for the old one.
		draw(pad, "789");
		assertEquals("手势不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		draw(pad, "123");
		assertEquals("请输入新手势！", ShadowToast.getTextOfLatestToast());
		// the other contact's gesture: refused, and input starts again at the first drawing
		draw(pad, "456");
		draw(pad, "456");
		assertEquals("手势已被使用！请重新设计。", ShadowToast.getTextOfLatestToast());
		draw(pad, "123");
		assertEquals("再次输入相同手势，以便确认。", ShadowToast.getTextOfLatestToast());
		draw(pad, "258");
		assertEquals("手势不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		// The mismatch on 258 saved nothing and left the editor open.
		assertEquals("123", gestureOf(id));
		assertFalse(a.isFinishing());
		// its own gesture may be saved again
		draw(pad, "123");
		assertEquals("保存成功。", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/** The contact picker's grid, once its rows are loaded. */
	static GridView picker(Activity a) throws InterruptedException {
		// Polls up to 400 rounds of 5 ms until the picker grid exists and has rows; it can still
		// return null or an empty grid if loading never finishes.
		GridView list = null;
		for (int i = 0; i < 400 && (list == null || list.getChildCount() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			list = (GridView) a.findViewById(android.R.id.list);
		}
		return list;
	}
}

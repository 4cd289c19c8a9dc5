/*
 * Drives the gesture grid screen through Robolectric against the contacts provider: rows are
 * inserted with the contact helper, the screen is built, and waitForTiles polls until the screen's
 * loader fills the adapter. The grid holds one tile for each contact that has a gesture, plus a
 * trailing add tile, so every expected tile count is one more than those contacts. The tests check
 * tile text and images, the editor intent a tile starts, and delete mode, in which a tile asks
 * before blanking that contact's gesture column.
 */
package com.belvarex.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.SipContacts;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The gesture grid: tiles of the contacts with a gesture, the add tile, and delete mode. */
@RunWith(RobolectricTestRunner.class)
public class Activity_gestureTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The screens' loaders run on the test's thread, so no load outlives its test. */
	@Before
	public void loadOnTestThread() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Inserts a contacts row and returns its new id, parsed from the last path segment of the URI
	 * the insert returns; firstword is always "a", and a null gesture keeps the contact off the
	 * grid, which the tests below rely on.
	 */
	static long contact(String name, String code, String phone, String gesture) {
		ContentValues v = new ContentValues();
		v.put("realName", name);
		v.put("firstword", "a");
		v.put("extensionCode", code);
		v.put("phoneNumber", phone);
		v.put("gesture", gesture);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(SipContacts.CONTACTS_URI_BASE, v).getLastPathSegment());
	}

	/** Idles the main looper until the grid has n tiles (the loader runs in the background). */
	static void waitForTiles(GridView grid, int n) throws Exception {
		// Polls for at most 400 rounds of draining the looper and sleeping 5 ms, about two
		// seconds, then fails through the assertion if the count never matched.
		for (int i = 0; i < 400 && (grid.getAdapter() == null || grid.getAdapter().getCount() != n); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(n, grid.getAdapter().getCount());
	}

	@Test
	public void gridShowsGestureContactsAndDeleteModeBlanksOne() throws Exception {
		// Two contacts with gestures give two tiles plus the add tile; the contact without a
		// gesture never appears, and the one with no real name is shown by its extension code.
		long zhang = contact("张三", "8001", "13800000001", "123");
		contact(null, "8002", "13800000002", "456");
		contact("李四", "8003", "13800000003", null);
		// A PNG named after the gesture, in the image directory, is what gives the first tile its
		// picture.
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(Common.getImagePath(app) + "/gesture_123.png"));

		Activity_gesture a = Robolectric.buildActivity(Activity_gesture.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gesture_gridView);
		waitForTiles(grid, 3);
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("张三", ((TextView) first.findViewById(R.id.textView_name)).getText().toString());
		assertEquals("13800000001", ((TextView) first.findViewById(R.id.textView_phone)).getText().toString());
		ImageButton ba = (ImageButton) first.findViewById(R.id.gesture_add_list);
		assertNotNull(((BitmapDrawable) ba.getDrawable()).getBitmap());
		View second = grid.getAdapter().getView(1, null, grid);
		assertEquals("8002", ((TextView) second.findViewById(R.id.textView_name)).getText().toString());
		View add = grid.getAdapter().getView(2, null, grid);
		assertEquals(View.GONE, add.findViewById(R.id.textView_phone).getVisibility());
		// the add tile reused for a contact whose gesture image is missing
		View reused = grid.getAdapter().getView(1, add, grid);
		// Recycling the add tile's view must show the phone field again and clear the image left
		// in the button.
		assertEquals(View.VISIBLE, reused.findViewById(R.id.textView_phone).getVisibility());
		assertNull(((ImageButton) reused.findViewById(R.id.gesture_add_list)).getDrawable());

		// a tile opens the editor with the contact's id
		ba.performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_gesture_edit_Activity.class.getName(), started.getComponent().getClassName());
		// The id extra is read with -2 as default, so a missing extra cannot pass for the add
		// tile's -1.
		assertEquals((int) zhang, started.getIntExtra("id", -2));

		// delete mode
		a.findViewById(R.id.layout_titlebar_edit).performClick();
		first = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, first.findViewById(R.id.imageButton_delete).getVisibility());
		first.findViewById(R.id.gesture_add_list).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming blanks the gesture, so on reload the contact drops out and only one contact
		// tile and the add tile remain.
		waitForTiles(grid, 2);
		Cursor c = app.getContentResolver().query(SipContacts.CONTACTS_URI_BASE, new String[] { "gesture" },
				"_id=" + zhang, null, null);
		c.moveToFirst();
		// The row itself is kept; only its gesture becomes an empty string, not null.
		assertEquals("", c.getString(0));
		c.close();
	}

	@Test
	public void deleteModeAsksFirstAndTheAddTileLeavesIt() throws Exception {
		long id = contact("张三", "8001", "13800000001", "123");
		// edit tapped before the first load is done
		Robolectric.buildActivity(Activity_gesture.class).create().get().findViewById(R.id.layout_titlebar_edit).performClick();
		Activity_gesture a = Robolectric.buildActivity(Activity_gesture.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gesture_gridView);
		waitForTiles(grid, 2);
		TextView edit = (TextView) a.findViewById(R.id.layout_titlebar_edit);
		edit.performClick();
		// Entering delete mode swaps the title bar label to its done text.
		assertEquals("完成", edit.getText().toString());
		// a tile asks; cancel keeps the gesture and opens nothing
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.gesture_add_list).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认删除手势？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("123", Activity_gesture_editTest.gestureOf(id));
		// the add tile leaves delete mode and opens an empty editor
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.gesture_add_list).performClick();
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageButton_delete)
				.getVisibility());
		Intent started = shadowOf(a).getNextStartedActivity();
		// The add tile passes id -1 and an empty oldGesture, unlike a contact tile, which passes
		// the contact's row id.
		assertEquals(-1, started.getIntExtra("id", -2));
		assertEquals("", started.getStringExtra("oldGesture"));
	}
}

/*
 * Tests the screen that lists one system contact's numbers, each with its own gesture in the
 * contacts_phone table. Setup registers a fake contacts provider holding one raw contact with a
 * structured name. It adds two phone rows linked by contacts_id, one with a gesture and its image,
 * plus a linked SIP contacts row. It then opens the screen with that row's id, the raw contact id
 * and the name as extras. Tests open the per-number editor from a tile's intent and check prompts,
 * saved gestures and delete mode.
 */
package com.belvarex.ui.gesture;

import static com.belvarex.ui.gesture.Activity_gesture_editTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.utils.Common;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A contact's numbers with their gestures (contacts_phone), set by the same three steps. */
@RunWith(RobolectricTestRunner.class)
public class Activity_gesture_contactsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	/**
	 * Raw contact id returned by the fake provider; every phone row and the SIP row point at it.
	 */
	private String contactsId;
	private Activity grid;
	private GridView tiles;

	/**
	 * Inserts a phone row with a fixed _id, so tests can address it as 101 or 102.
	 */
	private void phone(int id, String number, String gesture) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("contacts_id", contactsId);
		v.put("phone_number", number);
		v.put("gesture", gesture);
		cr.insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, v);
	}

	/**
	 * Reads a phone row's gesture by _id; the row must exist, since the result of moveToFirst is
	 * not checked.
	 */
	private String gestureOf(int id) {
		Cursor c = cr.query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[] { "gesture" }, "_id=" + id, null, null);
		c.moveToFirst();
		String g = c.getString(0);
		c.close();
		return g;
	}

	@Before
	public void setUp() throws Exception {
		// Loaders run inline on the test thread instead of on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the system contact 张三 with two numbers, one of them with a gesture
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		contactsId = cr.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment();
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, contactsId);
		name.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(Data.DATA1, "张三");
		cr.insert(Data.CONTENT_URI, name);
		phone(101, "13800000001", "147");
		phone(102, "0101234", null);
		// Only gesture 147 gets an image, so only the first tile can show a bitmap.
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(Common.getImagePath(app) + "/gesture_147.png"));
		ContentValues sip = new ContentValues();
		sip.put("contacts_id", contactsId);
		sip.put("realName", "张三");
		sip.put("_id", 9);
		sip.put("firstword", "z");
		// The SIP row carries the same contacts_id and name; its own id, taken from the insert
		// URI, is passed to the screen as the _id extra.
		String id = cr.insert(SipContacts.CONTACTS_URI_BASE, sip).getLastPathSegment();
		grid = Robolectric.buildActivity(Activity_gesture_contacts.class, new Intent().putExtra("_id", id)
				.putExtra("contactsId", contactsId).putExtra("realName", "张三")).setup().get();
		tiles = (GridView) grid.findViewById(R.id.gesture_gridView_contacts);
		// Two tiles, one per number: tile 0 is number 101 and tile 1 is number 102.
		Activity_gestureTest.waitForTiles(tiles, 2);
	}

	private View tile(int position) {
		return tiles.getAdapter().getView(position, null, tiles);
	}

	@Test
	public void aNumbersTileSetsItsGesture() throws Exception {
		assertEquals("张三", ((TextView) grid.findViewById(R.id.gesture_contacts_name)).getText().toString());
		assertEquals("张三", ((TextView) tile(0).findViewById(R.id.textView_name)).getText().toString());
		assertEquals("13800000001", ((TextView) tile(0).findViewById(R.id.textView_phone)).getText().toString());
		assertTrue(((android.widget.ImageButton) tile(0).findViewById(R.id.gesture_add_list)).getDrawable()
				instanceof BitmapDrawable);

		// Number 102 has no gesture, so its editor goes straight to the new gesture, which is
		// drawn twice.
		tile(1).findViewById(R.id.gesture_add_list).performClick();
		Activity a = Robolectric.buildActivity(Activity_gesture_edit_Activity_contacts.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		// The editor header joins the name and the number with two spaces.
		assertEquals("张三  0101234", ((TextView) a.findViewById(R.id.gesture_text_contacts)).getText().toString());
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView_contacts);
		draw(pad, "258");
		draw(pad, "258");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("258", gestureOf(102));
		// Saving also writes an image file named after the new gesture and finishes the editor.
		assertTrue(new File(Common.getImagePath(app) + "/gesture_258.png").isFile());
		assertTrue(a.isFinishing());
	}

	@Test
	public void theHeadOpensThePickerAndLoadsThePickedContact() throws Exception {
		tile(1).findViewById(R.id.gesture_add_list).performClick();
		Activity a = Robolectric.buildActivity(Activity_gesture_edit_Activity_contacts.class,
				shadowOf(grid).getNextStartedActivity().putExtra("oldHeadImage", "2130837977")).setup().get();
		a.findViewById(R.id.gesture_ba).performClick();
		GridView list = Activity_gesture_editTest.picker(a);
		// Picking the first row loads that contact, and the header then shows its first number
		// rather than the 102 number the editor was opened for.
		list.getChildAt(0).findViewById(R.id.fragment_contactsItem_headimg).performClick();
		assertEquals("张三  13800000001", ((TextView) a.findViewById(R.id.gesture_text_contacts)).getText().toString());
	}

	@Test
	public void oldGestureFirstAndAnotherNumbersGestureRefused() throws Exception {
		// Giving number 102 the gesture 369 makes that pattern count as used by another number of
		// the same contact.
		ContentValues used = new ContentValues();
		used.put("gesture", "369");
		cr.update(Contacts_phone.CONTACTS_PHONE_URI_BASE, used, "_id=102", null);
		tile(0).findViewById(R.id.gesture_add_list).performClick();
		Activity a = Robolectric.buildActivity(Activity_gesture_edit_Activity_contacts.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mPassWordView_contacts);
		// Opening the editor for a number that has a gesture toasts the old-gesture prompt at
		// once.
		assertEquals("请先输入原手势！", ShadowToast.getTextOfLatestToast());
		draw(pad, "123");
		assertEquals("手势不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		draw(pad, "147");
		assertEquals("请输入新手势！", ShadowToast.getTextOfLatestToast());
		// this editor checks the first drawing already
		draw(pad, "369");
		assertEquals("手势已被使用！请重新设计。", ShadowToast.getTextOfLatestToast());
		draw(pad, "159");
		assertEquals("再次输入相同手势，以便确认。", ShadowToast.getTextOfLatestToast());
		// A mismatched confirmation keeps the first drawing: nothing is saved, and drawing 159
		// once more completes the change.
		draw(pad, "357");
		assertEquals("手势不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertEquals("147", gestureOf(101));
		draw(pad, "159");
		assertEquals("159", gestureOf(101));
		// Only the edited number's row changes; 102 keeps its gesture.
		assertEquals("369", gestureOf(102));
	}

	@Test
	public void deleteModeBlanksANumbersGestureAfterAsking() throws Exception {
		// edit tapped before the first load is done
		Robolectric.buildActivity(Activity_gesture_contacts.class, grid.getIntent()).create().get()
				.findViewById(R.id.gesture_contacts_layout_titlebar_edit).performClick();
		// The screen built in setUp is the one checked; its toggle label flips between the done
		// and edit texts.
		TextView edit = (TextView) grid.findViewById(R.id.gesture_contacts_layout_titlebar_edit);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.imageButton_delete).getVisibility());
		// a number without a gesture has nothing to delete and opens nothing
		assertEquals(View.GONE, tile(1).findViewById(R.id.imageButton_delete).getVisibility());
		tile(1).findViewById(R.id.gesture_add_list).performClick();
		// In delete mode neither tile starts the editor; the tile with a gesture opens a confirm
		// dialog instead.
		assertNull(shadowOf(grid).getNextStartedActivity());
		tile(0).findViewById(R.id.gesture_add_list).performClick();
		assertNull(shadowOf(grid).getNextStartedActivity());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming blanks the gesture to an empty string and leaves the phone row in place.
		assertEquals("", gestureOf(101));
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		// Leaving delete mode hides the delete buttons again.
		assertEquals(View.GONE, tile(0).findViewById(R.id.imageButton_delete).getVisibility());
	}
}

/*
 * Checks the swipe-to-delete call log list. A leftward drag on a row marks its position APPEAR in
 * Adapter_calllog_list.stateList and slides the row by the open offset. After a rebind, each row's
 * offset still follows its position, and only an open row's delete button removes a call.
 */
package com.belvarex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;

import com.belvarex.R;
import com.belvarex.ui.calllog.Adapter_calllog_list;
import com.belvarex.ui.sildState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsScrollListViewTest {

	/**
	 * Child indexes are visible rows, not adapter positions; with three rows all on screen from
	 * the top, the two agree here.
	 */
	private static View row(OptionsScrollListView lv, int child, int id) {
		return lv.getChildAt(child).findViewById(id);
	}

	@Test
	public void swipeOpensARowRebindKeepsEachPositionsStateAndOnlyAnOpenRowDeletes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE });
		c.addRow(new Object[] { 7, "10086", null, 0 });
		c.addRow(new Object[] { 8, "10010", "张三", 0 });
		c.addRow(new Object[] { 9, "95555", null, 0 });
		// stateList is static, so it is cleared to keep state left by earlier tests out of this
		// one.
		Adapter_calllog_list.stateList.clear();
		Adapter_calllog_list adapter = new Adapter_calllog_list(a, c);
		OptionsScrollListView lv = new OptionsScrollListView(a);
		lv.setAdapter(adapter);
		a.setContentView(lv);
		// Runs the pending main-looper work so the list has laid out its rows before any child is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// A row counts as open when it has slid left by the delete button's width plus 20 px.
		int open = -(a.getResources().getDrawable(R.drawable.btn_calllog_delete).getIntrinsicWidth() + 20);

		// A touch on child 1 slides child 1.
		float y = lv.getChildAt(1).getTop() + 5;
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, y, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, y, 0));
		assertEquals(sildState.APPEAR, Adapter_calllog_list.stateList.get(1));
		assertEquals(open, row(lv, 1, R.id.call_log_itemview).getTranslationX(), 0);

		// Rebound rows take the state of the position they show, as reused rows must.
		adapter.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, row(lv, 0, R.id.call_log_itemview).getTranslationX(), 0);
		assertEquals(open, row(lv, 1, R.id.call_log_itemview).getTranslationX(), 0);

		// Delete on the closed row 0 issues no delete; on the open row 1 it deletes by that
		// position's _id, 8, and then stateList is empty.
		row(lv, 0, R.id.call_log_delete).performClick();
		assertTrue(shadowOf(a.getContentResolver()).getDeleteStatements().isEmpty());
		row(lv, 1, R.id.call_log_delete).performClick();
		assertEquals("8", shadowOf(a.getContentResolver()).getDeleteStatements().get(0)
				.getSelectionArgs()[0]);
		assertTrue(Adapter_calllog_list.stateList.isEmpty());
	}
}

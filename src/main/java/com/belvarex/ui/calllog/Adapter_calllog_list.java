/*
 * Binds call-log cursor rows to list items showing a name, the number, and the call's date and
 * time. Each bound row takes its slide offset from the static stateList, keyed by cursor position.
 * The delete button removes that single call through the ContentResolver and resets every slide
 * state. The details button passes the row's position, number and name to the listener set by
 * setOnCallLogActionListener.
 */
package com.belvarex.ui.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.sildState;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the system call log. A row slides left (OptionsScrollListView) to uncover its delete
 * button; the details button opens the contact behind the number.
 */
public class Adapter_calllog_list extends CursorAdapter {

	/** Slide state of each row by adapter position, written by OptionsScrollListView. */
	public static Map<Integer, sildState> stateList = new HashMap<Integer, sildState>();

	/**
	 * position is the cursor position when the row was bound. name is null or empty when the call
	 * log has no cached name.
	 */
	public interface OnCallLogAction {
		public void viewDetails(int position, String number, String name);
	}

	/**
	 * Stored as the item view's tag by newView, so bindView reaches the child views without
	 * looking them up again.
	 */
	static class holderCalllog {
		View itemview;
		TextView name;
		TextView number;
		View delete;
		View detail;
	}

	/**
	 * A copy of the row's values taken in bindView. The click listeners capture it, so they act on
	 * the row as it was bound even after the cursor has moved to other rows.
	 */
	static class CallRowInfos {
		long id;
		String number;
		String name;
	}

	private OnCallLogAction onCallLogAction;
	// How far an open row is slid, as OptionsScrollListView computes it.
	private int showDeleteX;

	/**
	 * Flags 0 register no content observer, so this adapter neither watches nor requeries the call
	 * log itself.
	 */
	public Adapter_calllog_list(Context context, Cursor c) {
		super(context, c, 0);
		// The delete drawable's intrinsic width plus 20 px. For example, a 120 px drawable gives
		// 140, so an open row sits at translationX -140.
		showDeleteX = context.getResources().getDrawable(R.drawable.btn_calllog_delete)
				.getIntrinsicWidth() + 20;
	}

	public void setOnCallLogActionListener(OnCallLogAction listener) {
		this.onCallLogAction = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.call_log_item, parent, false);
		holderCalllog holder = new holderCalllog();
		holder.itemview = view.findViewById(R.id.call_log_itemview);
		holder.name = (TextView) view.findViewById(R.id.call_log_name);
		holder.number = (TextView) view.findViewById(R.id.call_log_number);
		holder.delete = view.findViewById(R.id.call_log_delete);
		holder.detail = view.findViewById(R.id.call_log_detail);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final holderCalllog holder = (holderCalllog) view.getTag();
		final CallRowInfos info = new CallRowInfos();
		info.id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
		info.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		info.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		holder.itemview.setTag(info);
		// With no cached name, the number fills the name slot as well.
		holder.name.setText(TextUtils.isEmpty(info.name) ? info.number : info.name);
		long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		// The second line joins the number and the call time, formatted with both date and time in
		// the device's locale.
		holder.number.setText(info.number + "  " + DateUtils.formatDateTime(context, date,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		// Read now because the cursor moves on to other rows after bindView returns; the listeners
		// below need this row's position.
		final int position = cursor.getPosition();
		// Rows are reused, so each one takes the slide state of the position it now shows.
		holder.itemview.setTranslationX(stateList.get(position) == sildState.APPEAR ? -showDeleteX : 0);
		holder.detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCallLogAction != null) {
					onCallLogAction.viewDetails(position, info.number, info.name);
				}
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button lies under the row; it acts only while the row is slid open.
				if (holder.itemview.getTranslationX() == 0) {
					return;
				}
				// Closed at once, so the view doesn't stay slid when it is reused for another row.
				holder.itemview.setTranslationX(0);
				// The rows below move up a place, so every row starts closed again.
				stateList.clear();
				// Matches on _id alone, so other calls from or to the same number stay in the log.
				context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
						new String[] { Long.toString(info.id) });
			}
		});
	}
}

/*
 * Shows the device call log as a list and turns taps into calls or contact screens. A CursorLoader
 * reads the system call log newest first and hands each cursor to the adapter, and the load
 * callbacks switch between the progress, list and empty views. The adapter's detail action looks
 * up a saved contact by extension code and real name, then opens either the contact detail screen
 * or the create-contact screen. A single tap on a row reads that row's number and, if it is digits
 * only, asks the hosting SipHome activity to place the call.
 */
package com.belvarex.ui.calllog;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.Base_fragment;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.contacts.Activity_contactsDetail;
import com.belvarex.ui.contacts.Activity_createContacts;
import com.belvarex.utils.contacts.SipContacts;
import com.belvarex.widgets.OptionsScrollListView;

public class Fragment_calllogList extends Base_fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		Adapter_calllog_list.OnCallLogAction, OptionsScrollListView.onItemSingleClickUp {

	/**
	 * Starts with no cursor; every cursor it shows arrives later through swapCursor from the
	 * loader callbacks.
	 */
	private Adapter_calllog_list adapter;
	private FrameLayout continerLay;
	private OptionsScrollListView listview;
	private LinearLayout progressContiner;
	private TextView emptyTv;
	/**
	 * Blocks a second tap while one is being handled; every exit path of itemSingleClickUp sets it
	 * back to true.
	 */
	private boolean isCanClick = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_log_fragment, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listview = (OptionsScrollListView) view.findViewById(android.R.id.list);
		listview.setOnItemSingleClickUp(this);
		emptyTv = (TextView) view.findViewById(android.R.id.empty);

		continerLay = (FrameLayout) view.findViewById(R.id.listContainer);
		progressContiner = (LinearLayout) view
				.findViewById(R.id.progressContainer);
		adapter = new Adapter_calllog_list(getActivity(), null);
		adapter.setOnCallLogActionListener(this);
		listview.setAdapter(adapter);
		// Loader id 1 with this fragment as callbacks; if the loader already exists it is reused,
		// so onLoadFinished can deliver existing data at once.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection, so every call-log row is read, newest first by the provider's default sort
		// order.
		return new CursorLoader(getActivity(),
				CallLog.Calls.CONTENT_URI, new String[] {
						CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
						CallLog.Calls.CACHED_NUMBER_LABEL,
						CallLog.Calls.CACHED_NUMBER_TYPE,
						CallLog.Calls.DURATION, CallLog.Calls.DATE,
						CallLog.Calls.NEW, CallLog.Calls.NUMBER,
						CallLog.Calls.TYPE }, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor returns early, so the progress view stays visible.
		if (data == null)
			return;
		// Both branches swap the cursor in, so the adapter always holds the latest one; only the
		// list and empty-text visibility differ.
		if (data.getCount() > 0) {
			continerLay.setVisibility(View.VISIBLE);
			adapter.swapCursor(data);
			listview.setVisibility(View.VISIBLE);
			emptyTv.setVisibility(View.GONE);
		} else {
			continerLay.setVisibility(View.VISIBLE);
			adapter.swapCursor(data);
			emptyTv.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		progressContiner.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, then shows the progress view again.
		adapter.swapCursor(null);
		progressContiner.setVisibility(View.VISIBLE);
		continerLay.setVisibility(View.GONE);
		emptyTv.setVisibility(View.GONE);
	}

	@Override
	public void viewDetails(int position, String number, String name) {
		// Removes spaces so a number shown as "800 123" is matched against extensionCode as
		// "800123".
		number = number.replace(" ", "");
		Cursor c = getActivity().getContentResolver().query(
				SipContacts.CONTACTS_URI_BASE_EXTENSION_ID,
				new String[] { "_id", "realName",
						"extensionId", "extensionCode",
						"userName" },
				"extensionCode=" + DatabaseUtils.sqlEscapeString(number) + " and "
						+ "realName=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null,
				null);
		Intent i = new Intent();
		// With no match, the create screen is prefilled with the number; otherwise the first row's
		// _id goes out as "value", which the detail screen reads.
		if (c.getCount() == 0) {// 未保存
			i.setClass(getActivity(), Activity_createContacts.class);
			i.putExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER, number);
		} else {// 已保存
			c.moveToFirst();
			i.setClass(getActivity(), Activity_contactsDetail.class);
			i.putExtra("value", c.getInt(c.getColumnIndex("_id")));
		}
		// Closes the cursor before starting the next screen, whichever branch ran.
		c.close();
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	@Override
	public void itemSingleClickUp(int position) {
		if (isCanClick) {
			isCanClick = false;
			// Uses position as an index into the child views currently attached to the list.
			View childView = listview.getChildAt(position);
			if (childView != null) {
				Adapter_calllog_list.holderCalllog holder = (Adapter_calllog_list.holderCalllog) childView.getTag();
				Adapter_calllog_list.CallRowInfos tag = (Adapter_calllog_list.CallRowInfos) holder.itemview.getTag();
				// Accepts digits only: "10086" passes, while "+8610086" or an empty number shows
				// the toast.
				if (TextUtils.isEmpty(tag.number)
						|| !tag.number.matches("[0-9]+")) {
					showToast("请输入正确的号码！");
					isCanClick = true;
					return;
				}
				((SipHome) getActivity()).placeCallAgora(tag.number);
			}
			// Also reached when no child view exists at that index, so the guard is always
			// released.
			isCanClick = true;
		}
	}
}

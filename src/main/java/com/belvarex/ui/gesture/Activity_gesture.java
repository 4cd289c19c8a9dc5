/*
 * Shows a grid of contacts whose gesture column is set, with one extra tile at the end, and lets
 * the user switch the grid into delete mode. onCreate binds the views and then starts a
 * CursorLoader on the contacts provider. When the load finishes, each row becomes a Bean_extension
 * and a new adapter is bound to the grid. The title's edit button flips isCheck and passes the new
 * state to that adapter, so the adapter field stays null until the first load completes.
 */
package com.belvarex.ui.gesture;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.gesture.adapter.Adapter_gesture;
import com.belvarex.utils.contacts.SipContacts;

import java.util.ArrayList;

public class Activity_gesture extends Base_activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String THIS_FILE = "Activity_gesture";

	private TextView editView;
	private boolean isCheck;

	private GridView gesture_gridView;

	private Adapter_gesture adapter;

	/**
	 * A single callback object whose methods replace and invalidate the activity's adapter field,
	 * so they share state with the click handlers.
	 */
	private MyLoader mLoader = new MyLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture);

		ActionBar ab = getSupportActionBar();
		ab.hide();

		initTitle();

		initWidget();

		// Loader id 0 with no arguments. This must run after initWidget, because onLoadFinished
		// sets the adapter on gesture_gridView.
		getLoaderManager().initLoader(0, null, mLoader);
	}

	private void initTitle() {
		((ImageView) findViewById(R.id.layout_titlebar_leftBtn)).setOnClickListener(this);
		editView = (TextView) findViewById(R.id.layout_titlebar_edit);
		editView.setOnClickListener(this);
	}

	private void initWidget() {

		gesture_gridView = (GridView) findViewById(R.id.gesture_gridView);
	}

	private void initData() {
	}

	/**
	 * Relies on adapter having been created by onLoadFinished, because adapter is dereferenced
	 * without a check here.
	 */
	private void showDelete(boolean b) {
		editView.setText(b ? R.string.ok : R.string.gesture_edit);
		adapter.setShowDelete(b);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_titlebar_leftBtn:
			finish();
			break;

		case R.id.layout_titlebar_edit:
			// isCheck holds the edit-mode state. Each tap flips it, and the title text alternates
			// between the ok and edit strings. Before the first load there is no grid to switch.
			if (adapter == null) {
				break;
			}
			isCheck = !isCheck;
			showDelete(isCheck);
			break;

		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.
	 * widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget
	 * .CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Uses the button's checked state directly instead of flipping isCheck, so isCheck is not
		// updated on this path.
		switch (buttonView.getId()) {
		case R.id.layout_titlebar_edit:
			showDelete(isChecked);
			break;

		default:
			break;
		}
	}

	private class MyLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Projects 21 columns and passes no sort order. The selection drops rows whose gesture
			// is NULL or the empty string.
			CursorLoader cursor = new CursorLoader(Activity_gesture.this,
					SipContacts.CONTACTS_URI_BASE, new String[] { "_id",
							"extensionId", "isnew",
							"free_mark", "firstword", "companyId",
							"companyName", "createDate", "domain",
							"extensionCode", "isuser", "headImage",
							"officeName", "phoneNumber", "position",
							"realName", "sex", "updateDate",
							"userName", "gesture", "email" },
					"gesture IS NOT NULL and gesture!=''", null,
					null);
			return cursor;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			ArrayList<Bean_extension> contactslist = new ArrayList<>();
			// 遍历cursor
			if (data.moveToFirst() && data.getCount() > 0) {
				do {
					contactslist.add(SipProfile.transCursor2Bean_extension(Activity_gesture.this,
							data));
				} while (data.moveToNext());
			}

			// 最后需要添加一个空对象，以用来显示添加 按钮
			Bean_extension be = null;
			contactslist.add(be);
			// Each load builds a fresh adapter instead of updating the old one, so any delete mode
			// set on the previous adapter is not carried over by this code.
			adapter = new Adapter_gesture(Activity_gesture.this, contactslist);
			gesture_gridView.setAdapter(adapter);
		}

		/**
		 * The beans were copied out of the cursor, so the adapter keeps no reference to it and
		 * only needs to be told that its data is invalid.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// 通知adapter数据已失效
			adapter.notifyDataSetInvalidated();
		}

	}

}

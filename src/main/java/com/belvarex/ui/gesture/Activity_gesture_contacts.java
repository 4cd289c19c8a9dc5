/*
 * Shows a grid of the phone entries of one contact, chosen by the "contactsId" and "realName"
 * intent extras. onCreate starts loader 0, whose CursorLoader queries the contacts-phone content
 * URI for that contact. When it delivers, each row becomes a Bean_extension_phones, and the grid
 * adapter is built from that list plus a second cursor read through DBManager. The title edit
 * button toggles the adapter's delete mode and the left button closes the screen.
 */
package com.belvarex.ui.gesture;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.database.DBManager;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.beans.Bean_extension_phones;
import com.belvarex.ui.gesture.adapter.Adapter_gesture_contacts;
import com.belvarex.utils.contacts.Contacts_phone;

import java.util.ArrayList;

public class Activity_gesture_contacts extends Base_activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private GridView gesture_gridView;
	private Adapter_gesture_contacts adapter;
	private TextView editButton;
	private TextView name;
	private String contactsId;
	private String _id;
	private String realName;
	/**
	 * True while delete mode is on; each tap on the edit button flips it.
	 */
	private boolean isCheck;
	private MyLoader mLoader = new MyLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_contacts);
		Intent intent = getIntent();
		_id = intent.getStringExtra("_id");
		contactsId = intent.getStringExtra("contactsId");
		realName = intent.getStringExtra("realName");

		initTitle();
		initWidget();

		// initLoader with id 0 reuses an existing loader across configuration changes instead of
		// starting a new one; each delivery ends in onLoadFinished.
		getLoaderManager().initLoader(0, null, mLoader);
	}

	private void initTitle() {
		ImageView leftBtn = (ImageView) findViewById(R.id.
				gesture_contacts_layout_titlebar_leftBtn);
		leftBtn.setOnClickListener(this);

		editButton = (TextView) findViewById(R.id.
				gesture_contacts_layout_titlebar_edit);
		editButton.setOnClickListener(this);

		name = (TextView) findViewById(R.id.gesture_contacts_name);
		name.setText(realName);
	}

	private void initWidget() {
		gesture_gridView = (GridView) findViewById(R.id.
				gesture_gridView_contacts);
	}

	/**
	 * Sets the button text for the mode and passes the mode to the adapter, so the adapter must
	 * already exist when this is called.
	 */
	private void showDelete(boolean enable) {
		if (enable) {
			editButton.setText(R.string.ok);
		} else {
			editButton.setText(R.string.gesture_edit);
		}
		adapter.setShowDelete(enable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_contacts_layout_titlebar_edit:
			// Each tap flips delete mode. The button then reads "ok" while deleting and "edit"
			// otherwise. Before the first load there is no grid to switch.
			if (adapter == null) {
				break;
			}
			if (isCheck) {
				isCheck = false;
			} else {
				isCheck = true;
			}
			showDelete(isCheck);
			break;
		case R.id.gesture_contacts_layout_titlebar_leftBtn:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.gesture_contacts_layout_titlebar_edit:
			showDelete(isChecked);
			break;
		default:
			break;
		}

	}

	private class MyLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Selects four columns for the rows of one contact; the id is written into the
			// selection as is, without quotes, e.g. contactsId "12" gives contacts_id = 12.
			CursorLoader cursor = new CursorLoader(
					Activity_gesture_contacts.this,
					Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[] {
							"contacts_id", "phone_number", "gesture",
							"phone_type" }, "contacts_id = " + contactsId,
					null, null);

			return cursor;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A second query for the same contact through DBManager; the cursor is handed to the
			// adapter and is not closed in this class.
			Cursor exCursor = DBManager.getInstance(
					Activity_gesture_contacts.this).queryCPCursor(null,
					"contacts_id=" + contactsId, null, null);
			ArrayList<Bean_extension_phones> contactslist = new ArrayList<Bean_extension_phones>();
			// moveToFirst is false on an empty cursor, so the loop runs only when there is at
			// least one row; an empty result still builds an adapter with an empty list, which
			// also enables the edit button.
			if (data.moveToFirst() && 0 < data.getCount()) {
				do {
	                Bean_extension_phones be = SipProfile.transCursor2Bean_extension_phones(Activity_gesture_contacts.this, data);
	                contactslist.add(be);
				} while (data.moveToNext());
			}
			// Each delivery builds a fresh adapter, replacing the previous one and any delete mode
			// it had.
			adapter = new Adapter_gesture_contacts(
					Activity_gesture_contacts.this, contactslist, exCursor);
			gesture_gridView.setAdapter(adapter);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Called when the loader's data is released; the grid is told its current data is no
			// longer valid.
			adapter.notifyDataSetInvalidated();
		}

	}

}

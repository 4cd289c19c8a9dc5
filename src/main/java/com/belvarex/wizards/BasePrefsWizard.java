/*
 * Single-field account screen: onCreate reads the extras and fills in the stored name, and the
 * save button writes the name and its pinyin sort key through the content resolver, updating the
 * row by id or inserting a row with the wizard id.
 */
package com.belvarex.wizards;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.contacts.PinyinUtils;

/**
 * Edits the name of the account with the "id" extra, or, without one, saves a new account of the
 * "wizard" extra. Saving answers RESULT_OK.
 */
public class BasePrefsWizard extends Activity implements View.OnClickListener {

	private long accountId;
	private String wizard;
	private EditText displayName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(R.string.account_settings);
		wizard = getIntent().getStringExtra("wizard");
		// -1 marks a missing id, and it chooses between editing and creating both here and in
		// onClick.
		accountId = getIntent().getLongExtra("id", -1);
		displayName = (EditText) findViewById(R.id.wizard_display_name);
		if (accountId != -1) {
			SipProfile account = SipProfile.getProfileFromDbId(this, accountId, null);
			// An id with no matching row leaves the field empty, but saving still updates by that
			// id.
			if (account != null) {
				displayName.setText(account.display_name);
			}
		}
		findViewById(R.id.wizard_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Surrounding spaces are dropped, and an empty name is saved as empty.
		String name = displayName.getText().toString().trim();
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		// the sort key goes with the name, as at the first login
		values.put("firstword", PinyinUtils.getPingYin(name));
		if (accountId != -1) {
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
					values, null, null);
		} else {
			// Only new rows get the wizard column; an edit leaves the stored one as it is.
			values.put("wizard", wizard);
			getContentResolver().insert(SipProfile.ACCOUNT_URI, values);
		}
		setResult(RESULT_OK);
		finish();
	}
}

/*
 * Lists the accounts from SipProfile.ACCOUNT_URI by display name in id order, and opens
 * BasePrefsWizard for the tapped one. onResume refills ids, wizards and the adapter's names
 * together, so the three stay aligned by list position, which onListItemClick relies on.
 */
package com.belvarex.ui.account;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.wizards.BasePrefsWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts by name; a tap opens the account in the wizard that made it.
 */
public class AccountsEditList extends ListActivity {

	/**
	 * Parallel to wizards and to the adapter's rows: index i in each refers to the same account.
	 */
	private final List<Long> ids = new ArrayList<Long>();
	private final List<String> wizards = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_titled_list);
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(R.string.accounts);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read again, as the wizard may have renamed an account
		ids.clear();
		wizards.clear();
		List<String> names = new ArrayList<String>();
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id", "wizard", "display_name" }, null, null, "id asc");
		// A null cursor leaves the list empty.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ids.add(c.getLong(0));
					wizards.add(c.getString(1));
					names.add(c.getString(2));
				}
			} finally {
				c.close();
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent it = new Intent(this, BasePrefsWizard.class);
		// position indexes the lists built in the latest onResume; the account's wizard and id go
		// to the editor as the "wizard" and "id" extras.
		it.putExtra("wizard", wizards.get(position));
		it.putExtra("id", ids.get(position).longValue());
		startActivity(it);
	}
}

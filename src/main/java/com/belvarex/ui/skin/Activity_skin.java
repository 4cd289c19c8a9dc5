/*
 * A single-choice list whose row labels come from dialpad_skin_names and whose values, at the same
 * index, come from dialpad_skin_values; the two arrays must have the same length and order. On
 * opening, the row of the stored skin is checked. A tap stores that row's value at once, with no
 * confirm step.
 */
package com.belvarex.ui.skin;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.utils.PreferencesWrapper;

import java.util.Arrays;

/**
 * Chooses the dial pad skin. A skin is the suffix of the key drawables' names that Dialpad reads
 * from "default_dialpad_skin"; the skins are those listed in R.array.dialpad_skin_values.
 */
public class Activity_skin extends ListActivity {

	private String[] skins;
	private PreferencesWrapper prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_titled_list);
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(R.string.pop_skin);
		prefs = new PreferencesWrapper(this);
		skins = getResources().getStringArray(R.array.dialpad_skin_values);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.dialpad_skin_names)));
		// Single-choice mode keeps the checked mark on the row tapped last.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A missing or unknown stored skin gives -1, and then no row is checked.
		int current = Arrays.asList(skins).indexOf(prefs.getPreferenceStringValue("default_dialpad_skin"));
		if (current >= 0) {
			getListView().setItemChecked(current, true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes skins directly, which is why the names and values arrays have to line
		// up.
		prefs.setPreferenceStringValue("default_dialpad_skin", skins[position]);
	}
}

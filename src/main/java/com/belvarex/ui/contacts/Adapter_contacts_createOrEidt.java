/*
 * Edits a caller-owned list of Bean_contactsPhones in place. Each row's text watcher writes into
 * the bean at the row's current list position. Each row's delete button moves that bean out of the
 * list into deleteData. Both listeners are attached once, when a row is inflated. They look the
 * position up with getPositionForView each time instead of trusting getView's position argument,
 * because the row is later reused for other positions.
 */
package com.belvarex.ui.contacts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.belvarex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of the contact being created or edited, one editable row each. What is typed goes
 * straight into its Bean_contactsPhones. When editing, a row can be deleted; the deleted numbers
 * are kept for getDeleteData so the save removes them from the tables too.
 */
public class Adapter_contacts_createOrEidt extends BaseAdapter {

	/**
	 * The caller's list itself, so typed text and removals show up in it directly.
	 */
	private ArrayList<Bean_contactsPhones> mPhones;
	private Context mContext;
	private boolean isEdit;
	private MyListview mListview;
	/**
	 * Only grows here and is never cleared. getDeleteData returns this list itself.
	 */
	private List<Bean_contactsPhones> deleteData = new ArrayList<Bean_contactsPhones>();

	public Adapter_contacts_createOrEidt(ArrayList<Bean_contactsPhones> phones, Context context,
			boolean isEdit, MyListview listview) {
		mPhones = phones;
		mContext = context;
		this.isEdit = isEdit;
		mListview = listview;
		// The rows hold EditTexts, which must be able to take the focus.
		mListview.setItemsCanFocus(true);
	}

	public List<Bean_contactsPhones> getDeleteData() {
		return deleteData;
	}

	@Override
	public int getCount() {
		return mPhones.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Listeners are attached only on inflation, so they must not capture the position
		// argument.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contacts_phone, parent,
					false);
			final EditText phone = (EditText) convertView.findViewById(R.id.contacts_phone_edit);
			phone.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The row is found by its place in the list, so a reused row writes to the
					// number it shows now.
					int p = mListview.getPositionForView(phone);
					// INVALID_POSITION means the view isn't in the list now. The size check skips
					// a row whose bean has already been removed.
					if (p != AdapterView.INVALID_POSITION && p < mPhones.size()) {
						mPhones.get(p).setContactPhone(s.toString());
					}
				}
			});
			convertView.findViewById(R.id.contacts_phone_delete).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int p = mListview.getPositionForView(v);
							if (p != AdapterView.INVALID_POSITION) {
								// remove(p) returns the removed bean, which goes to deleteData.
								// notifyDataSetChanged then rebinds the shorter list.
								deleteData.add(mPhones.remove(p));
								notifyDataSetChanged();
							}
						}
					});
		}
		Bean_contactsPhones bean = mPhones.get(position);
		// The save check reads every number as text, so an empty row holds "" rather than null.
		if (bean.getContactPhone() == null) {
			bean.setContactPhone("");
		}
		((EditText) convertView.findViewById(R.id.contacts_phone_edit)).setText(bean.getContactPhone());
		// In create mode the delete button is hidden, so rows can't be removed there.
		convertView.findViewById(R.id.contacts_phone_delete).setVisibility(
				isEdit ? View.VISIBLE : View.GONE);
		return convertView;
	}
}

/*
 * Lays out one contact's numbers as tiles at least wh[0] / 3 square. Each tile shows the number's
 * gesture image from disk, or an add icon. The contact name is looked up once, from the first
 * number's contactsId, and shared by all tiles. setShowDelete switches every tile between two
 * taps. One opens the gesture editor with the number's old gesture, name, phone and head image.
 * The other confirms through the hosting Base_activity's dialog, then blanks the gesture column of
 * that number's contacts_phone rows.
 */
package com.belvarex.ui.gesture.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.beans.Bean_extension_phones;
import com.belvarex.ui.gesture.Activity_gesture_edit_Activity_contacts;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.Contacts_phone;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Grid of one contact's numbers, each with its gesture. A tile opens the gesture editor for its
 * number; in delete mode it asks to remove that number's gesture.
 */
public class Adapter_gesture_contacts extends BaseAdapter {

	private Context mContext;
	private ArrayList<Bean_extension_phones> mPhones;
	// The same contact's rows of contacts_phone with every column, in the order of mPhones.
	private Cursor mExCursor;
	private String mName;
	private boolean isShowDelete = false;
	/**
	 * Filled by Common.getDevicePix. Only wh[0] is read here; a third of it sets the tile size and
	 * the image size.
	 */
	private int[] wh;

	public Adapter_gesture_contacts(Context context, ArrayList<Bean_extension_phones> phones,
			Cursor exCursor) {
		mContext = context;
		mPhones = phones;
		mExCursor = exCursor;
		wh = Common.getDevicePix(mContext);
		// With no numbers, mName stays null and the name labels stay empty.
		if (phones.size() > 0) {
			mName = DBManager.getInstance(context).queryContactNameFromSystemContactByContactId(
					phones.get(0).getContactsId());
		}
	}

	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		// Makes the list rebuild every tile, so delete marks and tap behaviour change together.
		notifyDataSetInvalidated();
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

	private String headImage(int position) {
		// moveToPosition returns false past the end, so a cursor shorter than mPhones gives null
		// instead of throwing.
		if (mExCursor != null && mExCursor.moveToPosition(position)) {
			return mExCursor.getString(mExCursor.getColumnIndex("head_image"));
		}
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gesture, null);
		}
		ImageButton ba = (ImageButton) convertView.findViewById(R.id.gesture_add_list);
		ba.setMinimumHeight(wh[0] / 3);
		ba.setMinimumWidth(wh[0] / 3);
		final Bean_extension_phones be = mPhones.get(position);
		// A number without a gesture shows the add tile.
		ba.setImageResource(R.drawable.gesture_add_contact);
		if (!TextUtils.isEmpty(be.getGesture())) {
			try {
				// Gesture images are named after the gesture value. A gesture "123" loads
				// gesture_123.png from the image path, scaled to wh[0] / 3 by 20 px less.
				Bitmap bm = Common.getDiskBitmap(Common.getImagePath(mContext) + "/gesture_"
						+ be.getGesture() + ".png");
				ba.setImageBitmap(Common.zoomImg(bm, wh[0] / 3, (wh[0] / 3) - 20));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		((TextView) convertView.findViewById(R.id.textView_name)).setText(mName);
		((TextView) convertView.findViewById(R.id.textView_phone)).setText(be.getPhoneNumber());
		// The delete mark shows only in delete mode, and only on tiles that have a gesture.
		convertView.findViewById(R.id.imageButton_delete).setVisibility(
				isShowDelete && !TextUtils.isEmpty(be.getGesture()) ? View.VISIBLE : View.GONE);
		ba.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside delete mode any tile opens the editor, including one with no gesture,
				// whose oldGesture is then empty or null.
				if (!isShowDelete) {
					Intent intent = new Intent(mContext, Activity_gesture_edit_Activity_contacts.class);
					intent.putExtra("oldGesture", be.getGesture());
					intent.putExtra("oldName", mName);
					intent.putExtra("oldPhone", be.getPhoneNumber());
					intent.putExtra("oldHeadImage", headImage(position));
					mContext.startActivity(intent);
				} else if (!TextUtils.isEmpty(be.getGesture())) {
					final Base_activity activity = (Base_activity) mContext;
					activity.showMyOKProgressDialog(mContext.getString(R.string.gesture_delete_title),
							mContext.getString(R.string.gesture_delete_confirm),
							mContext.getString(R.string.delete),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ContentValues values = new ContentValues();
									// Written as "" rather than deleted, which the isEmpty checks
									// above read as no gesture.
									values.put("gesture", "");
									// Matched by contacts_id and phone_number, so every row with
									// that pair loses its gesture.
									mContext.getContentResolver().update(
											Contacts_phone.CONTACTS_PHONE_URI_BASE, values,
											"contacts_id=? and phone_number=?",
											new String[] { be.getContactsId(), be.getPhoneNumber() });
									// Both dialog buttons close the dialog through
									// activity.dialog; only the delete button writes first.
									activity.dialog.cancel();
								}
							}, null, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									activity.dialog.cancel();
								}
							});
				}
			}
		});
		return convertView;
	}
}

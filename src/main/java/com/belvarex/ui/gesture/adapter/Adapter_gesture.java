/*
 * Adapts a list of Bean_extension into gesture tiles. A null entry in the list becomes the "add
 * contact" tile, which opens the gesture editor with id -1 and empty old values. Other entries
 * show their gesture image from disk, a name and a phone. A tap opens the editor with the
 * contact's current values, or in delete mode asks for confirmation and clears the contact's
 * gesture. The isShowDelete flag is shared by every row, and setShowDelete redraws them all.
 */
package com.belvarex.ui.gesture.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.gesture.Activity_gesture_edit_Activity;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.SipContacts;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;

public class Adapter_gesture extends BaseAdapter {
	class ContactsRowInfos implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		String extionCode;
		String number;
		boolean isAdd = false;
		String gesture;
		String phone;
		boolean isUser = false;
		boolean freemark = false;
		
	}
	private boolean isShowDelete = false;

	private ArrayList<Bean_extension> mContactslist;
	private Context mContext;

	// 尺寸控制
	private int[] wh;

	public Adapter_gesture(Context context, ArrayList<Bean_extension> contactslist) {

		mContext = context;
		mContactslist = contactslist;
		// wh[0] sets the tile size: each tile is at least a third of it. For example, 1080 gives a
		// 360 minimum and a 360 by 340 scaled gesture image.
		wh = Common.getDevicePix(mContext);
	}

	@Override
	public int getCount() {
		return mContactslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bean; callers wanting the contact must index the
		// list they passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holderGesture holder = null;
		// A new row is inflated only when no view is being recycled; recycled rows reuse the
		// holder saved in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gesture, null);
			holder = new holderGesture();
			holder.delete = (ImageButton) convertView.findViewById(R.id.imageButton_delete);
			holder.ba = (ImageButton) convertView.findViewById(R.id.gesture_add_list);
			holder.ba.setMinimumHeight(wh[0] / 3);
			holder.ba.setMinimumWidth((wh[0] / 3));
			holder.nameText = (TextView) convertView.findViewById(R.id.textView_name);
			holder.phone = (TextView) convertView.findViewById(R.id.textView_phone);
			convertView.setTag(holder);
		} else {
			holder = (holderGesture) convertView.getTag();
		}
		
		final Bean_extension be = mContactslist.get(position);
		if (be != null) {
			holder.nameText.setTag(be);
			// The gesture image is read from gesture_<gesture>.png in the image directory. A
			// missing file is only logged, and the tile shows no image.
			String path = Common.getImagePath(mContext) + "/" + "gesture_" + be.getGesture() + ".png";
			// Reset first, because a recycled view still holds the previous row's image, and a row
			// with no gesture or no file would otherwise show it.
			holder.ba.setBackgroundResource(R.drawable.gesture_item_background);
			holder.ba.setImageDrawable(null);
			if (!TextUtils.isEmpty(be.getGesture())) {
				try {
					Bitmap bm = Common.getDiskBitmap(path);
					bm = Common.zoomImg(bm, (wh[0] / 3), ((wh[0] / 3) - 20));
					holder.ba.setImageBitmap(bm);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			String rName = be.getRealName();
			if (!TextUtils.isEmpty(rName)) {
				holder.nameText.setText(rName);
			} else {
				// Falls back to the extension code when the real name is empty.
				holder.nameText.setText(be.getExtensionCode());
			}
			holder.phone.setText(be.getPhoneNumber());
			holder.phone.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(isShowDelete()?View.VISIBLE:View.GONE);
			holder.ba.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The editor gets the current values under "old" keys so it can prefill and
					// update this contact by id.
					if (!isShowDelete()) {
						Intent intent = new Intent(mContext, Activity_gesture_edit_Activity.class);
						intent.putExtra("id", be.getId());
						intent.putExtra("oldGesture", be.getGesture());
						intent.putExtra("oldName", be.getRealName());
						intent.putExtra("oldPhone", be.getPhoneNumber());
						intent.putExtra("oldHeadImage", be.getHeadImage());
						mContext.startActivity(intent);
					}else{
						((Base_activity) mContext).showMyOKProgressDialog("删除手势", "确认删除手势？", "删除", new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The contact row stays; only its gesture is set to "", so it
								// drops out of gesture lookups. The confirm dialog needs the
								// context to be a Base_activity.
								ContentValues values = new ContentValues();
								values.put("gesture", "");
								mContext.getContentResolver().update(SipContacts.CONTACTS_URI_BASE, values, "_id=" + be.getId(), null);
								((Base_activity) mContext).dialog.cancel();
							}
						}, null, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								((Base_activity) mContext).dialog.cancel();
							}
						});
						
					}
				}
			});

		} else {
			// This branch is the add tile, so the delete button and phone line are hidden.
			holder.ba.setBackgroundColor(View.GONE);
			holder.ba.setImageResource(R.drawable.gesture_add_contact);
			holder.ba.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.delete.setVisibility(View.GONE);
			holder.phone.setVisibility(View.GONE);
			holder.ba.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Leaving delete mode before opening the editor also redraws every tile
					// without delete buttons.
					setShowDelete(false);
					Intent intent = new Intent(mContext, Activity_gesture_edit_Activity.class);
					intent.putExtra("id", -1);
					intent.putExtra("oldGesture", "");
					intent.putExtra("oldName", "");
					intent.putExtra("oldPhone", "");
					intent.putExtra("oldHeadImage", "");
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	class holderGesture {
		public ImageButton delete;
		public ImageButton ba;
		public TextView nameText;
		public TextView phone;
		public ImageButton gestureAddImage;

	}

	public boolean isShowDelete() {
		return isShowDelete;
	}

	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		// Invalidating, not just notifying a change, makes the list rebuild its rows so each
		// delete button picks up the new flag.
		notifyDataSetInvalidated();
	}

}

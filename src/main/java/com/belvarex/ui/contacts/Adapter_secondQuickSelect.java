/*
 * Shows the first-word text of each Bean_firstwordPosition as a centred TextView. The row at
 * currentChcekedItem is coloured blue and all others white. setCurrentChcekedItem doesn't notify
 * the list, so the caller must refresh it.
 */
package com.belvarex.ui.contacts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvarex.R;

import java.util.ArrayList;

/**
 * The letter overlay's list: the first character of each contact under the touched letter. The
 * picked row is drawn in the highlight colour.
 */
public class Adapter_secondQuickSelect extends BaseAdapter {

	private Context mContext;
	private ArrayList<Bean_firstwordPosition> mData;
	/**
	 * -1 matches no position, so at first nothing is highlighted.
	 */
	private int currentChcekedItem = -1;

	public Adapter_secondQuickSelect(Context context, ArrayList<Bean_firstwordPosition> data) {
		mContext = context;
		mData = data;
	}

	public void setCurrentChcekedItem(int position) {
		this.currentChcekedItem = position;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is a bare TextView built below, so a recycled convertView can be cast
		// directly.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(18);
			tv.setPadding(0, 8, 0, 8);
		}
		tv.setText(mData.get(position).getFirstWord());
		// Set on every bind, because a recycled view still carries the previous row's colour.
		tv.setTextColor(mContext.getResources().getColor(
				position == currentChcekedItem ? R.color.blue : R.color.cus_white));
		return tv;
	}
}

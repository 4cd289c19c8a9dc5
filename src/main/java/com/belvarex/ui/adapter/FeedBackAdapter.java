/*
 * Backs a list view of a feedback conversation in which one Feedback item can show both the user's
 * own message and a reply in the same row. The list is set at construction, replaced as a whole by
 * setData from a JSON response, or extended at its end by addTextMessage and addPicMessage. Each
 * change calls notifyDataSetChanged so the view redraws. getView reuses rows through a ViewHolder
 * kept in each row's tag.
 */
package com.belvarex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvarex.R;
import com.belvarex.clicklog.TimeUtil;
import com.belvarex.database.DBManager;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.mysettings.MyChatItemView;
import com.belvarex.ui.mysettings.OthersChatItemView;
import com.belvarex.ui.syssettings.Feedback;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private List<Feedback> listFeedback;
	private Bean_extension mybe = null;

	public FeedBackAdapter(List<Feedback> listFeedback, Context context) {
		this.listFeedback = listFeedback;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mybe = new Bean_extension();
		mybe = DBManager.getInstance(context).getUserBean();
	}

	@Override
	public int getCount() {
		return listFeedback.size();
	}

	@Override
	public Object getItem(int position) {
		return listFeedback.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot rather than the item and
		// changes after setData or an append.
		return position;
	}

	public void setData(JSONObject json) {
		Gson gson = new Gson();
		try {
			// Parses the string under "feedbacks" as a JSON array of Feedback, then flips the
			// order, e.g. a response of [c, b, a] is shown as a, b, c. The field gets a new list
			// object, so the list given to the constructor is no longer the one displayed.
			listFeedback = gson.fromJson(json.getString("feedbacks"),
					new TypeToken<List<Feedback>>() {
					}.getType());
			Collections.reverse(listFeedback);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public void addTextMessage(String content) {
		Feedback feedback = new Feedback();
		feedback.setCreateDate(TimeUtil.getTimeofYMDHMS());
		// Locally created messages start with the fail flag set; nothing in this adapter clears
		// it.
		feedback.setFail(true);
		feedback.setContent(content);
		// The text variant uses content type "1" and the picture variant below uses "2"; otherwise
		// the two methods build the item the same way.
		feedback.setContentType("1");
		// Appended at the end of the current list, so the new message shows as the last row.
		listFeedback.add(feedback);
		notifyDataSetChanged();
	}

	public void addPicMessage(String content) {
		Feedback feedback = new Feedback();
		feedback.setCreateDate(TimeUtil.getTimeofYMDHMS());
		feedback.setFail(true);
		feedback.setContent(content);
		feedback.setContentType("2");
		listFeedback.add(feedback);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Feedback feedback = listFeedback.get(position);
		ViewHolder holder = null;
		// A new row is inflated once and its child views are cached in a ViewHolder stored as the
		// tag; a recycled row reads that holder back and skips the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_user_feedback, null);
			holder = new ViewHolder();
			holder.myMsgBox = (MyChatItemView) convertView
					.findViewById(R.id.myMsgBox);
			holder.othersMsgBox = (OthersChatItemView) convertView
					.findViewById(R.id.othersMsgBox);
			holder.rl_datetime = (RelativeLayout) convertView
					.findViewById(R.id.rl_datetime);
			holder.rl_redatetime = (RelativeLayout) convertView
					.findViewById(R.id.rl_redatetime);
			holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
			holder.re_datetime = (TextView) convertView
					.findViewById(R.id.re_datetime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The two halves are decided independently: a non-null reply shows the other side's bubble
		// with its reply date, and a non-null content shows the user's bubble with its create
		// date. Each else branch sets GONE, which is needed because a recycled row keeps the
		// visibility left by its previous item.
		if (feedback.getReContent() != null) {
			holder.othersMsgBox.initFeedback(feedback);
			holder.othersMsgBox.setVisibility(View.VISIBLE);
			holder.rl_redatetime.setVisibility(View.VISIBLE);
			holder.re_datetime.setText(feedback.getReDate());
		} else {
			holder.othersMsgBox.setVisibility(View.GONE);
			holder.rl_redatetime.setVisibility(View.GONE);
		}
		if (feedback.getContent() != null) {
			holder.myMsgBox.initFeedback(feedback);
			holder.myMsgBox.setVisibility(View.VISIBLE);
			holder.rl_datetime.setVisibility(View.VISIBLE);
			holder.datetime.setText(feedback.getCreateDate());
		} else {
			holder.myMsgBox.setVisibility(View.GONE);
			holder.rl_datetime.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Child views of one row, filled once when the row is inflated.
	 */
	static class ViewHolder {
		RelativeLayout rl_datetime;
		RelativeLayout rl_redatetime;
		TextView datetime;
		TextView re_datetime;
		MyChatItemView myMsgBox;
		OthersChatItemView othersMsgBox;
	}
}

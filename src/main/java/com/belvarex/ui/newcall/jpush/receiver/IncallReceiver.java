/*
 * Parses the JSON carried in a push message's extra field and stores two values in the shared
 * preferences, where other screens pick them up later. It shows nothing and starts nothing itself.
 */
package com.belvarex.ui.newcall.jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.belvarex.utils.PreferencesProviderWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's messages. A message's "type" is kept under TYPE_PUSH and its
 * "activityId" under "activityId"; type 5 is an activity red envelope, which the red envelope
 * screen asks the server for on its next fetch.
 */
public class IncallReceiver extends BroadcastReceiver {

	public static final String TYPE_PUSH = "type_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		// A message without an extra payload is ignored, and the values stored earlier stay as
		// they were.
		if (TextUtils.isEmpty(extra)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(extra);
			PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
			// A missing or non-numeric type throws JSONException before anything is stored, so the
			// whole message is dropped.
			prefs.setPreferenceIntegerValue(TYPE_PUSH, json.getInt("type"));
			if (json.has("activityId")) {
				// Written only when present, so a message without activityId leaves the previous
				// activityId in place.
				prefs.setPreferenceStringValue("activityId", json.getString("activityId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Stores raw server answers in the tip_json preferences file, each under a key the caller chooses,
 * and later tests a fresh answer against the stored one. One screen saves after showing an answer;
 * another compares to decide whether to show the tip.
 */
package com.belvarex.ui.mysettings;

import android.content.Context;

/**
 * Remembers the last server answers a screen has shown, so another screen can tell whether
 * something new arrived since (the "new bonus" tip).
 */
public class TipJsonManager {

	public static final String BONUS_TIP_JSON = "bonus_tip_json";

	private static final String SP_NAME = "tip_json";

	public static void saveJsonToSp(String json, String key, Context context) {
		// commit writes synchronously, so a compareJson made right after it sees the new value.
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, json).commit();
	}

	/**
	 * True when json is the answer last saved under key, that is, nothing new to show.
	 */
	public static boolean compareJson(String json, String key, Context context) {
		// With nothing saved the stored value is null, so the result is false. json itself must
		// not be null, or equals cannot be called on it.
		return json.equals(context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, null));
	}
}

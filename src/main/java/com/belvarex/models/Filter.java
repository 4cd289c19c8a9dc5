/*
 * Rewrites a dialled number with the outgoing filters stored for an account, which are read
 * through the content resolver in ascending priority. Each matching rule hands its result to the
 * next rule, so the order of the rules changes the outcome.
 */
package com.belvarex.models;

import android.content.Context;
import android.database.Cursor;

import com.belvarex.api.SipManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Outgoing number filters of an account (SipManager.FILTER_URI).
 */
public class Filter {

	/**
	 * Runs the account's filters in priority order. Each filter whose "matches" expression matches
	 * the whole number replaces it by "replace" ($1 etc. refer to its groups); an empty
	 * replacement leaves nothing to call. Returns the number as rewritten.
	 */
	public static String rewritePhoneNumber(Context ctxt, long accId, String number) {
		Cursor c = ctxt.getContentResolver().query(SipManager.FILTER_URI,
				new String[] { "matches", "replace" }, "account=?",
				new String[] { Long.toString(accId) }, "priority asc");
		// With no cursor, the number is returned unchanged.
		if (c == null) {
			return number;
		}
		try {
			// The loop stops early once number is null, and each later rule sees the output of the
			// earlier ones. For example, "^0(\d+)$" with "+33$1" turns 0612 into +33612.
			while (c.moveToNext() && number != null) {
				Matcher m = Pattern.compile(c.getString(0)).matcher(number);
				if (m.matches()) {
					StringBuffer rewritten = new StringBuffer();
					// Because matches() covers the whole number, appendReplacement alone yields
					// the full result. A null replace column gives an empty string.
					m.appendReplacement(rewritten, c.isNull(1) ? "" : c.getString(1));
					number = rewritten.toString();
				}
			}
		} finally {
			c.close();
		}
		return number;
	}
}

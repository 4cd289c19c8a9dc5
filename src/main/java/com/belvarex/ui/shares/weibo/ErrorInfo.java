/*
 * parse never throws. It tries the message as JSON and otherwise keeps it as plain text; toString
 * builds the line that is shown.
 */
package com.belvarex.ui.shares.weibo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Weibo error message: the API's error answer {"error": …, "error_code": …}, or plain text,
 * which is kept whole as the error.
 */
public class ErrorInfo {

	private String error;
	private String errorCode;

	public static ErrorInfo parse(String message) {
		ErrorInfo info = new ErrorInfo();
		info.error = message;
		if (message != null) {
			try {
				JSONObject json = new JSONObject(message);
				// optString returns an empty string for a missing key, so JSON without error_code
				// prints the error alone.
				info.error = json.optString("error");
				info.errorCode = json.optString("error_code");
			} catch (JSONException e) {
				// not an API answer
			}
		}
		return info;
	}

	@Override
	public String toString() {
		// Example: error "bad request" with code "7" prints "bad request (7)"; an empty code
		// prints just "bad request".
		return TextUtils.isEmpty(errorCode) ? error : error + " (" + errorCode + ")";
	}
}

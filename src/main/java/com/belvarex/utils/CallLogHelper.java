/*
 * A single static insert into the system call log, made through the content resolver.
 */
package com.belvarex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

/**
 * Writes the app's calls into the system call log.
 */
public class CallLogHelper {

	private static final String THIS_FILE = "CallLogHelper";

	/**
	 * Inserts values (CallLog.Calls columns) into the system call log. extraValues ("provider":
	 * who placed the call) are not call-log columns and are not stored.
	 */
	public static void addCallLog(Context context, ContentValues values, ContentValues extraValues) {
		try {
			// Only SecurityException is caught. Without permission to write the call log, the
			// insert is logged and skipped, and the call flow goes on without an entry.
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} catch (SecurityException e) {
			Log.e(THIS_FILE, "no permission to write the call log", e);
		}
	}
}

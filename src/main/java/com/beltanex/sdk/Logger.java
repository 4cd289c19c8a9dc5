/*
 * Sends SDK errors, with their stack trace, to logcat under one fixed tag.
 */
package com.beltanex.sdk;

import android.util.Log;

/**
 * SDK 日志
 */
public final class Logger {

	private static final String TAG = "FYSdk";

	public static void error(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}

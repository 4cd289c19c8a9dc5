package com.sina.weibo.sdk.utils;

import android.util.Log;

/**
 * Stands for the Weibo SDK's logger; writes to the Android log.
 */
public class LogUtil {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}

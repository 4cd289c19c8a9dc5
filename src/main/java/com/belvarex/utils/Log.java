/*
 * Filters calls to android.util.Log by one process-wide level set through setLogLevel; it starts
 * at 1, so only errors print until the level is raised.
 */
package com.belvarex.utils;

/**
 * 带日志级别的 android.util.Log：级别 0 不输出，1 只输出 e，2 加上 w，3 及以上加上 d。
 */
public final class Log {

	private static int logLevel = 1;

	/**
	 * Any int is accepted; a negative level silences everything, as 0 does.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void d(String tag, String msg) {
		if (logLevel >= 3) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (logLevel >= 2) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (logLevel >= 1) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logLevel >= 1) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}

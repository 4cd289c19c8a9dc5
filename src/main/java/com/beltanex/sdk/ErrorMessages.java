/*
 * Maps numeric SDK error codes to the Chinese prompt shown for them, filled once by the static
 * block when the class loads. Several codes share one text.
 */
package com.beltanex.sdk;

import android.util.SparseArray;

/**
 * 错误码对应的提示信息
 */
public final class ErrorMessages {

	/**
	 * Keyed by the int code. get(code) returns null for any code not put below, so a caller needs
	 * its own fallback text.
	 */
	public static final SparseArray<String> messages = new SparseArray<String>();

	static {
		// 连接
		messages.put(300000, "连接失败");
		messages.put(301000, "context为空");
		messages.put(301001, "appId为空");
		messages.put(301002, "appToken为空");
		messages.put(301003, "账号为空");
		messages.put(301004, "账号密码为空");
		messages.put(301005, "渠道号为空");
		messages.put(301100, "连接已断开");
		messages.put(301101, "网络异常");
		// 呼叫：对方不在线
		messages.put(104013, "对方不在线");
		messages.put(302201, "对方不在线");
		messages.put(303002, "对方不在线");
		// 呼叫失败
		messages.put(302101, "呼叫失败");
		messages.put(303000, "呼叫失败");
		// 对方忙
		messages.put(302202, "对方忙");
		messages.put(302002, "对方忙");
		messages.put(302203, "对方忙");
	}
}

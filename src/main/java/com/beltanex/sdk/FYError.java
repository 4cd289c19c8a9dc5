/*
 * Error value handed to listeners: a main code, a sub code and a message, with the message taken
 * from a table keyed by the main code when none is given.
 */
package com.beltanex.sdk;

import android.text.TextUtils;

/**
 * 错误信息
 */
public class FYError {
	/** 主错误码 */
	public int code;
	/** 子错误码 */
	public int subCode;
	/** 提示信息 */
	public String msg;

	public FYError(int code, int subCode, String msg) {
		this.code = code;
		this.subCode = subCode;
		setMsg(msg);
	}

	public FYError(int code, int subCode) {
		this(code, subCode, null);
	}

	private void setMsg(String msg) {
		// Null or empty text falls back to the table entry for code; subCode plays no part in the
		// lookup.
		if (TextUtils.isEmpty(msg)) {
			this.msg = ErrorMessages.messages.get(code);
		} else {
			this.msg = msg;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("code:" + code).append(" subCode:" + subCode).append(" msg:" + msg);
		return sb.toString();
	}

}

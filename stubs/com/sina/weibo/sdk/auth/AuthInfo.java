package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stands for the Weibo SDK's app credentials (app key, redirect URL, scope).
 */
public class AuthInfo {
	private final String appKey;

	/**
	 * Keeps only the app key; the SDK's class also keeps the redirect URL and scope.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}

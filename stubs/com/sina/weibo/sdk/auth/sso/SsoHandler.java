package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.WeiboService;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stands for the Weibo SDK's sign-in. Weibo can't be reached here: the sign-in is granted at once
 * by WeiboService, which hands back a new token for the app key.
 */
public class SsoHandler {
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	/**
	 * Calls onComplete at once on this thread, with no web sign-in and no cancel.
	 */
	public void authorizeWeb(WeiboAuthListener listener) {
		listener.onComplete(WeiboService.authorize(authInfo.getAppKey()));
	}
}

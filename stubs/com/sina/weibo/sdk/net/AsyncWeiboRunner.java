package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stands for the Weibo SDK's request runner. Weibo is not reachable here, so a request fails at once.
 */
public class AsyncWeiboRunner {
	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		listener.onWeiboException(new WeiboException("微博不可用"));
	}
}

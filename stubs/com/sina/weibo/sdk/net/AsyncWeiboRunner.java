package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.WeiboService;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stands for the Weibo SDK's request runner. Weibo can't be reached here: WeiboService answers
 * the request, and the listener hears the answer, or the error answer as a WeiboException.
 */
public class AsyncWeiboRunner {
	public AsyncWeiboRunner(Context context) {
	}

	/**
	 * Runs on the caller's thread and ignores httpMethod; the SDK's runner sends the request in
	 * the background.
	 */
	public void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		String answer;
		try {
			answer = WeiboService.post(url, params);
		} catch (WeiboException e) {
			listener.onWeiboException(e);
			return;
		}
		listener.onComplete(answer);
	}
}

/*
 * Each upload starts its parameters from the app key and the status, adds the picture, and hands
 * them to post. post attaches the token and queues an asynchronous POST to the statuses endpoint
 * named by api. Results come back on the RequestListener. A token that is missing or no longer
 * valid is reported to that same listener at once, and nothing is sent.
 */
package com.belvarex.ui.shares.weibo;

import android.content.Context;
import android.graphics.Bitmap;

import com.belvarex.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Posts a status to Weibo through the SDK, with a picture by URL or as a bitmap. The answer, or the
 * error, goes to the listener.
 */
public class StatusesAPI {

	private static final String API_BASE = "https://api.weibo.com/2/statuses/";

	private final Context context;
	private final String appKey;
	private final Oauth2AccessToken accessToken;

	public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.context = context;
		this.appKey = appKey;
		this.accessToken = accessToken;
	}

	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		WeiboParameters params = statusParams(status);
		params.put("url", imageUrl);
		post("upload_url_text.json", params, listener);
	}

	public void upload(String status, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		WeiboParameters params = statusParams(status);
		// The bitmap itself goes in the parameters, unlike uploadUrlText, which sends only a URL.
		params.put("pic", bitmap);
		post("upload.json", params, listener);
	}

	/** The callers pass no picture id and no location. */
	private WeiboParameters statusParams(String status) {
		WeiboParameters params = new WeiboParameters(appKey);
		params.put("status", status);
		return params;
	}

	/** Nothing is sent without a valid token; the listener hears why. */
	private void post(String api, WeiboParameters params, RequestListener listener) {
		// Checked before every request, so an expired token is refused here, before any network
		// call.
		if (accessToken == null || !accessToken.isSessionValid()) {
			// This call reaches the listener synchronously, inside the upload call, unlike answers
			// from AsyncWeiboRunner.
			listener.onWeiboException(new WeiboException(context.getString(R.string.weibo_not_authorized)));
			return;
		}
		// Added only after the check, so the token goes only into requests that are actually sent.
		params.put("access_token", accessToken.getToken());
		new AsyncWeiboRunner(context).requestAsync(API_BASE + api, params, "POST", listener);
	}
}

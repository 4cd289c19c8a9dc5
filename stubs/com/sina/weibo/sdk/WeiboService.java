package com.sina.weibo.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.WeiboParameters;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for Weibo's servers, in memory: the sign-in grants a token for an app key, and a status
 * posted with a token it granted (and not yet expired) is answered as the new status, created_at
 * first, with its text and picture; any other post gets Weibo's error answer.
 */
public class WeiboService {
	static final long TOKEN_SECONDS = 7 * 24 * 3600;
	private static final SecureRandom random = new SecureRandom();
	/** appKey + " " + token, to the time the token expires. */
	private static final Map<String, Long> tokens = new HashMap<String, Long>();
	private static long nextId = 1;

	/** The sign-in's answer: "access_token" and "expires_in" (seconds). */
	public static synchronized Bundle authorize(String appKey) {
		String token = "2." + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(appKey + " " + token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(TOKEN_SECONDS));
		return values;
	}

	/**
	 * It checks only the app key and token pair and its expiry; the status is never stored, and
	 * each answer takes a new id from nextId.
	 */
	public static synchronized String post(String url, WeiboParameters params) throws WeiboException {
		String request = url.substring(url.indexOf("/2/"));
		Long expires = tokens.get(params.getAppKey() + " " + params.get("access_token"));
		if (expires == null || expires < System.currentTimeMillis()) {
			throw error("invalid_access_token", 21332, request);
		}
		long id = nextId++;
		Object pic = params.get("pic") != null ? params.get("pic") : params.get("url");
		try {
			JSONObject answer = new JSONObject();
			answer.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
			answer.put("id", id);
			answer.put("text", params.get("status"));
			if (pic instanceof Bitmap) {
				answer.put("original_pic", "https://api.weibo.com/2/pics/" + id + ".png");
			} else if (pic != null) {
				answer.put("original_pic", pic);
			}
			return answer.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	private static WeiboException error(String error, int code, String request) {
		return new WeiboException("{\"error\":\"" + error + "\",\"error_code\":" + code
				+ ",\"request\":\"" + request + "\"}");
	}
}

package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * Stands for the Weibo SDK's request parameters: the app key and named values (text or a picture).
 */
public class WeiboParameters {
	private final String appKey;
	private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public WeiboParameters(String appKey) {
		this.appKey = appKey;
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, Bitmap value) {
		params.put(key, value);
	}

	public Object get(String key) {
		return params.get(key);
	}

	public String getAppKey() {
		return appKey;
	}
}

/*
 * JavaScript bridge for a WebView page. Once the object is added to a WebView, page script can
 * call into(), which sends a broadcast with ACTION and no extras.
 */
package com.belvarex.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * 引导页
 * 
 */
public class WebFunction_guid {
	/**
	 * Receivers must register for this exact action string to hear into().
	 */
	public static String ACTION = "com.belvarex.ui.webfunctionGuid.into";
	private Context context;
	
	public WebFunction_guid(Context context) {
		super();
		this.context = context;
	}

	@JavascriptInterface
	public void into() {
		Intent intent=new Intent(ACTION);
		context.sendBroadcast(intent);
	}
	
}

/*
 * Shows a title over a WebView. The title comes from the "title" extra, otherwise the protocol
 * string. The page comes from "URL", otherwise "url", and nothing is loaded when both are missing
 * or empty.
 */
package com.belvarex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvarex.R;

/**
 * A web page under a title. Opened with no extras it is the user agreement; a red envelope hands
 * it "title" and "url", the wallet (WebViewActivity) "title" and "URL".
 */
public class Activity_protocol extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String title = getIntent().getStringExtra("title");
		// When both extras are present, "URL" takes precedence over "url".
		String url = getIntent().hasExtra("URL") ? getIntent().getStringExtra("URL")
				: getIntent().getStringExtra("url");
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.protocol) : title);
		if (!TextUtils.isEmpty(url)) {
			WebView webView = (WebView) findViewById(R.id.webview);
			// links open here, not in a browser
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
		}
	}
}

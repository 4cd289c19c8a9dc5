package com.belvarex.ui.mysettings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvarex.R;

/**
 * Shows the page of the "URL" extra under the "title" extra.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(getIntent().getStringExtra("title"));
		WebView webView = (WebView) findViewById(R.id.webview);
		// links open here, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}

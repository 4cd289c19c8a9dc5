/*
 * Sets a layout with a title bar and a container, and places PrefsLoaderFragment in the container.
 */
package com.belvarex.ui.syssettings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.prefs.hc.PrefsLoaderFragment;

/**
 * The system settings: the app's preferences under their title.
 */
public class Sys_settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_settings);
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setText(R.string.pop_sys);
		// On recreation the fragment manager restores the fragment itself; adding it again would
		// put a second copy on top.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.sys_settings_content, new PrefsLoaderFragment()).commit();
		}
	}
}

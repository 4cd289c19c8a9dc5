/*
 * Fills itself from the prefs_system XML resource. The framework saves changes to these
 * preferences by itself, so no save code is needed.
 */
package com.belvarex.ui.prefs.hc;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.belvarex.R;

/**
 * The system settings the app reads: screen rotation and log level.
 */
public class PrefsLoaderFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_system);
	}
}

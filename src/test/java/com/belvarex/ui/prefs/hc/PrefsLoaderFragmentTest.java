/*
 * Ties the system settings screen to the preference keys read elsewhere. The rotation checkbox and
 * log level list in the fragment at sys_settings_content must show the values
 * PreferencesProviderWrapper reports before anything is set, and changes made through them must be
 * read back by the wrapper.
 */
package com.belvarex.ui.prefs.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.belvarex.R;
import com.belvarex.ui.syssettings.Sys_settings;
import com.belvarex.utils.PreferencesProviderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsLoaderFragmentTest {

	@Test
	public void systemSettingsWriteTheKeysTheHomeScreenReads() {
		Sys_settings activity = Robolectric.buildActivity(Sys_settings.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(R.id.sys_settings_content);
		// Keys shared with the wrapper; a renamed key would leave the screen and the wrapper
		// apart.
		CheckBoxPreference rotation = (CheckBoxPreference) fragment.findPreference("prevent_screen_rotation");
		ListPreference logLevel = (ListPreference) fragment.findPreference("log_level");
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(activity);
		// shown as the home screen reads them before anything is set
		assertTrue(rotation.isChecked());
		assertEquals(Integer.toString(prefs.getLogLevel()), logLevel.getValue());

		rotation.setChecked(false);
		logLevel.setValue("3");
		// Preference setters store their value, so the wrapper sees the change with no save step.
		assertFalse(prefs.getPreferenceBooleanValue("prevent_screen_rotation"));
		assertEquals(3, prefs.getLogLevel());
	}
}

/*
 * Pins down preference behaviour that other code depends on. It checks the defaults read before
 * anything is set, and that writes made between startEditing and endEditing reach storage only at
 * endEditing. It also checks that clearing shared preferences and then calling
 * resetAllDefaultValues returns each setting, the saved tip JSON included, to its default.
 */
package com.belvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvarex.ui.mysettings.TipJsonManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesWrapperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void defaultsTheCallersRelyOn() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		// the dial pad builds drawable names from the skin: "dial_num_1" + ""
		assertEquals("", new PreferencesWrapper(context).getPreferenceStringValue("default_dialpad_skin"));
		assertTrue(prefs.getPreferenceBooleanValue("prevent_screen_rotation"));
		// a number nobody filtered
		assertFalse(prefs.getPreferenceBooleanValue("13800000001"));
		// log_level is held as a string but read as a number: unset it gives 1, and the string "4"
		// gives 4.
		assertEquals(1, prefs.getLogLevel());
		prefs.setPreferenceStringValue("log_level", "4");
		assertEquals(4, prefs.getLogLevel());
	}

	@Test
	public void editingWritesAtTheEnd() {
		PreferencesWrapper prefs = new PreferencesWrapper(context);
		prefs.startEditing();
		prefs.setPreferenceBooleanValue("enable_tls", true);
		prefs.setPreferenceBooleanValue("enable_dns_srv", true);
		// A fresh wrapper does not see the pending value yet, so the edit is held back until
		// endEditing.
		assertFalse(new PreferencesWrapper(context).getPreferenceBooleanValue("enable_tls"));
		prefs.endEditing();
		assertTrue(new PreferencesWrapper(context).getPreferenceBooleanValue("enable_tls"));
		assertTrue(new PreferencesWrapper(context).getPreferenceBooleanValue("enable_dns_srv"));
	}

	@Test
	public void unbindingWipesSettingsBackToDefaults() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		prefs.setPreferenceBooleanValue("has_already_setup", true);
		prefs.setPreferenceIntegerValue("postlocalcontactscopystate", 3);
		prefs.setPreferenceBooleanValue("prevent_screen_rotation", false);
		prefs.setPreferenceStringValue("last_harass_gettime", "2015-04-01");
		TipJsonManager.saveJsonToSp("{\"amount\":1}", TipJsonManager.BONUS_TIP_JSON, context);
		// compareJson is true only for the JSON that was saved, which lets the check after the
		// wipe show that the saved value is gone.
		assertTrue(TipJsonManager.compareJson("{\"amount\":1}", TipJsonManager.BONUS_TIP_JSON, context));
		assertFalse(TipJsonManager.compareJson("{\"amount\":2}", TipJsonManager.BONUS_TIP_JSON, context));

		// as MySettingsActivity and Per_settings unbind
		DataCleanManager.cleanSharedPreference(context);
		prefs = new PreferencesProviderWrapper(context);
		prefs.resetAllDefaultValues();

		// These keys fall back to the default passed in, so their stored values were removed,
		// while prevent_screen_rotation is true again after resetAllDefaultValues although false
		// was set.
		assertFalse(prefs.getPreferenceBooleanValue("has_already_setup", false));
		assertEquals(-2, prefs.getPreferenceIntegerValueHaveDefault("postlocalcontactscopystate", -2));
		assertEquals("2015-03-20", prefs.getPreferenceStringValue("last_harass_gettime", "2015-03-20"));
		assertTrue(prefs.getPreferenceBooleanValue("prevent_screen_rotation"));
		assertFalse(TipJsonManager.compareJson("{\"amount\":1}", TipJsonManager.BONUS_TIP_JSON, context));
	}
}

/*
 * Checks the reset item of the main preferences menu: preparing the menu twice must still leave
 * one item, an item of another menu is not handled and changes nothing, and the reset item puts
 * prevent_screen_rotation back to true and log_level to 1.
 */
package com.belvarex.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.belvarex.ui.prefs.hc.MainPrefs;
import com.belvarex.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsLogicTest {

	@Test
	public void menuPutsSettingsBackToDefaults() {
		MainPrefs activity = Robolectric.buildActivity(MainPrefs.class).setup().get();
		PreferencesWrapper prefs = new PreferencesWrapper(activity);
		// Both values are set away from their defaults so the reset can be seen.
		prefs.setPreferenceBooleanValue("prevent_screen_rotation", false);
		prefs.setPreferenceStringValue("log_level", "3");

		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		// Prepared twice to show the item is not added a second time.
		activity.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());

		// an item of another menu is left to the superclass
		assertFalse(activity.onOptionsItemSelected(menu.add(0, 99, 0, "x")));
		// The unhandled item left log_level at 3.
		assertEquals(3, prefs.getLogLevel());

		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(prefs.getPreferenceBooleanValue("prevent_screen_rotation"));
		assertEquals(1, prefs.getLogLevel());
	}
}

/*
 * Two static hooks that the preferences activity forwards its menu callbacks to. They add, and
 * then handle, a single reset item identified by MENU_RESET.
 */
package com.belvarex.ui.prefs;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvarex.R;
import com.belvarex.utils.PreferencesWrapper;

/**
 * The options menu of the preferences screen: one item that puts the settings back to their
 * defaults.
 */
public class PrefsLogic {

	private static final int MENU_RESET = Menu.FIRST;

	public static void onMainActivityPrepareOptionMenu(Menu menu, Context ctxt, PreferencesWrapper prefsWrapper) {
		// Prepare runs before every showing of the menu, so the check keeps the item from being
		// added twice.
		if (menu.findItem(MENU_RESET) == null) {
			menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.reset_prefs);
		}
	}

	/**
	 * True when the item was this menu's: the defaults are written and the screen is built anew
	 * to show them.
	 */
	public static boolean onMainActivityOptionsItemSelected(MenuItem item, Context ctxt, PreferencesWrapper prefsWrapper) {
		if (item.getItemId() != MENU_RESET) {
			return false;
		}
		prefsWrapper.resetAllDefaultValues();
		// recreate applies only to an Activity. Any other context still gets the defaults written,
		// but nothing is rebuilt.
		if (ctxt instanceof Activity) {
			((Activity) ctxt).recreate();
		}
		return true;
	}
}

/*
 * Reads and writes app settings in the default SharedPreferences, taking per-key defaults from two
 * static tables. Setters either commit at once or, between startEditing and endEditing, share one
 * editor and commit together.
 */
package com.belvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, kept in its default shared preferences. Keys listed below read as their
 * default until they are set; other keys read as null or false.
 */
public class PreferencesWrapper {

	/**
	 * Read by the one-argument getters and by resetAllDefaultValues; a key missing from these
	 * tables has no default.
	 */
	private static final Map<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();
	static {
		// The dial pad skin is a suffix of the key drawables' names; "" is the plain skin
		STRING_DEFAULTS.put("default_dialpad_skin", "");
		// Stored as a string; getLogLevel parses it.
		STRING_DEFAULTS.put("log_level", "1");
		BOOLEAN_DEFAULTS.put("prevent_screen_rotation", true);
	}

	private final SharedPreferences prefs;
	/**
	 * Non-null only between startEditing and endEditing; while it is set, every setter writes into
	 * it and done skips the commit.
	 */
	private Editor sharedEditor;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Until endEditing, the setters gather their changes and write them together.
	 */
	public void startEditing() {
		// Calling this again before endEditing drops the earlier editor's uncommitted changes.
		sharedEditor = prefs.edit();
	}

	public void endEditing() {
		if (sharedEditor != null) {
			sharedEditor.commit();
			sharedEditor = null;
		}
	}

	private Editor editor() {
		// Outside a batch each setter gets its own editor, so each change is committed on its own.
		return sharedEditor != null ? sharedEditor : prefs.edit();
	}

	private void done(Editor editor) {
		if (sharedEditor == null) {
			editor.commit();
		}
	}

	public String getPreferenceStringValue(String key) {
		return getPreferenceStringValue(key, STRING_DEFAULTS.get(key));
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		done(editor().putString(key, value));
	}

	public boolean getPreferenceBooleanValue(String key) {
		Boolean def = BOOLEAN_DEFAULTS.get(key);
		// A key with no default reads as false, and the null check keeps the unboxing from
		// failing.
		return getPreferenceBooleanValue(key, def != null && def);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		done(editor().putBoolean(key, value));
	}

	public int getPreferenceIntegerValueHaveDefault(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void setPreferenceIntegerValue(String key, int value) {
		done(editor().putInt(key, value));
	}

	/**
	 * Writes the default of every key that has one.
	 */
	public void resetAllDefaultValues() {
		// Inside a batch these writes wait for endEditing like those of any other setter.
		Editor editor = editor();
		for (Map.Entry<String, String> e : STRING_DEFAULTS.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Boolean> e : BOOLEAN_DEFAULTS.entrySet()) {
			editor.putBoolean(e.getKey(), e.getValue());
		}
		done(editor);
	}

	/**
	 * The "log_level" setting (default 1).
	 */
	public int getLogLevel() {
		try {
			// A stored value such as "abc" fails to parse and falls back to the default, giving 1.
			return Integer.parseInt(getPreferenceStringValue("log_level"));
		} catch (NumberFormatException e) {
			return Integer.parseInt(STRING_DEFAULTS.get("log_level"));
		}
	}
}

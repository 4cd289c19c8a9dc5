/*
 * Removes every file under the app's shared_prefs directory, first emptying each .xml one through
 * SharedPreferences so the copy held in memory matches the disk.
 */
package com.belvarex.utils;

import android.content.Context;

import java.io.File;

/**
 * Wipes the app's stored data.
 */
public class DataCleanManager {

	/**
	 * Empties every shared preferences file of the app, then deletes the files.
	 */
	public static void cleanSharedPreference(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = dir.listFiles();
		// listFiles gives null when the directory is missing or unreadable, and then there is
		// nothing to clean.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".xml")) {
				// clearing through the API also empties the copy the process keeps in memory
				context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE).edit()
						.clear().commit();
			}
			// Runs for every entry, .xml or not; a failed delete is ignored.
			file.delete();
		}
	}
}

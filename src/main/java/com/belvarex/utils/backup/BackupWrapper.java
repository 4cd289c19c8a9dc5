/*
 * Keeps one process-wide BackupManager behind a lazily created singleton and passes change notices
 * to it, so the system schedules a backup.
 */
package com.belvarex.utils.backup;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells Android's backup service that the app's settings changed.
 */
public class BackupWrapper {

	private static BackupWrapper instance;
	private final BackupManager backupManager;

	private BackupWrapper(Context context) {
		backupManager = new BackupManager(context);
	}

	public static synchronized BackupWrapper getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the singleton from keeping an activity alive.
			instance = new BackupWrapper(context.getApplicationContext());
		}
		return instance;
	}

	public void dataChanged() {
		backupManager.dataChanged();
	}
}

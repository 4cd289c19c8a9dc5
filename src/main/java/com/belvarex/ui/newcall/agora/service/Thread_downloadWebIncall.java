/*
 * Runs once on its own thread. It empties files/games/defaultgame, copies the bundled game.zip
 * into that folder, unzips it there and stores 1 or 0 as the outcome. The zip stays in the folder
 * next to what was extracted from it. Any failure removes the whole folder, so the folder is
 * either complete or absent when the flag is written.
 */
package com.belvarex.ui.newcall.agora.service;

import android.content.Context;
import android.os.Handler;

import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gets the web in-call package, the game played during a web call, into the games folder where
 * SipHome also unpacks it, and records the outcome in incall_web_down_states_web_zip: 1 when it is
 * in place, 0 when not yet (the guide then tries again). The package ships in the assets as
 * game.zip; no server address for it exists. A copy already unpacked is replaced.
 */
public class Thread_downloadWebIncall extends Thread {

	private Context context;

	/** Its only caller, the guide, passes no handler and true; neither changes the run. */
	public Thread_downloadWebIncall(Context context, Handler handler, boolean replace) {
		// Only the application context is kept, so a thread that runs long does not hold on to the
		// activity that started it.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		File gameFloder = new File(context.getFilesDir().getAbsoluteFile() + "/games", "defaultgame");
		// Clearing first removes files from an earlier copy that the new zip might not overwrite.
		Common.delFiles(gameFloder);
		boolean done = false;
		try {
			gameFloder.mkdirs();
			File zip = new File(gameFloder, "game.zip");
			Common.copy(context.getAssets().open("game.zip"), new FileOutputStream(zip));
			// done is true only when unZipToDirectory extracted every entry.
			done = Common.unZipToDirectory(zip.getAbsolutePath(), gameFloder.getAbsolutePath());
		} catch (IOException e) {
			done = false;
		}
		// A partly extracted folder is removed, so nothing half-written is left behind to load.
		if (!done) {
			Common.delFiles(gameFloder);
		}
		new PreferencesProviderWrapper(context).setPreferenceIntegerValue(
				"incall_web_down_states_web_zip", done ? 1 : 0);
	}
}

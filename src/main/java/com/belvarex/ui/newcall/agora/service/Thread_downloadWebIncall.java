package com.belvarex.ui.newcall.agora.service;

import android.content.Context;
import android.os.Handler;

import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets the web in-call package, the game played during a web call, into the games folder where
 * SipHome also unpacks it, and records the outcome in incall_web_down_states_web_zip: 1 when it is
 * in place, 0 when not yet (the guide then tries again). The package ships in the assets as
 * game.zip; no server address for it exists.
 */
public class Thread_downloadWebIncall extends Thread {

	private Context context;
	private Handler handler;
	private boolean replace;

	/**
	 * @param handler told the outcome (what 1 or 0) when not null
	 * @param replace whether a package already unpacked is removed first
	 */
	public Thread_downloadWebIncall(Context context, Handler handler, boolean replace) {
		this.context = context.getApplicationContext();
		this.handler = handler;
		this.replace = replace;
	}

	@Override
	public void run() {
		File gameFloder = new File(context.getFilesDir().getAbsoluteFile() + "/games", "defaultgame");
		if (replace) {
			Common.delFiles(gameFloder);
		}
		boolean done = false;
		try {
			gameFloder.mkdirs();
			File zip = new File(gameFloder, "game.zip");
			InputStream ins = context.getAssets().open("game.zip");
			FileOutputStream fos = new FileOutputStream(zip);
			byte[] buffer = new byte[1024];
			int size;
			while ((size = ins.read(buffer)) != -1) {
				fos.write(buffer, 0, size);
			}
			fos.close();
			ins.close();
			done = Common.unZipToDirectory(zip.getAbsolutePath(), gameFloder.getAbsolutePath());
		} catch (IOException e) {
			done = false;
		}
		if (!done) {
			Common.delFiles(gameFloder);
		}
		new PreferencesProviderWrapper(context).setPreferenceIntegerValue(
				"incall_web_down_states_web_zip", done ? 1 : 0);
		if (handler != null) {
			handler.sendEmptyMessage(done ? 1 : 0);
		}
	}
}

/*
 * Two static helpers for the QQ share flow. One turns a bitmap into PNG bytes; the other logs a
 * message under the share tag and shows it as a toast on the UI thread.
 */
package com.belvarex.ui.shares.qq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Helpers of the share screen: a picture as PNG bytes, and a toast from any thread.
 */
public class Util {

	private static final String TAG = "share";

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycled only after compressing; the bitmap cannot be drawn any more after this.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static void toastMessage(Activity activity, String message) {
		toastMessage(activity, message, null);
	}

	/** logLevel "e" logs the message as an error, anything else as debug. */
	public static void toastMessage(final Activity activity, final String message, String logLevel) {
		if ("e".equals(logLevel)) {
			Log.e(TAG, message);
		} else {
			Log.d(TAG, message);
		}
		// runOnUiThread lets callers on background callback threads show a toast. It runs at once
		// when the caller is already on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

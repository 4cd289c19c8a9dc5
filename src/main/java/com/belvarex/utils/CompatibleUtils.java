/*
 * Sets a view's background with the call the running Android version offers, so callers need no
 * version check of their own.
 */
package com.belvarex.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose form differs between Android versions.
 */
public class CompatibleUtils {

	@SuppressWarnings("deprecation")
	public static void setBackgroud(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}

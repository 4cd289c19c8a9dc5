/*
 * Adds a network check to the settings wrapper, keeping the Context it was built with so the check
 * can query connectivity whenever it is called.
 */
package com.belvarex.utils;

import android.content.Context;

/**
 * Settings access for screens and threads: the same store and defaults as PreferencesWrapper,
 * plus the connection check.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

	private final Context context;

	public PreferencesProviderWrapper(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * True while the device has a connected network to place an outgoing call over.
	 */
	public boolean isValidConnectionForOutgoing() {
		return Common.netWorkEnable(context);
	}
}

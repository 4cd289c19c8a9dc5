/*
 * Abstract hook run on an Activity; subclasses decide what it sets up.
 */
package com.belvarex.utils.keyguard;

import android.app.Activity;

public abstract class KeyguardWrapper {

	public abstract void initActivity(Activity activity);
}

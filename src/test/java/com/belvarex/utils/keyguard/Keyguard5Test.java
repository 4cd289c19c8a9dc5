/*
 * Checks that Keyguard5.initActivity sets FLAG_SHOW_WHEN_LOCKED on the window of a fully set up
 * activity, which lets it appear over the lock screen.
 */
package com.belvarex.utils.keyguard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Keyguard5Test {

	@Test
	public void theActivityShowsOverTheLockScreen() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new Keyguard5().initActivity(a);
		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
	}
}

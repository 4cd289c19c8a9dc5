/*
 * Keyguard variant whose lock and unlock do nothing; initActivity only turns on the window flag
 * that lets the activity show over the lock screen.
 */
package com.belvarex.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper{

	
	public Keyguard5() {
		super();
	}
	
	public void lock() {
		return;
	}
	
	public void unlock() {
		return;
	}
	
	@Override
	public void initActivity(Activity activity) {
		
		Window window = activity.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	
}

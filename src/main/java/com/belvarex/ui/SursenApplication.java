/*
 * Process-level start-up. Both image caches are initialised in onCreate, which runs before any
 * activity, and the activity list lives as long as the process.
 */
package com.belvarex.ui;

import android.app.Activity;
import android.app.Application;

import com.belvarex.imageutils.UILManager;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;

import java.util.ArrayList;

/**
 * The app's Application. Screens add themselves to the activity list in onCreate; unbinding the
 * account walks it to finish them all. The two image loaders are set up here, before any screen.
 */
public class SursenApplication extends Application {

	/**
	 * Holds strong references, so an activity added here stays in memory until something removes
	 * it.
	 */
	private ArrayList<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageCacheManager.getInstance().init(this);
		// Called only to initialise the loader; the returned instance is not needed here.
		UILManager.getInstance(this);
	}

	public ArrayList<Activity> getActivityList() {
		return activityList;
	}
}

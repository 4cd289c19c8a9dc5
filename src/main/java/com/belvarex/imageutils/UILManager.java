/*
 * Sets up the process-wide Universal Image Loader once from the application context and shows
 * avatar images through it, all with one shared set of display options. getInstance must run
 * before loadHeadImage, because the static method reads the context and options from the stored
 * instance; SursenApplication calls getInstance at start-up.
 */
package com.belvarex.imageutils;

import android.content.Context;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.belvarex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal Image Loader, set up once for the app (getInstance), and the head images shown
 * through it.
 */
public class UILManager {

	/**
	 * Made by the first getInstance call and never reset, so contexts passed to later calls are
	 * ignored.
	 */
	private static UILManager instance;

	private Context context;
	private DisplayImageOptions headOptions;

	private UILManager(Context context) {
		// Only the application context is kept, so the singleton does not hold on to the screen
		// that first asked for it.
		this.context = context.getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this.context));
		// One drawable covers loading, an empty URI and a failure, and results are cached both in
		// memory and on disk.
		headOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.login_head)
				.showImageForEmptyUri(R.drawable.login_head).showImageOnFail(R.drawable.login_head)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static synchronized UILManager getInstance(Context context) {
		if (instance == null) {
			instance = new UILManager(context);
		}
		return instance;
	}

	/**
	 * uriOrName is an http(s) URL or the name of a drawable, such as "login_head". getInstance
	 * must have run before.
	 */
	public static void loadHeadImage(String uriOrName, ImageView view) {
		String uri = uriOrName;
		if (uri != null && !URLUtil.isNetworkUrl(uri)) {
			uri = "drawable://" + instance.context.getResources().getIdentifier(uri, "drawable",
					instance.context.getPackageName());
		}
		ImageLoader.getInstance().displayImage(uri, view, instance.headOptions);
	}
}

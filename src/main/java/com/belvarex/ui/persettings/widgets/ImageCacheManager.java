/*
 * An eagerly created singleton that wraps one LruCache as Volley's ImageCache. Every view that
 * uses getImageLoader therefore shares the same memory cache and request queue. getBitmap lets
 * other code read that cache by the plain url, whatever size the image was requested at.
 */
package com.belvarex.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;

import java.util.Map;

/**
 * The app's one Volley ImageLoader, with its bitmaps kept in memory. init(Context) must run once
 * (the Application does it) before getImageLoader is used.
 */
public class ImageCacheManager {

	private static final ImageCacheManager instance = new ImageCacheManager();

	private LruCache<String, Bitmap> cache;
	private ImageLoader imageLoader;

	public static ImageCacheManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		// A second init keeps the existing loader and cache, so calling it more than once changes
		// nothing.
		if (imageLoader != null) {
			return;
		}
		// An eighth of the heap, counted in KB.
		int size = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// Capacity and sizeOf must use the same unit, KB. A 64 MB heap gives 8192 KB; a 200x200
		// ARGB_8888 bitmap counts 800 * 200 / 1024 = 156 of that.
		cache = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Integer division: a bitmap smaller than 1 KB counts as 0 and uses no capacity.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
		imageLoader = new ImageLoader(VolleyRequestQueueSingleton.getInstance(context).getRequestQueue(),
				new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String key) {
						return cache.get(key);
					}

					@Override
					public void putBitmap(String key, Bitmap bitmap) {
						cache.put(key, bitmap);
					}
				});
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * The bitmap the loader holds for this url at any size, or null. The loader's keys are
	 * "#W<width>#H<height>" followed by the url.
	 */
	public Bitmap getBitmap(String url) {
		if (cache == null || url == null) {
			return null;
		}
		// snapshot copies the entries, so changes made during the loop do not affect it. When one
		// url is cached at several sizes, the first match wins.
		for (Map.Entry<String, Bitmap> e : cache.snapshot().entrySet()) {
			// Example: the key "#W100#H100" followed by the url is reduced to the url alone, then
			// compared.
			if (e.getKey().replaceFirst("^#W\\d+#H\\d+", "").equals(url)) {
				return e.getValue();
			}
		}
		return null;
	}
}

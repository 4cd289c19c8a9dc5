/*
 * Extends Volley's NetworkImageView so that a single setImageUrl call handles both network and
 * local head images. Network URLs are passed on to the superclass. For local values the superclass
 * gets null, which clears its request, and the image is then set directly. The local flag stops
 * onLayout from handing control back to the superclass. The default and error ids are also kept in
 * fields here, because the local paths need them too.
 */
package com.belvarex.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.URLUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Head image. setImageUrl takes what the app stores as a head image: an http(s) URL, loaded through
 * the ImageLoader; a number, which is a drawable resource id; a path with "/", a local file; any
 * other text, a drawable name. An empty value shows the default image.
 */
public class HeadView extends NetworkImageView {

	/** True while the image comes from a resource or a file, not from the ImageLoader. */
	private boolean local = false;
	/**
	 * False by default, so a local file that cannot be decoded shows the error image.
	 */
	private boolean canNullLocalBitmap = false;
	private int defaultImageId;
	private int errorImageId;

	public HeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeadView(Context context) {
		super(context);
	}

	@Override
	public void setDefaultImageResId(int defaultImage) {
		// Kept here as well as passed to the superclass, because the local-file path falls back to
		// it once setCanNullLcalBitmap has been called.
		defaultImageId = defaultImage;
		super.setDefaultImageResId(defaultImage);
	}

	@Override
	public void setErrorImageResId(int errorImage) {
		errorImageId = errorImage;
		super.setErrorImageResId(errorImage);
	}

	/** A local file that cannot be decoded shows the default image instead of the error image. */
	public void setCanNullLcalBitmap() {
		canNullLocalBitmap = true;
	}

	/** An unregistered head is shown in grey. */
	public void setRegisted(boolean registed) {
		if (registed) {
			clearColorFilter();
		} else {
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns every colour into a grey of the same brightness.
			cm.setSaturation(0);
			setColorFilter(new ColorMatrixColorFilter(cm));
		}
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// Local means not empty and not an http(s) URL. An empty value therefore takes the network
		// path.
		local = !TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url);
		// An empty url also cancels a load still running for an earlier url.
		super.setImageUrl(local ? null : url, imageLoader);
		if (!local) {
			return;
		}
		// Tested before the '/' check, so a value made only of digits, such as "123", is always
		// read as a resource id and never as a file name.
		if (TextUtils.isDigitsOnly(url)) {
			// A missing id throws Resources.NotFoundException.
			setImageDrawable(getResources().getDrawable(Integer.parseInt(url)));
		} else if (url.contains("/")) {
			// decodeFile returns null for a missing or undecodable file instead of throwing, which
			// is why the null check chooses the fallback.
			Bitmap bm = BitmapFactory.decodeFile(url);
			if (bm != null) {
				setImageBitmap(bm);
			} else {
				setImageResource(canNullLocalBitmap ? defaultImageId : errorImageId);
			}
		} else {
			// getIdentifier returns 0 for an unknown name, which falls back to the error image. A
			// name such as "head_3" resolves only if a drawable with that name exists.
			int id = getResources().getIdentifier(url, "drawable", getContext().getPackageName());
			setImageResource(id != 0 ? id : errorImageId);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView reloads its url on layout, which would replace a local image.
		if (!local) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}

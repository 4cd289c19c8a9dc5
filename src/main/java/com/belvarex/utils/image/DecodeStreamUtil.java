/*
 * Decodes a raw resource stream into a Bitmap and closes the stream afterwards; getDrawable wraps
 * that Bitmap in a BitmapDrawable.
 */
package com.belvarex.utils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class DecodeStreamUtil {
	public static Bitmap getBitmap(int drawableId, Resources resource) {
		InputStream is = resource.openRawResource(drawableId);
		Bitmap bm = BitmapFactory.decodeStream(is);
		// A failure to close is only printed, so the decoded bitmap is still returned, and it is
		// null if the stream could not be decoded.
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	public static Drawable getDrawable(int drawableId, Resources resource) {
		return new BitmapDrawable(DecodeStreamUtil.getBitmap(drawableId, resource));
	}
}

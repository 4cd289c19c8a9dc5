/*
 * Tests how HeadView turns the string passed to setImageUrl into an image when it is not a network
 * address: a resource id written as a number, a drawable name, or a local file path. Each case
 * compares the shown bitmap with a decoded resource or checks its size. DEF and ERR are set in
 * setUp so the fallback can be told apart: an unreadable file shows ERR, and after
 * setCanNullLcalBitmap it shows DEF instead.
 */
package com.belvarex.ui.persettings.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.belvarex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HeadViewTest {
	/**
	 * Two unrelated drawables used only as markers for the default and error images.
	 */
	private static final int DEF = R.drawable.abs__ic_clear_normal;
	private static final int ERR = R.drawable.abs__ic_ab_back_holo_dark;
	private Context c;
	private HeadView v;

	@Before
	public void setUp() {
		c = RuntimeEnvironment.getApplication();
		v = new HeadView(c);
		v.setDefaultImageResId(DEF);
		v.setErrorImageResId(ERR);
	}

	private Bitmap shown() {
		// Each case below leaves a BitmapDrawable in the view, so the cast holds.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private void assertShows(int resId) {
		Bitmap want = ((BitmapDrawable) c.getResources().getDrawable(resId)).getBitmap();
		// sameAs compares size, config and pixels, so the resource must be the one shown.
		assertTrue(want.sameAs(shown()));
	}

	@Test
	public void resourceIdStringAndDrawableName() {
		// A number string is read as a resource id.
		v.setImageUrl(String.valueOf(ERR), null);
		assertShows(ERR);
		// A plain name is looked up among the drawables.
		v.setImageUrl("abs__ic_clear_normal", null);
		assertShows(DEF);
	}

	@Test
	public void localFileSurvivesLayout() throws Exception {
		File f = File.createTempFile("head", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// 7 by 5 so the shown size proves the file is displayed and not a resource.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		v.setImageUrl(f.getPath(), null);
		// NetworkImageView loads its url again on layout; a local image must stay.
		v.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		// Layout runs after setImageUrl; the shown bitmap must still be the file's.
		v.layout(0, 0, 50, 50);
		assertEquals(7, shown().getWidth());
		assertEquals(5, shown().getHeight());
	}

	@Test
	public void unreadableFileShowsErrorOrDefault() {
		// Otherwise Robolectric decodes a missing file as a blank bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		v.setImageUrl("/nonexistent/head.jpg", null);
		assertShows(ERR);
		// From here an unreadable file falls back to the default image instead of the error one.
		v.setCanNullLcalBitmap();
		v.setImageUrl("/nonexistent/head.jpg", null);
		assertShows(DEF);
	}
}

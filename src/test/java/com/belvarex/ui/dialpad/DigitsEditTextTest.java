/*
 * Checks that a DigitsEditText keeps the soft keyboard hidden when tapped: the field is placed in
 * a Robolectric activity, focused, and given a down and an up touch at the same point, after which
 * the input method manager's shadow must report no visible soft input.
 */
package com.belvarex.ui.dialpad;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitsEditTextTest {

	@Test
	public void touchKeepsSoftKeyboardClosed() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		DigitsEditText d = new DigitsEditText(a);
		a.setContentView(d);
		// Runs the queued layout pass so the field has bounds before the touch at (5, 5) reaches
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		d.requestFocus();
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}

/*
 * Drives AToZSlideView with synthetic touches and checks what its listener hears: one call per
 * change of letter, and one when the finger lifts.
 */
package com.belvarex.widgets;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AToZSlideViewTest {

	@Test
	public void letterUnderFingerThenUp() {
		AToZSlideView v = new AToZSlideView(RuntimeEnvironment.getApplication());
		// 27 letters, 10 px each.
		v.layout(0, 0, 30, 270);
		final List<String> got = new ArrayList<String>();
		v.setOnTouchingLetterChangedListener(new AToZSlideView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				got.add(s);
			}

			@Override
			public void onTouchingLetterUp() {
				got.add("up");
			}
		});
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		// Traced against the expected list: y 5 gives #, 9 stays on # and reports nothing, 15
		// gives A, 265 gives Z, 300 and -4 lie outside the 270 px strip and report nothing, and
		// the final up reports up.
		float[] ys = { 5, 9, 15, 265, 300, -4, 300 };
		for (int i = 0; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, ys[i], 0));
		}
		assertEquals("[#, A, Z, up]", got.toString());
	}
}

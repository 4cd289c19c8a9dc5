/*
 * Drives the gesture-lock view inside a Robolectric activity with built touch events, and checks
 * the passwords it reports, its toast while touch is off and its PNG export. setUp lays the view
 * out at 300 by 300 and lets the layout run before any stroke. Every test feeds strokes through
 * draw. The listener appends each reported password to done, so one list records the order of
 * completed strokes.
 */
package com.belvarex.ui.gesture.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocusPassWordViewTest {
	private LocusPassWordView v;
	/**
	 * Filled only by the listener, one entry per lifted stroke; toString joins them, so two
	 * strokes where the second hits nothing read "[12369, ]".
	 */
	private final List<String> done = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		v = new LocusPassWordView(a);
		// 300 px square: point centres at 50, 150 and 250 on each axis.
		a.setContentView(v, new ViewGroup.LayoutParams(300, 300));
		// Runs the queued layout so the view has its size and point positions before the first
		// touch is dispatched.
		shadowOf(Looper.getMainLooper()).idle();
		v.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				done.add(password);
			}
		});
	}

	/**
	 * Event and down times and meta state are all 0; the event goes through dispatchTouchEvent,
	 * the same path real touches take.
	 */
	private void touch(int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Draws a stroke through the given points (x, y pairs) and lifts. */
	private void draw(float... xy) {
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		// Every pair after the first becomes a MOVE. The UP repeats the last pair, so a single
		// pair gives just DOWN then UP.
		for (int i = 2; i < xy.length; i += 2) {
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	@Test
	public void strokeGivesPointsInOrderOnce() {
		// 1, gap, 2, 3, 6, back over 2, 9.
		draw(50, 50, 100, 50, 150, 50, 250, 50, 250, 150, 150, 50, 250, 250);
		// A tap between points gives an empty password.
		draw(100, 100);
		// Points are numbered row by row, so (250,150) is 6 and (250,250) is 9. The second pass
		// over 2 adds nothing.
		assertEquals("[12369, ]", done.toString());
	}

	@Test
	public void disabledTouchToastsUntilErrorClears() {
		v.setCannotTouch_Str("请先选择联系人！");
		// The message must be set before touch is turned off for the toast to carry it.
		v.disableTouch();
		draw(50, 50, 150, 150);
		assertEquals(0, done.size());
		assertEquals("请先选择联系人！", ShadowToast.getTextOfLatestToast());
		// As in the gesture call: touch off, then markError; the pattern clears and touch returns.
		v.markError();
		// Advances the main looper 1000 ms so whatever markError scheduled has run before the next
		// stroke.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		draw(250, 250, 150, 150);
		// Bottom right then centre gives 9 then 5, so touch works again.
		assertEquals("[95]", done.toString());
	}

	@Test
	public void saveToFileWritesPng() throws Exception {
		draw(50, 50, 150, 50);
		File f = File.createTempFile("gesture_12", ".png");
		v.saveToFile(f.getPath());
		Bitmap bm = BitmapFactory.decodeFile(f.getPath());
		// The saved image has the view's 300 px layout size.
		assertEquals(300, bm.getWidth());
		assertEquals(300, bm.getHeight());
	}
}

/*
 * Checks that the shake view's surface loop reads the accelerometer and calls its listener once a
 * tilt has moved the icon far enough. A fake accelerometer is added to Robolectric's sensor
 * manager, and the view gets a surface holder whose canvas draws into a bitmap, since
 * surfaceCreated starts the loop. A mild tilt must leave the listener silent; a strong one must
 * call it once and clear mIsRunning. Destroying and creating the surface must unregister and
 * register the view as sensor listener.
 */
package com.belvarex.ui.newcall.redenevlope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ViewRedEnvelope_sharkItOffTest {
	/**
	 * Calls of onSharkFinishListener so far; written by the listener, read by waitUntilTold.
	 */
	private int told;

	private void waitUntilTold(int i) throws InterruptedException {
		// Polls up to i times, 50 ms apart, draining the main looper each time so work the loop
		// posts there runs; stops early once told is non-zero. With 4 it waits about 200 ms, with
		// 40 about 2 s.
		for (; i > 0 && told == 0; i--) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aHardShakeTellsTheListenerOnceAndEndsTheLoop() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		final ViewRedEnvelope_sharkItOff view = new ViewRedEnvelope_sharkItOff(a);
		view.setOnSharkListener(new ViewRedEnvelope_sharkItOff.onSharkListener() {
			@Override
			public void onSharkFinishListener() {
				told++;
			}
		});
		// The size the movement limit is measured against.
		view.layout(0, 0, 480, 800);
		// Robolectric's surface gives no canvas: one on a bitmap stands in for it
		final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.mSurfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};
		// Starts the loop; the fake holder is set first so the drawing gets the bitmap canvas.
		view.surfaceCreated(view.mSurfaceHolder);
		// a tilt moves the icon 50 px, under the 80 px of a 480 px wide screen
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -10, 0, 0 }).build());
		waitUntilTold(4);
		assertEquals(0, told);
		// Four times the first reading, so the icon passes the limit.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -40, 0, 0 }).build());
		waitUntilTold(40);
		assertEquals(1, told);
		// The loop ends itself after telling the listener, so told stays 1.
		assertFalse(view.mIsRunning);
		view.surfaceDestroyed(view.mSurfaceHolder);
		// Destroying the surface drops the view as accelerometer listener.
		assertFalse(sensors.hasListener(view));
		// the surface comes back, and with it the accelerometer
		view.surfaceCreated(view.mSurfaceHolder);
		assertTrue(sensors.hasListener(view));
		view.surfaceDestroyed(view.mSurfaceHolder);
	}
}

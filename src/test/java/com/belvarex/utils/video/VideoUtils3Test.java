/*
 * Checks that VideoUtils3 reports an empty list of capture devices under Robolectric, and not
 * null.
 */
package com.belvarex.utils.video;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoUtils3Test {

	@Test
	public void reportsNoCaptureDevices() {
		assertTrue(new VideoUtils3().getVideoCaptureDevices(RuntimeEnvironment.getApplication()).isEmpty());
	}
}

/*
 * Checks how FYError picks its message: a missing or empty message takes the table text for the
 * first code, a given message wins, and an unknown code leaves msg null.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FYErrorTest {

	@Test
	public void emptyMessageFallsBackToTheTableByMainCode() {
		assertEquals("对方忙", new FYError(302202, 300006).msg);
		assertEquals("网络异常", new FYError(301101, 300006, "").msg);
		assertEquals("自定义", new FYError(302202, 0, "自定义").msg);
		assertNull(new FYError(1, 0).msg);
	}
}

/*
 * Robolectric test that the five plugin receivers are declared in the manifest and that their
 * onReceive has no visible effect.
 */
package com.belvarex.plugins.video;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginReceiversTest {

	@Test
	public void theFiveReceiversAreRegisteredAndIgnoreWhatTheyGet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "codecs.ReceiverSILK", "video.CaptureReceiver", "video.PluginReceiver",
				"video.PluginReceiverFfmpeg", "video.PluginReceiverVpx" }) {
			// getReceiverInfo throws NameNotFoundException for a receiver the manifest does not
			// declare, which fails the test.
			ComponentName c = new ComponentName(app, "com.belvarex.plugins." + name);
			String cls = app.getPackageManager().getReceiverInfo(c, 0).name;
			// The class named in the manifest is created by reflection, which needs a public
			// no-argument constructor.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(cls).newInstance();
			receiver.onReceive(app, new Intent("com.belvarex.plugins.ANY").setComponent(c).putExtra("x", 1));
			// A null intent must not throw either.
			receiver.onReceive(app, null);
		}
		// Neither kind of call started an activity or a service, or sent a broadcast.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}

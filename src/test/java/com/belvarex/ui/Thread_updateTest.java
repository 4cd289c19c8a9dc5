/*
 * Checks the update flow in two stages. The first test runs Thread_update against a local
 * StubServer that publishes a version number and a package, with SipHome set as the top running
 * task. A three-byte file sits at the download path, so its length or its absence shows whether
 * anything was fetched. The second test builds the install dialog directly and checks its text,
 * its cancel button and the install intent.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.belvarex.R;
import com.belvarex.stubserver.StubServer;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No key passes the signature check here, so the offer is tested from the dialog on. */
@RunWith(RobolectricTestRunner.class)
public class Thread_updateTest {
	/**
	 * Both tests read the stored update state through this wrapper, which is built on the same
	 * Robolectric application the code under test uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);

	@Test
	public void aNewerApkNotSignedLikeTheAppIsFetchedAndRefusedWithTheAppInFront() throws Exception {
		StubServer server = new StubServer();
		// The port returned by start is written into server_url, so Thread_update's requests reach
		// the stub. commit() writes synchronously, so the value is stored before the thread reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + server.start(0) + "/api").commit();
		// A single running task whose top activity is SipHome puts the app in front. The final
		// assertion shows that even then no activity is started.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, SipHome.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(front));
		// the app's own package, built here without the app's signature
		byte[] archive = Files.readAllBytes(Paths.get("target/resources.ap_"));
		// Three known bytes at the download path: a length of 3 afterwards means the file was left
		// alone.
		File apk = new File(Common.getDownfilePath(app), Activity_newVersionsInstallDialog.APK_NAME);
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		try {
			// not newer than the app's version (1): nothing is fetched
			server.publishApp(1, archive);
			// run() is called rather than start(), so the check finishes on the test thread before
			// the assertions run.
			new Thread_update("1001", app).run();
			assertEquals(3, apk.length());
			// The default of -1 tells a missing key apart from the stored 0.
			assertEquals(0, prefs.getPreferenceIntegerValueHaveDefault("newversionstate", -1));

			// newer: the old file makes way for the download, which the check refuses and removes
			server.publishApp(2, archive);
			new Thread_update("1001", app).run();
			// The sentinel file is gone, so the published version 2 led the check to replace the
			// file and then delete what it fetched.
			assertFalse(apk.exists());
			assertEquals(0, prefs.getPreferenceIntegerValueHaveDefault("newversionstate", -1));
			// No activity is started, so no install dialog is offered for the refused package.
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// The stub is stopped in finally, so its port is released even when an assertion
			// fails.
			server.stop();
		}
	}

	/**
	 * Reads the description from the dialog's edit field.
	 */
	private static String description(Activity_newVersionsInstallDialog dialog) {
		return ((EditText) dialog.findViewById(R.id.layout_dialog_shareEdit)).getText().toString();
	}

	@Test
	public void theDialogShowsTheStoredDescriptionAndOffersInstallOrCancel() {
		Activity_newVersionsInstallDialog dialog = Robolectric.buildActivity(Activity_newVersionsInstallDialog.class)
				.setup().get();
		// With nothing stored under the description key, the default string resource is shown.
		assertEquals(app.getString(R.string.newversion_descript_default), description(dialog));
		dialog.findViewById(R.id.shareweibo_btnCancle).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel finishes the dialog without starting anything.
		assertNull(shadowOf(dialog).getNextStartedActivity());

		// A new dialog is built because this value is set after the first one was created.
		prefs.setPreferenceStringValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DESCRIPT, "修复了通话问题");
		dialog = Robolectric.buildActivity(Activity_newVersionsInstallDialog.class).setup().get();
		assertEquals("修复了通话问题", description(dialog));
		dialog.findViewById(R.id.shareweibo_btnSubmit).performClick();
		Intent install = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// ACTION_VIEW with the package-archive MIME type is Android's standard way to hand an APK
		// file to the installer. Here it points at doubi.apk in the download directory.
		assertEquals(Uri.fromFile(new File(Common.getDownfilePath(app), "doubi.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(dialog.isFinishing());
	}
}

/*
 * Drives the settings hub. After the SignedIn rule's login rows, the hub shows the bound phone and
 * reloads the name on each resume. The bonus tip appears and hides. Its rows open their screens,
 * and the unbind dialog signs the user out. The steps share server and provider state, so they run
 * in order in one method.
 */
package com.belvarex.ui.mysettings;

import static com.belvarex.ui.mysettings.MyPurseActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.persettings.Per_settings;
import com.belvarex.ui.syssettings.Sys_settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings hub: the user on every resume, the bonus tip, its screens and the unbind. */
@RunWith(RobolectricTestRunner.class)
public class MySettingsActivityTest {
	@Rule
	public final SignedIn user = new SignedIn();

	/**
	 * Clicks the row and returns the class name of the activity it started.
	 */
	private static String opens(MySettingsActivity hub, int row) {
		hub.findViewById(row).performClick();
		return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void hubShowsTheUserAndTheBonusTipOpensItsScreensAndUnbinds() throws Exception {
		ActivityController<MySettingsActivity> shown = Robolectric.buildActivity(MySettingsActivity.class).setup();
		MySettingsActivity hub = shown.get();
		SignedIn.settle();
		assertEquals("绑定号码：13800000001", text(hub, R.id.tv_phone));
		// A fresh hub shows the tip once the bonus answer is in.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.iv_tip).getVisibility());
		ContentValues name = new ContentValues();
		name.put("display_name", "张小三");
		// Renames account row 1 in the provider. The name only appears after pause and resume, so
		// the hub reloads the user on resume.
		user.app.getContentResolver().update(SipProfile.ACCOUNT_ID_URI_BASE.buildUpon().appendPath("1").build(),
				name, null, null);
		shown.pause().resume();
		assertEquals("张小三", text(hub, R.id.tv_name));

		assertEquals(MyPurseActivity.class.getName(), opens(hub, R.id.rl_my_purse));
		// Opening the wallet hides the tip.
		assertEquals(View.GONE, hub.findViewById(R.id.iv_tip).getVisibility());
		MyPurseActivity purse = MyPurseActivityTest.opened();
		hub = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
		SignedIn.settle();
		// The tip is forced visible. compareBonus, run after the wallet was opened, hides it
		// again.
		hub.findViewById(R.id.iv_tip).setVisibility(View.VISIBLE);
		hub.compareBonus();
		SignedIn.settle();
		assertEquals(View.GONE, hub.findViewById(R.id.iv_tip).getVisibility());

		assertEquals(Per_settings.class.getName(), opens(hub, R.id.rl_per_settings));
		assertEquals(Sys_settings.class.getName(), opens(hub, R.id.ib_sys));
		hub.findViewById(R.id.rl_relieve).performClick();
		((AlertDialog) hub.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wallet opened earlier must finish along with the hub.
		SignedIn.assertSignedOut(hub, purse);
	}
}

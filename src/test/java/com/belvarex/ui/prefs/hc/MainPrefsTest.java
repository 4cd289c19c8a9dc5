/*
 * Covers which fragments MainPrefs shows. On an xlarge landscape screen the header list and the
 * first header's fragment appear together, and onGetInitialHeader passes over headers that hold
 * only an intent. A fragment named in EXTRA_SHOW_FRAGMENT loads when it is one of the app's own;
 * any other class makes setup throw an IllegalArgumentException that names it.
 */
package com.belvarex.ui.prefs.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;

import com.belvarex.ui.prefs.CodecsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPrefsTest {

	/**
	 * A valid PreferenceFragment that is not one of the app's own, used to trigger the name check.
	 */
	public static class Outsider extends PreferenceFragment {
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheHeadersShowWithTheFirstHeadersFragmentOpen() {
		MainPrefs prefs = Robolectric.buildActivity(MainPrefs.class).setup().get();
		// Two headers in the list on a large screen.
		assertEquals(2, prefs.getListAdapter().getCount());
		List<Fragment> shown = prefs.getFragmentManager().getFragments();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof PrefsLoaderFragment);

		// headers that only hold an intent are passed over
		List<Header> headers = new ArrayList<Header>();
		prefs.onBuildHeaders(headers);
		Header link = new Header();
		link.intent = new Intent();
		// An intent-only header put first must not become the initial one.
		headers.add(0, link);
		assertEquals(PrefsLoaderFragment.class.getName(), prefs.onGetInitialHeader().fragment);
	}

	@Test
	public void onlyTheAppsOwnFragmentsLoad() {
		Intent codecs = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, CodecsFragment.class.getName());
		MainPrefs prefs = Robolectric.buildActivity(MainPrefs.class, codecs).setup().get();
		assertTrue(prefs.getFragmentManager().getFragments().get(0) instanceof CodecsFragment);
		try {
			Robolectric.buildActivity(MainPrefs.class,
					new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Outsider.class.getName())).setup();
			// Reached only if setup did not throw.
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains(Outsider.class.getName()));
		}
	}
}

/*
 * Both tests build Activity_Guide and read the next started activity from its shadow. The
 * has_guide_show preference decides which path runs, and the web guide path sets that preference.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belvarex.R;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: the launcher is the guide; a first run shows the web guide, whose button leads to
 * login; a returning user reaches login after the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_GuideTest {
	private static final String LOGIN = "com.belvarex.ui.Activity_firstLogin";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstRunShowsTheWebGuideWhoseButtonLeadsToLogin() throws Exception {
		// Resolving the launcher intent checks that the manifest makes the guide the launcher
		// activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		assertEquals(Activity_Guide.class.getName(),
				app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		Activity_Guide guide = Robolectric.buildActivity(Activity_Guide.class, main).setup().get();
		ShadowWebView web = shadowOf((WebView) guide.findViewById(R.id.guide_web));
		assertEquals("file:///android_asset/guide/index.html", web.getLastLoadedUrl());
		// The asset page's button calls webfunction.into(), the object registered on the WebView,
		// so calling into() directly does what a click on it does.
		InputStream in = app.getAssets().open("guide/index.html");
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page.contains("onclick=\"webfunction.into()\""));

		((WebFunction_guid) web.getJavascriptInterface("webfunction")).into();
		// Lets anything that into() queued on the main thread run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOGIN, shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
		assertTrue(new PreferencesProviderWrapper(app).getPreferenceBooleanValue("has_guide_show", false));
	}

	@Test
	public void returningUserReachesLoginAfterTheSplash() {
		new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_guide_show", true);
		Activity_Guide guide = Robolectric.buildActivity(Activity_Guide.class).setup().get();
		// A returning user gets no web page loaded.
		assertNull(shadowOf((WebView) guide.findViewById(R.id.guide_web)).getLastLoadedUrl());
		// Nothing has started at 2000 ms, but login has started by 2400 ms, so the splash delay
		// lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(guide).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(LOGIN, shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}

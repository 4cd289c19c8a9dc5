/*
 * Runs as a test: starts the stub server, points the app's server URL setting at it, then builds
 * whichever activity the manifest resolves as launcher. It walks the window's view tree to print
 * texts and asset page contents, then renders the decor view to a PNG. The server is stopped in
 * finally, whatever fails.
 */
package com.belvarex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.GenerateApiUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stub server on 127.0.0.1, then the manifest's launcher under
 * Robolectric; prints the texts of its first screen and saves it as target/start.png.
 *
 * mvn -q -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Prefix of URLs that load from the APK's assets; stripping it gives the asset path.
	 */
	private static final String ASSETS = "file:///android_asset/";

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer();
		// The URL below must use the port this returns.
		int port = server.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			String url = "http://127.0.0.1:" + port + "/api";
			// Written before the activity is built so the value is already there when the launcher
			// starts; commit writes it synchronously.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(GenerateApiUrl.SERVER_URL_KEY, url).commit();
			System.out.println("stub server: " + url);
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			// Resolving by intent follows the manifest, so a different launcher activity needs no
			// change here.
			ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
			System.out.println("launcher: " + launcher.name);
			Activity activity = Robolectric.buildActivity(
					Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
			View decor = activity.getWindow().getDecorView();
			printTexts(activity, decor);
			// The size comes from that layout; a zero width or height would make createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
					Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File shot = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(shot);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + shot.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** The visible texts; a web view's page, which Robolectric does not render, as its text. */
	private static void printTexts(Activity activity, View view) throws Exception {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			String url = ((WebView) view).getUrl();
			System.out.println("page: " + url);
			if (url.startsWith(ASSETS)) {
				InputStream in = activity.getAssets().open(url.substring(ASSETS.length()));
				// The \A delimiter makes next() return the whole stream as one token.
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				// Removes the head section and every tag, then collapses whitespace, leaving the
				// page text on one line.
				System.out.println("page text: " + html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ")
						.replaceAll("\\s+", " ").trim());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

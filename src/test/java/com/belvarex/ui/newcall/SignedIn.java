/*
 * Prepares the call tests' server side: the constructor starts a server, stores its URL in the
 * default preferences, registers the phone and inserts account row 1. Callers must stop server
 * themselves. register adds more users, and settle waits on a caller's condition.
 */
package com.belvarex.ui.newcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.GenerateApiUrl;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The stub server, the app pointed at it, and the user registered there and signed in. */
public class SignedIn {
	public final StubServer server = new StubServer();
	public final String extensionId;
	private final GenerateApiUrl api;

	public SignedIn(Context context, String phone) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(GenerateApiUrl.SERVER_URL_KEY, "http://127.0.0.1:" + server.start(0) + "/api").commit();
		api = new GenerateApiUrl(context);
		extensionId = register(phone);
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", extensionId);
		account.put("extensionCode", phone);
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
	}

	public String register(String phone) throws Exception {
		// The code request must reach the server before codeFor can answer it. Its body is not
		// read.
		new URL(api.getExtensionValidateCode(phone, "", "")).openStream().close();
		String url = api.extensionValidate(phone, server.codeFor(phone), "male");
		return new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next())
				.getJSONObject("extension").getString("extensionId");
	}

	/** Runs the main looper until done holds, for at most ten seconds of answers from other threads. */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each round, so one that already holds costs no wait.
		// After 2000 rounds of 5 ms it returns without failing.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

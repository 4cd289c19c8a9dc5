package com.belvarex.ui.mysettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.utils.contacts.SipContacts;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A user registered at a fresh stub server, with the account and own contacts row of a login. */
public class SignedIn {
	public final Context app = RuntimeEnvironment.getApplication();
	public final StubServer server = new StubServer();
	public final GenerateApiUrl api;
	public final String extId;

	public SignedIn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GenerateApiUrl.SERVER_URL_KEY,
				"http://127.0.0.1:" + server.start(0) + "/api").commit();
		api = new GenerateApiUrl(app);
		String phone = "13800000001";
		read(api.getExtensionValidateCode(phone, "", ""));
		extId = read(api.extensionValidate(phone, server.codeFor(phone), "male"))
				.getJSONObject("extension").getString("extensionId");
		ContentValues v = new ContentValues();
		v.put("id", 1);
		v.put("extensionId", extId);
		v.put("extensionCode", phone);
		v.put("display_name", "张三");
		v.put("email", "z@a.cn");
		v.put("headImage", "login_head");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, v);
		v = new ContentValues();
		v.put(SipContacts.REAL_NAME, "张三");
		v.put(SipContacts.EXTENSION_CODE, phone);
		v.put(SipContacts.EXTENSION_ID, extId);
		v.put(SipContacts.EMAIL, "z@a.cn");
		v.put(SipContacts.HEAD_IMAGE, "login_head");
		v.put(SipContacts.ISUSER, 1);
		app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v);
	}

	public static JSONObject read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** Runs the main looper until done says so (Volley answers there). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Tests the Weibo share screen from sign-in to post. Opening the screen signs in unless
 * AccessTokenKeeper already holds a token, and submit posts the edit box's text with the head
 * image of the contact named by the value extra. The posted status is read back from the last log
 * line under tag TAG, parsed as JSON, and its text and original_pic fields checked. A token the
 * server refuses must show the server's error and keep the screen open.
 */
package com.belvarex.ui.shares.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;

import com.belvarex.R;
import com.belvarex.utils.contacts.SipContacts;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity_shareweiboTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Activity_shareweibo open(Intent intent) {
		// The sign-in toast is already there once setup returns.
		return Robolectric.buildActivity(Activity_shareweibo.class, intent).setup().get();
	}

	private void send(Activity_shareweibo a, String text) {
		((EditText) a.findViewById(R.id.layout_dialog_shareEdit)).setText(text);
		// The submit button reads the edit box at the time of the click.
		a.findViewById(R.id.shareweibo_btnSubmit).performClick();
	}

	@Test
	public void signsInThenPostsTheEditedTextWithTheHeadImageUrl() throws Exception {
		ContentValues friend = new ContentValues();
		friend.put("headImage", "http://127.0.0.1/head.png");
		// The new contact's row id, passed below as the value extra.
		String id = app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, friend).getLastPathSegment();
		Activity_shareweibo a = open(new Intent(app, Activity_shareweibo.class).putExtra("value", Integer.parseInt(id)));
		assertEquals(app.getString(R.string.weibosdk_demo_toast_auth_success), ShadowToast.getTextOfLatestToast());
		// Sign-in has stored a valid token.
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());

		send(a, "");
		// Empty text sends nothing: the screen stays open and the latest toast is still the
		// sign-in one.
		assertFalse(a.isFinishing());
		assertEquals(app.getString(R.string.weibosdk_demo_toast_auth_success), ShadowToast.getTextOfLatestToast());

		send(a, "一起来打电话");
		assertEquals("发送一条微博成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
		// The last log line under TAG is the JSON status of the post.
		JSONObject status = new JSONObject(logs.get(logs.size() - 1).msg);
		assertEquals("一起来打电话", status.getString("text"));
		assertEquals("http://127.0.0.1/head.png", status.getString("original_pic"));
	}

	@Test
	public void aHeadImageFileHttpsAddressOrNoneGoesWithThePost() throws Exception {
		File file = new File(app.getCacheDir(), "h.png");
		FileOutputStream out = new FileOutputStream(file);
		// A real PNG so the file head can be read.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A local file, an https address and no head at all: each post must still carry
		// original_pic.
		for (String head : new String[] { file.getPath(), "https://127.0.0.1/head.png", null }) {
			ContentValues friend = new ContentValues();
			friend.put("headImage", head);
			String id = app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, friend).getLastPathSegment();
			send(open(new Intent(app, Activity_shareweibo.class).putExtra("value", Integer.parseInt(id))), "一起来打电话");
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
			assertTrue(new JSONObject(logs.get(logs.size() - 1).msg).has("original_pic"));
		}
	}

	@Test
	public void aStoredTokenSkipsSignInAndARefusedPostIsShown() {
		Bundle values = new Bundle();
		values.putString("access_token", "revoked");
		values.putString("expires_in", "3600");
		// A stored token the server rejects; the screen must use it without a new sign-in.
		AccessTokenKeeper.writeAccessToken(app, Oauth2AccessToken.parseAccessToken(values));
		// no head image found: the app's icon goes as a bitmap
		Activity_shareweibo a = open(new Intent(app, Activity_shareweibo.class));
		// Still the stored token, so no sign-in replaced it.
		assertEquals("revoked", AccessTokenKeeper.readAccessToken(app).getToken());
		send(a, "一起来打电话");
		// The server's error and code are shown, and the screen stays open.
		assertEquals("invalid_access_token (21332)", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}

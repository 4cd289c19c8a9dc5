/*
 * Exercises the share screen for a signed-in account with one friend in the contacts provider.
 * WeChat is installed as a fake package whose metadata carries an SDK level, and each click is
 * judged by the next started activity: its extras, or null when nothing went out. The value extra
 * picks the contact whose head is shared; without it the user's own row is used. QQ is never
 * installed, so a QQ share that is tried ends in its error toast, which is how the tests see it
 * was tried.
 */
package com.belvarex.ui.shares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.shares.weibo.Activity_shareweibo;
import com.belvarex.utils.contacts.SipContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Activity_sharesTest {
	private static final String HEAD_URL = "http://127.0.0.1/head.png";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Row id of the friend inserted in setUp, passed as the value extra.
	 */
	private int friendId;

	@Before
	public void signedInWithAFriend() {
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", "1001");
		// Account row with extension 1001; the second test gives that extension an own contacts
		// row.
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		ContentValues friend = new ContentValues();
		friend.put("extensionId", 1002);
		friend.put("headImage", HEAD_URL);
		// The inserted URI ends in the new row id.
		friendId = Integer.parseInt(app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, friend)
				.getLastPathSegment());
	}

	private void installWeChat(int level) {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.applicationInfo = new ApplicationInfo();
		wx.applicationInfo.packageName = wx.packageName;
		wx.applicationInfo.metaData = new Bundle();
		// The level decides whether timeline sharing is allowed; the two tests use levels one
		// apart, on either side of the limit.
		wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", level);
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	private Activity_shares open(Integer value) {
		Intent intent = new Intent(app, Activity_shares.class);
		// No extra at all when value is null, so the screen turns to the user's own row.
		if (value != null) intent.putExtra("value", value);
		return Robolectric.buildActivity(Activity_shares.class, intent).setup().get();
	}

	private Intent click(Activity_shares a, int id) {
		a.findViewById(id).performClick();
		// Null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void sharesAFriendsHeadOrOwnThumbnailToWeChatAndTimelineAndPassesWeiboTheExtras() {
		installWeChat(0x21020001);
		Activity_shares a = open(friendId);
		Intent chat = click(a, R.id.activity_sharesWeixin_t);
		// Scene 0 for a chat; the timeline share below uses scene 1.
		assertEquals(0, chat.getIntExtra("scene", -1));
		assertEquals("逗比电话", chat.getStringExtra("title"));
		assertEquals(HEAD_URL, chat.getStringExtra("imageUrl"));
		// The description is one of five strings, so only membership is checked.
		assertTrue(Arrays.asList(app.getString(R.string.share_1), app.getString(R.string.share_2),
				app.getString(R.string.share_3), app.getString(R.string.share_4), app.getString(R.string.share_5))
				.contains(chat.getStringExtra("description")));
		assertEquals(1, click(a, R.id.activity_sharesFriends_t).getIntExtra("scene", -1));

		Intent weibo = click(a, R.id.activity_sharesWeibo_t);
		assertEquals(Activity_shareweibo.class.getName(), weibo.getComponent().getClassName());
		// The Weibo screen gets the same value extra.
		assertEquals(friendId, weibo.getIntExtra("value", -1));

		// one's own head is a drawable, sent as a thumbnail with the page
		ContentValues self = new ContentValues();
		self.put("extensionId", 1001);
		self.put("headImage", "head_3");
		// Own row for extension 1001 with a drawable name as head.
		app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, self);
		chat = click(open(null), R.id.activity_sharesWeixin_t);
		assertEquals("http://www.sharedemo.example", chat.getStringExtra("webpageUrl"));
		// The drawable goes as thumbnail bytes next to the page URL.
		assertTrue(chat.getByteArrayExtra("thumbData").length > 0);
	}

	@Test
	public void timelineNeedsItsLevelAndWithoutAHeadNothingGoesOut() {
		installWeChat(0x21020000);
		Activity_shares a = open(friendId);
		// Below the needed level the timeline share starts nothing and a toast says so.
		assertNull(click(a, R.id.activity_sharesFriends_t));
		assertEquals("您的朋友圈还不支这个功能", ShadowToast.getTextOfLatestToast());
		// QQ is not installed: the share is tried and its error shown
		click(a, R.id.activity_sharesQQ_t);
		assertEquals("onError: QQ不可用", ShadowToast.getTextOfLatestToast());
		// a head picture of one's own (a file) or at an https address goes too
		for (String head : new String[] { "/data/h.jpg", "https://127.0.0.1/h.png" }) {
			ContentValues friend = new ContentValues();
			friend.put("headImage", head);
			ShadowToast.reset();
			// Each new friend row is opened by its own id.
			click(open(Integer.parseInt(app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, friend)
					.getLastPathSegment())), R.id.activity_sharesQQ_t);
			assertEquals("onError: QQ不可用", ShadowToast.getTextOfLatestToast());
		}

		// no row of one's own: no head image
		Activity_shares own = open(null);
		ShadowToast.reset();
		// With no own row neither WeChat nor QQ sends anything, and no toast is shown.
		assertNull(click(own, R.id.activity_sharesWeixin_t));
		click(own, R.id.activity_sharesQQ_t);
		assertNull(ShadowToast.getLatestToast());
	}
}

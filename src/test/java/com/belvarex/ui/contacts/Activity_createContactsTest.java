package com.belvarex.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.SignedIn;
import com.belvarex.ui.SipHome;
import com.belvarex.utils.Common;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_createContactsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SignedIn user;
	private Activity_createContacts screen;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
		// the first sync is done: an upload exports the app's tables
		new PreferencesProviderWrapper(app).setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, 3);
		FakeContactsProvider.add("李四", null, "13800000002");
	}

	@After
	public void tearDown() {
		user.server.stop();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void typePhone(int row, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView phones = (ListView) screen.findViewById(R.id.create_contacts_phoneList);
		((EditText) phones.getChildAt(row).findViewById(R.id.contacts_phone_edit)).setText(text);
	}

	private void deletePhone(int row) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView phones = (ListView) screen.findViewById(R.id.create_contacts_phoneList);
		phones.getChildAt(row).findViewById(R.id.contacts_phone_delete).performClick();
	}

	/** Save; returns the toast once the screen has its answer. */
	private String save() throws Exception {
		final TextView save = (TextView) screen.findViewById(R.id.layout_titlebar_rightBtn);
		ShadowToast.reset();
		save.performClick();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertTrue(save.isClickable());
		return ShadowToast.getTextOfLatestToast();
	}

	private String column(Uri uri, String column, String selection) {
		Cursor c = app.getContentResolver().query(uri, null, selection, null, column);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void createChecksWritesBothStoresPostsAndRetriesAsAnEdit() throws Exception {
		user.register("13700000001");
		ContentValues account = new ContentValues();
		account.put("extensionId", "9999");
		app.getContentResolver().update(SipProfile.ACCOUNT_URI, account, "id=1", null);
		screen = Robolectric.buildActivity(Activity_createContacts.class).setup().get();
		assertEquals("新建联系人", ((TextView) screen.findViewById(R.id.layout_titlebar_title)).getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("网络不可用", save());
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals("请输入姓名", save());
		type(R.id.create_contacts_name, "赵六");
		type(R.id.create_contacts_mail, "zl@example");
		assertEquals("邮箱格式不正确", save());
		type(R.id.create_contacts_mail, "zl@example.com");
		typePhone(0, "13700000001");
		screen.findViewById(R.id.create_contacts_phoneAdd).performClick();
		typePhone(1, "010-5555");

		// the server refuses: the screen stays, and the next save updates what this one wrote
		assertEquals("保存失败", save());
		assertFalse(screen.isFinishing());
		account.put("extensionId", user.me);
		app.getContentResolver().update(SipProfile.ACCOUNT_URI, account, "id=1", null);
		type(R.id.create_contacts_name, "赵小六");
		assertEquals("保存成功", save());
		assertTrue(screen.isFinishing());

		String contactsId = column(SipContacts.CONTACTS_URI_BASE, "contacts_id", null);
		assertEquals("赵小六", column(SipContacts.CONTACTS_URI_BASE, "realName", null));
		assertEquals("zhaoxiaoliu", column(SipContacts.CONTACTS_URI_BASE, "firstword", null));
		assertEquals("zl@example.com", column(SipContacts.CONTACTS_URI_BASE, "email", null));
		assertEquals("李四,赵小六", column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null));
		assertEquals("zl@example.com", column(Email.CONTENT_URI, Email.ADDRESS, "contact_id=" + contactsId));
		String phoneIds = column(Phone.CONTENT_URI, Phone._ID, "contact_id=" + contactsId);
		assertEquals(phoneIds, column(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id", "contacts_id=" + contactsId));
		assertEquals("010-5555,13700000001", column(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number", null));
		// the server got the new numbers and knows the registered one
		JSONArray free = SignedIn.read(new GenerateApiUrl(app).getFreeContactsUrl(user.me)).getJSONArray("extensions");
		assertEquals(1, free.length());
		assertEquals("13700000001", free.getJSONObject(0).getString("phoneNumber"));
	}

	@Test
	public void editUpdatesAddsAndRemovesAndReturnsToTheDetail() throws Exception {
		FakeContactsProvider.add("赵六", "zl@example.com", "13700000001", "010-5555");
		Common.copyLocalContactsToBoubi2(app, null);
		String id = column(SipContacts.CONTACTS_URI_BASE, "_id", "realName='赵六'");
		String contactsId = column(SipContacts.CONTACTS_URI_BASE, "contacts_id", "_id=" + id);
		Intent edit = new Intent().putExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 2)
				.putExtra("value", Integer.parseInt(id));

		screen = Robolectric.buildActivity(Activity_createContacts.class, edit).setup().get();
		deletePhone(1);
		deletePhone(0);
		assertEquals("请至少填写一个号码", save());

		screen = Robolectric.buildActivity(Activity_createContacts.class, edit).setup().get();
		assertEquals("编辑联系人", ((TextView) screen.findViewById(R.id.layout_titlebar_title)).getText().toString());
		assertEquals("赵六", ((TextView) screen.findViewById(R.id.create_contacts_name)).getText().toString());
		type(R.id.create_contacts_name, "赵七");
		type(R.id.create_contacts_mail, "");
		typePhone(0, "13700000002");
		deletePhone(1);
		screen.findViewById(R.id.create_contacts_phoneAdd).performClick();
		typePhone(1, "020-6666");
		assertEquals("保存成功", save());
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity_contactsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), detail.getIntExtra("value", 0));
		assertTrue(screen.isFinishing());

		assertEquals("赵七", column(SipContacts.CONTACTS_URI_BASE, "realName", "_id=" + id));
		assertEquals("13700000002", column(SipContacts.CONTACTS_URI_BASE, "phoneNumber", "_id=" + id));
		assertEquals("", column(SipContacts.CONTACTS_URI_BASE, "email", "_id=" + id));
		assertEquals("李四,赵七", column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null));
		assertEquals("", column(Email.CONTENT_URI, Email.ADDRESS, null));
		assertEquals("020-6666,13700000002", column(Phone.CONTENT_URI, Phone.NUMBER, "contact_id=" + contactsId));
		String phoneIds = column(Phone.CONTENT_URI, Phone._ID, "contact_id=" + contactsId);
		assertEquals(phoneIds, column(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id", "contacts_id=" + contactsId));
	}
}

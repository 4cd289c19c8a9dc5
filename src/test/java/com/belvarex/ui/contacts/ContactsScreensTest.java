/*
 * Drives the contacts list, detail and create/edit screens as a SignedIn user, whose stub server
 * is stopped after each test. open keeps screen and root on the activity last built, and openList
 * moves root to the contacts fragment's view. text, type, click, row and phone all look up views
 * under root, so a screen must be opened before they are used. System contacts are seeded with
 * FakeContactsProvider, app rows are inserted straight into SipContacts and Contacts_phone, and
 * results are checked by reading the tables back with SignedIn.column as comma-joined strings.
 */
package com.belvarex.ui.contacts;

import static com.belvarex.ui.SignedIn.column;
import static com.belvarex.ui.SignedIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.SignedIn;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.Common;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The contacts list, detail and create/edit screens, as a signed-in user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A new SignedIn is built for each test and its server is stopped in tearDown.
	 */
	private SignedIn user;
	private Activity screen;
	private View root;
	/**
	 * Only set by openList; the list helpers rows and row depend on it.
	 */
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
	}

	@After
	public void tearDown() {
		user.server.stop();
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Idles, sleeps 100 ms, then idles again. The sleep gives background work started by the text
	 * change time to post its result, which the second idle then runs.
	 */
	private void type(int id, String text) throws Exception {
		((TextView) root.findViewById(id)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view; returns the screen it opens. */
	private Intent click(View view) {
		view.performClick();
		// Returns null when the click starts nothing, which the star-or-hash case relies on.
		return shadowOf(screen).getNextStartedActivity();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume; the activity and its decor
		// view become the helpers' targets.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		screen = activity;
		root = activity.getWindow().getDecorView();
		return activity;
	}

	// ---- the contacts list (SipHome's contacts tab, synced from the system contacts) ----

	private Fragment_contacts openList(String count) throws Exception {
		SipHome home = open(SipHome.class, null);
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		// Index 1 assumes the contacts fragment is second in the manager's list once its tab is
		// shown.
		Fragment_contacts contacts = (Fragment_contacts) home.getSupportFragmentManager().getFragments().get(1);
		root = contacts.getView();
		grid = (GridView) root.findViewById(android.R.id.list);
		// Waits until the count label reads the given text, for example 共10位联系人 for ten contacts.
		waitUntil(() -> text(R.id.contactsCount).equals(count));
		return contacts;
	}

	/** Name of each row, after its separator in brackets where one shows. */
	private String rows() {
		String rows = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Asks the adapter for a fresh view at every position instead of reading the grid's
			// children, so rows that are off-screen are included too. Output looks like "[A]艾泽
			// 安安".
			View row = grid.getAdapter().getView(i, null, grid);
			TextView separator = (TextView) row.findViewById(R.id.fragment_contactsItem_separator);
			rows += (separator.getVisibility() == View.VISIBLE ? "[" + separator.getText() + "]" : "")
					+ ((TextView) row.findViewById(R.id.fragment_contactsItem_name)).getText() + " ";
		}
		return rows.trim();
	}

	private View row(int position, int id) {
		grid.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// setSelection brings the position into view; the child index is the position minus the
		// first visible position.
		return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(id);
	}

	private List<View> overlays() {
		// The views added to the window manager, where the letter overlay is added and removed.
		return ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
	}

	@Test
	public void listGroupsSearchesJumpsPopsUpAndDeletes() throws Exception {
		for (String name : new String[] { "丁一", "安安", "陈晨", "艾泽", "敖翔", "Bob", "d'Arcy", "安琪" }) {
			FakeContactsProvider.add(name, null, "13900000001");
		}
		// The eight contacts above, 丁二 and the user's own row 我 make the ten that openList waits
		// for.
		long ding = FakeContactsProvider.add("丁二", null, "13900000777");
		Fragment_contacts contacts = openList("共10位联系人");
		final String all = "[A]艾泽 安安 安琪 敖翔 Bob 陈晨 [D]d'Arcy 丁二 丁一 [W]我";
		assertEquals(all, rows());
		type(R.id.contactsSearchEditView, "安");
		SignedIn.waitUntil(() -> rows().equals("[A]安安 安琪"));
		// a letter the search left out is not jumped to
		int views = overlays().size();
		contacts.onTouchingLetterChanged("D");
		assertEquals(views, overlays().size());
		type(R.id.contactsSearchEditView, "k");
		SignedIn.waitUntil(() -> rows().isEmpty());
		// The apostrophe in the search text still matches d'Arcy.
		type(R.id.contactsSearchEditView, "d'a");
		SignedIn.waitUntil(() -> rows().equals("[D]d'Arcy"));
		type(R.id.contactsSearchEditView, "");
		SignedIn.waitUntil(() -> rows().equals(all));

		// the letter bar jumps to the letter's first row; its overlay lists the group's first characters
		contacts.onTouchingLetterChanged("A");
		// A is the first group, so the jump selects position 0.
		assertEquals(0, grid.getSelectedItemPosition());
		View overlay = overlays().get(overlays().size() - 1);
		ListView firstWords = (ListView) overlay.findViewById(R.id.firstwordListView);
		assertEquals(6, firstWords.getAdapter().getCount());
		contacts.onTouchingLetterChanged("D");
		// D's group starts at position 6 (d'Arcy). The same overlay is updated to show D rather
		// than a new one being added.
		assertEquals(6, grid.getSelectedItemPosition());
		assertEquals("D", ((TextView) overlay.findViewById(R.id.firstwordTV)).getText().toString());
		// Entry 1 of the overlay's list selects the group's start plus 1: 6 + 1 = 7, which is 丁二.
		firstWords.performItemClick(null, 1, 1);
		assertEquals(7, grid.getSelectedItemPosition());
		int shown = overlays().size();
		contacts.onTouchingLetterUp();
		// Two seconds of looper time after lifting off the letter bar is enough for the overlay to
		// be removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown - 1, overlays().size());

		// the popup around a head: call, share, detail
		Class<?>[] opened = { Activity_outcall.class, Activity_shares.class, Activity_contactsDetail.class };
		for (int i = 0; i < 3; i++) {
			row(7, R.id.fragment_contactsItem_headimg).performClick();
			View button = ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().findViewById(R.id.layout_zhezhaoAbsLay)).getChildAt(i + 1);
			assertEquals(opened[i].getName(), click(button).getComponent().getClassName());
		}

		// long press: edit mode, where a contact but not the user can be deleted from all three stores
		row(7, R.id.fragment_contactsItem_headimg).performLongClick();
		// The title changes to the edit-contacts title.
		assertEquals("编辑联系人", ((TextView) screen.findViewById(R.id.layout_titlebar_title)).getText().toString());
		// Row 9, the user's own row, shows no delete button; row 7, 丁二, is deleted.
		assertEquals(View.GONE, row(9, R.id.fragment_contactsItem_delete).getVisibility());
		row(7, R.id.fragment_contactsItem_delete).performClick();
		waitUntil(() -> text(R.id.contactsCount).equals("共9位联系人"));
		// ding is the id FakeContactsProvider.add returned. The app tables keep it as contacts_id,
		// and RawContacts keeps it as contact_id; all three must have no rows left for it.
		assertEquals("", column(SipContacts.CONTACTS_URI_BASE, "_id", "contacts_id=" + ding));
		assertEquals("", column(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id", "contacts_id=" + ding));
		assertEquals("", column(RawContacts.CONTENT_URI, "_id", "contact_id=" + ding));

		// leaving the list within two seconds of lifting off the letter bar takes the overlay away
		contacts.onTouchingLetterChanged("A");
		contacts.onTouchingLetterUp();
		((SipHome) screen).getSupportFragmentManager().beginTransaction().remove(contacts).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown - 1, overlays().size());
	}

	@Test
	public void emptyListOffersTheAddButton() throws Exception {
		// no system contacts to copy
		openList("共0位联系人");
		View add = root.findViewById(R.id.add_contacts);
		// The add button only shows once the empty list has loaded.
		waitUntil(() -> add.getVisibility() == View.VISIBLE);
		assertEquals(Activity_createContacts.class.getName(), click(add).getComponent().getClassName());
	}

	// ---- the detail ----

	/** A contact row as the sync writes it, with its numbers; returns its _id. */
	private int contact(String realName, String userName, String code, int free, String... phones) {
		ContentValues v = new ContentValues();
		v.put("realName", realName);
		v.put("userName", userName);
		v.put("extensionCode", code);
		v.put("free_mark", free);
		v.put("phoneNumber", phones[0]);
		// contacts_id is 7 + free: free 1 gives 8, checked as the call extra below, and free 0
		// gives 7. Every phone row shares that id, and phones[0] also becomes phoneNumber.
		v.put("contacts_id", 7 + free);
		v.put("email", "zs@example.com");
		v.put("headImage", "head_3");
		for (String phone : phones) {
			ContentValues p = new ContentValues();
			p.put("contacts_id", 7 + free);
			p.put("phone_number", phone);
			app.getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, p);
		}
		// The new row's _id is the last path segment of the URI the insert returns.
		return Integer.parseInt(app.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, v)
				.getLastPathSegment());
	}

	private Intent detail(int id) {
		// The detail screen takes the SipContacts _id as the int extra "value".
		return new Intent().putExtra("value", id);
	}

	private float size(ViewGroup strip, int i) {
		return ((TextView) strip.getChildAt(i)).getTextSize();
	}

	@Test
	public void detailShowsTheContactSwipesItsNumbersAndCallsSharesEdits() {
		// With three numbers, the middle one (index 1, 010-1234) starts out centred and larger.
		int id = contact("张三", "zs", "1001", 1, "13800000002", "010-1234", "13900000009");
		open(Activity_contactsDetail.class, detail(id));
		assertEquals("张三", text(R.id.contactsDetail_realName));
		assertEquals("zs@example.com", text(R.id.contactsDetail_mailEdi));
		assertEquals(R.drawable.head_3, shadowOf(((ImageView) root.findViewById(R.id.contactsDetail_head))
				.getDrawable()).getCreatedFromResId());

		// the middle number, larger, sits mid-screen; a swipe to the right brings the first one there
		ViewGroup strip = (ViewGroup) root.findViewById(R.id.contactsDetail_phoneContent);
		assertEquals("010-1234", ((TextView) strip.getChildAt(1)).getText().toString());
		assertTrue(size(strip, 1) > size(strip, 0));
		int[] at = new int[2];
		strip.getChildAt(1).getLocationOnScreen(at);
		int half = strip.getChildAt(1).getWidth() / 2;
		// The middle number counts as centred when its centre lies less than half its width from
		// the centre of the display.
		assertTrue(Math.abs(at[0] + half - app.getResources().getDisplayMetrics().widthPixels / 2) < half);
		// A drag from x 100 to 2000 at y 10 swipes right, bringing the first number to the middle.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 2000 },
				{ MotionEvent.ACTION_UP, 2000 } }) {
			root.findViewById(R.id.contactsDetail_phoneScrollContent)
					.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
		}
		assertTrue(size(strip, 0) > size(strip, 1));

		Intent call = click(root.findViewById(R.id.contactsDetail_call));
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("13800000002", call.getStringExtra("outcall_phone"));
		// The contacts_id extra is passed as a string: "8" is 7 + free 1.
		assertEquals("8", call.getStringExtra("contacts_id"));
		assertEquals(Activity_shares.class.getName(),
				click(root.findViewById(R.id.contactsDetail_share)).getComponent().getClassName());
		Intent edit = click(root.findViewById(R.id.contactsDetail_editIcon));
		assertEquals(Activity_createContacts.class.getName(), edit.getComponent().getClassName());
		// Edit mode is asked for with tag 2 and the same _id as "value".
		assertEquals(2, edit.getIntExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 0));
		assertEquals(id, edit.getIntExtra("value", 0));
	}

	@Test
	public void detailNameFallsBackAndOthersGoToTheSystemCallUnlessStarOrHash() {
		// An empty realName falls back to userName. With free 0 the call goes to the system dialer
		// as a tel: URI.
		open(Activity_contactsDetail.class, detail(contact("", "李四", "1002", 0, "13900000009")));
		assertEquals("李四", text(R.id.contactsDetail_realName));
		assertEquals("tel:13900000009", click(root.findViewById(R.id.contactsDetail_call)).getDataString());

		// With no names the extensionCode is shown. A number containing * or # starts nothing and
		// shows the invalid-number toast.
		open(Activity_contactsDetail.class, detail(contact(null, null, "1003", 0, "*21#")));
		assertEquals("1003", text(R.id.contactsDetail_realName));
		assertNull(click(root.findViewById(R.id.contactsDetail_call)));
		assertEquals("请输入正确的号码！", ShadowToast.getTextOfLatestToast());
	}

	// ---- create and edit ----

	private View phone(int row, int id) {
		// Idling first lays out rows added or removed by the last click, so getChildAt finds them.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) root.findViewById(R.id.create_contacts_phoneList)).getChildAt(row).findViewById(id);
	}

	/** Save; returns the toast once the screen has its answer. */
	private String save() throws Exception {
		View save = root.findViewById(R.id.layout_titlebar_rightBtn);
		// Reset, so the wait below only sees the toast from this save.
		ShadowToast.reset();
		save.performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The save button is clickable again once the answer has come.
		assertTrue(save.isClickable());
		return ShadowToast.getTextOfLatestToast();
	}

	/** The numbers of a system contact, whose Data ids contacts_phone keeps as its own. */
	private static String numbers(String contactsId) {
		// The ids of the system contact's Phone rows must equal the contacts_phone _ids for the
		// same contact; the system numbers are then returned.
		assertEquals(column(Phone.CONTENT_URI, Phone._ID, "contact_id=" + contactsId),
				column(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id", "contacts_id=" + contactsId));
		return column(Phone.CONTENT_URI, Phone.NUMBER, "contact_id=" + contactsId);
	}

	/** After the first sync, where an upload exports the app's tables. */
	private void synced() {
		new PreferencesProviderWrapper(app).setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, 3);
		// This system contact is why the display-name checks below read "李四,…".
		FakeContactsProvider.add("李四", null, "13800000002");
	}

	@Test
	public void createChecksWritesBothStoresPostsAndRetriesAsAnEdit() throws Exception {
		synced();
		user.register("13700000001");
		// The first save runs under account 9999 and is refused; switching the account to user.me
		// for the retry lets it succeed.
		user.account("9999");
		open(Activity_createContacts.class, null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the first check fails before any field is read. Checks run in
		// the order network, name, email format.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("网络不可用", save());
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals("请输入姓名", save());
		type(R.id.create_contacts_name, "赵六");
		type(R.id.create_contacts_mail, "zl@example");
		assertEquals("邮箱格式不正确", save());
		type(R.id.create_contacts_mail, "zl@example.com");
		((TextView) phone(0, R.id.contacts_phone_edit)).setText("13700000001");
		// Adds a second number row, which is then filled in.
		root.findViewById(R.id.create_contacts_phoneAdd).performClick();
		((TextView) phone(1, R.id.contacts_phone_edit)).setText("010-5555");

		// the server refuses: the screen stays, and the next save updates what this one wrote
		assertEquals("保存失败", save());
		assertFalse(screen.isFinishing());
		user.account(user.me);
		type(R.id.create_contacts_name, "赵小六");
		assertEquals("保存成功", save());
		assertTrue(screen.isFinishing());

		// A null selection returning one name shows that the retry updated the row the failed save
		// wrote, rather than adding a second one.
		assertEquals("赵小六", column(SipContacts.CONTACTS_URI_BASE, "realName", null));
		String contactsId = column(SipContacts.CONTACTS_URI_BASE, "contacts_id", null);
		// Only 赵小六 was added to the system contacts next to 李四.
		assertEquals("李四,赵小六", column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null));
		assertEquals("zl@example.com", column(Email.CONTENT_URI, Email.ADDRESS, "contact_id=" + contactsId));
		assertEquals("010-5555,13700000001", numbers(contactsId));
		// the server has the new numbers: the registered one comes back as free
		assertEquals("13700000001", SignedIn.read(new GenerateApiUrl(app).getFreeContactsUrl(user.me))
				.getJSONArray("extensions").getJSONObject(0).getString("phoneNumber"));
	}

	@Test
	public void editUpdatesAddsAndRemovesAndReturnsToTheDetail() throws Exception {
		synced();
		long raw = FakeContactsProvider.add("赵六", "zl@example.com", "13700000001", "010-5555");
		// the system aggregates it under a contact id of its own
		ContentValues aggregate = new ContentValues();
		// Moves the raw contact under contact id raw + 100, so the system contact id differs from
		// the raw _id before the copy into the app tables.
		aggregate.put(RawContacts.CONTACT_ID, raw + 100);
		app.getContentResolver().update(RawContacts.CONTENT_URI, aggregate, "_id=" + raw, null);
		Common.copyLocalContactsToBoubi2(app, null);
		String id = column(SipContacts.CONTACTS_URI_BASE, "_id", "realName='赵六'");
		// The app's contacts_id for this row, which numbers compares with the system contact_id.
		String contactsId = column(SipContacts.CONTACTS_URI_BASE, "contacts_id", "_id=" + id);
		Intent edit = detail(Integer.parseInt(id)).putExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 2);
		open(Activity_createContacts.class, edit);
		// Row 1 is deleted before row 0 so that the first deletion does not shift the row that is
		// deleted next.
		phone(1, R.id.contacts_phone_delete).performClick();
		phone(0, R.id.contacts_phone_delete).performClick();
		// Saving with no numbers is refused with the at-least-one-number toast.
		assertEquals("请至少填写一个号码", save());

		// The refused edit saved nothing, so a new screen on the same intent still shows 赵六.
		open(Activity_createContacts.class, edit);
		assertEquals("赵六", text(R.id.create_contacts_name));
		type(R.id.create_contacts_name, "赵七");
		// Clearing the email removes the system Email row, as the empty result below shows.
		type(R.id.create_contacts_mail, "");
		((TextView) phone(0, R.id.contacts_phone_edit)).setText("13700000002");
		// Row 1 (010-5555) is removed, and the added row that takes index 1 gets 020-6666.
		phone(1, R.id.contacts_phone_delete).performClick();
		root.findViewById(R.id.create_contacts_phoneAdd).performClick();
		((TextView) phone(1, R.id.contacts_phone_edit)).setText("020-6666");
		assertEquals("保存成功", save());
		// A successful edit returns to the detail screen for the same _id.
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity_contactsDetail.class.getName(), back.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), back.getIntExtra("value", 0));

		assertEquals("赵七", column(SipContacts.CONTACTS_URI_BASE, "realName", "_id=" + id));
		// phoneNumber holds the first number in the list, the one edited in row 0.
		assertEquals("13700000002", column(SipContacts.CONTACTS_URI_BASE, "phoneNumber", "_id=" + id));
		assertEquals("李四,赵七", column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null));
		assertEquals("", column(Email.CONTENT_URI, Email.ADDRESS, null));
		assertEquals("020-6666,13700000002", numbers(contactsId));
	}
}

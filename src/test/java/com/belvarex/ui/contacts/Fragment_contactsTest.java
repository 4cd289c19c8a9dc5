package com.belvarex.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.SignedIn;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.FakeContactsProvider;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class Fragment_contactsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SignedIn user;
	private SipHome home;
	private Fragment_contacts contacts;
	private View root;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
	}

	@After
	public void tearDown() {
		user.server.stop();
	}

	/** SipHome's contacts tab once the count reads count. */
	private void openContacts(final String count) throws Exception {
		home = Robolectric.buildActivity(SipHome.class).setup().get();
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		contacts = (Fragment_contacts) home.getSupportFragmentManager().getFragments().get(1);
		root = contacts.getView();
		grid = (GridView) root.findViewById(android.R.id.list);
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(root, R.id.contactsCount).equals(count);
			}
		});
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Name of each row, with its separator in brackets where one shows. */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			if (row.findViewById(R.id.fragment_contactsItem_separator).getVisibility() == View.VISIBLE) {
				sb.append("[" + text(row, R.id.fragment_contactsItem_separator) + "]");
			}
			sb.append(text(row, R.id.fragment_contactsItem_name)).append(' ');
		}
		return sb.toString().trim();
	}

	private void search(String typed) throws Exception {
		((EditText) root.findViewById(R.id.contactsSearchEditView)).setText(typed);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		grid.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private View head(int position) {
		return row(position).findViewById(R.id.fragment_contactsItem_headimg);
	}

	@Test
	public void listGroupsSearchesJumpsPopsUpAndDeletes() throws Exception {
		for (String name : new String[] { "丁一", "安安", "陈晨", "艾泽", "敖翔", "白云", "d'Arcy", "安琪" }) {
			FakeContactsProvider.add(name, null, "1390000000" + name.length());
		}
		long ding = FakeContactsProvider.add("丁二", null, "13900000777");
		openContacts("共10位联系人");
		assertEquals("[A]艾泽 安安 安琪 敖翔 白云 陈晨 [D]d'Arcy 丁二 丁一 [W]我", rows());

		search("安");
		assertEquals("共2位联系人", text(root, R.id.contactsCount));
		search("d'a");
		assertEquals("[D]d'Arcy", rows());
		root.findViewById(R.id.contactsClearIcon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("共10位联系人", text(root, R.id.contactsCount));

		// the letter bar: the overlay lists the group's first characters; picking one jumps there
		contacts.onTouchingLetterChanged("A");
		List<View> overlays = overlays();
		View overlay = overlays.get(overlays.size() - 1);
		assertEquals("A", text(overlay, R.id.firstwordTV));
		ListView firstWords = (ListView) overlay.findViewById(R.id.firstwordListView);
		assertEquals(6, firstWords.getAdapter().getCount());
		contacts.onTouchingLetterChanged("D");
		assertEquals(3, firstWords.getAdapter().getCount());
		firstWords.performItemClick(null, 1, 1);
		assertEquals(7, grid.getSelectedItemPosition());
		contacts.onTouchingLetterUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(overlays.size() - 1, overlays().size());

		// the popup around a head: call, share, detail
		Class<?>[] opened = { Activity_outcall.class, Activity_shares.class, Activity_contactsDetail.class };
		for (int i = 0; i < 3; i++) {
			head(7).performClick();
			ViewGroup ring = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
					.findViewById(R.id.layout_zhezhaoAbsLay);
			ring.getChildAt(i + 1).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
		}

		// long press: edit mode, then delete from the app's two tables and the system contacts
		head(7).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("编辑联系人", text(home.findViewById(R.id.layout_titlebar_title), R.id.layout_titlebar_title));
		assertEquals(View.GONE, row(9).findViewById(R.id.fragment_contactsItem_delete).getVisibility());
		String contactsId = String.valueOf(ding);
		row(7).findViewById(R.id.fragment_contactsItem_delete).performClick();
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(root, R.id.contactsCount).equals("共9位联系人");
			}
		});
		assertEquals(0, count(SipContacts.CONTACTS_URI_BASE, "contacts_id=" + contactsId));
		assertEquals(0, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=" + contactsId));
		assertEquals(0, count(RawContacts.CONTENT_URI, "contact_id=" + contactsId));
		assertEquals(8, count(RawContacts.CONTENT_URI, null));
	}

	private List<View> overlays() {
		return ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
	}

	private int count(Uri uri, String selection) {
		Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void emptyListOffersTheAddButton() throws Exception {
		// no system contacts to copy
		openContacts("共0位联系人");
		final View add = root.findViewById(R.id.add_contacts);
		SignedIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.getVisibility() == View.VISIBLE;
			}
		});
		add.performClick();
		assertEquals(Activity_createContacts.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Drives SipHome's user interface under Robolectric, with the server URL pointed at a StubServer
 * on a free port. Each test starts a fresh home screen and clicks views by id, idling the main
 * looper after each click so posted work runs. Helpers read the title, the dial digits and the
 * labels of the visible bottom buttons. page() finds the visible pager fragment, and next() pops
 * the next started activity. options() and menu() build and drive the options menu the way the
 * window would.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;
import com.belvarex.ui.account.AccountsEditList;
import com.belvarex.ui.calllog.Fragment_calllogList;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.dialpad.DialerFragment;
import com.belvarex.ui.gesture.Activity_gesture;
import com.belvarex.ui.help.Help;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.ui.persettings.Per_settings;
import com.belvarex.ui.prefs.hc.MainPrefs;
import com.belvarex.ui.skin.Activity_skin;
import com.belvarex.ui.syssettings.Sys_settings;
import com.belvarex.wizards.BasePrefsWizard;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The home screen: its tabs and Back, the dialer's buttons and call, the home popup, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class SipHomeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private SipHome home;

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(GenerateApiUrl.SERVER_URL_KEY, "http://127.0.0.1:" + server.start(0) + "/api").commit();
		// Robolectric runs no service: the contacts upload that the start begins goes no further.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, Service_postContacts.class.getName()));
		// Started after the upload service is declared unbindable, so the start's bind attempt
		// fails instead of reaching a service.
		home = start(new Intent(app, SipHome.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SipHome start(Intent intent) {
		// setup() runs create, start, resume and visible; the idle then lets work posted during
		// start finish.
		SipHome a = Robolectric.buildActivity(SipHome.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private View v(int id) {
		return home.findViewById(id);
	}

	private void click(int id) {
		// performClick runs the listener directly; the idle afterwards delivers anything it
		// posted.
		v(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return ((TextView) v(R.id.layout_titlebar_title)).getText().toString();
	}

	private String digits() {
		return ((TextView) v(R.id.digitsText)).getText().toString();
	}

	/** The bottom buttons shown, in the layout's order. */
	private String shown() {
		// Labels are joined by spaces in id order, so one string shows both which buttons are
		// visible and their order.
		String s = "";
		int[] ids = { R.id.layout_bottomMenu_dial, R.id.layout_bottomMenu_contacts, R.id.layout_bottomMenu_calllog,
				R.id.layout_bottomMenu_home, R.id.layout_bottomMenu_phone, R.id.layout_bottomMenu_delete };
		for (int id : ids) {
			if (v(id).getVisibility() == View.VISIBLE) {
				s += ((TextView) v(id)).getText() + " ";
			}
		}
		return s.trim();
	}

	/** The class of the fragment on top of the pager, the one the user sees. */
	private Class<?> page() {
		ViewGroup pager = (ViewGroup) v(R.id.pager);
		View top = null;
		int visible = 0;
		// The last visible child is taken as the top page, since later children are drawn over
		// earlier ones.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
				top = pager.getChildAt(i);
				visible++;
			}
		}
		// pages left under the top one must not show or take taps through it (support-v4 wraps each page)
		View face = ((ViewGroup) top).getChildAt(0);
		assertTrue(visible == 1 || face.getBackground() != null && face.isClickable());
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			// Matches the fragment whose root view is that top child; returns null if none does.
			if (f != null && f.getView() == top) {
				return f.getClass();
			}
		}
		return null;
	}

	/** The class name of the screen started next, or null. */
	private String next() {
		// Each call consumes one started intent, so successive calls see successive starts.
		Intent i = shadowOf(home).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void tabsSwitchPagesTitleAndButtonsAndBackReturnsToTheDialer() {
		assertEquals(DialerFragment.class, page());
		assertEquals("拨号", title());
		assertEquals("联系人 通话记录 菜单", shown());

		click(R.id.layout_bottomMenu_contacts);
		assertEquals(Fragment_contacts.class, page());
		assertEquals("联系人", title());
		assertEquals("拨号 联系人 菜单", shown());
		// The contacts page shows both title bar buttons; the dialer hides them with INVISIBLE,
		// which keeps their space.
		assertEquals(View.VISIBLE, v(R.id.layout_titlebar_leftBtn).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.layout_titlebar_rightBtn).getVisibility());

		click(R.id.layout_bottomMenu_dial);
		assertEquals(DialerFragment.class, page());
		assertEquals("拨号", title());
		assertEquals(View.INVISIBLE, v(R.id.layout_titlebar_leftBtn).getVisibility());

		click(R.id.layout_bottomMenu_calllog);
		assertEquals(Fragment_calllogList.class, page());
		assertEquals("通话记录", title());
		assertEquals("拨号 联系人 菜单", shown());

		// Back from any other tab returns to the dialer instead of leaving, and the bottom row
		// reverts to the dialer's set.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialerFragment.class, page());
		assertEquals("拨号", title());
		assertEquals("联系人 通话记录 菜单", shown());

		click(R.id.layout_bottomMenu_contacts);
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialerFragment.class, page());
		assertEquals(View.INVISIBLE, v(R.id.layout_titlebar_rightBtn).getVisibility());
		// Back from contacts hides the right title button again and does not finish the activity.
		assertFalse(home.isFinishing());
	}

	@Test
	public void backOnTheDialerClosesTheGesturePanelBeforeLeaving() {
		// A long click on the home button shows the gesture password row in place of the dial pad.
		v(R.id.layout_bottomMenu_home).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, v(R.id.mPassWordView_row).getVisibility());
		assertEquals(View.GONE, v(R.id.row_dialpad).getVisibility());

		// The first Back only closes the panel. The second, with the dialer showing and no panel
		// open, finishes the activity.
		home.onBackPressed();
		assertEquals(View.GONE, v(R.id.mPassWordView_row).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.row_dialpad).getVisibility());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	private void dial(int... keys) {
		for (int k : keys) {
			click(k);
		}
	}

	@Test
	public void dialpadDigitsSwapTheButtonsAndCallGoesToTheWebCallScreen() {
		// Once digits exist, the bottom row swaps to a different set of three buttons and the call
		// button is enabled.
		dial(R.id.button1, R.id.button0, R.id.button0, R.id.button8, R.id.button6, R.id.button6);
		assertEquals("100866", digits());
		assertEquals("联系人 呼叫 删除", shown());
		assertTrue(v(R.id.layout_bottomMenu_phone).isEnabled());
		// A short click on delete removes the last digit, so 100866 becomes 10086.
		click(R.id.layout_bottomMenu_delete);
		assertEquals("10086", digits());

		// the swap holds across a tab change while digits remain
		click(R.id.layout_bottomMenu_contacts);
		home.onBackPressed();
		assertEquals("联系人 呼叫 删除", shown());

		click(R.id.layout_bottomMenu_phone);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("10086", call.getStringExtra("outcall_phone"));

		// Appending * gives 10086*, which the call button refuses with a toast and without
		// starting a screen.
		dial(R.id.buttonstar);
		click(R.id.layout_bottomMenu_phone);
		assertEquals(app.getString(R.string.dial_wrong_number), ShadowToast.getTextOfLatestToast());
		assertNull(next());

		// A long click on delete clears every digit, restoring the default buttons and disabling
		// call.
		v(R.id.layout_bottomMenu_delete).performLongClick();
		assertEquals("", digits());
		assertEquals("联系人 通话记录 菜单", shown());
		assertFalse(v(R.id.layout_bottomMenu_phone).isEnabled());
	}

	@Test
	public void aTelIntentsNumberArrivesInTheDialer() {
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086")).setPackage(app.getPackageName());
		// Resolving the implicit intent proves SipHome is registered to handle ACTION_DIAL with a
		// tel: URI.
		assertEquals(SipHome.class.getName(), app.getPackageManager().resolveActivity(dial, 0).activityInfo.name);
		// setClass keeps the action and data, so SipHome reads the number from the tel: URI when
		// it starts.
		home = start(dial.setClass(app, SipHome.class));
		assertEquals("10086", digits());
		assertEquals("联系人 呼叫 删除", shown());
	}

	@Test
	public void homePopupOpensTheFourSettingsScreensAndATapOutsideOrItsCloseButtonClosesIt() {
		Class<?>[] screens = { Per_settings.class, Sys_settings.class, Activity_skin.class, Activity_gesture.class };
		int[] buttons = { R.id.ib_perset, R.id.ib_sys, R.id.ib_skin, R.id.ib_ges };
		// The popup is reopened for each button because choosing one starts its screen and closes
		// the popup.
		for (int i = 0; i < buttons.length; i++) {
			click(R.id.layout_bottomMenu_home);
			PopupWindow pop = shadowOf(app).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next());
			// Idling for two seconds runs delayed work; the popup is checked as closed only after
			// that.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertFalse(pop.isShowing());
		}
		click(R.id.layout_bottomMenu_home);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// A tap on the content view itself, outside its buttons, also closes it.
		pop.getContentView().performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(pop.isShowing());
		// The home button shows the same popup object again, so the old reference is still valid.
		click(R.id.layout_bottomMenu_home);
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.ib_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(pop.isShowing());
		// Closing without choosing starts nothing.
		assertNull(next());
	}

	/** The options menu that the home screen creates when its window asks for it. */
	private RoboMenu options() {
		RoboMenu options = new RoboMenu(home);
		// Calls the panel callback directly with a RoboMenu, as the window does when it opens the
		// options panel.
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		return options;
	}

	/** Selects an item of that menu, as the window does. */
	private boolean menu(int id) {
		// Builds a fresh menu on every call, so nothing from an earlier selection carries over.
		boolean handled = home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		RoboMenu options = options();
		String titles = "";
		for (int i = 0; i < options.size(); i++) {
			titles += options.getItem(i).getTitle() + " ";
		}
		assertEquals("账户 参数设置 帮助 账户设置", titles.trim());

		assertTrue(menu(SipHome.ACCOUNTS_MENU));
		assertEquals(AccountsEditList.class.getName(), next());

		assertTrue(menu(SipHome.PARAMS_MENU));
		// This intent names no component, so its target is checked by resolving it.
		Intent prefs = shadowOf(home).getNextStartedActivity();
		assertEquals(MainPrefs.class.getName(),
				app.getPackageManager().resolveActivity(prefs, 0).activityInfo.name);
		// Returning from the preferences, even cancelled, makes the home screen broadcast a SIP
		// restart request.
		shadowOf(home).receiveResult(prefs, Activity.RESULT_CANCELED, null);
		assertEquals("com.belvarex.service.ACTION_SIP_REQUEST_RESTART",
				shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

		assertTrue(menu(SipHome.HELP_MENU));
		// Help is shown as a dialog fragment tagged "dialog", not as a new activity.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof Help);

		assertTrue(menu(SipHome.DISTRIB_ACCOUNT_MENU));
		Intent wizard = shadowOf(home).getNextStartedActivity();
		assertEquals(BasePrefsWizard.class.getName(), wizard.getComponent().getClassName());
		assertEquals("BASIC", wizard.getStringExtra("wizard"));
		// With no account yet, the wizard opens for a new BASIC account and gets no id.
		assertFalse(wizard.hasExtra("id"));

		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("wizard", "BASIC");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		menu(SipHome.DISTRIB_ACCOUNT_MENU);
		// Once account 1 with wizard BASIC exists, the same item opens the wizard to edit it,
		// passing id 1 as a long extra.
		assertEquals(1L, shadowOf(home).getNextStartedActivity().getLongExtra("id", -1));
	}
}

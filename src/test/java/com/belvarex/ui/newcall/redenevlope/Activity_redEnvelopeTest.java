/*
 * Drives the red-envelope activity against the server stub owned by SignedIn. Each test puts an
 * envelope on the stub, starts the activity and checks which layout shows or which activity is
 * started next. Reachability is switched by rewriting the server URL preference, so one activity
 * instance can see a request fail and then succeed. tap and failed wait through SignedIn.settle
 * because the requests end off the main looper. tearDown stops the stub that each setUp started.
 */
package com.belvarex.ui.newcall.redenevlope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.Activity_protocol;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.newcall.SignedIn;
import com.belvarex.ui.shares.Activity_shares;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The red envelope against the stub server: fetch, open, the result by type. */
@RunWith(RobolectricTestRunner.class)
public class Activity_redEnvelopeTest {

	/**
	 * Robolectric's application for the current test, and the default preferences that hold the
	 * server URL.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private SignedIn signedIn;
	private String url;

	@Before
	public void setUp() throws Exception {
		signedIn = new SignedIn(app, "13800000001");
		// Read after SignedIn is built; reachable(true) writes this value back.
		url = prefs.getString(GenerateApiUrl.SERVER_URL_KEY, null);
	}

	private void reachable(boolean up) {
		// commit writes at once rather than in the background, so the next request already reads
		// the new address; the other address stands for a server that cannot be reached.
		prefs.edit().putString(GenerateApiUrl.SERVER_URL_KEY, up ? url : "http://127.0.0.1:1/api").commit();
	}

	@After
	public void tearDown() {
		// Stops the stub so the next test's SignedIn starts from nothing.
		signedIn.server.stop();
	}

	private Activity_redEnvelope start(boolean fromCall) {
		// setup runs the activity through resume; in both tests the envelope has been fetched, or
		// the fetch has failed, before any tap.
		return Robolectric.buildActivity(Activity_redEnvelope.class, new Intent(app, Activity_redEnvelope.class)
				.putExtra("isFromDoubi", fromCall).putExtra("calltime", "65")).setup().get();
	}

	private static boolean shown(Activity_redEnvelope a, int id) {
		// An id of 0 marks a type with no layout of its own (type 4 below), which counts as not
		// shown instead of being passed to findViewById.
		return id != 0 && a.findViewById(id).isShown();
	}

	/** Taps open; after the 900 ms of frames the envelope is opened, fetched first if need be. */
	private static void tap(final Activity_redEnvelope a, final int shows) throws Exception {
		a.findViewById(R.id.redEnvelope_openBtn).performClick();
		// Moves the main looper's clock 900 ms so the opening frames have run before the result is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		// Done when the expected layout shows or, for a type that opens another screen, when an
		// activity has been started.
		SignedIn.settle(() -> shown(a, shows) || shadowOf(a).peekNextStartedActivity() != null);
	}

	private void failed(final Activity_redEnvelope a) throws Exception {
		final String fail = app.getString(R.string.open_redenvelope_fail);
		// Waits for the failure toast, which arrives after the request ends.
		SignedIn.settle(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		// After a failure the open button must be back and clickable so the user can tap again.
		assertTrue(shown(a, R.id.redEnvelope_openBtn) && a.findViewById(R.id.redEnvelope_openBtn).isClickable());
		// Cleared so the next call waits for a new toast and does not match this one.
		ShadowToast.reset();
	}

	@Test
	public void aWonGamesEnvelopeOpensToItsMoneyAndLeadsToTheWallet() throws Exception {
		// Type 2 with amount 8.8 and an empty link; the amount is already filled in by the fetch
		// at start, before any tap.
		signedIn.server.giveRedEnvelope(signedIn.extensionId, 2, "8.8", "");
		final Activity_redEnvelope a = start(true);
		final TextView money = (TextView) a.findViewById(R.id.redEnvelope_openedMoneyText);
		SignedIn.settle(() -> money.length() > 0);
		assertEquals("8.8", money.getText().toString());
		assertTrue(shown(a, R.id.redEnvelope_openBtn));
		// The envelope is fetched but the open request fails, so the button must come back.
		reachable(false);
		tap(a, R.id.redEnvelope_openedMoneyLay);
		failed(a);
		reachable(true);
		// Same envelope, server reachable again: this tap opens it.
		tap(a, R.id.redEnvelope_openedMoneyLay);
		assertTrue(shown(a, R.id.redEnvelope_openedMoneyLay));
		// The link in the opened layout leads to the wallet screen and finishes this one.
		a.findViewById(R.id.redEnvelope_openedChouchou).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("com.belvarex.ui.mysettings.MyPurseActivity", next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** Each type opens after a failed fetch: the tap fetches again, then opens what it got. */
	@Test
	public void aFailedFetchRestoresTheButtonAndATapFetchesThenOpensEachType() throws Exception {
		// Indexed by type - 3: type 3 shows the empty layout, type 4 no layout because it starts
		// the protocol screen, type 5 the head layout.
		int[] shows = { R.id.redEnvelope_openedEmptyLay, 0, R.id.redEnvelope_openedHeadLay };
		Activity_redEnvelope a = null;
		for (int type = 3; type <= 5; type++) {
			reachable(false);
			// Title and link carry the type, so the screen started for type 4 can be matched to
			// its envelope by title.
			signedIn.server.giveRedEnvelope(signedIn.extensionId, type, "标题" + type, "http://h/?id=p" + type);
			// a is replaced on each pass; after the loop it holds the type-5 activity.
			a = start(false);
			failed(a);
			reachable(true);
			tap(a, shows[type - 3]);
			Intent next = shadowOf(a).getNextStartedActivity();
			if (type == 4) {
				assertEquals(Activity_protocol.class.getName(), next.getComponent().getClassName());
				assertEquals("标题4", next.getStringExtra("title"));
			} else {
				assertTrue(shown(a, shows[type - 3]));
			}
		}
		// The share button of the type-5 layout opens the shares screen.
		a.findViewById(R.id.redEnvelope_openedShared).performClick();
		assertEquals(Activity_shares.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

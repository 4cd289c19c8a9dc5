/*
 * Tests the wallet screen against the SignedIn rule's server. Server state is seeded through
 * direct API calls (bind, credit, envelopes won and opened). Then the screen is built and Volley
 * settles before its views are read. opened and text are shared with the other tests in this
 * package. The cases cover the masked payee labels, the bonus groups in the expandable list, using
 * a face card, opening a web link, the withdrawal limit, and how record types map to adapter
 * groups.
 */
package com.belvarex.ui.mysettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wallet: payee, bonus groups and balance from the server, withdrawal, head card, DiDi page. */
@RunWith(RobolectricTestRunner.class)
public class MyPurseActivityTest {
	@Rule
	public final SignedIn user = new SignedIn();

	/**
	 * Text of the view with that id. The cast fails with ClassCastException if the id is not a
	 * TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The wallet once the bonus answer is in. */
	static MyPurseActivity opened() throws Exception {
		// setup runs create, start and resume, which send the bonus request; settle waits for its
		// answer.
		MyPurseActivity purse = Robolectric.buildActivity(MyPurseActivity.class).setup().get();
		SignedIn.settle();
		return purse;
	}

	/** An envelope of that type, won after a call and opened: it lands in the bonus records. */
	private void win(int type, String content, String url) throws Exception {
		// Queues the envelope for the user. The get call returns a bill whose billNo the open call
		// needs, so the two must run in this order.
		user.server.giveRedEnvelope(user.extId, type, content, url);
		JSONObject bill = SignedIn.read(user.api.getRedEnvelopeUrl("", "", user.extId, "", "", "call", "true", "1"));
		SignedIn.read(user.api.openRedEnvelopeUrl("", "", user.extId, bill.getString("billNo"), "" + type));
	}

	@Test
	public void bonusFillsTheWalletAndAWithdrawalEmptiesIt() throws Exception {
		// The payee stored locally is shown before any server answer, as the label checks right
		// after build show.
		user.app.getSharedPreferences(MyPurseActivity.BIND_ALIPAY_ACCOUNT, 0).edit().putBoolean("isBindAlipay", true)
				.putString("name", "张三丰").putString("account", "13812345678").commit();
		// The server holds the same payee, so the withdrawal later in the test is allowed.
		SignedIn.read(user.api.bindPaymentUrl("", "", user.extId, "1", "13812345678", "张三丰"));
		user.server.credit(user.extId, 12.5);
		String face = user.api.getServerUrl() + "?call=headPic&id=f1";
		win(5, "头像卡", face);
		win(4, "滴滴红包", "http://127.0.0.1/didi");

		MyPurseActivity purse = Robolectric.buildActivity(MyPurseActivity.class).setup().get();
		// The name keeps its first character and gets a star for each one after it: 3 characters
		// give 1 plus 2 stars.
		assertEquals("张**", text(purse, R.id.tv_bind_name));
		assertEquals("138****5678", text(purse, R.id.tv_bind_account));
		SignedIn.settle();
		// The balance is shown only once the bonus answer has been handled.
		assertEquals("12.5", text(purse, R.id.tv_balance));
		ExpandableListView list = (ExpandableListView) purse.findViewById(R.id.elv_cash_bonus);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Group 1 holds the type 5 records, so the single face card won above gives a count of
		// one.
		assertEquals("1个", ((TextView) groups.getGroupView(1, false, null, list).findViewById(R.id.tv_sum)).getText());

		groups.getChildView(1, 0, true, null, list).findViewById(R.id.tv_use).performClick();
		SignedIn.settle();
		assertEquals("使用成功！", ShadowToast.getTextOfLatestToast());
		// Using the card sets the stored user's head image to the card's url.
		assertEquals(face, DBManager.getInstance(purse).getUserBean().getHeadImage());
		// Group 2's first child is the envelope with the web url; a click opens WebViewActivity
		// with that url in the URL extra.
		groups.getChildView(2, 0, true, null, list).performClick();
		Intent web = shadowOf(purse).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/didi", web.getStringExtra("URL"));

		// Bound and over the limit, so the whole 12.5 is withdrawn and the balance then shows two
		// decimals.
		purse.findViewById(R.id.bn_withdrawals).performClick();
		SignedIn.settle();
		assertEquals("0.00", text(purse, R.id.tv_balance));
		assertEquals(Arrays.asList(12.5), user.server.withdrawals(user.extId));
	}

	@Test
	public void withdrawingNeedsABoundPayeeAndTenYuan() throws Exception {
		// 9.5 is below the limit. The later 0.5 credit brings it to exactly 10.0, and that
		// withdrawal goes through.
		user.server.credit(user.extId, 9.5);
		MyPurseActivity purse = opened();
		purse.findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("请先绑定账户!", ShadowToast.getTextOfLatestToast());
		assertEquals(BindAlipayActivity.class.getName(),
				shadowOf(purse).getNextStartedActivity().getComponent().getClassName());
		// A cancelled result from the bind screen: nothing is bound yet.
		shadowOf(purse).receiveResult(new Intent(purse, BindAlipayActivity.class), Activity.RESULT_CANCELED, null);
		SignedIn.read(user.api.bindPaymentUrl("", "", user.extId, "1", "13812345678", "张三"));
		// A new wallet is opened so the payee and balance are read from the server again.
		opened().findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("提现余额必须大于10元!", ShadowToast.getTextOfLatestToast());
		user.server.credit(user.extId, 0.5);
		opened().findViewById(R.id.bn_withdrawals).performClick();
		SignedIn.settle();
		assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(10.0), user.server.withdrawals(user.extId));
	}

	@Test
	public void masksKeepTheNamesFirstCharacterAndTheAccountsEnds() {
		MyPurseActivity purse = Robolectric.buildActivity(MyPurseActivity.class).setup().get();
		// Each group of four is name, account, expected name label and expected account label.
		// "abc" is fully starred, "abcde" keeps its first three, and "abcdefgh" keeps its first
		// three and its last one.
		String[] cases = { "王小王", "abc", "王**", "***", "李四", "abcde", "李*", "abc**", "李", "abcdefgh", "李", "abc****h" };
		for (int i = 0; i < cases.length; i += 4) {
			purse.setBindAlipay(cases[i], cases[i + 1], false);
			assertEquals(cases[i + 2] + cases[i + 3], text(purse, R.id.tv_bind_name) + text(purse, R.id.tv_bind_account));
		}
	}

	@Test
	public void recordTypesFiveToEightFillFacesCashDidiAndCodes() {
		// Only setRecordsList and the child counts are used here, so no list view is passed.
		CashBobusExpandableListAdapter adapter = new CashBobusExpandableListAdapter(null, user.app);
		String r = "{content:'1'}";
		// Gson accepts the unquoted keys and single quotes and fills each Records with its typeId
		// and activityRecords.
		adapter.setRecordsList(new Gson().<List<Records>>fromJson("[{typeId:8,activityRecords:[" + r + "]},"
				+ "{typeId:5,activityRecords:[" + r + "," + r + "]},{typeId:9,activityRecords:[" + r + "]},"
				+ "{typeId:7,activityRecords:[" + r + "," + r + "," + r + "]},{typeId:6,activityRecords:[]}]",
				new TypeToken<List<Records>>() {
				}.getType()));
		// Groups follow types 6, 5, 7, 8 whatever the input order. Type 6 has no records, type 5
		// has two, type 7 three and type 8 one; type 9 gets no group.
		assertEquals(Arrays.asList(0, 2, 3, 1), Arrays.asList(adapter.getChildrenCount(0),
				adapter.getChildrenCount(1), adapter.getChildrenCount(2), adapter.getChildrenCount(3)));
	}
}

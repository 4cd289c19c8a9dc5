/*
 * Tests the payee screen end to end against the server that the SignedIn rule starts. Each case
 * opens the wallet, reaches the bind screen through its row, types a name and account, confirms
 * and lets Volley settle. It then reads the server's payee record directly. answer hands the bind
 * screen's result back to the wallet, which checks the toast, the masked labels and the stored
 * preferences. Update and unbind rely on the payee the bind step left on the server, so the steps
 * must run in this order.
 */
package com.belvarex.ui.mysettings;

import static com.belvarex.ui.mysettings.MyPurseActivityTest.opened;
import static com.belvarex.ui.mysettings.MyPurseActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.belvarex.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The payee: bind, update and unbind answer the wallet with their result codes. */
@RunWith(RobolectricTestRunner.class)
public class BindAlipayActivityTest {
	/**
	 * Before each test: a new server, a registered user, and the account and contact rows. The
	 * server stops after the test.
	 */
	@Rule
	public final SignedIn user = new SignedIn();

	/** The payee screen as the wallet's row opens it, or from extras; name and account typed, confirmed. */
	private static BindAlipayActivity confirm(Activity purse, Intent extras, String name, String account)
			throws Exception {
		// With a wallet given, the intent its row click started becomes the bind screen's intent,
		// so the wallet's extras reach it. Otherwise the caller's extras are used as they are.
		if (purse != null) {
			purse.findViewById(R.id.rl_bindzhifubao).performClick();
			extras = shadowOf(purse).getNextStartedActivity();
		}
		BindAlipayActivity bind = Robolectric.buildActivity(BindAlipayActivity.class, extras).setup().get();
		((EditText) bind.findViewById(R.id.et_name)).setText(name);
		((EditText) bind.findViewById(R.id.et_account)).setText(account);
		bind.findViewById(R.id.bn_comfirm).performClick();
		// Waits until the confirm request has been answered, so the server record and the toast
		// can be checked.
		SignedIn.settle();
		return bind;
	}

	private static void answer(Activity purse, Activity bind, int code, String toast) {
		ShadowActivity b = shadowOf(bind);
		assertTrue(bind.isFinishing());
		assertEquals(code, b.getResultCode());
		// The request intent names the bind screen, so the wallet's result handler gets the code
		// and data the bind screen set.
		shadowOf(purse).receiveResult(new Intent(purse, BindAlipayActivity.class), code, b.getResultIntent());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private JSONObject payee() throws Exception {
		// The first payee in the bonus answer, or null when the array is empty, since
		// optJSONObject returns null past the end.
		return SignedIn.read(user.api.getBonusUrl("", "", user.extId)).getJSONArray("extensionPayments").optJSONObject(0);
	}

	@Test
	public void bindUpdateAndUnbindReachTheServerAndTheWallet() throws Exception {
		MyPurseActivity purse = opened();
		BindAlipayActivity bind = confirm(purse, null, "李四", "13912345678");
		assertEquals("13912345678", payee().getString("account"));
		assertEquals("李四", payee().getString("accountName"));
		answer(purse, bind, BindAlipayActivity.BIND_ALIPAY_OK, "绑定成功");
		// Name and account labels are joined: the name keeps its first character, and the 11-digit
		// account keeps 3 digits at the start and 4 at the end.
		assertEquals("李*139****5678", text(purse, R.id.tv_bind_name) + text(purse, R.id.tv_bind_account));
		SharedPreferences stored = user.app.getSharedPreferences(MyPurseActivity.BIND_ALIPAY_ACCOUNT, 0);
		assertEquals("13912345678", stored.getString("account", null));

		// A freshly opened wallet reads the payee now bound, so the same row leads to an update
		// and the update result code.
		purse = opened();
		bind = confirm(purse, null, "李小四", "lisi@a.cn");
		assertEquals("lisi@a.cn", payee().getString("account"));
		answer(purse, bind, BindAlipayActivity.UPDATEBIND_ALIPAY_OK, "更新绑定成功");
		assertEquals("李小四", stored.getString("name", null));

		bind = Robolectric.buildActivity(BindAlipayActivity.class,
				new Intent().putExtra("extensionPaymentId", payee().getString("id"))).setup().get();
		bind.unbindPayment();
		SignedIn.settle();
		assertEquals(null, payee());
		answer(purse, bind, BindAlipayActivity.UNBIND_ALIPAY_OK, "解除绑定成功");
		assertEquals("点击进行绑定", text(purse, R.id.tv_bind_name));
		assertFalse(stored.getBoolean("isBindAlipay", false));
		purse.findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("请先绑定账户!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldsAndFailuresKeepTheScreenAndTheRuleLinkOpensTheRules() throws Exception {
		// The name is empty, so only the toast shows and the screen stays open.
		BindAlipayActivity bind = confirm(opened(), null, "", "13912345678");
		assertEquals("请输入姓名和账号", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		// Opened directly as an update of payment 99 on a fresh server. The update fails, and the
		// screen stays open for another try.
		bind = confirm(null, new Intent().putExtra("isBindAlipay", true).putExtra("extensionPaymentId", "99"), "李四",
				"13912345678");
		assertEquals("更新绑定失败", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		bind.findViewById(R.id.tv_get_cash_rule).performClick();
		assertEquals(GetCashRuleActivity.class.getName(),
				shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
	}
}

package com.belvarex.ui.mysettings;

import static com.belvarex.ui.mysettings.MyPurseActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.belvarex.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The payee: bind, update and unbind answer the wallet with their result codes. */
@RunWith(RobolectricTestRunner.class)
public class BindAlipayActivityTest {
	private SignedIn user;

	@Before
	public void setUp() throws Exception {
		user = new SignedIn();
	}

	@After
	public void tearDown() {
		user.server.stop();
	}

	/** Opens the payee screen from the wallet's row, types name and account, confirms. */
	private BindAlipayActivity confirm(Activity purse, String name, String account) throws Exception {
		purse.findViewById(R.id.rl_bindzhifubao).performClick();
		final BindAlipayActivity bind = Robolectric.buildActivity(BindAlipayActivity.class,
				shadowOf(purse).getNextStartedActivity()).setup().get();
		((EditText) bind.findViewById(R.id.et_name)).setText(name);
		((EditText) bind.findViewById(R.id.et_account)).setText(account);
		ShadowToast.reset();
		bind.findViewById(R.id.bn_comfirm).performClick();
		SignedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bind.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return bind;
	}

	private static void answer(Activity purse, Activity bind, int code) {
		ShadowActivity b = shadowOf(bind);
		assertEquals(code, b.getResultCode());
		shadowOf(purse).receiveResult(new Intent(purse, BindAlipayActivity.class), code, b.getResultIntent());
	}

	private JSONObject payee() throws Exception {
		return SignedIn.read(user.api.getBonusUrl("", "", user.extId)).getJSONArray("extensionPayments").getJSONObject(0);
	}

	@Test
	public void bindUpdateAndUnbindReachTheServerAndTheWallet() throws Exception {
		MyPurseActivity purse = MyPurseActivityTest.opened();
		BindAlipayActivity bind = confirm(purse, "李四", "13912345678");
		assertTrue(bind.isFinishing());
		assertEquals("13912345678", payee().getString("account"));
		assertEquals("李四", payee().getString("accountName"));
		answer(purse, bind, BindAlipayActivity.BIND_ALIPAY_OK);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("李*", text(purse, R.id.tv_bind_name));
		assertEquals("139****5678", text(purse, R.id.tv_bind_account));
		SharedPreferences stored = user.app.getSharedPreferences(MyPurseActivity.BIND_ALIPAY_ACCOUNT, 0);
		assertEquals("13912345678", stored.getString("account", null));

		purse = MyPurseActivityTest.opened();
		bind = confirm(purse, "李小四", "lisi@a.cn");
		assertEquals("更新绑定支付宝", text(bind, R.id.layout_titlebar_title));
		assertEquals("lisi@a.cn", payee().getString("account"));
		answer(purse, bind, BindAlipayActivity.UPDATEBIND_ALIPAY_OK);
		assertEquals("更新绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("李**", text(purse, R.id.tv_bind_name));
		assertEquals("李小四", stored.getString("name", null));

		bind = Robolectric.buildActivity(BindAlipayActivity.class, new Intent().putExtra("isBindAlipay", true)
				.putExtra("extensionPaymentId", payee().getString("id"))).setup().get();
		bind.unbindPayment();
		final Activity unbinding = bind;
		SignedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unbinding.isFinishing();
			}
		});
		assertEquals(0, SignedIn.read(user.api.getBonusUrl("", "", user.extId)).getJSONArray("extensionPayments").length());
		answer(purse, bind, BindAlipayActivity.UNBIND_ALIPAY_OK);
		assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("点击进行绑定", text(purse, R.id.tv_bind_name));
		assertFalse(stored.getBoolean("isBindAlipay", false));
		purse.findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("请先绑定账户!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldsAndFailuresKeepTheScreenAndTheRuleLinkOpensTheRules() throws Exception {
		MyPurseActivity purse = MyPurseActivityTest.opened();
		BindAlipayActivity bind = confirm(purse, "", "13912345678");
		assertEquals("请输入姓名和账号", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());

		bind = Robolectric.buildActivity(BindAlipayActivity.class, new Intent().putExtra("isBindAlipay", true)
				.putExtra("extensionPaymentId", "99")).setup().get();
		((EditText) bind.findViewById(R.id.et_name)).setText("李四");
		((EditText) bind.findViewById(R.id.et_account)).setText("13912345678");
		ShadowToast.reset();
		bind.findViewById(R.id.bn_comfirm).performClick();
		SignedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("更新绑定失败", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());

		bind.findViewById(R.id.tv_get_cash_rule).performClick();
		assertEquals(GetCashRuleActivity.class.getName(),
				shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
		bind.findViewById(R.id.bn_cancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		assertNull(shadowOf(bind).getResultIntent());
	}
}

/*
 * Shows the user's wallet: a balance and record list from a bonus request, the masked Alipay
 * account that is bound, and a withdraw button. onCreate finds the views and restores the bound
 * account from a shared preferences file. It then builds the list adapter and queues two tagged
 * Volley requests, one for payment types and one for bonus data. The bonus response fills the
 * records, the balance and the bound account, and its raw JSON is saved for the settings screen's
 * tip check. Withdrawing sends a request that zeroes the shown balance on success, and binding
 * goes through BindAlipayActivity, whose result codes update the display and the stored account.
 */
package com.belvarex.ui.mysettings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvarex.R;
import com.belvarex.clicklog.ClickLogManager;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.PostRequest;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.SursenApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPurseActivity extends Base_activity implements
		OnClickListener {

	/**
	 * Filled from the payment-types response; if that response fails to parse it keeps the empty
	 * list created in initDatas.
	 */
	private List<PaymentType> paymentTypes = null;
	/**
	 * Parsed from the bonus response; its first entry supplies the bound account and the payment
	 * id sent with bind and withdraw requests.
	 */
	private List<ExtensionPayment> extensionPayments = null;
	private List<Records> records = null;
	/**
	 * Id of the first extension payment as text, refreshed when the bind screen is opened or
	 * returns a result; null until a non-empty payment list has been loaded.
	 */
	private String extensionPaymentId = null;
	private Button bnWithdrawals;
	private ExpandableListView elvCashBonus;
	private RelativeLayout rlBindZhiFuBao;
	private TextView tvBindName;
	private TextView tvBindAccount;
	private TextView tvBalance;
	/**
	 * True once an account is known to be bound, whether from preferences, the bonus response or a
	 * bind result; withdrawals are refused while it is false.
	 */
	private Boolean isBindAlipay;
	/**
	 * Name of the shared preferences file that holds the bound name, the account and the
	 * isBindAlipay flag.
	 */
	public static final String BIND_ALIPAY_ACCOUNT = "bind_alipay_account";
	/**
	 * Request code for BindAlipayActivity, checked again in onActivityResult.
	 */
	public static final int BIND_ALIPAY_ACTIVITY = 0;
	private Double amount;
	private CashBobusExpandableListAdapter adapter;
	/**
	 * Created lazily and reused by showProgressDialogM, closed by the bonus callbacks and
	 * dismissed in onDestroy.
	 */
	private ProgressDialog pd;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: views must be found before initBindAlipayView writes to them,
		// and initDatas must create api and the adapter before setExpandableListView attaches the
		// adapter and the two requests build their URLs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_purse);
		// 将所有的Activity的实例加入动态数组
		((SursenApplication) getApplication()).getActivityList().add(
				MyPurseActivity.this);
		// 初始化布局
		initViews();
		// 初始化标题栏
		initTitle();
		// 设置监听
		setListeners();
		// 初始化绑定信息
		initBindAlipayView();
		// 初始化数据
		initDatas();
		// 设置ExpandableListView
		setExpandableListView();
		// 获取支付类型数据
		getPaymentTypes();
		// 获取红包金额数据
		getBonus();
	}

	// 初始化已绑定支付宝账户的显示
	public void initBindAlipayView() {
		SharedPreferences sp = getSharedPreferences(BIND_ALIPAY_ACCOUNT, Context.MODE_PRIVATE);
		isBindAlipay = sp.getBoolean("isBindAlipay", false);

		// The saved account is masked and shown only when the flag is set; otherwise the layout's
		// own texts stay in place.
		if (isBindAlipay) {
			setBindAlipay(sp.getString("name", "点击进行绑定"), sp.getString(
					"account", ""), false);
		}
	}

	public void initDatas() {

		// 初始化GenerateAPIUrl类
		if (api == null) {
			// api is not declared in this class, so it is an inherited field; it is created here
			// only while it is still null.
			api = new GenerateApiUrl(this);
		}
		// The adapter below starts with records still null and gets the parsed list later through
		// setRecordsList in paserBonus.
		if (paymentTypes == null) {
			paymentTypes = new ArrayList<PaymentType>();
		}

		// 初始化Adapter
		adapter = new CashBobusExpandableListAdapter(records, this);

	}

	public void initTitle() {
		setTitle("我的钱包");
		setBackBtn();
	}

	private void setBackBtn() {

		final ImageView titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);

		titleLeftBtn.setOnClickListener(new OnClickListener() {
			// Built once, when the listener is created, and reused on every click.
			final Intent homeIntent = new Intent(MyPurseActivity.this,SipHome.class);
			@Override
			public void onClick(View v) {
				// When the screen was opened right after first login, going back starts SipHome
				// with the flag cleared instead of only closing, the same as onBackPressed.
				if(getIntent().getBooleanExtra("isFirstLogin", false)){
					homeIntent.putExtra("isFirstLogin", false);
					startActivity(homeIntent);
					finish();
				}else{
					finish();
				}
			}
		});

		titleLeftBtn.setImageResource(R.drawable.back);
	}

	public void initViews() {

		elvCashBonus = (ExpandableListView) findViewById(R.id.elv_cash_bonus);
		bnWithdrawals = (Button) findViewById(R.id.bn_withdrawals);
		rlBindZhiFuBao = (RelativeLayout) findViewById(R.id.rl_bindzhifubao);
		tvBindName = (TextView) findViewById(R.id.tv_bind_name);
		tvBindAccount = (TextView) findViewById(R.id.tv_bind_account);
		tvBalance = (TextView) findViewById(R.id.tv_balance);
	}

	public void setListeners() {
		bnWithdrawals.setOnClickListener(this);
		rlBindZhiFuBao.setOnClickListener(this);
	}

	public void paserPaymentTypes(JSONObject json) {

		// 初始化Gson对象
		Gson gson = new Gson();
		// On either parse failure paymentTypes keeps its previous value.
		try {
			// 获取Json中paymentTypes
			paymentTypes = gson.fromJson(json.getString("paymentTypes"),
					new TypeToken<List<PaymentType>>() {
					}.getType());

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getPaymentTypes() {

		// 获取支付类型的url
		String postUrl = api.getPaymentTypes();
		PostRequest request = new PostRequest(postUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("purse_log", "获取成功response:" + response.toString());
						paserPaymentTypes(response);
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("purse_log", "获取出错:" + error.toString());
					}
				});
		// The tag lets onDestroy cancel every request this screen has queued.
		request.setTag("MyPurseActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	@Override
	public void onBackPressed() {
		if(getIntent().getBooleanExtra("isFirstLogin", false)){
			Intent homeIntent = new Intent(this, SipHome.class);
			homeIntent.putExtra("isFirstLogin", false);
			startActivity(homeIntent);
			finish();
		}else{
			super.onBackPressed();
		}
	}

	// 提取现金
	public void getMoney() {
		
		// 将提现按钮设为不可点击
		bnWithdrawals.setClickable(false);
		// This local shadows the field and holds the id of the first loaded extension payment, or
		// null when the bonus data gave none; the button disabled above stays unclickable until a
		// callback runs, so a second tap cannot queue another withdrawal.
		String extensionPaymentId = null;
		if(extensionPayments != null && extensionPayments.size() != 0){
			extensionPaymentId = Long.toString(extensionPayments.get(0).getId());
		}
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		// 获取提现的url
		String postUrl = api.getMoneyUrl("", "", extensionId, extensionPaymentId);
		PostRequest request = new PostRequest(postUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Re-enabled before the response is read, so the button works again
						// whatever the result.
						bnWithdrawals.setClickable(true);
						Log.i("purse_log", "response:" + response.toString());
						try {
							// Only a true result counts as success; false shows nothing and leaves
							// the balance as it is, and a missing or non-boolean field goes to the
							// catch and shows the failure toast.
							if (response.getBoolean("result")) {
								Log.i("purse_log", "提现成功response:"
										+ response.toString());
								Toast.makeText(MyPurseActivity.this, "提现成功",
										Toast.LENGTH_SHORT).show();
								returnMoneyToZero();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("purse_log", "提现失败response:" + response.toString());
							Toast.makeText(MyPurseActivity.this, "提现失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("purse_log", "提现失败:" + error.toString());
						bnWithdrawals.setClickable(true);
					}
				});
		request.setTag("MyPurseActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	// 如果提现成功，将余额置为0
	public void returnMoneyToZero() {
		// Only the shown text changes and amount keeps its old value; onClick reads this text back
		// as the balance, so after a success a further withdrawal is refused below 10.
		tvBalance.setText("0.00");
	}

	/**
	 * The raw response is saved under BONUS_TIP_JSON before any parsing, so even a response that
	 * later fails to parse becomes the copy MySettingsActivity compares new responses against.
	 */
	public void paserBonus(JSONObject json) {
		
		//储存Json对象
		TipJsonManager.saveJsonToSp(json.toString(), TipJsonManager.BONUS_TIP_JSON, this);

		// 初始化Gson对象
		Gson gson = new Gson();
		try {
			// 获取Json中extensionPayments
			extensionPayments = gson.fromJson(
					json.getString("extensionPayments"),
					new TypeToken<List<ExtensionPayment>>() {
					}.getType());
			// A non-empty list replaces the account restored from preferences: it is masked on
			// screen, saved unmasked and marks the account as bound.
			if(extensionPayments.size()!=0){
				String name = extensionPayments.get(0).getAccountName();
				String account = extensionPayments.get(0).getAccount();
				setBindAlipay(name, account, false);
				saveBindAliPay(name,account);
				isBindAlipay = true;
			}
			// 获取Json中records
			records = gson.fromJson(json.getString("records"),
					new TypeToken<List<Records>>() {
					}.getType());
			// The adapter and the balance text are updated only after every field has parsed; a
			// failure at any step goes to a catch that closes the dialog and shows the failure
			// toast.
			amount = json.getDouble("amount");
			adapter.setRecordsList(records);
			setTvBalance();
			// pd was created by showProgressDialogM in getBonus before the request was queued. It
			// is closed here once every field has parsed, or below when one fails.
			pd.cancel();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			pd.cancel();
			Toast.makeText(this, "获取红包失败", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
			pd.cancel();
			Toast.makeText(this, "获取红包失败", Toast.LENGTH_SHORT).show();
		}

	}

	// 设置余额显示
	public void setTvBalance() {
		// The double is shown through string concatenation, so 12.5 appears as 12.5, not 12.50,
		// and onClick later parses this text back.
		tvBalance.setText(amount + "");
	}

	/** 显示加载的提示 */
	private void showProgressDialogM() {
		// The dialog is built once and reused, so later calls only show it again; the user may
		// cancel it.
		if(pd == null){
			pd = new android.app.ProgressDialog(this);
			pd.setMessage("玩命工作中……");
		}
		pd.setCancelable(true);
		pd.show();		
	}
	
	public void getBonus() {

		// 获取红包的url
		String postUrl = api.getBonusUrl("", "",DBManager.getInstance(this).queryExtensionId());
		// Shown before the request is queued so that either callback can close it.
		showProgressDialogM();
		PostRequest request = new PostRequest(postUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("purse_log", "获取红包成功response:" + response.toString());
						paserBonus(response);
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("purse_log", "获取红包失败:" + error.toString());
						pd.cancel();
						Toast.makeText(MyPurseActivity.this, "请检查网络！",Toast.LENGTH_SHORT).show();
					}
				});
		request.setTag("MyPurseActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	@Override
	protected void onDestroy() {
		String mTag = "MyPurseActivity";
		// Cancelling by tag stops Volley from delivering responses that would otherwise touch the
		// views and the dialog of this finished screen.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(mTag);
		if (pd != null) pd.dismiss();
        super.onDestroy();
	}

	public void setExpandableListView() {
		// Needs the adapter that initDatas creates, so it must run after it.
		elvCashBonus.setAdapter(this.adapter);

		// 参数为null时不显示分组图标
		elvCashBonus.setGroupIndicator(null);
		
	}

	// 姓名只显示第一个字，账户只显示前三位和第八位起的内容
	public void setBindAlipay(String name, String account, Boolean isUnBind) {
		// Masking is skipped when isUnBind is true, so texts from the bind screen show as given.
		// Example: the name Wang keeps its first letter and becomes W***; the account abcdefghij
		// (10 chars) becomes abc****hij, abcde becomes abc**, and ab becomes **.
		if (!isUnBind) {
			for (int i = 1; i < name.length(); i++) {
				name = name.substring(0, i) + '*' + name.substring(i + 1);

			}
			int len = account.length();
			String firstStr = "";
			String secondStr = "";
			String thridStr = "";
			if (len <= 3) {
				for (int i = 0; i < len; i++) {
					firstStr += '*';
				}
			} else if (len > 3 && len <= 7) {
				firstStr = account.substring(0, 3);
				for (int i = 3; i < len; i++) {
					secondStr += '*';
				}
			} else if (len > 7) {
				firstStr = account.substring(0, 3);
				for (int i = 3; i < 7; i++) {
					secondStr += '*';
				}
				// Keeps everything from index 7 on, so only the characters at indexes 3 to 6 are
				// hidden.
				thridStr = account.substring(7, len);
			}
			account = firstStr + secondStr + thridStr;
		}
		tvBindName.setText(name);
		tvBindAccount.setText(account);
	}

	public void saveBindAliPay(String name, String account) {
		SharedPreferences sp = getSharedPreferences(BIND_ALIPAY_ACCOUNT, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("name", name);
		editor.putString("account", account);
		editor.putBoolean("isBindAlipay", true);
		// The values are stored unmasked, since masking happens only on display; commit writes
		// them synchronously, so initBindAlipayView reads them on a later launch.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The bind screen answers with result codes 1 (bound), 2 (updated) and 3 (unbound) rather
		// than RESULT_OK, so only those user codes are handled here; a cancelled result has no data.
		if (resultCode >= Activity.RESULT_FIRST_USER) {
			// The first payment id is refreshed so that the next click on the bind row sends it.
			if (requestCode == BIND_ALIPAY_ACTIVITY) {
				Boolean isUnBind = false;
				if (extensionPayments != null && extensionPayments.size()!=0 ) {
					extensionPaymentId = Long.toString(extensionPayments.get(0)
							.getId());
				}
				// Only the unbind code sets isUnBind; any other code of 1 or more shows no toast
				// but still reaches the code below.
				switch (resultCode) {
				case BindAlipayActivity.BIND_ALIPAY_OK:
					Toast.makeText(this, "绑定成功", 2000).show();
					break;
				case BindAlipayActivity.UPDATEBIND_ALIPAY_OK:
					Toast.makeText(this, "更新绑定成功", 2000)
							.show();
					break;
				case BindAlipayActivity.UNBIND_ALIPAY_OK:
					isUnBind = true;
					Toast.makeText(this, "解除绑定成功", 2000)
							.show();
					break;
				}

				// The bind screen's extras supply the texts; on unbind they are shown unmasked and
				// not saved, and the bound flag becomes false.
				String name = data.getStringExtra("name");
				String account = data.getStringExtra("account");

				setBindAlipay(name, account, isUnBind);
				if (!isUnBind) saveBindAliPay(name, account);
				isBindAlipay = !isUnBind;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bn_withdrawals:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Get_Cash");
			// 如果要绑定成功且用户持有的现金大于等于10元才可以提款
			Double balance = Double.valueOf(tvBalance.getText().toString());
			if (isBindAlipay) {
				if (balance >= 10.0) {
					getMoney();
				} else {
					Toast.makeText(MyPurseActivity.this, "提现余额必须大于10元!", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(MyPurseActivity.this, "请先绑定账户!", Toast.LENGTH_SHORT)
						.show();
				// Calling onClick with the bind row opens the bind screen directly, so an unbound
				// user goes from withdrawing straight to binding.
				onClick(rlBindZhiFuBao);
			}

			break;
		case R.id.rl_bindzhifubao:
			Intent intent = new Intent(this, BindAlipayActivity.class);
			// The bind screen gets the current bound flag and the first payment id; when no
			// payments are loaded that id keeps its last value, possibly null.
			intent.putExtra("isBindAlipay", isBindAlipay);
			if (extensionPayments != null && extensionPayments.size()!=0) {
				extensionPaymentId = Long.toString(extensionPayments.get(0)
						.getId());
			}
			
			intent.putExtra("extensionPaymentId", extensionPaymentId);
			startActivityForResult(intent, BIND_ALIPAY_ACTIVITY);
			break;
		}
	}
}

/*
 * Lets the user bind, rebind or unbind a payment account, then reports the outcome to the calling
 * screen through result codes and extras. onCreate reads two intent extras. isBindAlipay decides
 * whether confirming sends an update request or a new bind, and extensionPaymentId names the
 * existing binding. Each request builds its URL from the inherited api object and the extension id
 * held in DBManager. It is queued on the shared Volley queue under one tag, which onDestroy
 * cancels. A true "result" field sets a result code and finishes the screen; anything else shows a
 * toast and keeps the screen open.
 */
package com.belvarex.ui.mysettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.Base_fragmentactivity;
import com.belvarex.ui.PostRequest;
import com.belvarex.ui.SursenApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAlipayActivity extends Base_fragmentactivity implements
		View.OnClickListener {
	/**
	 * Result codes returned to the caller: 1 after a new bind, 2 after an update and 3 after an
	 * unbind. Each comes with "name" and "account" extras.
	 */
	public static final int BIND_ALIPAY_OK = 1;
	public static final int UPDATEBIND_ALIPAY_OK = 2;
	public static final int UNBIND_ALIPAY_OK = 3;
	private EditText etAccount, etName;
	private Button bnComfirm, bnCancel;
	private TextView tvGetCashRule;
	/**
	 * Set from the intent with a default of false, so it is never null after onCreate. True means
	 * a binding already exists, so confirming sends an update instead of a new bind.
	 */
	private Boolean isBindAlipay;
	private String account, name;
	/**
	 * Id of the existing binding, supplied by the caller and used by the update and unbind
	 * requests. It is null when the extra is absent.
	 */
	private String extensionPaymentId;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_alipay);
		((SursenApplication) getApplication()).getActivityList().add(this);
		// A caller that omits the extra gets first-time bind mode and the bind title.
		isBindAlipay = getIntent().getBooleanExtra("isBindAlipay", false);
		extensionPaymentId = getIntent().getStringExtra("extensionPaymentId");
		// Order matters: initTitle reads isBindAlipay, which must be set first, and setListeners
		// uses the views found by initViews.
		initTitle();
		initViews();
		setListeners();
	}

	public void initTitle() {
		if (isBindAlipay) {
			this.setTitle("更新绑定支付宝");
		} else {
			this.setTitle("绑定支付宝");
		}
	}

	public void initViews() {
		etName = (EditText) findViewById(R.id.et_name);
		etAccount = (EditText) findViewById(R.id.et_account);
		bnComfirm = (Button) findViewById(R.id.bn_comfirm);
		bnCancel = (Button) findViewById(R.id.bn_cancel);
		tvGetCashRule = (TextView) findViewById(R.id.tv_get_cash_rule);
	}

	public void setListeners() {
		bnComfirm.setOnClickListener(this);
		bnCancel.setOnClickListener(this);
		tvGetCashRule.setOnClickListener(this);
	}

	/**
	 * Requires account and name to have been filled in by onClick. The URL carries the extension
	 * id, the fixed value "1", the account and the name, and the request itself has no body
	 * parameters.
	 */
	public void bindPayment() {
		String postUrl = api.bindPaymentUrl("","",
				DBManager.getInstance(this).queryExtensionId(), "1", account,
				name);
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("devtrace", "response:" + response.toString());
						try {
							// getBoolean throws JSONException when "result" is missing or not a
							// boolean. The catch below treats that as a failure.
							boolean result = response.getBoolean("result");
							if (result) {
								Log.i("devtrace",
										"绑定账号成功response:"
												+ response.toString());
								Intent intent = new Intent();
								intent.putExtra("name", name);
								intent.putExtra("account", account);
								// Hands back exactly what the user typed, so the caller can show
								// the new binding without asking the server again.
								BindAlipayActivity.this.setResult(
										BIND_ALIPAY_OK, intent);
								BindAlipayActivity.this.finish();
							} else {
								Toast.makeText(BindAlipayActivity.this,
										"绑定账号失败", 2000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("devtrace",
									"绑定绑定失败response:" + response.toString());
							Toast.makeText(BindAlipayActivity.this, "绑定失败",
									2000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("devtrace", "绑定失败:" + error.toString());
						Toast.makeText(BindAlipayActivity.this,
								"绑定失败,清检查网络", 2000).show();
					}
				});
		// The tag lets onDestroy cancel a pending request, so its callbacks do not run against a
		// finished activity.
		prm.setTag("BindAlipayActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	/**
	 * Same flow as bindPayment, except that extensionPaymentId takes the place of "1" and success
	 * returns code 2.
	 */
	public void updateBindAlipay() {
		String postUrl = api.updateBindPaymentUrl("","",
				DBManager.getInstance(this).queryExtensionId(),
				extensionPaymentId, account, name);
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("devtrace", "response:" + response.toString());
						try {
							boolean result = response.getBoolean("result");
							if (result) {
								Log.i("devtrace",
										"更新绑定账号成功response:"
												+ response.toString());
								Intent intent = new Intent();
								intent.putExtra("name", name);
								intent.putExtra("account", account);
								BindAlipayActivity.this.setResult(
										UPDATEBIND_ALIPAY_OK, intent);
								BindAlipayActivity.this.finish();
							} else {
								Toast.makeText(BindAlipayActivity.this,
										"更新绑定失败", 2000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("devtrace",
									"更新绑定账号失败response:"
											+ response.toString());
							Toast.makeText(BindAlipayActivity.this,
									"更新绑定失败，请稍后再试", 2000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("devtrace", "绑定失败:" + error.toString());
						Toast.makeText(BindAlipayActivity.this, "更新绑定失败", 2000)
								.show();
					}
				});
		prm.setTag("BindAlipayActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	/**
	 * Sends only the extension id and the binding id. On success it returns placeholder text as
	 * the name and an empty account with code 3.
	 */
	public void unbindPayment() {
		String postUrl = api.unbindPaymentUrl("","",
				DBManager.getInstance(this).queryExtensionId(),
				extensionPaymentId);
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("devtrace", "response:" + response.toString());
						try {
							boolean result = response.getBoolean("result");
							if (result) {
								Log.i("devtrace",
										"解除绑定账号成功response:"
												+ response.toString());
								Intent intent = new Intent();
								intent.putExtra("name", "点击进行绑定");
								intent.putExtra("account", "");
								BindAlipayActivity.this.setResult(
										UNBIND_ALIPAY_OK, intent);
								// The stored copy is cleared so it no longer shows an account
								// the server has unbound.
								SharedPreferences sp = BindAlipayActivity.this
										.getSharedPreferences(
												"bind_alipay_account", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								// Removes every key in the "bind_alipay_account" preferences file,
								// not just the account. commit writes synchronously before finish.
								editor.clear();
								editor.commit();
								BindAlipayActivity.this.finish();
							} else {
								Toast.makeText(BindAlipayActivity.this,
										"解除绑定失败", 2000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("devtrace",
									"解除账号失败response:" + response.toString());
							Toast.makeText(BindAlipayActivity.this, "解除绑定失败",
									2000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("devtrace", "解除绑定失败:" + error.toString());
						Toast.makeText(BindAlipayActivity.this,
								"解除绑定失败,清检查网络", 2000).show();
					}
				});
		prm.setTag("BindAlipayActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	@Override
	protected void onDestroy() {
		// Cancels every queued request carrying this screen's tag before the activity is torn
		// down.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("BindAlipayActivity");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bn_comfirm:
			name = etName.getText().toString();
			account = etAccount.getText().toString();
			// Only exactly empty strings are rejected, so input made of spaces is still sent.
			if (name.equals("") || account.equals("")) {
				Toast.makeText(this, "请输入姓名和账号", Toast.LENGTH_SHORT).show();
			} else {
				if (isBindAlipay) {
					updateBindAlipay();
				} else {
					bindPayment();
				}

			}
			break;
		case R.id.bn_cancel:
			// Cancel goes through onBackPressed, so the caller still receives RESULT_OK.
			onBackPressed();
			break;
		case R.id.tv_get_cash_rule:
			startActivity(new Intent(this, GetCashRuleActivity.class));
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is -1, which differs from codes 1 to 3, so the caller can tell that nothing
		// changed. setResult must come before finish for the result to be delivered.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

}

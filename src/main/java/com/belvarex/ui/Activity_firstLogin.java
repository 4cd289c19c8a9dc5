/*
 * Runs the first-run registration screen: if a provider preference says setup is already done it
 * goes straight to SipHome, otherwise it builds the form. Asking for a code starts a 60-second
 * countdown thread and a separate HTTP thread, and both report back only through the handler,
 * which makes every button change. Submitting sends a Volley request whose JSON "extension" object
 * becomes a Bean_extension. A SipProfile is then built from it and inserted through the account
 * content URI, the setup flag is set and SipHome is opened. While the activity is resumed, an SMS
 * content observer copies the digits of the newest matching message into the code field.
 */
package com.belvarex.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.api.SipUri;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.contacts.PinyinUtils;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.PreferencesWrapper;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_firstLogin extends Base_activity implements
		View.OnClickListener {

	/**
	 * Filled from the submit response and passed to SipHome as the "userbean" extra; it is still
	 * null when onCreate skips straight to SipHome.
	 */
	private Bean_extension bean;
	/**
	 * Countdown length in seconds, used both for the first button label and as the countdown
	 * thread's starting value.
	 */
	private int timeInterval = 60;
	/**
	 * Values of msg.what for the handler below; each one matches one case there.
	 */
	private final int CHANGE_INTERVAL = 0;
	private final int CHANGE_INTERVAL_OK = 1;
	private final int CHANGE_SUBMITBTN_ENABLE = 2;
	private final int AUTH_GET_SUCCESS = 4;
	private final int AUTH_GET_FAILURE = 5;
	private final int HEAD_IMG_RANDOM_STOP = 6;
	/**
	 * Bundle key under which the countdown thread puts the seconds remaining.
	 */
	private final String CHANGE_INTERVAL_EXTERA = "change_interval_extera";
	private ImageView headImg;
	private AnimationDrawable ad;
	private EditText phoneEdi;
	/**
	 * Filled by Common.geIMEIAndInfo in onCreate: entries 0 and 1 go into the code request URL and
	 * entry 2 prefills the phone field.
	 */
	private String[] imeiInfo;
	private EditText authCodeEdi;
	private Button getAuthCodeBtn;
	private ImageView cleanPhoneNumber;
	private Button submitBtn;
	/**
	 * Countdown thread for the code button; interrupted on a failed code request and in onDestroy.
	 */
	private intervalRunable intervalR;
	/**
	 * Sent with the submit request; stays "male" unless the radio group reports another choice.
	 */
	private String sex = "male";
	private RadioGroup sexCheck;
	private CheckBox checkProtocol;
	private TextView proTv;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Drawable name picked when the head animation stops, used as the head image when the server
	 * returns none; null until that message has run.
	 */
	private String randomHead;
	private ProgressDialog pd;
	/**
	 * Kept so the progress dialog's cancel listener can cancel the request in flight.
	 */
	private JsonObjectRequest jor;
	/**
	 * Non-null only between onResume and onPause, which is how onResume knows whether to register.
	 */
	private smsobserver smsob;
	private Handler smshander = new Handler();
	private String SMS_URI_INBOX = "content://sms";
	private View register_titlebar;
	private ImageView headImgBackGroud;

	/**
	 * Created on the main thread while the activity is built, so every case runs on the UI thread;
	 * the worker threads never touch views and post here instead.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_INTERVAL:
				Bundle b = msg.getData();
				// setBackground exists from API 16; older devices use setBackgroundDrawable with
				// the same drawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					getAuthCodeBtn.setBackground(getResources().getDrawable(
							R.drawable.shape_2_2));
				} else {
					getAuthCodeBtn
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.shape_2_2));
				}
				getAuthCodeBtn.setTextColor(getResources().getColor(
						R.color.cus_black));
				// Shows the seconds left, for example "   (59s)" after the first tick of a
				// 60-second countdown.
				getAuthCodeBtn.setText("   ("
						+ b.getInt(CHANGE_INTERVAL_EXTERA) + "s)");
				break;
			case CHANGE_INTERVAL_OK:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					getAuthCodeBtn.setBackground(getResources().getDrawable(
							R.drawable.shape_2_1));
				} else {
					getAuthCodeBtn
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.shape_2_1));
				}
				getAuthCodeBtn.setTextColor(getResources().getColor(
						R.color.cus_white));
				getAuthCodeBtn.setText(getString(R.string.getauthcode));
				// The button only becomes clickable again once the countdown has reached zero.
				getAuthCodeBtn.setClickable(true);
				break;
			case AUTH_GET_FAILURE:
				Bundle bundle = msg.getData();

				// A failure resets the button at once and interrupts the countdown so later ticks
				// do not grey it out again.
				getAuthCodeBtn.setClickable(true);
				getAuthCodeBtn.setText(getString(R.string.getauthcode));
				getAuthCodeBtn.setBackgroundResource(R.drawable.shape_2_1);
				getAuthCodeBtn.setTextColor(getResources().getColor(
						R.color.cus_white));
				if (intervalR != null && intervalR.isAlive()) {
					intervalR.interrupt();
				}
				String message = getString(R.string.noti_submitfail);
				// Failures with a server "message" show that text; a non-200 reply or an exception
				// sends no data, so the generic failure text is used.
				if (bundle != null
						&& !TextUtils.isEmpty(bundle.getString("message"))) {
					message = bundle.getString("message");
				}
				Toast.makeText(Activity_firstLogin.this, message,
						Toast.LENGTH_SHORT).show();
				break;
			case AUTH_GET_SUCCESS:
				Toast.makeText(Activity_firstLogin.this,
						getString(R.string.noti_submitsuccess),
						Toast.LENGTH_SHORT).show();
				break;
			// Makes submit clickable again and shows the generic failure text.
			case CHANGE_SUBMITBTN_ENABLE:
				submitBtn.setClickable(true);

				Toast.makeText(Activity_firstLogin.this,
						getString(R.string.noti_submitfail), Toast.LENGTH_SHORT)
						.show();
				break;
			// Runs 3000 ms after initWidget: stops the spinning head and shows a random head image
			// looked up by drawable name.
			case HEAD_IMG_RANDOM_STOP:

				ad.stop();
				randomHead = Common.randomHeadImage(Activity_firstLogin.this);
				int id = getResources().getIdentifier(randomHead, "drawable",
						"com.belvarex");
				headImg.setImageResource(id);

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstlogin);
		// Read before initWidget because initWidget prefills the phone field from entry 2.
		imeiInfo = Common.geIMEIAndInfo(this);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		// Once setup has finished, later launches bypass the form entirely.
		if (prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) {
			goSIPHOME();
		} else {
			initWidget();
		}
		setTitle(getString(R.string.firstLogin));
	}
	
	private void goSIPHOME() {
		Intent intent = new Intent(this, SipHome.class);
		intent.putExtra("userbean", bean);
		startActivity(intent);
		// Finishing keeps Back from returning to the registration screen.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initWidget() {
		headImg = (ImageView) findViewById(R.id.activity_firstloginHead);
		// The bitmap is decoded only to size the ImageView to the large head image's pixel size;
		// the layout's drawable must be an AnimationDrawable for the cast to work.
		Bitmap headBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.login_head_big);
		int height = headBitmap.getHeight();
		int width = headBitmap.getWidth();
		ad = (AnimationDrawable) headImg.getDrawable();
		ad.start();
		headImg.getLayoutParams().height = height;
		headImg.getLayoutParams().width = width;

		phoneEdi = (EditText) findViewById(R.id.activityFirsrLogin_number);
		// Keeps only the last 11 characters of a longer number, so a 14-character value loses its
		// first 3.
		if (!TextUtils.isEmpty(imeiInfo[2])) {
			String phoneNum = imeiInfo[2];
			if (phoneNum.length() > 11) {
				
				phoneNum = phoneNum.substring(phoneNum.length()-11);
			}
			phoneEdi.setText(phoneNum);
		}
		authCodeEdi = (EditText) findViewById(R.id.activityFierstlogin_authcode);

		getAuthCodeBtn = (Button) findViewById(R.id.activityFirstlogin_getauthcode);
		getAuthCodeBtn.setOnClickListener(this);

		cleanPhoneNumber = (ImageView) findViewById(R.id.activityFirstlogin_clear_phonenumber);
		cleanPhoneNumber.setOnClickListener(this);

		submitBtn = (Button) findViewById(R.id.activityFirstlogin_submit);
		submitBtn.setOnClickListener(this);

		proTv = (TextView) findViewById(R.id.activity_firstLoginPro);
		proTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		proTv.setOnClickListener(this);

		sexCheck = (RadioGroup) findViewById(R.id.activity_firstloginSex);
		sexCheck.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.activity_firstloginSex_male) {
					sex = "male";
				} else {
					sex = "female";
				}

			}
		});
		checkProtocol = (CheckBox) findViewById(R.id.activity_firstLoginCheck);

		// Schedules the animation stop that picks randomHead.
		handler.sendEmptyMessageDelayed(HEAD_IMG_RANDOM_STOP, 3000);
		register_titlebar = findViewById(R.id.register_titlebar);
		register_titlebar.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Both fields are read on every click, though only the code and submit buttons use them.
		String phoneStr = phoneEdi.getText().toString();
		String authcodeStr = authCodeEdi.getText().toString();
		switch (v.getId()) {
		case R.id.activityFirstlogin_clear_phonenumber:

			// Each click type logs an analytics event under "zhuce" with a count of 1.
			Map<String, String> clearParams = new HashMap<String, String>();
			clearParams.put("clearPhoneNum", "电话号清除");
			clearParams.put("count", "1");
			MobclickAgent.onEvent(this, "zhuce", clearParams);

			phoneEdi.setText("");
			break;
		case R.id.activityFirstlogin_getauthcode:
			Map<String, String> authParams = new HashMap<String, String>();
			authParams.put("clickGetAuthcode", "请求验证码");
			authParams.put("count", "1");
			MobclickAgent.onEvent(this, "zhuce", authParams);
			// An empty phone field does nothing, and a number failing Common.isMobile only shows a
			// hint.
			if (!TextUtils.isEmpty(phoneStr)) {
				if (!Common.isMobile(phoneStr)) {
					showToast(R.string.phone_sure);
				} else {
					// The button is disabled and the countdown started before the request, so the
					// handler's failure case can reset both.
					getAuthCodeBtn.setClickable(false);

					intervalR = new intervalRunable();
					intervalR.start();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						getAuthCodeBtn.setBackground(getResources()
								.getDrawable(R.drawable.shape_2_2));
					} else {
						getAuthCodeBtn
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.shape_2_2));
					}
					getAuthCodeBtn.setTextColor(getResources().getColor(
							R.color.cus_black));
					getAuthCodeBtn.setText("   (" + timeInterval + "s)");
					getAuthCode(phoneStr);
				}
			}
			break;
		case R.id.activityFirstlogin_submit:

			Map<String, String> submitParams = new HashMap<String, String>();
			submitParams.put("activity", "注册激活");
			submitParams.put("count", "1");
			MobclickAgent.onEvent(this, "zhuce", submitParams);
			// Submitting needs the protocol box checked; empty fields are silently ignored. Submit
			// stays disabled until a response, an error or a dialog cancel.
			if (checkProtocol.isChecked()) {
				if (!TextUtils.isEmpty(authcodeStr)
						&& !TextUtils.isEmpty(phoneStr)) {
					submitBtn.setClickable(false);
					activityAccount(authcodeStr, phoneStr);
				}
			} else {
				showToast(R.string.select_protocol);
			}
			break;
		case R.id.activity_firstLoginPro:

			Map<String, String> protocolParams = new HashMap<String, String>();
			protocolParams.put("goprotocol", "去协议页");
			protocolParams.put("count", "1");
			MobclickAgent.onEvent(this, "zhuce", protocolParams);
			Intent goProtocol = new Intent(this, Activity_protocol.class);
			startActivity(goProtocol);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "zhuce");

		// Registers with descendants enabled so changes anywhere under the SMS URI trigger
		// onChange; onPause unregisters and clears smsob so this runs again next time.
		if (smsob == null) {
			smsob = new smsobserver(smshander);
			getContentResolver().registerContentObserver(
					Uri.parse(SMS_URI_INBOX), true, smsob);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (smsob != null) {
			getContentResolver().unregisterContentObserver(smsob);
			smsob = null;
		}
	}

	private void getAuthCode(String phoneNumber) {
		String phoneid = imeiInfo[0];
		String phoneinfo = imeiInfo[1];
		String authCodeUrl = api.getExtensionValidateCode(phoneNumber, phoneid,
				phoneinfo);

		// The request blocks on HttpURLConnection, so it runs on its own thread and reports
		// through the handler.
		getAuthCodeThread authThread = new getAuthCodeThread(
				authCodeUrl);
		authThread.start();
	}

	private void activityAccount(String authcodeStr, String phoneStr) {
		showProgressDialogM();
		String activityUrl = api.extensionValidate(phoneStr, authcodeStr, sex);
		// Response and error callbacks arrive on the main thread, so they update views directly.
		jor = new JsonObjectRequest(Request.Method.GET, activityUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply without an "extension" object throws JSONException, which
							// takes the failure path and re-enables submit.
							String json = response.getJSONObject("extension").toString();
							Gson gson = new Gson();
							bean = gson.fromJson(json,
									new TypeToken<Bean_extension>() {
									}.getType());
							// A server profile with no head image gets the randomly chosen one.
							if (TextUtils.isEmpty(bean.getHeadImage())) {
								bean.setHeadImage(randomHead);
							}
							saveAccountAndGoHome();
						} catch (JSONException e) {
							e.printStackTrace();
							dissmissProgressDialogM();
							Toast.makeText(Activity_firstLogin.this,
									getString(R.string.noti_submitfail),
									Toast.LENGTH_SHORT).show();
							submitBtn.setClickable(true);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dissmissProgressDialogM();
						Toast.makeText(Activity_firstLogin.this,
								getString(R.string.noti_authcode_error),
								Toast.LENGTH_SHORT).show();
						submitBtn.setClickable(true);
					}
				});
		requeue.add(jor);

	}

	private void saveAccountAndGoHome() {
		SipProfile account = new SipProfile();
		account.extentsion_id = bean.getExtensionId();
		account.extension_code = bean.getExtensionCode();
		String rName = bean.getRealName();
		// A missing real name gives a fixed display name; otherwise the trimmed real name is used.
		if (TextUtils.isEmpty(rName)) {
			account.display_name = "我";
		} else {
			account.display_name = rName.trim();
		}
		// firstWord is "1" without a real name, otherwise the pinyin of the trimmed display name.
		String firstWord = "1";
		if (!TextUtils.isEmpty(bean.getRealName())) {
			firstWord = PinyinUtils.getPingYin(account.display_name);
		}
		// The domain may carry a port: for "host:5061" acc_id uses only "host", while reg_uri
		// keeps "sips:host:5061".
		String[] serverParts = bean.getDomain().split(":");
		account.acc_id = "<sips:"
				+ SipUri.encodeUser(bean.getExtensionCode().trim()) + "@"
				+ serverParts[0].trim() + ">";
		String regUri = "sips:" + bean.getDomain();
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.firstWord = firstWord;
		account.username = bean.getExtensionCode().trim();
		account.headImage = bean.getHeadImage();
		account.email = bean.getEmail();
		account.sex = bean.getSex();
		account.data = bean.getPassword();
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 3;
		account.wizard = "BASIC";
		// Always written as account id 1.
		account.id = 1;

		PreferencesWrapper prefs = new PreferencesWrapper(
				getApplicationContext());
		// TLS and DNS SRV are switched on before the account is stored.
		prefs.startEditing();
		prefs.setPreferenceBooleanValue("enable_tls", true);
		prefs.setPreferenceBooleanValue("enable_dns_srv", true);
		prefs.endEditing();
		// Must run before the insert so any generated instance id is saved with the account.
		applyNewAccountDefault(account);
		Uri uri = Uri.parse(SipProfile.ACCOUNT_URI.toString());
		getContentResolver().insert(uri, account.getDbContentValues());
		PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(
				this);
		// Set only after the insert, so the next launch skips the form only when an account was
		// stored.
		prefProviderWrapper.setPreferenceBooleanValue(
				"has_already_setup", true);
		goSIPHOME();

	}

	private void applyNewAccountDefault(SipProfile account) {
		// Give the account an instance id when RFC 5626 is on and none is set
		if (account.use_rfc5626) {
			if (TextUtils.isEmpty(account.rfc5626_instance_id)) {
				// Stored as "<urn:uuid:" plus a random UUID plus ">".
				String autoInstanceId = UUID.randomUUID().toString();
				account.rfc5626_instance_id = "<urn:uuid:" + autoInstanceId
						+ ">";
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so it does not keep posting after destruction, and dismisses a
		// visible dialog before the window goes away.
		if (intervalR != null && intervalR.isAlive()) {
			intervalR.interrupt();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	class intervalRunable extends Thread {

		@Override
		public void run() {
			try {
				// From 60, each tick sleeps one second, decrements and posts the new value; after
				// posting 0 it sends CHANGE_INTERVAL_OK. An interrupt during sleep ends the thread
				// without that message.
				int secondsLeft = timeInterval;
				while (secondsLeft != 0) {
					sleep(1000);
					secondsLeft--;
					Bundle b = new Bundle();
					b.putInt(CHANGE_INTERVAL_EXTERA, secondsLeft);
					Message msg = new Message();
					msg.what = CHANGE_INTERVAL;
					msg.setData(b);
					handler.sendMessage(msg);
				}
				handler.sendEmptyMessage(CHANGE_INTERVAL_OK);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	class getAuthCodeThread extends Thread {

		private URL mUrl;

		public getAuthCodeThread(String url) {
			try {
				// A malformed URL leaves mUrl null; run then throws, and the catch-all reports
				// AUTH_GET_FAILURE.
				mUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				HttpURLConnection huc = (HttpURLConnection) mUrl
						.openConnection();
				// Any status other than 200 is a failure with no server message.
				if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = huc.getInputStream();
					InputStreamReader inr = new InputStreamReader(is, "UTF-8");
					StringBuffer sb = new StringBuffer();
					BufferedReader br = new BufferedReader(inr);
					String line = br.readLine();
					while (line != null) {
						sb.append(line);
						line = br.readLine();
					}
					br.close();
					inr.close();
					is.close();
					JSONObject response = new JSONObject(sb.toString());

					// result stays false unless "result" parses; only a missing or unreadable
					// "result" makes it look for a "message". A "result" of false sends an empty
					// bundle and the generic text.
					boolean result = false;
					Bundle bundle = new Bundle();
					try {
						result = response.getBoolean("result");
					} catch (JSONException e) {
						e.printStackTrace();
						try {

							String message = response.getString("message");
							bundle.putString("message", message);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					if (result) {
						handler.sendEmptyMessage(AUTH_GET_SUCCESS);
					} else {

						Message msg = new Message();
						msg.setData(bundle);
						msg.what = AUTH_GET_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
					handler.sendEmptyMessage(AUTH_GET_FAILURE);
				}

			} catch (Exception e) {
				// Network and JSON parse errors both end up here as a failure without a server
				// message.
				Log.e("TAG", "请求验证码：" + e.toString());
				handler.sendEmptyMessage(AUTH_GET_FAILURE);
			}
		}
	}

	class smsobserver extends ContentObserver {

		public smsobserver(Handler handler) {
			super(handler);

		}

		// Fills the auth code field with the digits of the newest matching SMS
		@Override
		public void onChange(boolean selfChange) {
			// Looks only at messages whose body contains a fixed marker text, newest first, and
			// keeps just the digits: "Code: 4821." becomes "4821".
			Uri uri = Uri.parse(SMS_URI_INBOX);
			String[] projection = new String[] { "_id", "address", "person",
					"body", "date", "type" };

			Cursor cur = getContentResolver().query(uri, projection,
					"body like '%逗比电话%'", null, "date desc");

			if (cur != null && cur.moveToFirst()) {
				int index_Body = cur.getColumnIndex("body");
				String num = cur.getString(index_Body).replaceAll("[^0-9]", "");
				authCodeEdi.setText(num);
			}
			// The cursor is closed whether or not a row matched.
			if (cur != null) {
				cur.close();
			}
		}
	}

	private void showProgressDialogM() {
		// Created once and reused; cancelling it cancels the pending request and makes submit
		// clickable again.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("玩命工作中……");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (jor != null && !jor.isCanceled()) {
						jor.cancel();
					}
					submitBtn.setClickable(true);
				}
			});
		}
		pd.setCancelable(true);
		pd.show();
	}

	private void dissmissProgressDialogM() {
		// Called only from request callbacks started after showProgressDialogM, so pd is already
		// set.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}
}

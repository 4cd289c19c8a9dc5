/*
 * Runs an outgoing network call to the phone number passed in the "outcall_phone" extra. The
 * screen shows the contact's name and a blurred head image. It then asks the server which account
 * and platform the number belongs to, and dials that account through mCall. If the lookup fails,
 * it hands the number to placeCallGsm instead. Call callbacks set current_call_state, and the end
 * and failure callbacks post a delayed code_exit message. exit() then reads that state to decide
 * whether to write a call-log row, redial, or switch to a SIM call. Broadcasts with Brod actions
 * start and close a game, and the game result decides whether finish() opens Activity_redEnvelope.
 */
package com.belvarex.ui.newcall.incall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYCallListener;
import com.beltanex.sdk.FYError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.R;
import com.belvarex.clicklog.ClickLogManager;
import com.belvarex.clicklog.NetUtils;
import com.belvarex.database.DBManager;
import com.belvarex.imageutils.UILManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.Harass_phone;
import com.belvarex.ui.PostRequest;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.newcall.agora.receiver.Brod;
import com.belvarex.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.utils.CallLogHelper;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外拨打的web电话
 */
public class Activity_outcall extends Base_activity implements
		FYCallListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener{

	/**
	 * Notification id used both when posting in showNotificationForCall and when cancelling in
	 * onClick and onDestroy.
	 */
	public static final int CALL_NOTIF_ID = 1;
	public static String CALL_TAGET_PHONE = "outcall_phone";
	private NotificationCompat.Builder inCallNotification;
	/**
	 * Static, so it holds the manager of the most recently created instance.
	 */
	private static NotificationManager notificationManager;
	private PowerManager localPowerManager = null;
	private PowerManager.WakeLock localWakeLock = null;
	private AudioManager audioManager;
	private static Boolean isWebToLocal = false;	
	/**
	 * Set by editCallTime to the call length in seconds parsed from the chronometer; public static
	 * so other classes can read it after the activity is gone.
	 */
	public static int webCallTime = 0;

	/**
	 * Values for current_call_state, which exit() switches on; code_exit is only used as a Handler
	 * message code and is never assigned as a state in this class.
	 */
	private final int code_default = 0;
	private final int code_refuse = 1;
	private final int code_called = 2;
	private final int code_callbusy = 3;
	private final int code_unline = 4;
	private final int code_ringing = 5;
	private final int code_fail = 6;
	private final int code_exit = 7;
	private int current_call_state = code_default;
	/**
	 * Set from the "os" field of the server response and true for any value other than "android";
	 * it controls notifyCalled and the redial loop in exit().
	 */
	private boolean tagteIsIos = false;
	/**
	 * startWebCallTime is reset in onCreate and is the start point for the wait time logged by
	 * editWebCallWaitTime.
	 */
	private long startWebCallTime = System.currentTimeMillis(), startWebCallSuccessTime;
	/**
	 * Counts redials made by Handler message 4; exit() keeps scheduling them while it is at most
	 * 10, and onCallFailed plays its tone for these targets only when it equals 10.
	 */
	private int tryCount = 0;

	private outcallReceiver myReceiver;
	
	/**
	 * 是否正在对外拨打web电话
	 */
	private static boolean isOnCallRunning = false;

	/**
	 * Account id taken from the "fyId" field of the server response; dialled first from the
	 * response handler and again on each redial.
	 */
	private String fyOutAccount;

	// 对方手机号
	private String outCallNumber;
	private SensorManager mManager;
	private SensorEventListener listener;

	private View playLay;
	private ImageView goSysCallBtn, endCallBtn;
	private CheckBox spakerCB;
	private ImageView iconImg;
	private TextView phoneTv;
	private TextView callState;
	private CheckBox muteCB;
	private Chronometer mChronometer;
	private ImageView palyGamBtn;
	private TextView nameTv;
	private ImageView backImg;
	private Bean_extension caller_be;
	private ImageView headImg;
	private Bean_extension userBean;
	private PreferencesProviderWrapper wrapper;
	private FYCall mCall;

	/**
	 * Stays null until the first onResume, so the account query runs once per activity instance
	 * even across later resumes.
	 */
	private String uri = null;
	private JsonObjectRequest queryFYCountRequest = null;
	/**
	 * Built on the thread that creates the activity, so delayed exit and redial messages run on
	 * the UI thread where views are touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The message that onCallEnd and onCallFailed post with a tone-length delay.
			case code_exit:
				if (endCallBtn.isClickable()) {
					exit();
				}
				break;
			// Posted only by exit() for non-android targets in the code_unline state; it redials
			// the same account after the 2 second delay.
			case 4:
				tryCount += 1;
				mCall.networkCall(fyOutAccount, 1, false,
						fyOutAccount);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Guards writeCallLog so at most one call-log row is written per activity instance.
	 */
	private boolean writeed = false;
	private long stopTime = 0;
	/**
	 * Makes editWebCallWaitTime log only once, although it is called from the response, error,
	 * answer and end paths.
	 */
	private boolean isEditWebCallWaitTime = false;
	private boolean speakerEnable = false;
	/**
	 * Written by outcallReceiver when the game reports back and read by finish() to decide on the
	 * red envelope screen.
	 */
	private boolean gameResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call_activity);
		startWebCallTime = System.currentTimeMillis();
		outCallNumber = getIntent().getStringExtra("outcall_phone");
		caller_be = getBeFromContacts();
		wrapper = new PreferencesProviderWrapper(Activity_outcall.this);
		showNotificationForCall();
		initParams();
		initView();
		mCall = FYCall.instance();
		FYCall.addListener(this);
		myReceiver = new outcallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Brod.ACTION_REDENVELPOE_GAMERESULT);
		filter.addAction(Activity_incall_system.ACTION_FINISH);
		registerReceiver(myReceiver, filter);
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editClickLog("Game_pre_page");
	}

	/**
	 * Looks up the dialled number in the app database for its extension id. On a match, the head
	 * image comes from Common by the numeric "contacts_id" extra, and Integer.parseInt throws if
	 * that extra is not numeric. The name comes from the system contacts. Without a match, a bean
	 * with the "login_head" drawable name and the unknown-name string is built.
	 */
	private Bean_extension getBeFromContacts() {
		String contactId = getIntent().getStringExtra("contacts_id");
		Bean_extension be = null;
		Cursor cpCursor = DBManager.getInstance(Activity_outcall.this)
				.queryCPCursor(
						new String[] { "extension_id",
								"phone_number" },
						"phone_number" + "=?",
						new String[] { outCallNumber }, null);
		if (cpCursor != null && cpCursor.moveToFirst()) {
			be = new Bean_extension();
			be.setExtensionId(cpCursor.getString(cpCursor
					.getColumnIndex("extension_id")));
			be.setPhoneNumber(outCallNumber);
			be.setHeadImage(Common.pseudoRandomHeadImageByContactId(
					Integer.parseInt(contactId), Activity_outcall.this));
			String real_name = DBManager.getInstance(Activity_outcall.this)
					.queryContactNameFromSystemContactByContactId(contactId);
			be.setRealName(real_name);
		}
		if (be == null) {
			be = new Bean_extension();
			be.setPhoneNumber(outCallNumber);
			be.setHeadImage("login_head");
			be.setRealName(getString(R.string.unknown));
		}
		cpCursor.close();
		return be;
	}

	/**
	 * The wake lock is of the proximity screen-off type; the sensor listener acquires and releases
	 * it as the phone nears or leaves the face.
	 */
	private void initParams() {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mManager = (SensorManager) this
				.getSystemService(SENSOR_SERVICE);
		listener = new listener();
		localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		localWakeLock = localPowerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
	}

	private void initView() {
		iconImg = (ImageView) findViewById(R.id.call_freeIcon);
		backImg = (ImageView) findViewById(R.id.hv_head_big);

		/*--------------------------------------------------------------
		 *     加载缩略图，携带模糊指令
		 * ---------------------------------------------------------------*/
		String imageUri = null;
		imageUri = caller_be.getHeadImage();
		headImg = (ImageView) findViewById(R.id.hv_head);
		if (!URLUtil.isHttpUrl(imageUri) && imageUri != null) {
			imageUri = ("drawable://" + getResources().getIdentifier(imageUri,
					"drawable", "com.belvarex"));
		}

		// The loaded bitmap is blurred into the large background view; if loading fails, the
		// login_head drawable is blurred instead. The unblurred image goes to headImg below.
		ImageLoader.getInstance().loadImage(imageUri,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.login_head);
						doBlur(bitmap, backImg);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bitmap) {
						doBlur(bitmap, backImg);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		UILManager.getInstance(this);
		UILManager.loadHeadImage(caller_be.getHeadImage(), headImg);

		phoneTv = (TextView) findViewById(R.id.contact_name_display_phoneNumber);
		phoneTv.setText(caller_be.getPhoneNumber());
		nameTv = (TextView) findViewById(R.id.contact_name_display_name);
		String realName = caller_be.getRealName();
		// 标记名显示
		Cursor c = getContentResolver().query(Harass_phone.HARASS_PHONE_URI_BASE, null,
				"phonenumber" + "=?",
				new String[] { caller_be.getPhoneNumber() }, null);

		// A row for this number in the harass-phone provider replaces the contact name with its
		// marker_name.
		if (c.moveToFirst() && (c.getCount() > 0)) {
			realName = c.getString(c
					.getColumnIndex("marker_name"));
		}
		c.close();

		// 过滤标记名显示
		boolean isFilter = wrapper.getPreferenceBooleanValue(caller_be
				.getPhoneNumber());
		// When the preference keyed by this number is true, the name becomes the Common.getSaoRao
		// string and the number is hidden.
		if (isFilter) {
			realName = getString(Common.getSaoRao(this));
			phoneTv.setText("");
		}
		nameTv.setText(realName);
		callState = (TextView) findViewById(R.id.contact_name_sip_address);
		mChronometer = (Chronometer) findViewById(R.id.call_out_time);
		playLay = findViewById(R.id.playGameLay);
		palyGamBtn = (ImageView) findViewById(R.id.inCall_palyGameBtn);
		palyGamBtn.setOnClickListener(Activity_outcall.this);

		muteCB = (CheckBox) findViewById(R.id.jingyin_btn);
		muteCB.setOnCheckedChangeListener(Activity_outcall.this);

		spakerCB = (CheckBox) findViewById(R.id.yangshengqi_btn);
		spakerCB.setOnCheckedChangeListener(Activity_outcall.this);

		endCallBtn = (ImageView) findViewById(R.id.endButton);
		endCallBtn.setOnClickListener(Activity_outcall.this);

		goSysCallBtn = (ImageView) findViewById(R.id.inCall_goGSMCall);
		goSysCallBtn.setOnClickListener(Activity_outcall.this);
	}

	/**
	 * Hides the game prompt and stores the target in Brod's static fields before broadcasting, so
	 * the receiver of the open-game action can read them alongside the "phone" extra.
	 */
	private void playGame() {
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editClickLog("Game_Autorun");
		playLay.setVisibility(View.GONE);
		Brod.targetId = caller_be.getExtensionId();
		Brod.targetPhone = caller_be.getPhoneNumber();
		Intent broaGame = new Intent(Brod.ACTION_FROM_DOUBI_OUTCALL_OPENGAME);
		broaGame.putExtra("phone", caller_be.getPhoneNumber());
		sendBroadcast(broaGame);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inCall_palyGameBtn:
			ClickLogManager.getInstance(getApplicationContext());
			ClickLogManager.editClickLog("Game_Start");
			playGame();
			break;
		case R.id.inCall_goGSMCall:
			// Without a ready SIM, only a toast is shown. Otherwise the button is disabled first;
			// a disabled button also stops onCallEnd from treating a ringing call as refused. Then
			// the GSM call is placed and the web call is ended.
			Common.stopAllRing();
			if (!isSimReady()) {
				Toast.makeText(Activity_outcall.this,
						getString(R.string.incall_nosim), Toast.LENGTH_SHORT)
						.show();
			} else {
				goSysCallBtn.setClickable(false);
				placeCallGsm(outCallNumber);
				Brod.isWebToGSM = true;
				mCall.endCall();
			}
			break;
		case R.id.endButton:
			// Disabling the end button before endCall means the delayed code_exit from onCallEnd
			// will not run exit() a second time. It also keeps onCallEnd from converting a ringing
			// state to code_refuse. The chronometer text is converted to seconds for Brod.totLong.
			if (placeCallGsmed) {
				finish();
			}
			endCallBtn.setClickable(false);
			mCall.endCall();

			Brod.totLong = formatChronometer(mChronometer.getText().toString());
			Brod.targetId = caller_be.getExtensionId();
			Brod.targetPhone = caller_be.getPhoneNumber();
			Intent cbroaGame = new Intent(
					Brod.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME);
			cbroaGame.putExtra("endButton", true);
			sendBroadcast(cbroaGame);
			if (notificationManager != null) {
				notificationManager.cancel(CALL_NOTIF_ID);
			}
			exit();
			break;
		default:
			break;
		}
	}

	/**
	 * 退出此页面 确保写呼叫记录和跳转普通电话能执行
	 */
	private void exit() {
		// Removes any pending delayed exit so a manual exit and the posted message cannot both run
		// the steps below.
		mHandler.removeMessages(code_exit);
		Common.stopAllRing();
		switch (current_call_state) {
		case code_refuse:
		case code_called:
		case code_callbusy:
		case code_ringing:
		case code_fail:
			writeCallLog();
			break;
		case code_unline:
			// The end button is non-clickable only after the user pressed it. A delayed code_exit
			// message calls exit only while the button is still clickable, so a failed call takes
			// this branch and a pressed end button the else branch.
			if (endCallBtn.isClickable()) {
				// For a non-android target, the failed call is retried 2 seconds later instead of
				// falling back. Tracing tryCount from 0, exits at 0 through 10 each schedule a
				// redial that raises it by one, so eleven redials happen before an exit at 11
				// falls through.
				if (tagteIsIos) {
					if (tryCount <= 10) {
						mHandler.sendEmptyMessageDelayed(4, 2000);
						return;
					}
				}
				// With the SIM ready, performClick goes through the goSysCallBtn branch of onClick,
				// which places the GSM call and ends the web call.
				// The return skips the finish below.
				if (isSimReady()) {
					goSysCallBtn.performClick();
					return;
				}
			} else if (isSimReady()) {
				goSysCallBtn.performClick();
				return;
			}

			break;
		case code_default:
			if (!placeCallGsmed) {
				writeCallLog();
			}
			break;
		default:
			break;
		}

		// Both logs run on every exit path that reaches here; the wait time is logged only if no
		// earlier path logged it.
		editWebCallWaitTime();
		editCallTime();
		// When placeCallGsmed is true the activity is not finished here.
		if (!placeCallGsmed) {
			finish();
		}
	}

	private void doBlur(Bitmap b, ImageView v) {
		v.setImageBitmap(blurBitmap(b));
	}

	/**
	 * Draws the blurred result into a new ARGB_8888 bitmap of the same size, leaving the input
	 * bitmap unchanged. A radius of 25 is the largest ScriptIntrinsicBlur accepts. A RenderScript
	 * context is created and destroyed on each call.
	 */
	public Bitmap blurBitmap(Bitmap bitmap) {
		// Let's create an empty bitmap with the same size of the bitmap we want
		// to blur
		Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// Instantiate a new Renderscript
		RenderScript rs = RenderScript.create(getApplicationContext());

		// Create an Intrinsic Blur Script using the Renderscript
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
				Element.U8_4(rs));

		// Create the Allocations (in/out) with the Renderscript and the in/out
		// bitmaps
		Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
		Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);

		// Set the radius of the blur
		blurScript.setRadius(25.f);

		// Perform the Renderscript
		blurScript.setInput(allIn);
		blurScript.forEach(allOut);

		// Copy the final bitmap created by the out Allocation to the outBitmap
		allOut.copyTo(outBitmap);

		// After finishing everything, we destroy the Renderscript.
		rs.destroy();

		return outBitmap;

	}

	/**
	 * 判断SIM卡是否就绪
	 */
	private boolean isSimReady() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyManager.SIM_STATE_READY == tm.getSimState();
	}

	@Override
	protected void onResume() {

		// The sensor listener is registered on every resume; the query runs only on the first
		// resume because uri is then set.
		if (uri == null) {
			uri = new GenerateApiUrl(Activity_outcall.this)
					.queryFYCount(outCallNumber, "");
			queryFYCount(uri);
		}
		mManager.registerListener(listener,
				mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private void queryFYCount(String uri) {
		queryFYCountRequest = new JsonObjectRequest(uri, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						editWebCallWaitTime();
						JSONObject jobject;
						try {
							Log.e("TAG", response.toString());
							jobject = response.getJSONObject("account");
							if (jobject.getString("os").equals("android")) {
								tagteIsIos = false;
							} else {
								tagteIsIos = true;
							}
							// For non-android targets the server is notified before the dial tone
							// plays and networkCall is made.
							if (tagteIsIos) {
								notifyCalled();
							}
							fyOutAccount = jobject.getString("fyId");

							Common.playDuDu(getApplicationContext());
                            if (TextUtils.isBlank(fyOutAccount)) {
                                onResumFaile();
                            } else {
                                mCall.networkCall(fyOutAccount,
                                        1, false, fyOutAccount);
                            }

                        } catch (Exception e) {

							try {
								String errorMessage = ((JSONObject) response
										.getJSONArray("subErrors").get(0))
										.getString("message").toString();
								showToast(errorMessage);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							onResumFaile();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						editWebCallWaitTime();
						showToast(R.string.query_fy_fail);
						onResumFaile();
					}
				});
		// The tag lets onDestroy cancel this request and the notify request together with
		// cancelAll.
		queryFYCountRequest.setTag("Activity_outcall");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				queryFYCountRequest);
	}

	/**
	 * Sets Brod.isWebToGSM, plays the tone and shows a toast saying the other side is not
	 * registered and the call moves to a normal phone call. It then places the SIM call and closes
	 * the activity.
	 */
	private void onResumFaile() {
		Brod.isWebToGSM = true;
		Common.playUnline(Activity_outcall.this);
		Toast.makeText(Activity_outcall.this, "对方没有注册逗比电话，为您转入普通电话。",Toast.LENGTH_LONG).show();
		placeCallGsm(outCallNumber);
		finish();
	}

	/**
	 * Empty, so the back key does nothing; the screen is left only through its buttons, call
	 * callbacks or the finish broadcast.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The builder is created once and reused. SINGLE_TOP lets a tap reopen the running instance
	 * with the same extras. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
	 * code 0, and FLAG_NO_CLEAR with setOngoing keeps the entry from being cleared by the user.
	 */
	private void showNotificationForCall() {

		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_sys_phone_call;
		CharSequence tickerText = getText(R.string.ongoing_call);
		long when = System.currentTimeMillis();
		if (inCallNotification == null) {
			inCallNotification = new NotificationCompat.Builder(this);
			inCallNotification.setSmallIcon(icon);
			inCallNotification.setTicker(tickerText);
			inCallNotification.setWhen(when);
			inCallNotification.setOngoing(true);
		}

		Intent notificationIntent = new Intent(this,
				Activity_outcall.class);
		notificationIntent.putExtras(getIntent());
		notificationIntent.setPackage(getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		inCallNotification.setContentTitle(getText(R.string.ongoing_call));
		inCallNotification.setContentIntent(contentIntent);
		;
		// the next two lines initialize the Notification, using the configurations above
		Notification notification = inCallNotification.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(CALL_NOTIF_ID, notification);
	}

	@Override
	public void finish() {
		Common.stopAllRing();
		// The red envelope screen opens only when the call did not switch to GSM and the game
		// reported a true result; it receives the call length in seconds.
		if (!placeCallGsmed && gameResult) {
			Intent redEnvelope = new Intent(this, Activity_redEnvelope.class);
			redEnvelope.putExtra("isFromDoubi", true);
			redEnvelope
					.putExtra("calltime", formatChronometer(mChronometer.getText().toString()));
			redEnvelope.putExtra("targetId", caller_be.getExtensionId());
			redEnvelope.putExtra("targetPhone", caller_be.getPhoneNumber());
			redEnvelope.putExtra("isPlayedGame", Brod.isPlayedGame);
			startActivity(redEnvelope);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Cancels both tagged requests; exceptions from cancelling or unregistering the receiver
		// are ignored.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_outcall");
		try {
			if (!queryFYCountRequest.isCanceled())
				queryFYCountRequest.cancel();
			unregisterReceiver(myReceiver);
		} catch (Exception e) {
		}
		if (mChronometer != null) {
			mChronometer.stop();
		}
		FYCall.removeListener(this);
		if (notificationManager != null) {
			notificationManager.cancel(CALL_NOTIF_ID);
		}
		// Clears the window flags so they do not outlive the call screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (mManager != null) {
			try {
				if (localWakeLock.isHeld()) {
					localWakeLock.release();
				}
				mManager.unregisterListener(listener);
			} catch (Exception e) {
			}
		}
		// The close-game broadcast is skipped when the call moved to GSM.
		if (!placeCallGsmed) {
			Intent cbroaGame = new Intent(
					Brod.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME);
			sendBroadcast(cbroaGame);
		}
		super.onDestroy();
	}

	/**
	 * 记录呼叫记录
	 */
	private void writeCallLog() {
		// 不能添加重复呼叫记录
		if (!writeed) {
			// The flag is set before the filter check, so a filtered number also counts as
			// written.
			writeed = true;
			boolean isFilter = wrapper.getPreferenceBooleanValue(caller_be
					.getPhoneNumber(), false);
			// Numbers flagged in preferences get no row. Other calls are saved as outgoing, with
			// duration in seconds and the user's real name as the extra "provider" value, through
			// CallLogHelper.
			if (!isFilter) {
				ContentValues cv = new ContentValues();
				String duration = "";
				String chronometer = mChronometer.getText().toString();
				duration = mChronometer == null ? "0" : formatChronometer(chronometer);
				cv.put(CallLog.Calls.NUMBER, caller_be.getPhoneNumber());
				cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
				cv.put(CallLog.Calls.DURATION, duration);
				cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
				cv.put(CallLog.Calls.CACHED_NAME, caller_be.getRealName());
				cv.put(CallLog.Calls.CACHED_NUMBER_LABEL,
						caller_be.getPhoneNumber());
				ContentValues extraCv = new ContentValues();
				extraCv.put("provider", DBManager.getInstance(
						Activity_outcall.this).getUserBean().getRealName());

				CallLogHelper.addCallLog(Activity_outcall.this, cv, extraCv);
			}
		}
	}

	/**
	 * Parses the mm:ss form and, from an hour on, the h:mm:ss form into seconds, so "02:05"
	 * gives 2*60+5 = 125 and "1:02:05" gives 3725.
	 */
	private String formatChronometer(String chronometer) {
		int sum = 0;
		for (String field : chronometer.split(":")) {
			sum = sum * 60 + Integer.parseInt(field);
		}

		return Integer.toString(sum);
	}

	private void editCallTime() {
		// Stores the seconds in the static webCallTime and logs them, for "02:05" as
		// "time:125;env:" plus the network type and the number.
		String time = formatChronometer(mChronometer.getText().toString());
		webCallTime = Integer.parseInt(time);
		String env = NetUtils.getCurrentNetType(this);
		String phone_number = caller_be.getPhoneNumber();
		String info = "time:" + time + ";env:" + env + ";phone_number:"
				+ phone_number;
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editInfoLog(info, "Web_Call");
	}

	@Override
	public void onCallAlerting(String callId) {
		Common.stopAllRing();
		callState.setText("对方正在响铃 ");
		current_call_state = code_ringing;
	}

	@Override
	public void onCallbackFailed(FYError arg0) {

	}

	@Override
	public void onCallbackSuccessful() {

	}

	@Override
	public void onCallEnd() {
		iconImg.setImageResource(R.drawable.callstate_hangup);
		stopTime = SystemClock.elapsedRealtime();
		mChronometer.stop();

		int time = 0;
		// Counts as refused only if the call was ringing and neither button was pressed; then the
		// tone plays and exit waits for its length. In any other case exit is posted with no
		// delay, so an answered call goes straight to writeCallLog.
		if (current_call_state == code_ringing && endCallBtn.isClickable()
				&& goSysCallBtn.isClickable()) {
			current_call_state = code_refuse;
			time = Common.playNobodyHold(this);
		}
		mHandler.sendEmptyMessageDelayed(code_exit, time);
		String webCallSuccessTime = formatChronometer(mChronometer.getText()
				.toString());

		String env = NetUtils.getCurrentNetType(this);
		String phone_number = caller_be.getPhoneNumber();
		String info = "time:" + webCallSuccessTime + ";env:" + env
				+ ";phone_number:" + phone_number;

		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editInfoLog(info, "Web_Call_Success_Time");
		editWebCallWaitTime();
	}

	@Override
	public void onCallFailed(FYError error) {
		Log.e("zoulilang", error.msg + error.code + "");
		int time = 0;
		// The listed codes map to states; the tone length returned by Common delays the exit.
		// Codes 302101 and 303000 and unlisted codes exit with no delay and no tone.
		int code = error.code;
		switch (code) {
		case 104013:
		case 302201:
		case 303002:
			current_call_state = code_unline;
			// During redials to a non-android target the tone is skipped, so retries stay silent
			// until tryCount reaches 10.
			if (!tagteIsIos || tryCount == 10) {
				time = Common.playUnline(this);
			}
			break;
		case 302101:
		case 303000:
			current_call_state = code_fail;
			Toast.makeText(Activity_outcall.this, "呼叫失败,请重试!",
					3 * 1000).show();
			break;
		case 302202:
		case 302002:
		case 302203:
			current_call_state = code_callbusy;
			time = Common.playNobodyHold(this);
			break;
		default:
			current_call_state = code_callbusy;
			break;
		}

		mHandler.sendEmptyMessageDelayed(code_exit, time);
	}

	private synchronized void editWebCallWaitTime() {
		if (!isEditWebCallWaitTime) {
			// Integer division drops the fraction, so 4900 ms of waiting is logged as 4 seconds.
			long duration = (System.currentTimeMillis() - startWebCallTime) / 1000;
			String env = NetUtils.getCurrentNetType(this);
			String phone_number = caller_be.getPhoneNumber();
			String info = "time:" + duration + ";env:" + env
					+ ";phone_number:" + phone_number;
			ClickLogManager.getInstance(this);
			ClickLogManager.editInfoLog(info, "Web_Call_Wait_Time");
			isEditWebCallWaitTime = true;
		}
	}

	@Override
	public void onCallRunning(String arg0) {
		// This is set on answer and never reset to false.
		isOnCallRunning = true;
		startWebCallSuccessTime = System.currentTimeMillis();
		playLay.setVisibility(View.GONE);
		Common.stopAllRing();
		sendBroadcast(new Intent(Brod.PHONE_ANSWERED));
		current_call_state = code_called;
		mChronometer.setVisibility(View.VISIBLE);
		SystemClock.elapsedRealtime();
		// The base is set to the answer time, so the chronometer and every duration parsed from it
		// count from answer, not from dialling.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		callState.setVisibility(View.GONE);
		editWebCallWaitTime();
	}

	@Override
	public void onIncomingCall(String arg0) {

	}

	@Override
	public void onOutgoingCall(String arg0) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Mute and speaker go through mCall rather than AudioManager directly.
		switch (buttonView.getId()) {
		case R.id.jingyin_btn:
			mCall.setMuteEnabled(isChecked);
			break;
		case R.id.yangshengqi_btn:
			mCall.setSpeakerEnabled(isChecked);
			break;
		default:
			break;
		}
	}

	/**
	 * Enabling only turns the speakerphone on; disabling also routes volume keys to the voice-call
	 * stream and sets MODE_IN_CALL.
	 */
	private void setSpakerEnable(boolean enable) {
		speakerEnable = enable;
		if (enable) {
			audioManager.setSpeakerphoneOn(true);
		} else {

			audioManager.setSpeakerphoneOn(false);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	class listener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			float[] values = event.values;

			if ((values != null) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
				System.out.println("values[0]:" + values[0]);
				// A reading of exactly 0.0 is taken as the phone being close.
				if (values[0] == 0.0) {
					// 贴近手机
					System.out.println("hands up");
					if (!localWakeLock.isHeld()) {
						localWakeLock.acquire();
					}
				} else {
					// 和手机分离
					if (localWakeLock.isHeld()) {
						// With reference counting off, one release drops the lock however many
						// times it was acquired.
						localWakeLock.setReferenceCounted(false);
						localWakeLock.release();
					}
				}

			}
		}
	}

	private void notifyCalled() {
		userBean = DBManager.getInstance(Activity_outcall.this).getUserBean();
		// The extension id falls back to "0" when the contact has none. The URL's query parameters
		// are reused, and four of them are overwritten before posting to the server URL.
		String notifyUrl = new GenerateApiUrl(Activity_outcall.this).getNotifyUrl(
				userBean.getExtensionId(), userBean.getPhoneNumber(),
				caller_be.getExtensionId() == null ? "0"
						: caller_be.getExtensionId(), caller_be.getPhoneNumber());
		Map<String, String> params = Common.getParamsFromUrl(notifyUrl);
		params.put("extensionId", userBean.getExtensionId() + "");
		params.put("from", userBean.getPhoneNumber());
		params.put("targetId", caller_be.getExtensionId() == null ? "0"
				: caller_be.getExtensionId());
		params.put("phoneNumber", caller_be.getPhoneNumber());
		PostRequest request = new PostRequest(
				new GenerateApiUrl(Activity_outcall.this).getServerUrl(),
				params, null, null);
		request.setTag("Activity_outcall");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	class outcallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The game result broadcast stores its "gameresult" extra, defaulting to false, and
			// the finish action from Activity_incall_system closes this screen.
			if (intent.getAction()
					.equals(Brod.ACTION_REDENVELPOE_GAMERESULT)) {
				// 获取游戏结果
				gameResult = intent.getBooleanExtra(
						"gameresult", false);
			} else if (intent.getAction().equals(
					Activity_incall_system.ACTION_FINISH)) {
				finish();
			}
		}
	}
}

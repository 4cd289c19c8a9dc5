/*
 * Hosts a dial pad, a contacts list and a call log as three fragments in one container, and
 * switches between them from a bottom radio group whose buttons change with the tab and with
 * whether the dial pad holds digits. On creation it writes preferences, registers a push alias and
 * starts a monitor service. It also starts background work: copying and unpacking a bundled game
 * archive, and updating a local harassment-number table from a web service. Free-contact sync is a
 * small state machine kept in preferences under POST_LOCAL_CONTACTS_STATE. refreshFreeContacts
 * either calls PostDoubiContacts or starts GetDoubiContacts, and the response callbacks below move
 * the state and write the results into the contact tables. The flags upFreeContactsFinished and
 * isOnResumed are shared by the UI thread and worker threads and decide whether a new fetch may
 * start.
 */
package com.belvarex.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.account.AccountsEditList;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.calllog.Fragment_calllogList;
import com.belvarex.ui.contacts.Activity_createContacts;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.dialpad.DialerFragment;
import com.belvarex.ui.dialpad.DigitsEditText;
import com.belvarex.ui.help.Help;
import com.belvarex.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.Common;
import com.belvarex.utils.CustomDistribution;
import com.belvarex.utils.Log;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.backup.BackupWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;
import com.belvarex.wizards.BasePrefsWizard;
import com.belvarex.wizards.WizardUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tab changes from the bottom radio group, and clicks and long clicks from the home,
 * delete and call buttons.
 */
public class SipHome extends Base_fragmentactivity implements
		RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, View.OnClickListener {
	/**
	 * Created in onCreate before super.onCreate and then used from the UI thread and the worker
	 * threads started below.
	 */
	private PreferencesProviderWrapper prefProviderWrapper;
	private static final String THIS_FILE = "SIP_HOME";
	// Intents
	private static final int CHANGE_PREFS = 1;
	// Menu
	public static final int ACCOUNTS_MENU = Menu.FIRST + 1;
	/**
	 * Menu ids are consecutive, each one more than the one before it, starting at Menu.FIRST + 1.
	 */
	public static final int PARAMS_MENU = ACCOUNTS_MENU + 1;
	public static final int CLOSE_MENU = PARAMS_MENU + 1;
	public static final int HELP_MENU = CLOSE_MENU + 1;
	public static final int DISTRIB_ACCOUNT_MENU = HELP_MENU + 1;
	/**
	 * onActivityResult acts only on CHANGE_PREFS, so a result for this request code reaches only
	 * the superclass.
	 */
	private static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;
	/** 设置中循环刷新好友间隔时间 */
	private int refreshIntervalMillis = 30 * 1000;
	/**
	 * Time in milliseconds of the last refreshFreeContacts call in the SUCCESS state. Starting at
	 * 0 makes the first comparison exceed the 30 s interval.
	 */
	private long oldTime = 0;
	// 判断当前是否在onResume()中
	private boolean isOnResumed = false;

	/**
	 * Preference keys. The ints below are the values stored under them. A missing value reads as
	 * POST_LOCAL_CONTACTS_STATE_FAILE, so the first run starts a post.
	 */
	public static final String POST_LOCAL_CONTACTS_STATE = "postlocalcontactsstate";
	public static final String POST_LOCAL_CONTACTS_COPY_STATE = "postlocalcontactscopystate";
	/**
	 * Stored while a post of local contacts is pending. onCreate turns a leftover value back into
	 * FAILE so an interrupted post is retried.
	 */
	public static final int POST_LOCAL_CONTACTS_STATE_ING = 1;
	public static final int POST_LOCAL_CONTACTS_STATE_SUCCESS = 2;
	public static final int POST_LOCAL_CONTACTS_STATE_FAILE = -1;
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS = 3;
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_ING = 4;
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_FAILE = -2;

	/**
	 * Created on the first home click and reused after that.
	 */
	private Home_pop pop;
	private RadioButton rbhome;
	private RadioButton rbPhone;
	private RadioButton rbDelete;
	private RadioButton rbCalllog;
	private RadioButton rbdial;
	private RadioButton rbContacts;
	private RadioGroup mRadioGroup;
	/**
	 * True while the dial pad holds at least one character. The text callback sets it, and the
	 * dial tab case of onCheckedChanged reads it to choose which bottom buttons to show.
	 */
	private boolean notEmpty;
	/**
	 * Only logs the outcome. Code 0 means success and 6002 is a timeout, and no retry is made
	 * here.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;
			default:
				logs = "Failed with errorCode = " + code;
			}
			Log.e("SipHome", logs);
		}
	};

	/**
	 * isOnResumed decides whether refreshFreeContacts applies the 30 s throttle, and whether the
	 * response callbacks stop the contacts refresh indicator.
	 */
	public void setOnResumed(boolean tag) {
		this.isOnResumed = tag;
	}

	/**
	 * Index into fragments of the visible tab: 0 dial pad, 1 contacts, 2 call log. transaction()
	 * shows only this index.
	 */
	private int mCurrentPosition = 0;

	/**
	 * Set to false while a worker thread processes fetched contacts. refreshFreeContacts starts a
	 * new fetch only while it is true.
	 */
	public boolean upFreeContactsFinished = true;

	/**
	 * The order is fixed in onCreate. The casts elsewhere rely on index 0 being a DialerFragment
	 * and index 1 being a Fragment_contacts.
	 */
	private List<Fragment> fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityName = "SipHome";
		// The SRTP and ZRTP preferences are rewritten on every creation, before the superclass's
		// onCreate runs.
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		prefProviderWrapper.setPreferenceStringValue("use_srtp", "0");
		prefProviderWrapper.setPreferenceStringValue("use_zrtp", "2");
		super.onCreate(savedInstanceState);

		/** 设置推送服务的别名和标签 */
		// Set tag and alias
		JPushInterface.setAliasAndTags(getApplicationContext(),
				queryExtensionId(), null, this.mAliasCallback);
		setContentView(R.layout.sip_home);
		Common.getDevicePix(SipHome.this);

		// 开启呼入呼出状态广播服务
		Intent monitor = new Intent(this, ServiceOfMonitor.class);
		// startService on a service that is already running delivers a new start command and does
		// not create a second instance.
		startService(monitor);
		// The bottom buttons must be looked up before the dial pad's text callback can fire,
		// because the callback changes their visibility.
		initNavigation();

		fragments = new ArrayList<Fragment>();
		DialerFragment f = new DialerFragment();
		this.setTitle(getString(R.string.dialpage));
		f.setOnTextChange(new DialerFragment.textChanged() {

			@Override
			public void onTextChanged(DigitsEditText content) {
				// Typing a first digit hides home and call log and shows delete and call. Clearing
				// the field reverses this, and the call button is disabled while the field is
				// empty.
				notEmpty = (content.length() != 0);
				rbPhone.setEnabled(notEmpty);
				if (!notEmpty) {
					rbhome.setVisibility(View.VISIBLE);
					rbCalllog.setVisibility(View.VISIBLE);
					rbDelete.setVisibility(View.GONE);
					rbPhone.setVisibility(View.GONE);
				} else {
					rbhome.setVisibility(View.GONE);
					rbCalllog.setVisibility(View.GONE);
					rbDelete.setVisibility(View.VISIBLE);
					rbPhone.setVisibility(View.VISIBLE);
				}
			}
		});
		// A launch with data such as "tel:123" hands "123" to the dial pad as its "tel" argument.
		// replace removes every occurrence of "tel:".
		String tel = getIntent().getDataString();
		if (!TextUtils.isEmpty(tel)) {
			Bundle args = new Bundle();
			args.putString("tel", tel.replace("tel:", ""));
			f.setArguments(args);
		}
		// Added before the other two so that it sits at index 0.
		fragments.add(f);
		Fragment_contacts c = new Fragment_contacts();
		fragments.add(c);
		Fragment_calllogList l = new Fragment_calllogList();
		fragments.add(l);
		addAllView();
		setTitle(getString(R.string.dialpage));

		// The screen follows the sensor unless the rotation-lock preference is set.
		if (!prefProviderWrapper
				.getPreferenceBooleanValue("prevent_screen_rotation")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		Log.setLogLevel(prefProviderWrapper.getLogLevel());
		addInActivityList();
		// Runs before refreshFreeContacts, so a state left at ING becomes FAILE and triggers a new
		// post just below.
		if (prefProviderWrapper.getPreferenceIntegerValueHaveDefault(
				POST_LOCAL_CONTACTS_STATE,
				POST_LOCAL_CONTACTS_STATE_FAILE) == POST_LOCAL_CONTACTS_STATE_ING) {
			prefProviderWrapper.setPreferenceIntegerValue(
					POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_FAILE);
		}
		refreshFreeContacts();
		refreshHarassContacts();
		unZipGame();
	}

	/**
	 * On a new thread, and only when games/defaultgame under the app files directory is not yet a
	 * directory, it creates that folder and copies assets/game.zip into it in 1 KB chunks. It then
	 * unpacks the archive into the same folder. A failed unpack, or any exception, deletes the
	 * folder, so the check fails again on the next launch and the whole copy is retried.
	 */
	private void unZipGame() {
		Thread th = new Thread() {

			@Override
			public void run() {
				File dataFile = getFilesDir();
				File gameFloder = new File(dataFile.getAbsoluteFile()
						+ "/games", "defaultgame");
				boolean directory = gameFloder.isDirectory();
				try {
					if (!directory) {
						gameFloder.mkdirs();
						String dir = gameFloder.getAbsolutePath() + "/game.zip";
						File zipfile = new File(dir);
						// Removes an archive left over from an earlier attempt before it is
						// written again.
						if (zipfile.isFile())
							zipfile.delete();
						InputStream ins = getAssets().open("game.zip");
						FileOutputStream fos = new FileOutputStream(dir);
						byte[] buffer = new byte[1024];
						int size = 0;
						// read returns -1 at the end of the asset. Only the bytes actually read
						// are written on each pass.
						while ((size = ins.read(buffer)) != -1) {
							fos.write(buffer, 0, size);
						}
						fos.flush();
						fos.close();
						ins.close();
						boolean unZipTag = Common.unZipToDirectory(dir,
								gameFloder.getAbsolutePath());
						if (!unZipTag) {
							Common.delFiles(gameFloder);
						}
					}
				} catch (Exception e) {
					Common.delFiles(gameFloder);
				}
			}

		};
		th.start();
	}

	/**
	 * On a new thread it first imports harass.db from the bundled copy when the database file is
	 * missing. It then returns early unless Common.getChaTime of the stored last fetch date is at
	 * least 7. Otherwise it queues a Volley GET whose listener bulk-inserts the returned markers.
	 */
	private void refreshHarassContacts() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 检测harass.db是否存在，不存在则导入，存在则同步
				File DB_HARASS = getDatabasePath("harass.db");
				if (!DB_HARASS.exists()) {
					Log.e(THIS_FILE, "HARASS_DB不存在");
					Common.imporDatabase(SipHome.this, "harass.db");
				}

				// A built-in default date is used when no fetch has been recorded yet.
				String updateBefore = prefProviderWrapper
						.getPreferenceStringValue(
								"last_harass_gettime",
								"2015-03-20");
				int dateInterv = Common.getChaTime(updateBefore);
				if (dateInterv < 7) {
					return;
				}
				String activityUrl = api.getHarassNumberUrl("", "", updateBefore);
				Log.e(THIS_FILE, activityUrl);
				JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET,
						activityUrl, null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Log.e(THIS_FILE, response.toString());
								// The stored date moves to today on any successful response,
								// before the body is parsed. A body that fails to parse still
								// waits out the next interval.
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date curDate = new Date(System
										.currentTimeMillis());// 获取当前时间
								String today = formatter.format(curDate);
								prefProviderWrapper
										.setPreferenceStringValue(
												"last_harass_gettime",
												today);
								try {
									// The "markers" string is parsed by Gson into Harass objects.
									// Each object becomes one row with its phone number and name
									// trimmed, and all rows go to the provider in one bulkInsert.
									String json = response.getString("markers");
									Gson gson = new Gson();
									ArrayList<Harass> personList = gson
											.fromJson(
													json,
													new TypeToken<ArrayList<Harass>>() {
													}.getType());
									if (personList.size() > 0) {
										ArrayList<ContentValues> harassList = new ArrayList<ContentValues>();
										for (Harass harass : personList) {
											ContentValues harassValues = new ContentValues();
											harassValues.put("markerid",
													harass.getMarkerId());
											harassValues.put("phonenumber",
													harass.getPhoneNumber().trim());
											harassValues.put("marker_name",
													harass.getMarkerName().trim());
											harassValues.put("count",
													harass.getCount());
											harassValues.put(
													"createdate",
													harass.getCreateDate());
											harassValues.put(
													"updatedate",
													harass.getUpdateDate());
											harassList.add(harassValues);
										}
										ContentValues[] cValues = harassList
												.toArray(new ContentValues[harassList
														.size()]);
										getContentResolver()
												.bulkInsert(
														Harass_phone.HARASS_PHONE_URI_BASE,
														cValues);
									} else {
										Log.e(THIS_FILE, "此次无更新");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							// Errors are ignored. The stored date stays unchanged, so the next
							// launch tries again.
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				requeue.add(jor);
			}
		}).start();
	}

	/**
	 * 把当前Activity加入application中
	 */
	private void addInActivityList() {
		// Registers this activity in the application's activity list.
		SursenApplication application = (SursenApplication) this
				.getApplication();
		application.getActivityList().add(this);
	}

	/**
	 * Looks up the bottom buttons and attaches listeners. Home gets both click and long click,
	 * delete gets both, and the call button gets a click only.
	 */
	private void initNavigation() {
		mRadioGroup = (RadioGroup) findViewById(R.id.layout_bottom_menu);
		mRadioGroup.setOnCheckedChangeListener(this);

		rbCalllog = (RadioButton) findViewById(R.id.layout_bottomMenu_calllog);
		rbCalllog.setVisibility(View.VISIBLE);
		rbContacts = (RadioButton) findViewById(R.id.layout_bottomMenu_contacts);
		rbContacts.setVisibility(View.VISIBLE);
		rbDelete = (RadioButton) findViewById(R.id.layout_bottomMenu_delete);
		rbDelete.setOnLongClickListener(this);
		rbDelete.setOnClickListener(this);
		rbdial = (RadioButton) findViewById(R.id.layout_bottomMenu_dial);
		rbhome = (RadioButton) findViewById(R.id.layout_bottomMenu_home);
		rbhome.setVisibility(View.VISIBLE);
		rbhome.setOnClickListener(this);
		rbhome.setOnLongClickListener(this);
		rbPhone = (RadioButton) findViewById(R.id.layout_bottomMenu_phone);
		rbPhone.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "On Pause SIPHOME");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Set on every resume; a pull to refresh clears it through setOnResumed.
		isOnResumed = true;
		Log.d(THIS_FILE, "On Resume SIPHOME");
		super.onResume();

		// Cleared on every resume.
		prefProviderWrapper.setPreferenceBooleanValue(
				"has_been_quit", false);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Analytics payload: "count" set to 1, plus one key naming the action, sent as a "home"
		// event.
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		// Closes the dial pad's popup before any tab switch.
		if (fragments.get(0) != null) {
			((DialerFragment) fragments.get(0)).disAppearPop();
		}
		switch (checkedId) {
		case R.id.layout_bottomMenu_dial:
			m.put("dial", "键盘页");
			// The title bar button may not exist, so a NullPointerException here is swallowed.
			try {
				titleRightBtn.setImageResource(R.drawable.add_gesture);
			} catch (NullPointerException e) {
			}
			setTitle(getString(R.string.dialpage));
			// With an empty dial pad only the call log button is made visible here, and home keeps
			// its current visibility.
			if (!notEmpty) {
				rbCalllog.setVisibility(View.VISIBLE);
			} else {
				rbhome.setVisibility(View.GONE);
				rbCalllog.setVisibility(View.GONE);
				rbDelete.setVisibility(View.VISIBLE);
				rbPhone.setVisibility(View.VISIBLE);
			}
			rbContacts.setVisibility(View.VISIBLE);
			rbdial.setVisibility(View.GONE);
			// The position must be set before transaction(), which shows the fragment at this
			// index.
			mCurrentPosition = 0;
			transaction();
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;
		// The title bar buttons shown here are handled by onClickLeft and onClickRight, which act
		// only when mCurrentPosition is 1.
		case R.id.layout_bottomMenu_contacts:
			m.put("contacts", "去通联系人页");
			setTitle(getString(R.string.menu_bottom_contacts));
			useTitlebarLeftBtn(true);
			useTitlebarRightBtn(true);
			titleRightBtn.setImageResource(R.drawable.contact_list_shrae);
			titleLeftBtn.setImageResource(R.drawable.add);
			rbPhone.setVisibility(View.GONE);
			rbDelete.setVisibility(View.GONE);
			rbdial.setVisibility(View.VISIBLE);
			rbCalllog.setVisibility(View.GONE);
			rbhome.setVisibility(View.VISIBLE);
			mCurrentPosition = 1;
			transaction();
			break;
		case R.id.layout_bottomMenu_calllog:
			m.put("calllog", "去通话记录页");
			setTitle(getString(R.string.menu_bottom_calllog));
			mCurrentPosition = 2;
			transaction();
			rbPhone.setVisibility(View.GONE);
			rbDelete.setVisibility(View.GONE);
			rbhome.setVisibility(View.VISIBLE);
			rbdial.setVisibility(View.VISIBLE);
			rbCalllog.setVisibility(View.GONE);
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;
		}
		MobclickAgent.onEvent(this, "home", m);
	}

	@Override
	public boolean onLongClick(View v) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		switch (v.getId()) {
		case R.id.layout_bottomMenu_home:
			m.put("bottomMenuHome", "弹出手势拨号");
			// Away from the dial pad, a long press on home returns to it. Checking rbdial fires
			// onCheckedChanged for the dial tab if it was not already checked. On the dial pad it
			// opens the gesture pad through set9Vis(true).
			if (this.mCurrentPosition != 0) {
				mCurrentPosition = 0;
				transaction();
				rbdial.setChecked(true);
				useTitlebarLeftBtn(false);
				useTitlebarRightBtn(false);
			} else
				((DialerFragment) fragments.get(0)).set9Vis(true);
			break;
		case R.id.layout_bottomMenu_delete:
			m.put("bottomMenuDelete", "删除整行电话号");
			((DialerFragment) fragments.get(0)).deleteAll();
			break;
		default:
			break;
		}
		MobclickAgent.onEvent(this, "home", m);
		return true;
	}

	@Override
	public void onClick(View v) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		switch (v.getId()) {
		case R.id.layout_bottomMenu_home:
			m.put("popupMenu", "弹出设置菜单");
			// The popup is anchored using the screen coordinates of the home button, and appearPop
			// runs after it is shown.
			int[] location = new int[2];
			rbhome.getLocationOnScreen(location);
			if (pop == null)
				pop = new Home_pop(this);
			pop.showAtLocation(v, Gravity.CENTER, location[0],
					location[1]);
			pop.appearPop();
			break;
		case R.id.layout_bottomMenu_phone:
			m.put("callPhone", "拨号");
			((DialerFragment) fragments.get(0)).placeCall();
			break;
		case R.id.layout_bottomMenu_delete:
			m.put("clearPhoneNum", "删除输入的号码");
			((DialerFragment) fragments.get(0)).deleteChar();
			break;
		}
		MobclickAgent.onEvent(this, "home", m);
	}

	/**
	 * In the FAILE state it marks ING and calls PostDoubiContacts. In the SUCCESS state it may
	 * start GetDoubiContacts on a new thread. In ING or any other stored state it does nothing.
	 */
	public void refreshFreeContacts() {
		switch (prefProviderWrapper.getPreferenceIntegerValueHaveDefault(
				POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_FAILE)) {
		case (POST_LOCAL_CONTACTS_STATE_FAILE):
			prefProviderWrapper.setPreferenceIntegerValue(
					POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_ING);
			PostDoubiContacts();
			break;
		case (POST_LOCAL_CONTACTS_STATE_SUCCESS):
			long newTime = System.currentTimeMillis();
			// True when more than refreshIntervalMillis (30000 ms) has passed since the previous
			// call. For example, calls 35000 ms apart give true and calls 20000 ms apart give
			// false. oldTime advances on every call, even when no fetch starts.
			boolean update = (newTime - oldTime) > this.refreshIntervalMillis ? true
					: false;
			oldTime = newTime;
			// A fetch starts when the previous one has finished, and either the call did not come
			// from a resume or the throttle has passed. Example: isOnResumed true with the last
			// call 20000 ms ago gives update false, so the else branch stops the refresh indicator
			// and marks the sync finished.
			if ((this.upFreeContactsFinished && !isOnResumed)
					|| (this.upFreeContactsFinished && update && isOnResumed)) {
				new Thread() {

					@Override
					public void run() {
						GetDoubiContacts(null);
					}
				}.start();
			} else {
				((Fragment_contacts) fragments.get(1)).setRefreshing(false);
				upFreeContactsFinished = true;
			}
			break;
		}
	}

	@Override
	public void onResponse_(final JSONObject response) {
		try {
			new Thread() {
				@Override
				public void run() {
					upFreeContactsFinished = false;
					try {
						Log.e(THIS_FILE, "response:" + response.toString());
						try {
							// A "code" field that parses as an int is taken as an error reply, and
							// empty message 0 is sent to mHandler. A missing or non-numeric code
							// throws, and the catch below then parses "extensions" as the contact
							// list.
							String errorCode = response.getString("code");
							@SuppressWarnings("unused")
							Integer errCode = Integer.parseInt(errorCode);
							mHandler.sendEmptyMessage(0);
							upFreeContactsFinished = true;
						} catch (Exception e) {
							e.printStackTrace();
							String json = response.getString("extensions");
							// An empty string or "[null]" means there is nothing to update.
							if (TextUtils.isEmpty(json) || json.equals("[null]")) {
								upFreeContactsFinished = true;
								return;
							}
							if (!TextUtils.isEmpty(json)) {// 更新本地好友信息
								Gson gson = new Gson();
								ArrayList<Bean_extension> beans = gson
										.fromJson(
												json,
												new TypeToken<ArrayList<Bean_extension>>() {
												}.getType());
								if (beans == null || beans.size() == 0) {
									upFreeContactsFinished = true;
									return;
								}
								int size = beans.size();
								for (int i = 0; i < size; i++) {
									ContentValues value = new ContentValues();
									Bean_extension bean = beans.get(i);
									value.put("phoneNumber",
											bean.getPhoneNumber());
									// extensionId is stored as an int, with -1 when the bean's
									// value is empty.
									value.put(
											"extensionId",
											TextUtils.isEmpty(bean
													.getExtensionId()) ? -1
													: Integer.parseInt(bean
															.getExtensionId()));
									value.put("isnew", bean.isNew());
									value.put("free_mark", true);
									value.put("domain",
											bean.getDomain());
									if (!TextUtils.isEmpty(bean.getHeadImage()))
										value.put("headImage",
												bean.getHeadImage());
									// Updates the SipContacts rows whose phoneNumber matches. When
									// none match and the bean has an extension id, that id goes to
									// Contacts_phone rows with the same number instead. No row is
									// ever inserted here.
									int updatedRows = getContentResolver().update(
											SipContacts.CONTACTS_URI_BASE,
											value,
											"phoneNumber=?",
											new String[] { bean
													.getPhoneNumber() });
									if (updatedRows == 0) {
										if (!TextUtils.isEmpty(bean
												.getExtensionId())) {
											ContentValues phoneVaule = new ContentValues();
											phoneVaule.put(
													"extension_id",
													bean.getExtensionId());
											getContentResolver().update(
													Contacts_phone.CONTACTS_PHONE_URI_BASE,
													phoneVaule,
													"phone_number=?",
													new String[] { bean
															.getPhoneNumber() });
										}
									}
								}
							}
							upFreeContactsFinished = true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						upFreeContactsFinished = true;
					}
				}
			}.start();
		} catch (Exception e) {
		}

		// isOnResumed false means a pull to refresh started the fetch. The title button is
		// re-enabled, its animation stopped, and the contacts refresh indicator ended.
		if (!this.isOnResumed) {
			if (titleRightBtn != null
					&& titleRightBtn.getVisibility() == View.VISIBLE) {
				titleRightBtn.setClickable(true);
				titleRightBtn.clearAnimation();
			}
			((Fragment_contacts) fragments.get(1)).setRefreshing(false);
		}
	}

	@Override
	public void onErrorResponse_(VolleyError error) {
		if (!this.isOnResumed) {
			if (titleRightBtn != null
					&& titleRightBtn.getVisibility() == View.VISIBLE) {
				titleRightBtn.setClickable(true);
				titleRightBtn.clearAnimation();
			}
			((Fragment_contacts) fragments.get(1)).setRefreshing(false);
		}
		upFreeContactsFinished = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
	}

	// Menu management
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.add(Menu.NONE, ACCOUNTS_MENU, Menu.NONE, R.string.accounts);
		menu.add(Menu.NONE, PARAMS_MENU, Menu.NONE, R.string.prefs);
		menu.add(Menu.NONE, HELP_MENU, Menu.NONE, R.string.help);
		menu.add(Menu.NONE, DISTRIB_ACCOUNT_MENU, Menu.NONE, R.string.account_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case ACCOUNTS_MENU: {
			Intent accountsIntent = new Intent(this, AccountsEditList.class);
			startActivity(accountsIntent);
			result = true;
			break;
		}
		case PARAMS_MENU: {
			Intent prefsIntent = new Intent("com.belvarex.ui.action.PREFS_GLOBAL");
			startActivityForResult(prefsIntent, CHANGE_PREFS);
			result = true;
			break;
		}

		case CLOSE_MENU:
			result = true;
			break;

		case HELP_MENU:
			DialogFragment newFragment = Help.newInstance();
			newFragment.show(getSupportFragmentManager(), "dialog");
			result = true;
			break;
			
		// Looks up the account created by the distribution wizard. If one exists, its id is passed
		// so the wizard edits it. Otherwise the wizard opens without an id.
		case DISTRIB_ACCOUNT_MENU: {
			WizardUtils.WizardInfo distribWizard = CustomDistribution
					.getCustomDistributionWizard();
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
					new String[] { "id" },
					"wizard=?",
					new String[] { distribWizard.id }, null);
			Intent it;
			Long accountId = null;
			it = new Intent(this, BasePrefsWizard.class);
			it.putExtra("wizard", distribWizard.id);
			if (c != null) {
				try {
					// Only the first matching row is used.
					if (c.getCount() > 0) {
						c.moveToFirst();
						accountId = c.getLong(c
								.getColumnIndex("id"));
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "Error while getting wizard", e);
				} finally {
					c.close();
				}
			}
			if (accountId != null) {
				it.putExtra("id", accountId);
			}
			startActivityForResult(it, REQUEST_EDIT_DISTRIBUTION_ACCOUNT);
			result = true;
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the global preferences screen with any result code broadcasts a SIP
		// restart request and reports changed data to the backup wrapper.
		if (requestCode == CHANGE_PREFS) {
			sendBroadcast(new Intent(
					"com.belvarex.service.ACTION_SIP_REQUEST_RESTART"));
			BackupWrapper.getInstance(this).dataChanged();
		}
	}

	/**
	 * Acts only on the contacts tab. In edit mode it leaves edit mode and restores the add icon
	 * and title. Otherwise it opens the screen for creating a contact.
	 */
	public void onClickLeft(View v) {

		switch (mCurrentPosition) {
		case 1:
			if (((Fragment_contacts) fragments.get(1)).getAdapterEditStatus()) {
				((Fragment_contacts) fragments.get(1)).setAdapterEditStatus(false);
				titleLeftBtn.setImageResource(R.drawable.add);
				setTitle(getString(R.string.menu_bottom_contacts));
			} else {
				Intent i = new Intent(this, Activity_createContacts.class);
				startActivity(i);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * On the contacts tab it opens the sharing screen. Other tabs ignore it.
	 */
	public void onClickRight(View v) {
		switch (mCurrentPosition) {
		case 1:
			Intent shares = new Intent(this, Activity_shares.class);
			startActivity(shares);
			break;

		default:
			break;
		}

	}

	/**
	 * Adds all three fragments into R.id.pager in one committed transaction, in reverse list
	 * order.
	 */
	private void addAllView() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			ft.add(R.id.pager, fragments.get(i));
		}
		ft.commit();
	}

	/**
	 * Shows the fragment at mCurrentPosition and hides the other two, all in a single commit.
	 */
	private void transaction() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (i == mCurrentPosition) {
				ft.show(fragments.get(i));
			} else {
				ft.hide(fragments.get(i));
			}

		}
		ft.commit();
	}

	/**
	 * Callback carrying a single visibility flag.
	 */
	public interface ViewPagerVisibilityListener {
		abstract public void onVisibilityChanged(boolean visible);

	}

	@Override
	public void onBackPressed() {
		switch (mCurrentPosition) {
		case 0:
			if (((DialerFragment) fragments.get(0)).get9Vis()) {
				((DialerFragment) fragments.get(0)).set9Vis(false);
			} else
				super.onBackPressed();
			break;
		case 1:
			if (((Fragment_contacts) fragments.get(1)).getAdapterEditStatus()) {
				((Fragment_contacts) fragments.get(1)).setAdapterEditStatus(false);
				titleLeftBtn.setImageResource(R.drawable.add);
				setTitle(getString(R.string.menu_bottom_contacts));
			} else {
				mCurrentPosition = 0;
				transaction();
				rbdial.setChecked(true);
				useTitlebarLeftBtn(false);
				useTitlebarRightBtn(false);
			}
			break;
		case 2:
			mCurrentPosition = 0;
			transaction();
			rbdial.setChecked(true);
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;
		}
	}

	@Override
	public void onResponse_post(JSONObject response) {
		try {
			if (response.getBoolean("result")) {
				prefProviderWrapper.setPreferenceIntegerValue(
						POST_LOCAL_CONTACTS_STATE,
						POST_LOCAL_CONTACTS_STATE_SUCCESS);
				refreshFreeContacts();
			} else {
				prefProviderWrapper.setPreferenceIntegerValue(
						POST_LOCAL_CONTACTS_STATE,
						POST_LOCAL_CONTACTS_STATE_FAILE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			prefProviderWrapper.setPreferenceIntegerValue(
					POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_FAILE);
		}
	}

	@Override
	public void onErrorResponse_post(String error) {
		prefProviderWrapper
				.setPreferenceIntegerValue(POST_LOCAL_CONTACTS_STATE,
						POST_LOCAL_CONTACTS_STATE_FAILE);
	}

	/**
	 * Created on the UI thread by the field initializer, so it is bound to that thread's looper.
	 * Message 0 from onResponse_ arrives here and only reaches the superclass handler.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};
}

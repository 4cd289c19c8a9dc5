/*
 * Shows the user's name, extension code and head image from the local database, reloaded on every
 * resume, and links to personal settings, the wallet, system settings and account unbinding. On
 * create it requests the bonus data and shows a tip icon when TipJsonManager.compareJson returns
 * false for the response; opening the wallet hides the icon. Unbinding runs its teardown on a
 * worker thread, then posts to a main-thread handler that opens the first-login screen and
 * finishes every activity registered with the application.
 */
package com.belvarex.ui.mysettings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.clicklog.ClickLogManager;
import com.belvarex.database.DBManager;
import com.belvarex.imageutils.UILManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.Activity_firstLogin;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.PostRequest;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.SursenApplication;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.ui.persettings.Per_settings;
import com.belvarex.ui.syssettings.Sys_settings;
import com.belvarex.utils.DataCleanManager;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class MySettingsActivity extends Base_activity implements OnClickListener {
	private RelativeLayout rlPerSettings;
	private RelativeLayout rlMyPurse;
	private RelativeLayout rlRelieve;
	private TextView tvName;
	private TextView tvPhone;
	private Bean_extension mybe = null;
	private ImageView hvFace;
	private String  name = null;
	private String phone = null;
	private ImageView ivTip;
    /**
     * Request code for the wallet screen; a return from it reloads the user data.
     */
    public static final int MYPURSEACTIVITY = 1;
	/**
	 * Assigned only inside the unbind worker thread.
	 */
	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_settings);
		// 将所有的Activity的实例加入动态数组
		((SursenApplication) getApplication()).getActivityList().add(
				MySettingsActivity.this);
		// 初始化布局
		this.initViews();
		// 设置监听
		this.setListeners();
		// 初始化标题
		this.initTitle();
		//比较红包的新旧
		compareBonus();
	}
	
	// 比较红包是否有更新
	public void compareBonus() {

		// 获取红包的url
		String postUrl = api.getBonusUrl("", "",DBManager.getInstance(this).queryExtensionId());
		PostRequest request = new PostRequest(postUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						compareBonus(response);
					}
				}, new ErrorListener() {

					// Errors are ignored, so the tip icon keeps the visibility it has in the
					// layout.
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
		// Uses the same tag that onDestroy cancels.
		request.setTag("MySettingsActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	@Override
	protected void onDestroy() {
		String mTag = "MySettingsActivity";
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(mTag);
        super.onDestroy();
	}

	public void compareBonus(JSONObject response){
		// A true result from compareJson hides the tip and a false one shows it; this overload
		// takes the parsed response from the request above.
		if(TipJsonManager.compareJson(response.toString(), TipJsonManager.BONUS_TIP_JSON, this)){
			ivTip.setVisibility(View.GONE);
		}else{
			ivTip.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloading on every resume lets changes made in Per_settings appear on return.
		this.initDatas();
	}

	public void initDatas() {
		mybe = new Bean_extension();
		// The new bean is replaced at once; if the database returns null, name and phone keep
		// their previous values, which are null on the first load.
		mybe = DBManager.getInstance(this).getUserBean();
		if(mybe != null){
			name = mybe.getRealName();
			phone = mybe.getExtensionCode();
		}
		tvName.setText(name);
		// phone is formatted into the binding_number string resource.
		tvPhone.setText(getString(R.string.binding_number, phone));
		UILManager.getInstance(this);
		if(mybe != null){
			UILManager.loadHeadImage(mybe.getHeadImage(), hvFace);
		}
	}

	public void initTitle() {
		this.setTitle(getString(R.string.mysettings_title));
		this.setBackBtn();

	}

	private void setBackBtn() {
		// titleLeftBtn is not declared in this class, so it is an inherited field.
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);

		titleLeftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				MySettingsActivity.this.finish();

			}
		});

		titleLeftBtn.setImageResource(R.drawable.back);
	}

	public void initViews() {
		rlPerSettings = (RelativeLayout) this.findViewById(R.id.rl_per_settings);
		rlMyPurse = (RelativeLayout) this.findViewById(R.id.rl_my_purse);
		rlRelieve = (RelativeLayout) this.findViewById(R.id.rl_relieve);
		tvName = (TextView) this.findViewById(R.id.tv_name);
		tvPhone = (TextView) this.findViewById(R.id.tv_phone);
		hvFace = (ImageView) this.findViewById(R.id.hv_face);
		ivTip = (ImageView) this.findViewById(R.id.iv_tip);
		this.findViewById(R.id.ib_sys).setOnClickListener(this);
	}

	public void setListeners() {
		rlPerSettings.setOnClickListener(this);
		rlMyPurse.setOnClickListener(this);
		rlRelieve.setOnClickListener(this);
	}

	
	
	
	private void unbindAccount() {
		// dialog, used by the cancel button and by the handler, is an inherited field.
		showMyOKProgressDialog(
				getResources().getString(R.string.is_unbind),
				getResources().getString(R.string.unbind_content),
				getResources().getString(R.string.unbind),
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The teardown runs off the main thread; the message sent in finally
						// brings control back to the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {

									Intent intent = new Intent(getApplicationContext(), ServiceOfMonitor.class);

									stopService(intent);
									// Deletes the SIP account row with id 1 through the content
									// provider.
									getContentResolver().delete(
											ContentUris
													.withAppendedId(
															SipProfile.ACCOUNT_ID_URI_BASE,
															1L),
											null, null);

									// 清空联系人表
									DBManager.getInstance(MySettingsActivity.this).cleanContactsTable();
									// 同时需要手动清空掉SharedPreferences存储的数据
									DataCleanManager.cleanSharedPreference(MySettingsActivity.this);
									// 初始化PreferencesProviderWrapper类
									prefProviderWrapper = new PreferencesProviderWrapper(
											MySettingsActivity.this);
									// 恢复默认参数
									prefProviderWrapper.resetAllDefaultValues();
									// 把是否注册的状态改为未注册
									prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", false);
									// 把固定联系人是否上传的状态改为初始值
									prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
									// 把可变联系人是否上传的状态改为初始值
									prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
									// 将JPush别名重置为当前时间戳
									String alias = System.currentTimeMillis()+"";
									// A timestamp alias replaces the old one; the static callback
									// only logs the outcome.
									JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, mAliasCallback);
								} catch (Exception e) {
									e.printStackTrace();
								}finally{
									// Sent from finally, so the dialog is dismissed and the login
									// screen opened even if a step throws, though any steps after
									// the throwing one are skipped.
									mHandler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				}, getResources().getString(R.string.cancel), new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
	}


	//JPush设置别名的回调
	public static final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ="";
			// Code 0 is logged as success, 6002 as a timeout, and any other code with its number.
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;
			default:
				logs = "Failed with errorCode = " + code;
				break;
			}
			Log.e("SipHome", logs);
		}
	};
	
	//解绑完成后跳转到登录页并关闭所有Activity
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				// The login screen is started before the loop finishes every registered activity,
				// this one included.
				startActivity(new Intent(MySettingsActivity.this, Activity_firstLogin.class));
				ArrayList<Activity> list = ((SursenApplication)getApplication()).getActivityList();
				for (Activity activity : list) {
					activity.finish();
				}
				break;

			default:
				break;
			}
		}		
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
            // Only the request code is checked, not resultCode, so any return from the wallet
            // reloads the user data.
            if(MYPURSEACTIVITY == requestCode){
            	initDatas();
            }
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_per_settings:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("PersonalProfile_Settings");
			startActivity(new Intent(MySettingsActivity.this,Per_settings.class));
			break;
		case R.id.rl_my_purse:
			// The tip is hidden as soon as the wallet opens, since the wallet saves the fresh
			// bonus JSON that later comparisons use.
			ivTip.setVisibility(View.GONE);
			startActivityForResult(new Intent(MySettingsActivity.this,MyPurseActivity.class), MYPURSEACTIVITY);
			break;
		case R.id.ib_sys:
			startActivity(new Intent(this, Sys_settings.class));
			break;
		case R.id.rl_relieve:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Unbind_Account");
			unbindAccount();
			break;
		}
	}


}

/*
 * Lets the signed-in user view and edit their own profile: name, email, head picture, and the
 * unbind action that signs the device out. initData reads the user's own contact bean into name,
 * phone and email, and initWidget puts those into the views. An edit reveals the title save
 * button, which posts the new name and email with Volley; on success updateLocal writes them to
 * the local contacts and account tables and the fields are reloaded. For the head picture, a popup
 * starts the camera or gallery, onActivityResult scales the result into the RingView clipper, and
 * btn_save writes the clip to a JPEG and uploads it as a Base64 form field. onCreate must run
 * initWindowHW before any picture is decoded and initData before initWidget.
 */
package com.belvarex.ui.persettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.R;
import com.belvarex.api.SipManager;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.Activity_firstLogin;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.SursenApplication;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.persettings.widgets.HeadView;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.ui.persettings.widgets.My_pop;
import com.belvarex.ui.persettings.widgets.Pic_util;
import com.belvarex.ui.persettings.widgets.RingView;
import com.belvarex.utils.Common;
import com.belvarex.utils.DataCleanManager;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the head, save, phone and unbind views, and as the TextWatcher
 * for the name and email fields, so that editing either field shows the save button.
 */
public class Per_settings extends Base_activity implements OnClickListener, TextWatcher {
	private RelativeLayout layout_name;
	private RelativeLayout layout_phone;
	private RelativeLayout layout_email;
	
	private EditText name_tv;
	private TextView phone_tv;
	private EditText email_tv;

	private static final String THIS_FILE = "Per_settings";
	private HeadView mHvHead;
	private RelativeLayout mRlHead;
	private RingView mRvClip;
	/**
	 * Always true, so initWidget makes the clipper movable from the start.
	 */
	private static final boolean IS_CHANGE_HEAD_NOW = true;
	
	/**
	 * Screen size in pixels, set by initWindowHW and shared by all instances because it is static.
	 * GetBitmapForFile divides by both values, so they must be set before any picture is decoded.
	 */
	public static int WIN_WIDTH;
	public static int WIN_HEIGHT;
	private static final int edit_name_now = 1;
	private static final int edit_email_now = 2;
	/**
	 * File URI passed to the camera as EXTRA_OUTPUT. onActivityResult falls back to it when the
	 * camera returns no result Intent.
	 */
	private Uri nowPicUri;
	private NormalPostRequest npr;
	private PreferencesProviderWrapper prefProviderWrapper;
	private ImageView titleLeftBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must come before initWidget, which reads name, phone, email and mybe.
		// Registering in the application's activity list lets the unbind handler finish this
		// screen along with the others.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_per_settings);
		initTitle();
		initData();
		initWindowHW();
		initWidget();
		
        ((SursenApplication) getApplication()).getActivityList().add(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "Per_Setting");
	}
	
	private void initData() {
		// The bean created here is replaced by the lookup on the next line. The non-null branch
		// below copies the stored values into the fields, and the else branch keeps the last
		// values ("" on first run).
		mybe = new Bean_extension();
		mybe = SipProfile.getMyInfoFromContacts(this);
		
		if (mybe != null) {
			name = mybe.getRealName();
			phone = mybe.getExtensionCode();
			email = mybe.getEmail();
		} else {
			// No own contacts row yet: the screen opens with the empty bean and fields.
			mybe = new Bean_extension();
		}
	}

	/**
	 * The text listeners are added only after setText, so the initial fill does not reveal the
	 * save button.
	 */
	private void initWidget() {
		Button unbind = (Button) findViewById(R.id.unbind);
		unbind.setOnClickListener(this);
		
		layout_name = (RelativeLayout)findViewById(R.id.layout_name);
		layout_phone = (RelativeLayout) findViewById(R.id.layout_phone);
		layout_phone.setOnClickListener(this);
		layout_email = (RelativeLayout) findViewById(R.id.layout_email);
		
		name_tv = (EditText) findViewById(R.id.name_tv);
		name_tv.setText(name);
		// Puts the cursor at the end of the name. name is "" when no contacts row exists, which
		// gives position 0.
		name_tv.setSelection(name.length());
		name_tv.addTextChangedListener(this);
		name_tv.setOnClickListener(this);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		phone_tv.setText(phone);
		email_tv = (EditText) findViewById(R.id.email_tv);
		email_tv.setText(email);
		email_tv.addTextChangedListener(this);
		email_tv.setOnClickListener(this);
		
		mHvHead = (HeadView) findViewById(R.id.hv_head);
		Log.e(THIS_FILE, "mybe.getHeadImage():" + mybe.getHeadImage());
		mHvHead.setImageUrl(mybe.getHeadImage(), ImageCacheManager.getInstance().getImageLoader());
		mHvHead.setOnClickListener(this);
		mHvHead.setRegisted(true);
		mRlHead = (RelativeLayout) findViewById(R.id.rl_head);
		findViewById(R.id.btn_save).setOnClickListener(this);
		mRvClip = (RingView) findViewById(R.id.rv_clip);
		
		// Converts the clip circle's radius and vertical offset from dp to pixels. For example, at
		// density 2.0 they are 280 and 500 pixels.
		mRvClip.circle_radius = dp2Px(this, 140);
		mRvClip.offset_y = dp2Px(this, 250);
		
		if (IS_CHANGE_HEAD_NOW) {
			mRvClip.setMoveAble(true);
		}
		// When the current head picture is already in the image cache, it seeds the clipper, so
		// the user starts from the existing picture.
		if (ImageCacheManager.getInstance().getBitmap(mybe.getHeadImage()) != null) {
			mRvClip.setHeadView(ImageCacheManager.getInstance().getBitmap(mybe.getHeadImage()));
		}
	}

	private String destroyLog = "我还轻于鸿毛";

	@Override
	protected void onDestroy() {	
		destroyLog = "我重于泰山了";
		Log.e(THIS_FILE, destroyLog);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			mRvClip.setSelected(true);
			mRvClip.setVisibility(View.VISIBLE);
			switch (requestCode) {
			case 1:
				Uri uri = null;
				// With EXTRA_OUTPUT set, the camera may return no Intent; the picture is then in
				// the file that go2Camera prepared.
				if (data == null) {
					uri = nowPicUri;
				} else {
					uri = data.getData();
				}
				Bitmap bitmap = getBitmapFromLocal(uri);
				if (bitmap != null) {
					mRvClip.setMoveAble(true);
					mRvClip.setImageBitmap(bitmap);
				} else {
					mRlHead.setVisibility(View.GONE);
					mRlHead.setTag(false);
				}
				break;
			case 2:
				// The gallery picker returns the chosen picture's URI in the result Intent.
				Log.e("data.getData()", data.getData() + "");
				Bitmap bm = getBitmapFromLocal(data.getData());
				if (bm != null) {
					mRvClip.setMoveAble(true);
					mRvClip.setImageBitmap(bm);
				} else {
					mRlHead.setVisibility(View.GONE);
					mRlHead.setTag(false);
				}
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			mRvClip.setVisibility(View.GONE);
			mRlHead.setVisibility(View.GONE);

			mRlHead.setTag(false);
		}
	}

	private void initTitle() {
		// The right button stays invisible until afterTextChanged shows it. Its click rejects an
		// empty name, hides the keyboard, and then accepts an empty email or a valid one. A
		// malformed email is replaced by the last saved value and nothing is sent.
		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
		//右键
		titleRightBtn = (ImageView) findViewById(R.id.layout_titlebar_rightBtn);
		titleRightBtn.setVisibility(View.INVISIBLE);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("".equals(name_tv.getText().toString())) {
					showToast("不能为空");
					return;
				} else {
				    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(Per_settings.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				    
				    String em = email_tv.getText().toString();
				    if (!Common.isEmail(em) && !TextUtils.isEmpty(em)) {
				    	showToast(R.string.wrong_email_format);
				    	email_tv.setText(email);
				    } else {
				    	submitNameAndEmail(name_tv.getText().toString(), em);				    	
				    }
					
				}
			}
		});
		titleRightBtn.setImageResource(R.drawable.titlebar_save_pressed);
	}

	/**
	 * Builds a text input dialog prefilled with content. Its positive button writes the dialog's
	 * private "mShowing" field: false when the input is empty (after a toast), true otherwise. Any
	 * reflection failure is only printed.
	 */
	private void edit(final int what, String content) {
		final EditText editText = new EditText(this);
		editText.setText(content);
		AlertDialog inputDialog;
		inputDialog = new AlertDialog.Builder(this)
		.setTitle("请输入")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(editText)

		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String str = editText.getText().toString();
				try {
					// 通过反射控制对话框是否关闭
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					if ("".equals(str)) {
						showToast("不能为空");
						field.set(dialog, false);
					} else {
						field.set(dialog, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).create();
		inputDialog.show();
	}

	// 提交修改
	protected void submitNameAndEmail(String name, String email) {
		// Both values go to the server together. The local tables change only after the server
		// reports success.
		extensionUpdate(name, email);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The popup is created once and reused. Both of its buttons start a picker, hide the
		// popup, and mark the head layer open with tag true; onKeyDown and onActivityResult later
		// read that tag.
		case R.id.hv_head:
			Map<String, String> m = new HashMap<String, String>();
			m.put("checkHead", "修改头像");
			m.put("count", "1");
			MobclickAgent.onEvent(this, "Per_Setting", m);
			
			if (pop == null) {
				pop = new My_pop(this);
				
				Button xiangji = pop.getBt1();
				xiangji.setText("相机");
				xiangji.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						go2Camera();
						pop.disAppearPop();
						mRlHead.setVisibility(View.VISIBLE);
						mRlHead.setTag(true);
					}
				});
				Button xiangce = pop.getBt2();
				xiangce.setText("相册");
				xiangce.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						go2Gallary();
						pop.disAppearPop();
						mRlHead.setVisibility(View.VISIBLE);
						mRlHead.setTag(true);
					}
				});
			} 
			// 显示窗口
			pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			pop.appearPop();
			break;
		case R.id.btn_save:
			// The clip is written under the image directory as "<current millis>.jpg". The path is
			// kept as the clipper's tag, and both Upload and its success handler read it back. The
			// head view shows the local file at once, before the server answers.
			Bitmap bm = mRvClip.getBitmap(this);
			Log.e(THIS_FILE, "开始存");
			String path = Common.getImagePath(Per_settings.this) + "/"
			+ System.currentTimeMillis() +".jpg";
			Common.saveBitmap2file(bm, path);
			mRvClip.setTag(path);
			Log.e(THIS_FILE, "存好了" + path);
			
			mRvClip.setSelected(true);
			mHvHead.setImageUrl((String) mRvClip.getTag(), ImageCacheManager.getInstance().getImageLoader());
			// 上传到服务器
			Upload((String) mRvClip.getTag());
			mRlHead.setVisibility(View.GONE);
			mRlHead.setTag(false);
			break;
		case R.id.layout_phone:
			showToast("只可在绑定号码时设置");
			break;
		case R.id.unbind:
			unbindAccount();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (mRlHead.getTag() != null && (Boolean)mRlHead.getTag()) {
				mRlHead.setVisibility(View.GONE);
				mRlHead.setTag(false);
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);				
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * mybe is the user's own bean, reloaded by initData. The three strings start as "" so that
	 * setText and setSelection work before any contacts row exists.
	 */
	private Bean_extension mybe = null;
	private String name = "";
	private String phone = "";
	private String email = "";
	private My_pop pop = null;
	/**
	 * Asks for confirmation first. The clearing runs on a worker thread because it uses content
	 * providers and preferences. It deletes filter rows, the account with id 1 and all contacts,
	 * clears shared preferences, resets the preferences to defaults with has_already_setup false,
	 * and sets both contacts-upload states to their failure values.
	 */
	private void unbindAccount() {
		showMyOKProgressDialog(getResources()
				.getString(R.string.is_unbind), getResources()
				.getString(R.string.unbind_content), getResources()
				.getString(R.string.unbind), new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new Thread (new Runnable() {
					@Override
					public void run() {
						try {
							//清空filter
							getContentResolver().delete(SipManager.FILTER_URI, null, null);
							
							//清空account
							getContentResolver().delete(ContentUris.withAppendedId(
									SipProfile.ACCOUNT_ID_URI_BASE, 1L), null,
									null);
							
							//清空contacts
							getContentResolver().delete(SipContacts.CONTACTS_URI_BASE,
									null, null);
							
							//清空SharedPreferences
							DataCleanManager.cleanSharedPreference(Per_settings.this);
							
							// 初始化prefProviderWrapper，重要
							prefProviderWrapper = new PreferencesProviderWrapper(Per_settings.this);
							// 重置为默认值
							prefProviderWrapper.resetAllDefaultValues();
							// 在sipconfig中设置bool，重要
							prefProviderWrapper.setPreferenceBooleanValue(
									"has_already_setup", false);
							// 重新设置上传本地通信录的开关
							prefProviderWrapper.setPreferenceIntegerValue(
									SipHome.POST_LOCAL_CONTACTS_COPY_STATE,
									SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
							prefProviderWrapper.setPreferenceIntegerValue(
									SipHome.POST_LOCAL_CONTACTS_STATE,
									SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
							
							//把极光标记删掉
							String s = System.currentTimeMillis() + "";
							// Replaces the push alias with the current time in milliseconds and
							// sets the tags to null. mAliasCallback only logs the outcome.
							JPushInterface.setAliasAndTags(getApplicationContext(), s, null, mAliasCallback);
							
							Log.e("s", "5完了");
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							Log.e("s", "完了");
							// Runs whether the steps above finished or threw, so the UI always
							// moves on to the first-login screen.
							mHandler.sendEmptyMessage(0);
						}
					}
				}).start();
			}
		}, getResources().getString(R.string.cancel),
		new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Starts the SIP service, limited to this package, only when the preferences report a valid
	 * outgoing connection. The service receives this activity's component as "outgoing_activity".
	 */
	private void connectService() {
		PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(
				this);
		Intent sipService = new Intent("com.belvarex.service.SipService");
		sipService.setPackage(getPackageName());

		// If at least ONE account is valid for outgoing call
		if (prefsWrapper.isValidConnectionForOutgoing()) {
			sipService.putExtra("outgoing_activity",
					getComponentName());
			startService(sipService);
		}
	}
	
	/**
	 * Only logs the push result code: 0 as success, 6002 with the timeout text, and any other code
	 * as a generic failure.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		 
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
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
	 * Created while the activity is built on the main thread, so handleMessage runs there and can
	 * touch views. Message 0 dismisses the progress dialog, opens the first-login screen, and
	 * finishes every registered activity, this one included.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				startActivity(new Intent(Per_settings.this, Activity_firstLogin.class));
				ArrayList<Activity> list = ((SursenApplication) getApplication()).getActivityList();
				for (Activity activity : list) {
					activity.finish();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 更新姓名和邮箱
	 * @param newName 
	 * @param newEmail 
	 */
	private void extensionUpdate(final String newName, final String newEmail) {
		// The extension id and the two values are placed in the URL, and the POST body is null. A
		// missing or non-boolean "result" leaves result false and shows the failure toast, the
		// same as a network error.
		String extensionUpdateUrl = api.getExtensionUpdateUrl(mybe.getExtensionId(),
				"realName", newName,
				"email", newEmail);
		Log.e("extensionUpdateUrl", extensionUpdateUrl);
		JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST,
				extensionUpdateUrl,
				null, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(THIS_FILE, response.toString());
						boolean result = false;
						try {
							result = response.getBoolean("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (result) {
							Toast.makeText(Per_settings.this,
									getString(R.string.noti_submitsuccess), Toast.LENGTH_SHORT).show();
							//更新本地
							updateLocal(newName, newEmail);							
							//更新界面
							initData();
							name_tv.setText(name);
							email_tv.setText(email);
							// This must follow the two setText calls, because each of them fires
							// afterTextChanged and makes the button visible again.
							titleRightBtn.setVisibility(View.INVISIBLE);
						} else {
							Toast.makeText(Per_settings.this, getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
						}
					}

				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(Per_settings.this, getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
					}
				});
		requeue.add(request);
	}
	
	/**
	 * Changes the in-memory bean first, then writes it to the contacts table (with the "realName"
	 * key) and to the account table, logging the counts returned. initData then reads the stored
	 * row back into the fields.
	 */
	protected void updateLocal(String newName, String newEmail) {
		//更新account contacts 表
		mybe.setRealName(newName);
		mybe.setEmail(newEmail);
		int i = SipProfile.updateLocalContacts(this, mybe, "realName");
		Log.e(THIS_FILE, "transMyInfo2Contacts:" + i);
		i = SipProfile.updateLocalAccount(this, mybe);
		Log.e(THIS_FILE, "updateLocalAccount:" + i);
		titleRightBtn.setVisibility(View.INVISIBLE);
		initData();
	}
	
	/**
	 * Builds the value "<extension>@<Base64 bytes>". For "/dir/123.jpg" the prefix is "jpg@"; a
	 * path with no dot gives just "@". If the file cannot be read, the value stays at its prefix.
	 * The request goes to the server URL, with the head-picture URL's query pairs (extension id
	 * and a random UUID) sent as form fields.
	 */
	private void Upload(String filepath) {
		Log.e(THIS_FILE,"filepath:"+filepath);
		String[] parts = filepath.split("\\.");
		StringBuffer fileString = new StringBuffer("");
        if (parts.length != 0 && parts.length != 1) {
                // Take last part as extension
        		fileString.append(parts[parts.length - 1]);
        }
		fileString.append("@");
		File file = new File(filepath);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is 100 bytes larger than the file. Only the length that one read returns
			// is encoded.
			byte[] buffer = new byte[(int) file.length()+100];
			int length = in.read(buffer);
			String result = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
			fileString.append(result);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		//发送图片
		String uuid = UUID.randomUUID().toString();
		String headPicUpdateUrl = api.getHeadPicUpdateUrl(mybe.getExtensionId(), uuid);
		Log.e(THIS_FILE, "fileString.toString():" + fileString.toString());
		Log.e(THIS_FILE, "headPicUpdateUrl:" + headPicUpdateUrl);
		Map<String, String> params = getParamsFromUrl(headPicUpdateUrl);
		
		params.put("image", fileString.toString());
        
		npr = new NormalPostRequest(
				api.getServerUrl(),
		        params,
		        new Response.Listener<JSONObject>() {

		            @Override
		            public void onResponse(JSONObject response) {
                     	Log.e("tag", "response:" + response.toString());
                     	boolean result = false;
						try {
							result = response.getBoolean("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (result) {
		    		    	Toast.makeText(Per_settings.this, getString(R.string.noti_submitsuccess), Toast.LENGTH_SHORT).show();
		    		        
		    		        //更新本地头像
							mybe.setHeadImage(mRvClip.getTag().toString());
		    		        SipProfile.updateLocalContacts(Per_settings.this, mybe, "headImage");
		    		        Per_settings.this.finish();
		                } else {
		                	Toast.makeText(Per_settings.this,
		    						getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
		                }
		            }
		        }, new ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                Toast.makeText(Per_settings.this, getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
		            }
		        });
		requeue.add(npr);
	}
	
	@Override
	public Map<String, String> getParamsFromUrl(String url) {
		Map<String, String> map = null;
		if (url != null && url.indexOf('?') != -1) {
			map = splitUrlQuery(url.substring(url.indexOf('?') + 1));
		}
		if (map == null) {
			map = new HashMap<String, String>();
        }
        return map;
	}
	
	@Override
	public Map<String, String> splitUrlQuery(String query) {
        // Each pair is split at its first '=' only, so "k=a=b" maps k to "a=b". Pairs with no '='
        // are dropped, including the single "" pair from an empty query. A repeated key keeps its
        // last value, and values are not URL-decoded.
        Map<String, String> result = new HashMap<String, String>();
        String[] pairs = query.split("&");
        if (pairs != null && pairs.length > 0) {
            for (String pair : pairs) {
                String[] param = pair.split("=", 2);
                if (param != null && param.length == 2) {
                    result.put(param[0], param[1]);
                }
            }
        }
        return result;
	 }

	/**
	 * 以表单参数方式发送的 POST 请求，返回 JSON
	 */
	public class NormalPostRequest extends Request<JSONObject> {
		 private Map<String, String> mMap;
		 private Listener<JSONObject> mListener;

		 public NormalPostRequest(String url, Map<String, String> map,
		           Listener<JSONObject> listener, ErrorListener errorListener) {
		       super(Method.POST, url, errorListener);
		       mListener = listener;
		       mMap = map;
		 }

		 @Override
		 protected Map<String, String> getParams() throws AuthFailureError {
		       // Volley form-encodes this map as the request body. The map is the same one the
		       // caller built.
		       return mMap;
		 }

		 @Override
		 protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		       try {
		             // Uses the charset from the response headers. A body that is not valid JSON,
		             // or an unsupported charset, becomes a ParseError that reaches the error
		             // listener.
		             String jsonString = new String(response.data,
		                         HttpHeaderParser.parseCharset(response.headers));
		             return Response.success(new JSONObject(jsonString),
		            		 HttpHeaderParser.parseCacheHeaders(response));
		       } catch (UnsupportedEncodingException e) {
		             return Response.error(new ParseError(e));
		       } catch (JSONException je) {
		             return Response.error(new ParseError(je));
		          }
		 }

		 @Override
		 protected void deliverResponse(JSONObject response) {
		       // Volley calls this on the main thread by default, so the listeners above can show
		       // toasts and update views.
		       mListener.onResponse(response);
		 }
	}
	
	private void initWindowHW() {
		// Reads the full display size in pixels into the static fields that GetBitmapForFile uses
		// to choose its sample size.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		WIN_WIDTH = metric.widthPixels;
		WIN_HEIGHT = metric.heightPixels;
	}
	
	private Bitmap getBitmapFromLocal(Uri uri) {
		Bitmap bitmap = null;
		 String filePath;
		try {
			// A NullPointerException while resolving the URI returns null, which onActivityResult
			// treats as having no picture. The target height is the clipper's current height.
			filePath = Pic_util.getPath(this, uri);
		}catch (NullPointerException e) {
			return bitmap;
		}
		 bitmap = GetBitmapForFile(new File(filePath), mRvClip.getHeight());
		return bitmap;
	}
	
	private void go2Camera() {
		// Creates an empty "<millis>.jpg" in the cache directory for the camera to write into.
		// Request code 1 routes the result to the camera branch of onActivityResult.
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		String filepath = Common.getCachefilePath(Per_settings.this)
				+ "/" + System.currentTimeMillis()
				+ ".jpg";
		Log.e(THIS_FILE, filepath);
		File file = new File(filepath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		nowPicUri = Uri.fromFile(file);
		intentFromCapture.putExtra(
				MediaStore.EXTRA_OUTPUT,
				nowPicUri);
		startActivityForResult(intentFromCapture,
				1);
	}
	private void go2Gallary() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 routes the picked image to the gallery branch of onActivityResult.
		startActivityForResult(intentFromGallery,
				2);
	}
	
	public static int dp2Px(Context context, float dp) {
		// Rounds to the nearest pixel: 140 dp at density 2.625 gives 367.5 + 0.5, which is 368.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Makes two decodes. The first uses a separate Options with inSampleSize 8, so it gives real
	 * pixels at one eighth size, used only to estimate the full size. The second decodes at the
	 * chosen sample size, then one Matrix scales the result to newHeight and rotates it by the
	 * EXIF angle.
	 */
	public static Bitmap GetBitmapForFile(File file, int newHeight) {
		Log.e(THIS_FILE, "0");
		Bitmap bitmap = null;
		Log.e(THIS_FILE, "1");
		Options op = new Options();
		Log.e(THIS_FILE, "2");
		op.inJustDecodeBounds = true; 
		Log.e(THIS_FILE, "3");
		try {
			FileInputStream input = new FileInputStream(
					new File(file.getPath()));
			Options opts = new Options();
			opts.inSampleSize = 8;
			bitmap = BitmapFactory.decodeStream(input, null, opts);
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An unreadable or undecodable file gives null, which the caller takes as no picture.
		if (bitmap == null) {
			return null;
		}
		Log.e(THIS_FILE, "4");
		int width = bitmap.getWidth() * 8; // 获取原图宽度
		int height = bitmap.getHeight() * 8; // 获取原图高度
		Log.e("width", width+"");
		Log.e("height", height+"");
		Log.e("WIN_WIDTH", WIN_WIDTH+"");
		Log.e("WIN_HEIGHT", WIN_HEIGHT+"");
		Log.e("newHeight", newHeight+"");
		// Both ratios are integer divisions of the size (the 1/8 sample's times 8) by the screen
		// size, and the smaller one is used. For example, 3000x4000 decoded at 1/8 gives 375x500,
		// that is 3000x4000; on a 1080x1920 screen both ratios are 2. BitmapFactory treats any
		// inSampleSize of 1 or less as 1.
		int scale = (width / WIN_WIDTH) > (height / WIN_HEIGHT) ? (height / WIN_HEIGHT)
				: (width / WIN_WIDTH); 
		op.inSampleSize = scale;
		op.inJustDecodeBounds = false; 
		// The eighth-size preview is freed before the larger decode, so both are not held in
		// memory together.
		bitmap.recycle();
		bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath(), op);
		} catch (Exception e) {
		}
		width = bitmap.getWidth(); // 获取新图宽度
		height = bitmap.getHeight(); // 获取新图高度
		float temp = 0f;
		// The float cast prevents integer division. For example, a 1500x2000 decode with newHeight
		// 800 gives 0.4, which makes 600x800; a 90-degree EXIF rotation then makes it 800x600.
		temp = (float) newHeight / height; // 获取缩放比例
		// 缩放
		Matrix matrix = new Matrix();
		matrix.postScale(temp, temp);
		int degrees = readPictureDegree(file.getAbsolutePath());
		matrix.postRotate(degrees);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		bitmap.recycle();
		return resizedBitmap;
	}
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270. A missing tag, a flip value, or an
	 * IOException all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	 }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		titleRightBtn.setVisibility(View.VISIBLE);
	}
}

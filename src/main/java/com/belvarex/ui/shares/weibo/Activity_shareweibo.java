/*
 * Dialog-style screen that posts editable text, prefilled with a random share string and a link,
 * to Weibo along with the contact's head image. onCreate reads the stored access token and starts
 * web authorization when it is missing or invalid. AuthListener then replaces readToken and stores
 * it. Submitting builds a new StatusesAPI from the current readToken, so a token obtained after
 * onCreate is used. mListener treats a response that starts with a created_at JSON field as
 * success and closes the screen.
 */
package com.belvarex.ui.shares.weibo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;
import com.belvarex.R;
import com.belvarex.ui.Base_activity;
import com.belvarex.utils.contacts.SipContacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Activity_shareweibo extends Base_activity implements View.OnClickListener{
	private AuthInfo mAuthInfo;    
	private SsoHandler mSsoHandler;  
	private Oauth2AccessToken readToken;  
	private EditText edit;
	private TextView btnCancle;
	private TextView btnOk;
	private String headImagLocationOrUrl;
	private StatusesAPI mStatusesAPI;  
	private String shareText;
	private String selection;
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState); 
		// Fallback drawable name, kept when the contact query below throws, e.g. on an empty
		// cursor, or finds no head image.
		headImagLocationOrUrl = "ic_launcher_nightly";
		Random random = new Random();
    	// Same pick as the main share screen: a value from 1 to 5 chooses one of share_1 to
    	// share_5.
    	int ram = random.nextInt(5)%5+1;
    	String textKey = "share_"+ram;
    	shareText = getString(getResources().getIdentifier(textKey , "string", getPackageName()));
		// requestWindowFeature has to come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_shareweibo);
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		readToken = AccessTokenKeeper.readAccessToken(this); 
		// May be built with a missing or stale token; onClick replaces it before any upload.
		mStatusesAPI = new StatusesAPI(this, "YOUR_WEIBO_APP_KEY", readToken);  
		// Authorization runs only when there is no stored token or it is no longer valid.
		if (readToken == null || !readToken.isSessionValid()) {  
			mSsoHandler = new SsoHandler(this, mAuthInfo);  
			mSsoHandler.authorizeWeb(new  AuthListener());  
		}
		
		initWidget();
		int value = getIntent().getIntExtra("value", -1);
		if(value<0) {
			selection = "extensionId=" + queryExtensionId();
		}
		else{
			selection = "_id="+value;
		}
		Cursor cur = getContentResolver().query(SipContacts.CONTACTS_URI_BASE, new String[]{ "headImage" }, selection, null, null);
		try{
			cur.moveToFirst();
			String head = cur.getString(cur.getColumnIndex("headImage"));
			// An empty head image value keeps the fallback name.
			if (!TextUtils.isEmpty(head)) {
				headImagLocationOrUrl = head;
			}
		}catch(Exception e){
			// no head image available for this contact
		}finally{
			if(cur != null)
				cur.close();
		}	
	}  
	private void initWidget() {
		edit = (EditText)findViewById(R.id.layout_dialog_shareEdit);
		// The user may edit this text before submitting.
		edit.setText(shareText+"\nhttp://www.sharedemo.example");
		btnCancle = (TextView)findViewById(R.id.shareweibo_btnCancle);
		btnCancle.setOnClickListener(this);
		btnOk = (TextView)findViewById(R.id.shareweibo_btnSubmit);
		btnOk.setOnClickListener(this);
	}
	/**
	 * Formats the expiry time in milliseconds as yyyy/MM/dd HH:mm:ss in the default time zone. The
	 * result only goes to the log.
	 */
	private void updateTokenView(boolean hasExisted, Oauth2AccessToken accessToken) {
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(accessToken.getExpiresTime()));
		String format = getString(R.string.weibosdk_demo_token_to_string_format_1);
		// the token itself is masked so it never reaches the log
		String message = String.format(format, "***", date);
		if (hasExisted) {
			message = getString(R.string.weibosdk_demo_token_has_existed) + "\n" + message;
		}
		Log.e("TAG", message);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.shareweibo_btnSubmit:
				// Empty text sends nothing and keeps the dialog open.
				if(!TextUtils.isEmpty(edit.getText().toString())) {
					mStatusesAPI = new StatusesAPI(this, "YOUR_WEIBO_APP_KEY", readToken);
					if(URLUtil.isNetworkUrl(headImagLocationOrUrl)) {
						// A URL image is sent as a link through uploadUrlText; other values are
						// uploaded as a bitmap.
						mStatusesAPI.uploadUrlText(edit.getText().toString(), headImagLocationOrUrl, null, null, null, mListener);
					}
					else {
						// A non-URL value is taken as a drawable name, else as a file path; the cast
						// holds only for bitmap drawables.
						int id = getResources().getIdentifier(headImagLocationOrUrl , "drawable", getPackageName());
						Bitmap bitmap = id == 0 ? BitmapFactory.decodeFile(headImagLocationOrUrl)
								: ((BitmapDrawable)getResources().getDrawable(id)).getBitmap();
						mStatusesAPI.upload(edit.getText().toString(), bitmap, null, null, mListener);
					}
				}
				break;
				
			case R.id.shareweibo_btnCancle:
				finish();

				break;
			default:
				break;
		}
	}
	private RequestListener mListener = new RequestListener() {  
		@Override  
		public void onComplete(String response) {  
			if (!TextUtils.isEmpty(response)) { 
				LogUtil.i("TAG", response);  
				// Success is detected only by this prefix of the returned JSON; any other
				// non-empty response is shown as it is, and the screen stays open.
				if (response.startsWith("{\"created_at\"")) {  
					Toast.makeText(Activity_shareweibo.this, "发送一条微博成功",Toast.LENGTH_LONG).show(); 
					finish();
				} else {  
					Toast.makeText(Activity_shareweibo.this, response, Toast.LENGTH_LONG).show(); 
				}  
			}  
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtil.e("TAG", e.getMessage());
			// Shows the parsed error through its toString.
			ErrorInfo info = ErrorInfo.parse(e.getMessage());   
			Toast.makeText(Activity_shareweibo.this, info.toString(), Toast.LENGTH_LONG).show();
		}  
	};  

	class AuthListener implements WeiboAuthListener {
		@Override  
		public void onComplete(Bundle values) {  
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);  
			// readToken is replaced even when the new token is invalid; it is stored only when
			// valid.
			readToken = accessToken;
			if (accessToken.isSessionValid()) {  
				updateTokenView(false, accessToken);
				AccessTokenKeeper.writeAccessToken(Activity_shareweibo.this, accessToken); 
				Toast.makeText(Activity_shareweibo.this, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();  
			} else {  
				// If authorization returned a "code", it is appended to the failure message.
				String code = values.getString("code");  
				String message = getString(R.string.weibosdk_demo_toast_auth_failed);  
				if (!TextUtils.isEmpty(code)) {  
					message = message + "\nObtained the code: " + code;  
				}  
				Toast.makeText(Activity_shareweibo.this, message, Toast.LENGTH_LONG).show();  
			}  
		} 
		@Override  
		public void onCancel() {  
			Toast.makeText(Activity_shareweibo.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();  
		}  
		@Override  
		public void onWeiboException(WeiboException e) {  
			Toast.makeText(Activity_shareweibo.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();  
		}   
	}  
}

/*
 * Shares a random promotional text to WeChat (a chat or the timeline), to QQ, or to Weibo through
 * Activity_shareweibo. onCreate picks the text, creates the QQ and WeChat clients, and reads the
 * contact's head image from the SipContacts provider. That head image value decides how a picture
 * is attached: a network URL is sent as a link, and any other value is looked up by name as a
 * resource. Share results from QQ come back through onActivityResult to qqShareListener.
 */
package com.belvarex.ui.shares;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.R;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.shares.qq.Util;
import com.belvarex.ui.shares.weibo.Activity_shareweibo;
import com.belvarex.utils.contacts.SipContacts;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Random;

public class Activity_shares extends Base_activity implements View.OnClickListener{
	/**
	 * Either an http(s) URL, the name of an app resource or a file path; stays null when the
	 * contact lookup finds no row.
	 */
	private String headImagLocationOrUrl;
	private String shareText;
	private String selection;
	private ImageView backImg;
	private TextView qqTv;
	private TextView friendsTv;
	private TextView weixinTv;
	private TextView weiboTv;
	private Tencent mTencent;
    private IWXAPI api;
    /**
     * Lowest WeChat API level reported by getWXAppSupportAPI that allows timeline sharing; chat
     * sharing is not checked against it.
     */
    private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Random random = new Random();
    	// nextInt(5) gives 0 to 4, the %5 changes nothing, and +1 shifts to 1 to 5; e.g. 3 becomes
    	// "share_4". String resources share_1 to share_5 must exist.
    	int ram = random.nextInt(5)%5+1;
    	String textKey = "share_"+ram;
    	shareText = getString(getResources().getIdentifier(textKey , "string", getPackageName()));

		setContentView(R.layout.activity_shares);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
		iniWidget();
		// With no "value" extra, or a negative one, the contact is matched by the extension id
		// from queryExtensionId instead of by row id.
		int value = getIntent().getIntExtra("value", -1);
		if(value<0) {
			selection = "extensionId=" + queryExtensionId();
		}
		else{
			selection = "_id="+value;
		}
		// An empty result makes getString throw inside the try; the catch absorbs it and the
		// cursor is still closed.
		Cursor cur = getContentResolver().query(SipContacts.CONTACTS_URI_BASE, new String[]{ "headImage" }, selection, null, null);
		try{
			cur.moveToFirst();
			headImagLocationOrUrl = cur.getString(cur.getColumnIndex("headImage"));
		}catch(Exception e){
			// no head image available for this contact
		}finally{
			if(cur != null)
				cur.close();
		}
	}
	
	private void iniWidget() {
		backImg = (ImageView)findViewById(R.id.activity_sharesBack);
		backImg.setOnClickListener(this);
		friendsTv = (TextView)findViewById(R.id.activity_sharesFriends_t);
		friendsTv.setOnClickListener(this);
		weixinTv = (TextView)findViewById(R.id.activity_sharesWeixin_t);
		weixinTv.setOnClickListener(this);
		weiboTv = (TextView)findViewById(R.id.activity_sharesWeibo_t);
		weiboTv.setOnClickListener(this);
		qqTv = (TextView)findViewById(R.id.activity_sharesQQ_t);
		qqTv.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.activity_sharesBack:
				v.setBackgroundColor(getResources().getColor(R.color.blue));
				finish();
				break;
			case R.id.activity_sharesWeixin_t:
				shareWeixinOrFriends(false);
				break;
			case R.id.activity_sharesWeibo_t:
				Intent wei = new Intent(this, Activity_shareweibo.class);
				// Passes all extras on, so the Weibo screen resolves the same contact.
				wei.putExtras(getIntent());
				startActivity(wei);
				break;
			case R.id.activity_sharesQQ_t:
				shareQQ();
				break;
			case R.id.activity_sharesFriends_t:
				shareWeixinOrFriends(true);
				break;
			default:
				break;
		}
	}
	private void shareWeixinOrFriends(boolean isTimeline) {
		int wxSdkVersion = api.getWXAppSupportAPI();
		// Only the timeline path needs the version check.
		if (isTimeline && wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
			Toast.makeText(this,"您的朋友圈还不支这个功能", Toast.LENGTH_LONG).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
    		webpage.webpageUrl = "http://www.sharedemo.example";
    		WXMediaMessage msg = new WXMediaMessage(webpage);
    		msg.title = "逗比电话";
    		msg.description = shareText;
		 // isNetworkUrl is false for null. For a URL, the image object replaces the webpage as
		 // mediaObject, so the message carries the picture rather than the link.
		 if(URLUtil.isNetworkUrl(headImagLocationOrUrl)) {
			 WXImageObject imgObj = new WXImageObject();   
	            imgObj.imageUrl = headImagLocationOrUrl; 
	            msg.mediaObject = imgObj;
		 }
		 else {
			 // inSampleSize 2 halves each side, e.g. a 200x200 drawable decodes to 100x100.
			 BitmapFactory.Options option = new BitmapFactory.Options();
			 option.inSampleSize = 2;
			 // A null value or a name with no matching drawable gives id 0. decodeResource then
			 // yields null and the method returns without sending anything, as it also does for
			 // file paths.
			 int id = headImagLocationOrUrl == null ? 0 : getResources().getIdentifier(headImagLocationOrUrl , "drawable", getPackageName());
			 Bitmap thumb = BitmapFactory.decodeResource(getResources(), id, option);
			 if (thumb == null) {
				 return;
			 }
			 msg.thumbData = Util.bmpToByteArray(thumb, true);
		 }
    		SendMessageToWX.Req req = new SendMessageToWX.Req();
    		req.transaction = buildTransaction("webpage");
    		req.message = msg;
    		// Scene 1 posts to the timeline and scene 0 to a chat.
    		if(isTimeline)
    			req.scene = 1;
    		else
    			req.scene = 0;
    		// Sends through a newly created local client, not the api field.
    		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
    		api.sendReq(req);
		}
	}
	private String buildTransaction(final String type) {
        // Makes a transaction id from the type and the millisecond clock, e.g. "webpage" followed
        // by the millis; a null type gives the millis alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	private void shareQQ() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "逗比电话");
		params.putString("summary",  shareText);
		params.putString("targetUrl", "http://www.sharedemo.example");
		// A URL is passed straight through as imageUrl.
		if(URLUtil.isNetworkUrl(headImagLocationOrUrl)) {
			params.putString("imageUrl", headImagLocationOrUrl);
		}
		else {
			// A null or empty value cancels the QQ share entirely.
			if(TextUtils.isEmpty(headImagLocationOrUrl)) {
				return;
			}
			else {
				// The name is looked up as a string resource, and its value becomes the file id in
				// the server URL; a value that names none (a file path) attaches no image.
				int id = getResources().getIdentifier(headImagLocationOrUrl , "string", getPackageName());
				if (id != 0) {
					String fileUrl = "http://app.sharedemo.example/call-server/file?id="+ getString(id);
					params.putString("imageUrl", fileUrl);
				}
			}
		}
		// Writes req_type again with the same value, so the Bundle is unchanged.
		params.putInt("req_type", 1);
		params.putString("appName", "逗比电话");
		params.putInt("cflag", 0);
		// The outcome is reported to qqShareListener.
		mTencent.shareToQQ(this, params, qqShareListener);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: request code of the QQ share
		if(requestCode == 10103) {
			if(resultCode == RESULT_OK){
				Tencent.handleResultData(data, qqShareListener);
			}
		}
	}
	/**
	 * Each outcome is only shown as a toast; onComplete relies on response being non-null.
	 */
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Util.toastMessage(Activity_shares.this, "onCancel: ");
		}
		@Override
		public void onComplete(Object response) {
			Util.toastMessage(Activity_shares.this, "onComplete: " + response.toString());
		}
		@Override
		public void onError(UiError e) {
			Util.toastMessage(Activity_shares.this, "onError: " + e.errorMessage, "e");
		}
	};
	
}

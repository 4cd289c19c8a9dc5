/*
 * Shows a splash image and, on first run, a JavaScript-enabled guide page, then hands off to
 * Activity_firstLogin. The stored "has_guide_show" flag picks the path: when set, login opens
 * after a fixed delay; otherwise the splash hides after three seconds to reveal the guide page. A
 * broadcast with WebFunction_guid.ACTION, handled by the inner receiver, sets that flag and opens
 * login. Startup may also launch update and web-content download threads, depending on stored
 * preference values.
 */
package com.belvarex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.belvarex.R;
import com.belvarex.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Activity_Guide extends Base_activity {
	private float scale;
	private int wh[];
	private WebView guideWeb;
	/**
	 * Registered in showImage and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private guideBroad broad;
	private ImageView logoView;
	private PreferencesProviderWrapper prefProviderWrapper;
	
	int ba_id=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		prefProviderWrapper=new PreferencesProviderWrapper(this);
		autoUpdate();
		
		// The download starts when the guide has not been shown yet or the stored download state
		// still has its default of 0.
		if(!prefProviderWrapper.getPreferenceBooleanValue("has_guide_show", false)||prefProviderWrapper.getPreferenceIntegerValueHaveDefault("incall_web_down_states_web_zip", 0)==0){
			Thread_downloadWebIncall tdwi = new Thread_downloadWebIncall(this, null, true);
			tdwi.start();
		}
		showImage();
		
	 }
  //auto update 
	private void autoUpdate(){
		// The update thread starts only with a non-null extension id and when "newversionstate" is
		// not 1.
		if(queryExtensionId()!=null&&
				prefProviderWrapper.getPreferenceIntegerValueHaveDefault("newversionstate", 0)!=1
			){
					Thread_update td=new Thread_update(queryExtensionId(), this);
					td.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "splash");
	}
	private void showImage(){
		logoView=(ImageView)findViewById(R.id.guide_splash);
		guideWeb=(WebView)findViewById(R.id.guide_web);
		wh=Common.getDevicePix(this);
		scale=wh[1]/wh[0];
		if( scale < 0){
			this.ba_id=R.drawable.start_ba_4_3;
		}else{
			this.ba_id=R.drawable.start_ba_16_9;
		}
		Bitmap bm=BitmapFactory.decodeResource(getResources(), ba_id);
		logoView.setImageBitmap(bm);
		// Returning users skip the guide; the posted runnable opens login after 2345 ms and
		// finishes this activity.
		if (prefProviderWrapper.getPreferenceBooleanValue("has_guide_show", false)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Activity_Guide.this, Activity_firstLogin.class);
					startActivity(intent);
					Activity_Guide.this.finish(); 
				}
			}, 2345);
		}else {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					logoView.setVisibility(View.GONE);
					
				}
			}, 3000);
			WebFunction_guid function=new WebFunction_guid(this);
			guideWeb.getSettings().setJavaScriptEnabled(true);
			guideWeb.addJavascriptInterface(function, "webfunction");
			guideWeb.loadUrl("file:///android_asset/guide/index.html");
		}
		// This runs on both branches, so onDestroy always has a registered receiver to remove.
		broad=new guideBroad();
		IntentFilter filter=new IntentFilter(WebFunction_guid.ACTION);
		registerReceiver(broad, filter); 
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(broad); 
		super.onDestroy();
	}

	
	// Fired by the guide page when the user leaves it for registration
	class  guideBroad extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is saved before leaving, so the next launch takes the delayed-redirect
			// branch instead of the guide.
			prefProviderWrapper.setPreferenceBooleanValue("has_guide_show", true);
			Intent loginIntent=new Intent(Activity_Guide.this,Activity_firstLogin.class);
			startActivity(loginIntent);
			Map<String,String> m=new HashMap<String,String>();
			m.put("clickGotoRegist", "去注册");
			m.put("count", "1");
			// Logs the same "splash" event as onResume, with the map as extra attributes.
			MobclickAgent.onEvent(Activity_Guide.this, "splash", m);
			Activity_Guide.this.finish();
		}
		
	}
}

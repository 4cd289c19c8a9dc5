/*
 * Lets the user call a saved contact by drawing its gesture pattern. On creation it may start the
 * SIP service. When a pattern is finished, onComplete looks up the contact row whose gesture
 * column matches it. A single match is shown as an avatar with name and phone, and the matched
 * Bean_extension is stored as the avatar view's tag. Tapping the avatar reads that tag back and
 * places either an in-app call or a phone call, then broadcasts that the outgoing registration may
 * be released.
 */
package com.belvarex.ui.gesture;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.api.SipUri;
import com.belvarex.models.Filter;
import com.belvarex.ui.Base_fragmentactivity;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.SipContacts;

public class Fragment_gesture_call extends SherlockFragment implements LocusPassWordView.OnCompleteListener, View.OnClickListener {
	
	private final static String THIS_FILE = "Fragment_gesture_call";

	private LocusPassWordView mPassWordView;
	// 相应名称显示
	private TextView gesture_text;

	private ImageLoader loader;

	private NetworkImageView gesture_ba;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is started only when the preferences allow outgoing calls. The activity's
		// component name goes in the same "outgoing_activity" extra that finishServiceIfNeeded
		// sends later.
		connectService();
	}
	private void connectService() {
		PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(getActivity());
		Intent sipService = new Intent("com.belvarex.service.SipService");
		sipService.setPackage(getActivity().getPackageName());
		if(prefsWrapper.isValidConnectionForOutgoing()) {
			sipService.putExtra("outgoing_activity", getActivity().getComponentName());
			getActivity().startService(sipService);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_gesture_call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPassWordView = (LocusPassWordView) view.findViewById(R.id.mPassWordView);
		mPassWordView.setOnCompleteListener(this);

		loader = ImageCacheManager.getInstance().getImageLoader();
		gesture_ba = (NetworkImageView) view.findViewById(R.id.gesture_ba);
		gesture_text = (TextView) view.findViewById(R.id.gesture_text);
		// The tag is set by onComplete and set to null by clearHeadView, so a tap before any
		// match, or after a failed lookup, does nothing.
		gesture_ba.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bean_extension be = (Bean_extension) v.getTag();
				if(be != null) {
					String address = be.getDomain();
					String number = null;
					if(!TextUtils.isEmpty(address)) {
						// A domain longer than 5 characters loses its last 5; for example, a
						// 10-character domain "abcdefghij" gives "abcde", and extension "801"
						// becomes "801@abcde".
						if(address.length()>5) {
							address = address.substring(0, address.length() - 5);
						}
						number = be.getExtensionCode() + "@" + address;
					}else {
						number = be.getPhoneNumber();
						number = rewriteNumber(number);
					}
					Log.e(THIS_FILE,"我要拨打：" + number);
					// The built number decides only whether a call is placed and what is logged.
					// Both call paths dial be.getPhoneNumber(), and freemark picks between them.
					if(!TextUtils.isEmpty(number)) {
						if(be.isFreemark()) {
							placeCall(be.getPhoneNumber(), "1");
						}else if(!be.isFreemark()){
							placeGsmCall(be.getPhoneNumber());
						}
						// On the freemark path placeCall has already sent this broadcast once, so
						// it goes out twice there and once on the phone path.
						finishServiceIfNeeded(true);
					}
				}
			}
		});
	}
	/**
	 * accId is not read. This casts the host activity to Base_fragmentactivity, so any other host
	 * throws ClassCastException.
	 */
	public void placeCall(String number, String accId) {
		((Base_fragmentactivity) getActivity()).placeCallAgora(number);
		finishServiceIfNeeded(true);
	}
	public void placeGsmCall(String number) {
		callGsm(number);
	}
	/**
	 * Uses the profile with database id 1. With no such profile the number comes back unchanged.
	 * An empty filter result gives "". Otherwise the callee is formatted, taking the full form
	 * when it has a display name and the readable SIP URI when it does not.
	 */
	private String rewriteNumber(String number) {
		SipProfile acc = SipProfile.getProfileFromDbId(getActivity(), 1L, null);
		if(acc != null) {
			String numberRewrite = Filter.rewritePhoneNumber(getActivity(), acc.id, number);
			if(TextUtils.isEmpty(numberRewrite)) {
				number = "";
			}else {
				SipUri.ParsedSipContactInfos finalCallee = acc.formatCalleeNumber(numberRewrite);
				if(!TextUtils.isEmpty(finalCallee.displayName)) {
					number = finalCallee.toString();
				}else {
					number = finalCallee.getReadableSipUri();
				}
			}
		}
		return number;
	}
	/**
	 * With defer true the deferred unregister action is sent; with false, the immediate one.
	 */
	public void finishServiceIfNeeded(boolean defer) {
		Intent intent = new Intent(defer ? "com.belvarex.service.ACTION_DEFER_OUTGOING_UNREGISTER"
				: "com.belvarex.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", getActivity().getComponentName());
		getActivity().sendBroadcast(intent);
	}
	private void callGsm(String phone) {
		// ACTION_CALL dials at once without a dialer screen and needs the CALL_PHONE permission,
		// or startActivity throws SecurityException.
		Intent intentPhone = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		startActivity(intentPhone);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComplete(String password) {
		mPassWordView.disableTouch();
		if (TextUtils.isEmpty(password)) {
			mPassWordView.markError();
		} else {
			Bean_extension be = checkGesture(password);
			if(be == null) {
				mPassWordView.markError();
			}else {

				gesture_ba.setTag(be);
				if(!TextUtils.isEmpty(be.getHeadImage())){
					if(URLUtil.isHttpUrl(be.getHeadImage())){
						gesture_ba.setImageUrl(be.getHeadImage(), loader);
					}else{
						Bitmap bm = BitmapFactory.decodeFile(be.getHeadImage());
						if(bm == null){
							Bitmap b=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.login_head);
							gesture_ba.setImageBitmap(b);
						}else{
							gesture_ba.setImageBitmap(bm);
						}
					}
				}else{
					gesture_ba.setImageResource(R.drawable.login_head);
				}
				gesture_text.setText(be.getRealName() + "  " + be.getPhoneNumber());
				// The pattern is cleared only on a match; on an error it is left for markError to
				// display.
				mPassWordView.clearPassword();
			}
		}
	}
	private void clearHeadView() {
		gesture_ba.setTag(null);
		gesture_ba.setImageResource(R.drawable.gesture_item_background);
		gesture_text.setText("");
	}
	/**
	 * Clears the shown contact first, so a failed lookup leaves no stale tag to call. Zero rows
	 * and more than one row both toast and return null; exactly one row is converted to a bean. A
	 * non-null cursor is closed on every path.
	 */
	private Bean_extension checkGesture(String password) {
		Bean_extension be = null;
		clearHeadView();
		Cursor cur = getActivity().getContentResolver().query(SipContacts.CONTACTS_URI_BASE, null, "gesture=?", new String[] {
			password
		}, null);
		if(cur == null || cur.getCount() == 0) {
			((Base_fragmentactivity)getActivity()).showToast("手势无对应联系人，请重新输入！");
		}else {
			if(cur.getCount() > 1) {
				((Base_fragmentactivity)getActivity()).showToast("拨号异常！");
			}else {
				if(cur.moveToFirst()) {
					be = SipProfile.transCursor2Bean_extension(getActivity(), cur);
				}
			}
		}
		if(cur != null) {
			cur.close();
		}
		return be;
	}
}

/*
 * Shows an install prompt for a downloaded update by reusing a share-dialog layout: its read-only
 * text box shows the stored new-version description, or a default text when none is stored.
 * Confirming hands the APK in the download folder to the system installer. The public keys and
 * STATE_DOWN_* values name preference entries and download states; this screen reads only the
 * description key.
 */
package com.belvarex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.File;

public class Activity_newVersionsInstallDialog extends Base_activity 
implements View.OnClickListener {
	
	/**
	 * apk下载进程中  存储的key标记
	 */
	public final static String LABEL_NEW_VERSION_DOWN_STATE ="newversionstate";
	
	/**
	 * 新版本apk描述  存储的key标记
	 */
	public final  static String LABEL_NEW_VERSION_DESCRIPT ="newversiondescript";
	
	/**
	 * 不需要下载
	 */
	public final static int STATE_DOWN_NONE=0;
	/**
	 * 正在下载
	 */
	public final static int STATE_DOWN_ING =1;
	/**
	 * 下载成功
	 */
	public final static int STATE_DOWN_SUCCESS=2;
	
	/**
	 * apk名称
	 */
	public final static String APK_NAME="doubi.apk";
	
	private TextView titleView;
	private EditText descriptView;
	private TextView cancleBtn;
	private TextView okBtn;
	private PreferencesProviderWrapper prefProviderWrapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_shareweibo);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		initWidget();
	}

	private void initWidget(){
		titleView = (TextView) findViewById(R.id.textView1);
		titleView.setText(R.string.newversion);
		descriptView = (EditText) findViewById(R.id.layout_dialog_shareEdit);
		// A missing or empty description falls back to the default text.
		String newVersionDescript = prefProviderWrapper.getPreferenceStringValue(LABEL_NEW_VERSION_DESCRIPT);
		if(TextUtils.isEmpty(newVersionDescript)){
			descriptView.setText(R.string.newversion_descript_default);
		}else{
			descriptView.setText(newVersionDescript);
		}
		// Disabled and not focusable so the box only displays the text.
		descriptView.setEnabled(false);
		descriptView.setFocusable(false);
		
		cancleBtn = (TextView) findViewById(R.id.shareweibo_btnCancle);
		cancleBtn.setOnClickListener(this);
		
		okBtn = (TextView) findViewById(R.id.shareweibo_btnSubmit);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareweibo_btnCancle:
			// Cancel just closes the screen and leaves the file in place.
			finish();
			break;
		case R.id.shareweibo_btnSubmit:
			Intent install = new Intent(Intent.ACTION_VIEW);
			// The path is the download folder plus "/" plus APK_NAME, opened with the
			// package-archive MIME type so the system installer handles it; the screen finishes
			// after launching it.
			install.setDataAndType(Uri.fromFile(new File(Common.getDownfilePath(this)+"/"+APK_NAME)),"application/vnd.android.package-archive");
			startActivity(install);
			finish();
			break;
		default:
			break;
		}
	}

}

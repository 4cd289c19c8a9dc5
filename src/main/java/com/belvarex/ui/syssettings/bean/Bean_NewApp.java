/*
 * Gson fills the three private fields by name. The getters are the only way to read them, and
 * nothing here compares versions.
 */
package com.belvarex.ui.syssettings.bean;

/**
 * The newest app version the server offers, from its "appVersion" answer (Gson).
 */
public class Bean_NewApp {

	private String versionCode;
	private long apkLength;
	private String downloadUrl;

	public String getVersionCode() {
		return versionCode;
	}

	public long getApkLength() {
		return apkLength;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}

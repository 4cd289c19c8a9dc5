package com.belvarex.ui;

import android.net.Uri;

//骚扰号码表 (harass.db)
public class Harass_phone {

	// 表名
	public static final String HARASS_PHONE_TABLE = "harass_phone";

	// uri字段
	public static final Uri HARASS_PHONE_URI_BASE = Uri
			.parse("content://com.belvarex.db/" + HARASS_PHONE_TABLE);
}

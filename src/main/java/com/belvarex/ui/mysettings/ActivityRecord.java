/*
 * A read-only holder that Gson fills by field name. It has no setters, and fields missing from the
 * JSON stay null.
 */
package com.belvarex.ui.mysettings;

/**
 * One wallet record inside Records (Gson).
 */
public class ActivityRecord {

	private String updateDate;
	private String content;
	private String url;

	public String getUpdateDate() {
		return updateDate;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}

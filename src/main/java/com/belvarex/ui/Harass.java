/*
 * Plain data holder for one harassing-number marker. Gson fills it through its private fields, and
 * the code reads it only through the getters, since nothing here sets the fields.
 */
package com.belvarex.ui;

/**
 * One harassing-number marker from the server's "markers" array (Gson, names = field names).
 */
public class Harass {

	private long markerId;
	private String phoneNumber;
	private String markerName;
	private int count;
	private long createDate;
	private long updateDate;

	public long getMarkerId() {
		return markerId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getMarkerName() {
		return markerName;
	}

	public int getCount() {
		return count;
	}

	public long getCreateDate() {
		return createDate;
	}

	public long getUpdateDate() {
		return updateDate;
	}
}

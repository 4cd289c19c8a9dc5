/*
 * Classifies the active network into a short text label from the deprecated NetworkInfo type and
 * subtype.
 */
package com.belvarex.clicklog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtils {

	/** "wifi", "2g", "3g", "4g", "mobile" for another mobile kind, or "none". */
	@SuppressWarnings("deprecation")
	public static String getCurrentNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service, no active network, or one not yet connected all give
		// "none".
		if (ni == null || !ni.isConnected()) {
			return "none";
		}
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Any connected network that is not Wi-Fi is sorted by its telephony subtype. A subtype
		// not listed below, including the unknown one, gives "mobile".
		switch (ni.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3g";
		// LTE is the only subtype reported as "4g". Newer telephony types fall through to
		// "mobile".
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
		default:
			return "mobile";
		}
	}
}

/*
 * Collects the app version, distribution channel and device identifiers that go with each
 * click-log line. Failures to find a value come back as empty strings, not exceptions. The only
 * exceptions are the first and third entries of getIMEIAndInfo, which are taken from
 * Common.geIMEIAndInfo unchanged.
 */
package com.belvarex.clicklog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.belvarex.utils.Common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Facts about the app and the device that go with each click-log line.
 */
public class ParamsUtil {

	/** The app's version name, "" if unknown. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The distribution channel (meta-data UMENG_CHANNEL of the manifest), "" if none. */
	public static String getChannelFolder(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Android stores a numeric-looking meta-data value as a number, hence toString rather
			// than a string getter.
			if (ai.metaData != null && ai.metaData.get("UMENG_CHANNEL") != null) {
				return ai.metaData.get("UMENG_CHANNEL").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	/**
	 * {imei (as Common.geIMEIAndInfo's phone id), imsi, phone info, ip, mac}; the last four are ""
	 * when unknown.
	 */
	public static String[] getIMEIAndInfo(Context context) {
		String[] phone = Common.geIMEIAndInfo(context);
		String imsi = null;
		try {
			// Without the phone-state permission the SecurityException is caught, and a null
			// result becomes "" in the returned array.
			imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			// no phone-state permission
		}
		String ip = "";
		String mac = "";
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration is replaced by an empty list, so the loop simply runs zero times.
			for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Keeps only the first IPv4 address of an up, non-loopback interface and takes
					// the mac from that same interface. Once ip is set, later addresses are
					// skipped.
					if (address instanceof Inet4Address && ip.length() == 0) {
						ip = address.getHostAddress();
						byte[] hw = ni.getHardwareAddress();
						StringBuilder sb = new StringBuilder();
						for (int i = 0; hw != null && i < hw.length; i++) {
							// Each byte becomes two lowercase hex digits, with colons between
							// them; bytes 0x0A and 0x1B give "0a:1b". A null hardware address
							// leaves mac empty.
							sb.append(String.format(i == 0 ? "%02x" : ":%02x", hw[i]));
						}
						mac = sb.toString();
					}
				}
			}
		} catch (SocketException e) {
		}
		// phone must have at least two entries: index 0 is used as the imei and index 1 as the
		// phone info.
		return new String[] { phone[0], imsi == null ? "" : imsi, phone[1], ip, mac };
	}
}

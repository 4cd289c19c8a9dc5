/*
 * Formats the current date, in the device's default time zone, as year-month-day text.
 */
package com.belvarex.clicklog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/** Today as yyyy-MM-dd. */
	public static String getTimeOfYMD() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}

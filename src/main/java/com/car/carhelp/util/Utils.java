/*
 * Formats the current time as month-day and 24-hour hour:minute using the Chinese locale.
 */
package com.car.carhelp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String getCurrentTime() {
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
	}
}

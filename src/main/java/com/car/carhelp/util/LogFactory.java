/*
 * Shared single logger writing each message under the "carhelp" tag; String.valueOf turns null
 * into "null" and a Throwable into its toString only.
 */
package com.car.carhelp.util;

import android.util.Log;

public class LogFactory {
	private static final String TAG = "carhelp";
	private static final LogFactory log = new LogFactory();

	public static LogFactory createLog() {
		return log;
	}

	public void i(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public void e(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}

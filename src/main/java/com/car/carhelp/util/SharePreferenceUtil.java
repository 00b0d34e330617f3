/*
 * Reads and writes string values in one private SharedPreferences file named at construction; a
 * missing key reads as an empty string.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	private SharedPreferences sp;

	public SharePreferenceUtil(Context context, String fileName) {
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String getKeySave(String key) {
		return sp.getString(key, "");
	}

	public void setKeySave(String key, String value) {
		// commit writes synchronously on the calling thread before returning.
		sp.edit().putString(key, value).commit();
	}
}

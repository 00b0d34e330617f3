/*
 * Static helpers built on Context and Environment. They give screen size in pixels from the
 * display metrics, convert dp through DensityUtil, check whether external storage is mounted, and
 * hide the soft keyboard for an EditText.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CommonUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, int dpValue) {
		return DensityUtil.dip2px(context, dpValue);
	}

	public static boolean hasSDCard() {
		// True only when the state is exactly MEDIA_MOUNTED; a read-only mount reports a different
		// state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void hiddenInput(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}

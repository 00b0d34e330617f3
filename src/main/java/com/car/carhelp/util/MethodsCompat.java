/*
 * Returns the context's external cache directory, which can be null when external storage is
 * unavailable.
 */
package com.car.carhelp.util;

import android.content.Context;

import java.io.File;

public class MethodsCompat {

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}

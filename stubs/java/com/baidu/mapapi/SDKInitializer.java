package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): nothing to initialise.
 */
public class SDKInitializer {

	public static void initialize(Context context) {
	}
}

package com.easemob.chat;

import android.content.Context;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: the SDK's start, given the application context that new-message broadcasts are sent from.
 */
public class EMChat {
	private static final EMChat instance = new EMChat();
	Context appContext;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}
}

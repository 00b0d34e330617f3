/*
 * Implements every OnHttpListener callback as a no-op, so subclasses override only what they need;
 * the stored Context is not read in this class.
 */
package com.car.carhelp.http;

import android.content.Context;

public abstract class DefaultHttpCallback implements OnHttpListener {

	private Context mContext;

	public DefaultHttpCallback(Context context) {
		mContext = context;
	}

	public void onRequestPrepared() {

	}

	public void onResponseSuccess(String result) {

	}

	public void onResponseFailed(String result) {

	}

}

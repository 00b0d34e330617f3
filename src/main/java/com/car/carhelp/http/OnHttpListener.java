/*
 * Callbacks ApiCaller invokes on the UI thread: prepare first, then success or failure.
 */
package com.car.carhelp.http;

public interface OnHttpListener {

	void onRequestPrepared();

	void onResponseSuccess(String result);

	void onResponseFailed(String result);

}

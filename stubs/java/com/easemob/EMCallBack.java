package com.easemob;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: the answer of an asynchronous chat call.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}

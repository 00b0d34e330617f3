/*
 * Runs one HTTP request per call on an AsyncTask and reports the outcome to the current
 * OnHttpListener on the UI thread: onRequestPrepared first, then onResponseSuccess with the
 * response's "table" value when its "state" parses to 1, otherwise onResponseFailed with the raw
 * response. If the request throws, the server-error marker string is returned instead, which also
 * routes to failure. The listener field is read when each callback fires.
 */
package com.car.carhelp.http;

import android.os.AsyncTask;

import com.car.carhelp.util.JsonUtil;

public class ApiCaller {
	private static final String DEBUG_LOG_TAG = "RESPONSE_RESULT";

	private OnHttpListener mOnHttpListener;

	public ApiCaller(OnHttpListener httpListener) {
		this.mOnHttpListener = httpListener;
	}

	public void setOnHttpListener(OnHttpListener httpListener) {
		this.mOnHttpListener = httpListener;
	}

	public void call(RequestEntity requestEntity) {
		ApiCallerTask apiCallerTask = new ApiCallerTask();
		apiCallerTask.execute(requestEntity);
	}

	private class ApiCallerTask extends AsyncTask<RequestEntity, Void, String> {

		@Override
		protected void onPreExecute() {
			mOnHttpListener.onRequestPrepared();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(RequestEntity... params) {
			RequestEntity requestEntity = params[0];

			// This default reaches onPostExecute as the failure marker whenever the request
			// throws.
			String str = Constant.HTTP_SERVER_ERROR;

			try {
				str = HttpHelper.execute(requestEntity);
			} catch (Exception e) {
			}

			return str;
		}

		@Override
		protected void onPostExecute(String result) {

			if (Constant.HTTP_SERVER_ERROR.equals(result)) {
				mOnHttpListener.onResponseFailed(result);
			} else {
				int status = 0;
				try {
					status = Integer.parseInt(JsonUtil
							.getJsonValueByKey(result, Constant.STATUS_KEY));
				} catch (NumberFormatException e) {
					// 状态保持为0，由下方统一回调失败
				}

				if (status == Constant.STATUS_SUCCESS) {
					mOnHttpListener.onResponseSuccess(JsonUtil
							.getJsonValueByKey(result, Constant.DATA_KEY));
				} else {
					mOnHttpListener.onResponseFailed(result);
				}
			}
		}
	}

}

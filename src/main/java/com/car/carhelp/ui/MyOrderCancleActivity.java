/*
 * Cancels one service order with a reason typed by the user. The order id arrives in the "id"
 * extra; the cancel button checks that a reason was entered and a user is logged in, then disables
 * itself and posts order id, user id, token and reason to the cancel service. CancleHttpCallback
 * shows a loading dialog when the request is prepared; on success it returns RESULT_OK with "data"
 * = "1" and closes, and on failure it re-enables the button and shows the server's message.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 取消服务订单："id"为订单id，填写原因后取消，成功时返回RESULT_OK和"data"="1"
 */
public class MyOrderCancleActivity extends Activity implements View.OnClickListener {
	EditText etRemark;
	ImageView ivCancle;
	String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_cancle);
		orderId = getIntent().getStringExtra("id");
		etRemark = (EditText) findViewById(R.id.et_remark);
		ivCancle = (ImageView) findViewById(R.id.iv_cancle);
		ivCancle.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_cancle:
			// Trimmed, so a reason made only of spaces counts as empty.
			String remark = etRemark.getText().toString().trim();
			if (StringUtil.isEmpty(remark)) {
				ToastUtil.showmToast(this, "请填写取消原因", 500);
				break;
			}
			User user = DataUtil.findCurrentUser(this);
			if (user == null) {
				ToastUtil.showmToast(this, getResources().getString(R.string.noLogin), 500);
				break;
			}
			// Disabled until the reply arrives so a second tap cannot send another cancel request;
			// only the failure path turns it back on, since success closes the screen.
			ivCancle.setEnabled(false);
			ApiCaller apiCaller = new ApiCaller(new CancleHttpCallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("orderId", orderId);
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("remark", remark);
			RequestEntity entity = new RequestEntity(
					"http://www.service-host.example:10000/entranceservice.asmx/CancelServerOrder", HttpMethod.POST, textFields);
			apiCaller.call(entity);
			break;
		default:
			break;
		}
	}

	class CancleHttpCallback extends DefaultHttpCallback {
		/**
		 * Created in onRequestPrepared and dismissed in both response handlers, so those handlers
		 * rely on onRequestPrepared having run first.
		 */
		Dialog dialog;

		public CancleHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(MyOrderCancleActivity.this,
					getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			ToastUtil.showmToast(MyOrderCancleActivity.this, "订单已取消", 500);
			Intent intent = new Intent();
			intent.putExtra("data", "1");
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ivCancle.setEnabled(true);
			// Uses the "table" value of the failure reply as the message, falling back to a fixed
			// text when it is empty.
			String message = JsonUtil.getJsonValueByKey(result, "table");
			ToastUtil.showmToast(MyOrderCancleActivity.this, StringUtil.isEmpty(message) ? "取消失败" : message, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}

/*
 * Collects a phone number and a verification code. The code button validates the number and, when
 * online, asks the server to send a code, keeping the button disabled until the reply. Submit
 * validates both fields, hands the phone and code to SettingPassActivity and closes this screen.
 * The server reply reaches an inner DefaultHttpCallback, which re-enables the button and shows the
 * outcome in a toast.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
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
 * 忘记密码：向手机发送验证码，填好验证码后去设置新密码
 */
public class ForgetPassActivity extends Activity implements View.OnClickListener {
	EditText etPhone, etVerification;
	Button btnVerification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pass);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etVerification = (EditText) findViewById(R.id.et_verification);
		btnVerification = (Button) findViewById(R.id.btn_verification);
		btnVerification.setOnClickListener(this);
		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The phone is read once for every click, including back, so both buttons validate the
		// same trimmed text.
		String phone = etPhone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_verification:
			if (isPhone(phone)) {
				getVerification(phone);
			}
			break;
		case R.id.btn_submit:
			String vcode = etVerification.getText().toString().trim();
			// isPhone has already shown its toast, so this branch just stops.
			if (!isPhone(phone)) {
				break;
			}
			if (StringUtil.isEmpty(vcode)) {
				ToastUtil.showmToast(this, "验证码不能为空", 500);
				break;
			}
			// The code is not checked with the server here; it goes to the next screen together
			// with the phone.
			Intent intent = new Intent(this, SettingPassActivity.class);
			intent.putExtra("phone", phone);
			intent.putExtra("vcode", vcode);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false after a toast for an empty or malformed number; the format check is left to
	 * StringUtil.isMobileNO.
	 */
	private boolean isPhone(String phone) {
		if (StringUtil.isEmpty(phone)) {
			ToastUtil.showmToast(this, "手机号不能为空", 500);
			return false;
		}
		if (!StringUtil.isMobileNO(phone)) {
			ToastUtil.showmToast(this, "手机号不正确", 500);
			return false;
		}
		return true;
	}

	private void getVerification(String phone) {
		if (!ConnectivityUtil.isOnline(getApplicationContext())) {
			ToastUtil.showmToast(this, getResources().getString(R.string.connect), 500);
			return;
		}
		// Disabled before the request so repeated taps do not request several codes; both callback
		// paths enable it again.
		btnVerification.setEnabled(false);
		ApiCaller apiCaller = new ApiCaller(new VerificationHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("mobile", phone);
		RequestEntity entity = new RequestEntity(
				"http://api.carhelp.example:10000/entranceservice.asmx/GetVerificationCode", HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	class VerificationHttpCallback extends DefaultHttpCallback {

		public VerificationHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			btnVerification.setEnabled(true);
			ToastUtil.showmToast(ForgetPassActivity.this, "验证码已发送", 500);
		}

		@Override
		public void onResponseFailed(String result) {
			btnVerification.setEnabled(true);
			// On failure the server's message under the key table is shown; an empty one falls
			// back to a generic text.
			String message = JsonUtil.getJsonValueByKey(result, "table");
			ToastUtil.showmToast(ForgetPassActivity.this, StringUtil.isEmpty(message) ? "获取验证码失败" : message, 500);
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

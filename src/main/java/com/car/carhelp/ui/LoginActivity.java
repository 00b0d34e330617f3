/*
 * Signs a user in by phone number and password, then loads that user's cars before closing. A
 * valid click on the login button leads to login, which posts the credentials through ApiCaller
 * with LoginHttpCallback. On success that callback stores the user, starts the chat account
 * sign-in on a worker thread and posts a second request handled by MyCarHttpCallback, which saves
 * the car list and finishes the activity. Both callbacks share the user and dialog fields and the
 * private preferences file, whose keys oldUserId, defalut and rangType MenuFragment also reads.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {
	EditText etPhone, etPass;
	Button bnLogin;
	/**
	 * Preferences opened in onCreate; they hold oldUserId, defalut, rangType and sucess across
	 * launches.
	 */
	SharedPreferences sp;
	/**
	 * Parsed login response, set by LoginHttpCallback and read later by MyCarHttpCallback, so the
	 * car callbacks rely on it being assigned first.
	 */
	User user;
	/**
	 * Id of the account that last logged in on this device, loaded in onCreate; compared with the
	 * new user's id to decide whether the stored default car is reset.
	 */
	String oldUserId = "";
	/**
	 * Loading dialog created when the login request is prepared and reused by the car request. It
	 * is dismissed on a login failure, on an unparseable login response, or on either outcome of
	 * the car request.
	 */
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_user_login);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPass = (EditText) findViewById(R.id.et_pass);
		TextView tvRegister = (TextView) findViewById(R.id.tv_new_user);
		TextView tvForgetPass = (TextView) findViewById(R.id.tv_forget_pass);
		bnLogin = (Button) findViewById(R.id.bn_login);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		bnLogin.setOnClickListener(this);
		sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);
		oldUserId = sp.getString("oldUserId", "");
		rlBack.setOnClickListener(this);
		etPhone.setOnFocusChangeListener(this);
		etPass.setOnFocusChangeListener(this);
		tvRegister.setOnClickListener(this);
		tvForgetPass.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_login:
			String phone = etPhone.getText().toString();
			String pass = etPass.getText().toString();
			if (isCheck(phone, pass)) {
				// Disabling here blocks a second submit while the request is in flight; each
				// failure path below and in the callbacks turns it back on.
				bnLogin.setEnabled(false);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				login(phone, pass);
			}

			break;
		case R.id.tv_new_user:
			Intent regesitIntent = new Intent(this, RegesitCarSelectActivity.class);
			startActivity(regesitIntent);
			break;
		case R.id.tv_forget_pass:
			Intent intent = new Intent(this, ForgetPassActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Checks in a fixed order: empty phone, empty password, phone format, password length. It
	 * stops at the first failure, focusing that field and showing a toast, and returns true only
	 * when all four pass. For example, an empty phone with an empty password reports only the
	 * phone.
	 */
	public boolean isCheck(String phone, String pass) {
		boolean b = false;
		if (StringUtil.isEmpty(phone)) {
			etPhone.requestFocus();
			ToastUtil.showmToast(getApplicationContext(), "手机号不能为空", 500);
		} else if (StringUtil.isEmpty(pass)) {
			etPass.requestFocus();
			ToastUtil.showmToast(getApplicationContext(), "密码不能为空", 500);
		} else if (!StringUtil.isMobileNO(phone)) {
			etPhone.requestFocus();
			ToastUtil.showmToast(getApplicationContext(), "手机号不正确", 500);
		} else if (!StringUtil.isLegnth(pass, 5, 20)) {
			etPass.requestFocus();
			ToastUtil.showmToast(getApplicationContext(), "密码不能小于6位", 500);
		} else {
			b = true;
		}
		return b;
	}

	public void login(String phone, String pass) {
		// When offline no request is made, so the button disabled in onClick must be re-enabled
		// here.
		if (!ConnectivityUtil.isOnline(getApplicationContext())) {
			bnLogin.setEnabled(true);
			ToastUtil.showmToast(getApplicationContext(), this.getResources()
					.getString(R.string.connect), 500);
		} else {
			// Credentials go as POST form fields code and password; LoginHttpCallback handles the
			// response asynchronously.
			ApiCaller apiCaller = new ApiCaller(new LoginHttpCallback(
					getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("code", phone);
			textFields.put("password", pass);
			RequestEntity entity = new RequestEntity(
					"http://api.carhelp.example:10000/entranceservice.asmx/Login",
					HttpMethod.POST, textFields);
			apiCaller.call(entity);
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Removes the hint while a field has focus and puts the fixed hint text back when focus
		// leaves.
		switch (v.getId()) {
		case R.id.et_phone:
			if (hasFocus) {
				((EditText) v).setHint(null);
			} else {
				((EditText) v).setHint("手机");
			}
			break;
		case R.id.et_pass:
			if (hasFocus) {
				((EditText) v).setHint(null);
			} else {
				((EditText) v).setHint("密码");
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}

	/**
	 * Runs off the UI thread: first tries to create the chat account named by uid with the shared
	 * password from Constant, then signs in. Any other error code is ignored, so no chat sign-in
	 * happens in that case.
	 */
	public void regesitHuanxinHandler(final String uid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					EMChatManager.getInstance().createAccountOnServer(uid, Constant.HUANXINPASS);
					loginHuanxin(uid);
				} catch (EaseMobException e) {
					// 账号已存在时直接登录
					if (e.getErrorCode() == -1015) {
						loginHuanxin(uid);
					}
				}
			}
		}).start();
	}
	private void loginHuanxin(String uid) {

		// On success, sucess=1 is written to the preferences; a failure is only logged and leaves
		// that key unchanged.
		EMChatManager.getInstance().login(uid, Constant.HUANXINPASS, new EMCallBack() {
			@Override
			public void onSuccess() {
				LogFactory.createLog().i("登录成功");
				sp.edit().putString("sucess", "1").commit();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				LogFactory.createLog().i("登录失败" + message);
			}
		});

	}

	/**
	 * Handles the login response. For a parsed user it saves the session and chains the car
	 * request; otherwise it closes the dialog and lets the user retry.
	 */
	class LoginHttpCallback extends DefaultHttpCallback {

		public LoginHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// Uses LoginActivity.this rather than the application context given to the
			// constructor, because a dialog needs an activity window.
			dialog = ToastUtil.createLoadingDialog(LoginActivity.this,
					LoginActivity.this.getResources().getString(
							R.string.logining));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// A null result means the body could not be turned into a User; that case goes to the
			// else branch.
			user = JsonUtil.toObject(result, User.class);
			if (user != null) {
				// The typed password, trimmed, is attached to the user before DataUtil.addUser
				// stores it.
				user.password = etPass.getText().toString().trim();
				if (!StringUtil.isEmpty(user.uid)) {
					// Any existing chat session is logged out before the new uid is registered or
					// signed in; with an empty uid no chat sign-in is attempted.
					EMChatManager.getInstance().logout();
					regesitHuanxinHandler(user.uid);
				} 
				DataUtil.addUser(LoginActivity.this, user);
				((AppContext) getApplication()).put("userId", user.id);
				((AppContext) getApplication()).put("token", user.token);
				// Only the text 2 maps to rangType 2; any other value, including null, stores 1,
				// which MenuFragment uses to pick the highlighted icon.
				if (StringUtil.isSame("2", user.rangtype)) {
					sp.edit().putInt("rangType", 2).commit();
				} else {
					sp.edit().putInt("rangType", 1).commit();
				}
				// Second request, authenticated with the token and id just received; the dialog
				// stays open until MyCarHttpCallback dismisses it.
				ApiCaller apiCaller = new ApiCaller(new MyCarHttpCallback(
						LoginActivity.this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("token", user.token);
				textFields.put("userId", user.id);
				RequestEntity entity = new RequestEntity(
						"http://api.carhelp.example:10000/entranceservice.asmx/GetUserCars",
						HttpMethod.POST, textFields);
				apiCaller.call(entity);
			} else {
				dialog.dismiss();
				bnLogin.setEnabled(true);
			}
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// Only a status of server_error gets the connection message; any other failure body,
			// including one without a status, is reported as wrong credentials.
			String state = JsonUtil.getJsonValueByKey(result, "status");
			if (StringUtil.isSame("server_error", state)) {
				ToastUtil.showmToast(getApplicationContext(), "服务连接异常", 500);
				bnLogin.setEnabled(true);
			} else {
				ToastUtil.showmToast(getApplicationContext(), "用户名或密码有误", 500);
				bnLogin.setEnabled(true);
			}
		}

	}

	/**
	 * Ends the login flow after the car list request and closes the activity whether that request
	 * succeeds or fails.
	 */
	class MyCarHttpCallback extends DefaultHttpCallback {

		public MyCarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			List<MyCar> list = JsonUtil.toObjectList(result, MyCar.class);
			if (list != null && list.size() > 0) {
				if (user != null) {
					// The stored default car and the three AppContext entries are reset only when
					// a different account logs in than last time; the same account keeps its
					// chosen default. With cars A, B, C returned, C, the last in the list, becomes
					// the default.
					if (!StringUtil.isSame(oldUserId, user.id)) {
						sp.edit().putString("defalut", list.get(list.size() - 1).id)
								.commit();
						sp.edit().putString("oldUserId", user.id).commit();
						AppContext.getInstance().put("1", "1");
						AppContext.getInstance().put("2", "2");
						AppContext.getInstance().put("3", "3");
					}
					// Cars are saved for any non-empty list, whether or not the account changed.
					DataUtil.addAllCar(LoginActivity.this, list);
				}
			}
			dialog.dismiss();
			// A user with no name is sent to MyPhotoSetActivity to fill in the profile; the login
			// screen closes either way.
			if(StringUtil.isEmpty(user.name)){
				Intent intent = new Intent(LoginActivity.this,MyPhotoSetActivity.class);
				startActivity(intent);
			}
			finish();
			
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// On failure the default car id is set to empty instead of chosen, and the local car
			// table is cleared for every account.
			if (!StringUtil.isSame(oldUserId, user.id)) {
				sp.edit().putString("defalut", "").commit();
				sp.edit().putString("oldUserId", user.id).commit();
				AppContext.getInstance().put("1", "1");
				AppContext.getInstance().put("2", "2");
				AppContext.getInstance().put("3", "3");
			}
			DataUtil.clearCar(getApplicationContext());
			if(StringUtil.isEmpty(user.name)){
				Intent intent = new Intent(LoginActivity.this,MyPhotoSetActivity.class);
				startActivity(intent);
			}
			finish();

		}

	}

}

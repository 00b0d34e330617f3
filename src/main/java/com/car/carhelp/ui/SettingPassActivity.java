/*
 * Sets a new password for the phone number and verification code passed from the previous screen,
 * then signs the user straight in. The update request opens a shared loading dialog; on success
 * login posts the phone and new password, LoginHttpListener stores the user, starts a chat sign-in
 * on a background thread, and asks for the user's cars. MyCarHttpCallback saves the cars, resets
 * per-user preferences when a different user signs in, and opens MainActivity. The preferences
 * object and the dialog field are shared by every step of this chain.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

/*
 * 设置密码
 */
public class SettingPassActivity extends Activity implements View.OnClickListener {

	EditText et_pass;
	Button btn_submit;

	String phone;
	String pass;
	/**
	 * Sent as the token of the password update request, which is made before any user is signed
	 * in.
	 */
	String xparts = "xparts";

	// 当前用户信息
	User user;
	SharedPreferences sp;
	/**
	 * The id of the previous user on this device; the car callbacks compare it with the new user's
	 * id to decide whether to reset per-user state.
	 */
	String oldUserId = "";
	// 验证码
	String vcodeStr = "";
	/**
	 * Created when the update request is prepared and dismissed on update failure, when offline at
	 * login, or once the car request finishes.
	 */
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pass);
		Intent in = getIntent();
		if (in != null) {
			phone = in.getStringExtra("phone");
			// Both extras are posted with the update; the phone is reused as the login code.
			vcodeStr = in.getStringExtra("vcode");
		}
		init();
	}

	private void init() {
		sp = getSharedPreferences("defalutecarin", Activity.MODE_PRIVATE);
		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
		rlback.setOnClickListener(this);
		et_pass = (EditText) findViewById(R.id.et_pass);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		oldUserId = sp.getString("oldUserId", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_submit:
			// Kept in a field because login reuses it as the password after the update succeeds.
			pass = et_pass.getText().toString();
			if (StringUtil.isEmpty(pass)) {
				ToastUtil.showmToast(this, "请输入新密码", 100);
			} else {
				updateCheck();
			}
			break;

		default:
			break;
		}

	}

	private void updateCheck() {
		ApiCaller apiCaller = new ApiCaller(
				new updateCheckHttpcallback(SettingPassActivity.this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", xparts);
		textFields.put("mobile", phone);
		textFields.put("newPassword", pass);
		textFields.put("vcode", vcodeStr);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/entranceservice.asmx/UpdatePassword",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	/**
	 * Offline, this only shows a toast and closes the loading dialog, leaving the user on this
	 * screen.
	 */
	private void login() {
		if (!ConnectivityUtil.isOnline(SettingPassActivity.this)) {
			ToastUtil.showmToast(getApplicationContext(),
					getResources().getString(R.string.isOnline), Toast.LENGTH_LONG);
			if (dialog != null) {
				dialog.dismiss();
			}
		} else {
			ApiCaller apiCaller = new ApiCaller(new LoginHttpListener(
					SettingPassActivity.this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("code", phone);
			textFields.put("password", pass);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/entranceservice.asmx/Login", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
	}

	/**
	 * A new thread keeps the account creation call off the UI thread; after creating the account,
	 * or on error -1015, it logs in, while any other error leaves the user out of chat.
	 */
	public void regesitHuanxinHandler(final String uid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 调用sdk注册方法
					EMChatManager.getInstance().createAccountOnServer(uid,
							Constant.HUANXINPASS);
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

	/**
	 * Uses the uid with the fixed Constant.HUANXINPASS; success writes "sucess" = "1" to the same
	 * preferences, and an error is only logged.
	 */
	private void loginHuanxin(final String uid) {
		EMChatManager.getInstance().login(uid, Constant.HUANXINPASS, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						LogFactory.createLog().i("登录成功");
						sp.edit().putString("sucess", "1").commit();
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, final String message) {
						LogFactory.createLog().i("登录失败" + message);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	private class LoginHttpListener extends DefaultHttpCallback {

		public LoginHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String json) {
			// Any exception in this block, such as a failed parse, is only logged and the car
			// request is never sent.
			try {
				user = JsonUtil.toObject(json, User.class);
				// The current chat session is logged out before the new uid is registered; an
				// empty uid skips chat entirely.
				if (!StringUtil.isEmpty(user.uid)) {
					EMChatManager.getInstance().logout();
					regesitHuanxinHandler(user.uid);
				}
				DataUtil.addUser(SettingPassActivity.this, user);
				ApiCaller apiCaller = new ApiCaller(new MyCarHttpCallback(
						SettingPassActivity.this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("token", user.token);
				textFields.put("userId", user.id);
				RequestEntity entity = new RequestEntity(
						"http://api.service.example:10000/entranceservice.asmx/GetUserCars",
						HttpMethod.POST, textFields);
				apiCaller.call(entity);
			} catch (Exception e) {
				LogFactory.createLog().e(e);
			}
		}
	}

	class MyCarHttpCallback extends DefaultHttpCallback {
		public MyCarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String json) {
			LogFactory.createLog().i(json);
			List<MyCar> myCarLt = JsonUtil.toObjectList(json, MyCar.class);
			// For a different user only: three AppContext entries are set, the default car becomes
			// the last car in the reply, or empty when there are none, and this user becomes
			// oldUserId; cars A then B set the default to B's id, which ServerOrderActivity later
			// reads.
			if (!StringUtil.isSame(oldUserId, user.id)) {
				AppContext.getInstance().put("1", "1");
				AppContext.getInstance().put("2", "2");
				AppContext.getInstance().put("3", "3");
				if (myCarLt != null && myCarLt.size() > 0) {
					sp.edit().putString("defalut", myCarLt.get(myCarLt.size() - 1).id).commit();
				} else {
					sp.edit().putString("defalut", "").commit();
				}
				sp.edit().putString("oldUserId", user.id).commit();
			}
			// Cars are stored locally whether or not the user changed.
			DataUtil.addAllCar(SettingPassActivity.this, myCarLt);
			dialog.dismiss();
			Intent in = new Intent(SettingPassActivity.this, MainActivity.class);
			startActivity(in);
			finish();
		}

		@Override
		public void onResponseFailed(String errorMessage) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// If the car request fails, a changed user still gets the reset, with an empty default
			// car, and MainActivity opens anyway.
			if (!StringUtil.isSame(oldUserId, user.id)) {
				AppContext.getInstance().put("1", "1");
				AppContext.getInstance().put("2", "2");
				AppContext.getInstance().put("3", "3");
				sp.edit().putString("defalut", "").commit();
				sp.edit().putString("oldUserId", user.id).commit();
			}
			Intent in = new Intent(SettingPassActivity.this, MainActivity.class);
			startActivity(in);
			finish();
		};
	}

	class updateCheckHttpcallback extends DefaultHttpCallback {
		public updateCheckHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			dialog = ToastUtil.createLoadingDialog(SettingPassActivity.this,
					getResources().getString(R.string.logining));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String json) {
			// Success goes straight on to sign in with the new password.
			ToastUtil.showmToast(SettingPassActivity.this, "修改成功", 100);
			login();
		}

		@Override
		public void onResponseFailed(String errorMessage) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showmToast(SettingPassActivity.this, "修改失败", 100);
		};
	}

}

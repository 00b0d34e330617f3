/*
 * Login form that validates the phone number and password, sends a login request, and on success
 * sets up the chat account and loads the user's cars before swapping in MineUserFragment2. onClick
 * validates the input and checks connectivity before posting. LoginHttpCallback then stores the
 * user in the local database, the application context and preferences, and starts the car request.
 * MyCarHttpCallback reads the user field set by the login callback, so the two requests must run
 * in that order. The loading dialog is shared: it is opened by the login callback and closed by
 * whichever callback finishes the flow.
 */
package com.car.carhelp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class MyFragmentLogin extends Fragment implements View.OnClickListener {
	EditText etPhone, etPass;
	Button bnLogin;
	User user;
	SharedPreferences sp;
	Dialog dialog = null;
	/**
	 * Read from preferences when the view is created. After login it is compared with the new
	 * user's id to decide whether to overwrite the default car.
	 */
	String oldUserId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_login, null);

		etPhone = (EditText) view.findViewById(R.id.et_phone);
		etPass = (EditText) view.findViewById(R.id.et_pass);
		if (getActivity() != null) {
			sp = getActivity().getSharedPreferences("defalutecarin",
					Context.MODE_PRIVATE);
			oldUserId = sp.getString("oldUserId", "");
			AppContext appContext = (AppContext)this.getActivity().getApplicationContext();
			// Clears these three application-context keys every time the view is created.
			appContext.put("questionid", "");
			appContext.put("AskQuestionLogin", "");
			appContext.put("addCar", "");
		}
		bnLogin = (Button) view.findViewById(R.id.bn_login);
		TextView tvRegesit = (TextView) view.findViewById(R.id.tv_new_user);

		bnLogin.setOnClickListener(this);
		tvRegesit.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bn_login:
			String phone = etPhone.getText().toString();
			String pass = etPass.getText().toString();
			if (isCheck(phone, pass)) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
				if (getActivity() != null) {
					// Disabled to block repeat submissions. It is re-enabled when offline or when
					// login fails, but not on success, because the fragment is then replaced.
					v.setEnabled(false);
					if (!ConnectivityUtil.isOnline(getActivity())) {
						bnLogin.setEnabled(true);
						ToastUtil.showToast(getActivity(), getResources()
								.getString(R.string.connect));
						return;
					}
					ApiCaller call = new ApiCaller(new LoginHttpCallback(
							getActivity()));
					Map<String, Object> textFields = new HashMap<String, Object>();
					textFields.put("code", phone);
					textFields.put("password", pass);
					RequestEntity entity = new RequestEntity(
							"http://www.carservice.example:10000/entranceservice.asmx/Login",
							HttpMethod.POST, textFields);
					call.call(entity);
				}
				
			}
			break;
		case R.id.tv_new_user:
			Intent registerIntent = new Intent(getActivity(), RegesitCarSelectActivity.class);
			startActivity(registerIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order: empty phone, empty password, phone format, then password length between
	 * 5 and 20. The first failing check focuses its field and shows a short toast. The method
	 * returns true only when all checks pass.
	 */
	public boolean isCheck(String phone, String pass) {
		boolean isCheck = false;
		if (StringUtil.isEmpty(phone)) {
			etPhone.requestFocus();
			ToastUtil.showmToast(getActivity(), "手机号不能为空", 500);
		} else if (StringUtil.isEmpty(pass)) {
			etPass.requestFocus();
			ToastUtil.showmToast(getActivity(), "密码不能为空", 500);
		} else if (!StringUtil.isMobileNO(phone)) {
			etPhone.requestFocus();
			ToastUtil.showmToast(getActivity(), "手机号不正确", 500);
		} else if (!StringUtil.isLegnth(pass, 5, 20)) {
			etPass.requestFocus();
			ToastUtil.showmToast(getActivity(), "密码不能小于6位", 500);
		} else {
			isCheck = true;
		}
		return isCheck;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	class LoginHttpCallback extends DefaultHttpCallback {
		public LoginHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(getActivity(), getResources().getString(R.string.logining));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			user = JsonUtil.toObject(result, User.class);
			if (user != null && getActivity() != null) {
				// Chat registration runs on its own thread, in parallel with the car request
				// below.
				regesitHuanxinHandler(user.uid);
				DataUtil.addUser(getActivity(), user);
				AppContext appContext = (AppContext) getActivity() .getApplication();
				appContext.put("userId", user.id);
				appContext.put("token", user.token);
				// A rangtype of "2" is stored as 2; any other value, including null, is stored as
				// 1.
				if (StringUtil.isSame("2", user.rangtype)) {
					sp.edit().putInt("rangType", 2).commit();
				} else {
					sp.edit().putInt("rangType", 1).commit();
				}
				// Only the stored preference is updated here; the oldUserId field compared in
				// MyCarHttpCallback keeps the value read at view creation.
				sp.edit().putString("oldUserId", user.id).commit();
				ApiCaller call = new ApiCaller(new MyCarHttpCallback(getActivity()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("token", user.token);
				textFields.put("userId", user.id);
				RequestEntity entity = new RequestEntity(
						"http://www.carservice.example:10000/entranceservice.asmx/GetUserCars",
						HttpMethod.POST, textFields);
				call.call(entity);

			}
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			String state = JsonUtil.getJsonValueByKey(result, "status");
			// Both failure branches re-enable the button. Only a "server_error" status gets the
			// connection message; anything else is reported as bad credentials.
			if (StringUtil.isSame("server_error", state) && getActivity() != null) {
				ToastUtil.showToast(getActivity(), "服务连接异常");
				bnLogin.setEnabled(true);
			} else {
				if (getActivity() != null) {
					ToastUtil.showmToast(getActivity().getApplicationContext(), "用户名或密码有误", 500);
				}
				bnLogin.setEnabled(true);
			}
		}
	}

	/**
	 * Bound to the thread that constructs the fragment, so the chat login callback can post here.
	 * A message with what 1 records the chat login in preferences.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				sp.edit().putString("sucess", "1").commit();
				break;
			}
		}
	};

	/**
	 * 注册环信服务器
	 * 
	 * @param uid
	 */

	public void regesitHuanxinHandler(final String uid) {
		// Skipped when the fragment is detached, so no chat account is created.
		if (getActivity() != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 调用sdk注册方法
						EMChatManager.getInstance().createAccountOnServer(uid,
								Constant.HUANXINPASS);
						// Login follows account creation. Any exception code other than the one
						// handled below ends without a chat login.
						loginHuanxin(uid);
					} catch (final EaseMobException e) {
						// account already exists on the chat server
						if (e.getErrorCode() == -1015) {
							loginHuanxin(uid);
						}
					}
				}
			}).start();

		}

	}

	private void loginHuanxin(String uid) {
		EMChatManager.getInstance().login(uid, Constant.HUANXINPASS, new EMCallBack() {
			@Override
			public void onSuccess() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			// Errors are ignored, so a failed chat login leaves the "sucess" preference unchanged.
			@Override
			public void onError(int code, String message) {

			}
		});
	}

	class MyCarHttpCallback extends DefaultHttpCallback {

		public MyCarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseFailed(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			String state = JsonUtil.getJsonValueByKey(result, "state");
			// A state of "-1" still moves on to MineUserFragment2. Other failures show a toast and
			// keep the login form.
			if (!StringUtil.isEmpty(state) && StringUtil.isSame("-1", state)) {
				getFragmentManager().beginTransaction()
						.replace(R.id.fl_my_index, new MineUserFragment2())
						.commit();
			} else {
				ToastUtil.showmToast(getActivity(), "获取汽车信息失败", 500);
			}
		}

		@Override
		public void onResponseSuccess(String result) {
			List<MyCar> list = JsonUtil.toObjectList(result, MyCar.class);
			if (list != null && list.size() > 0) {
				// The default car changes only when a different user logs in, and it becomes the
				// last car in the list. For example, with 3 cars it is list.get(2).id.
				if (!StringUtil.isSame(oldUserId, user.id)) {
					if (sp != null)
						sp.edit()
								.putString("defalut",
										list.get(list.size() - 1).id).commit();
				}
				DataUtil.addAllCar(getActivity(), list);
			}
			// The container is replaced even when the car list is empty or null.
			getFragmentManager().beginTransaction()
					.replace(R.id.fl_my_index, new MineUserFragment2())
					.commit();
			if (dialog != null)
				dialog.dismiss();
		}

	}

}

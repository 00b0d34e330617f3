/*
 * Changes the password of the user passed in the starting Intent. The three fields are checked,
 * and only then are the user's mobile number and the old and new passwords posted; the screen
 * closes on success.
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

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UserAlterPassActivity extends Activity implements View.OnClickListener{
	EditText etOldPass;
	
	EditText etNewPass;
	
	EditText etConfirmPass;
	/**
	 * Read from the "user" extra. alterPass reads user.mobile, so the starting Intent must supply
	 * it.
	 */
	User user;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pass_alter);
        RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
        etOldPass=(EditText) findViewById(R.id.et_oldPass);
         etNewPass=(EditText) findViewById(R.id.et_new_pass);
         Intent intent=getIntent();
         if(intent!=null){
        	 user=(User)intent.getSerializableExtra("user");
         }
         etConfirmPass=(EditText) findViewById(R.id.et_new_pass_confirm);
       Button  bnAlterPass=(Button) findViewById(R.id.bn_modify_pass);
        rlBack.setOnClickListener(this);
        bnAlterPass.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_modify_pass:
			// The request is sent only when every field check passes.
			if(checkDate()){
				alterPass();
			}
			break;
		
		}
	}
	public void alterPass(){
		// When offline nothing is sent and no message is shown.
		if (ConnectivityUtil.isOnline(getApplicationContext())) {
		
			ApiCaller apiCaller=new ApiCaller(new AlterHttpCallback(getApplicationContext()));
		 Map<String,Object> textFields=new HashMap<String,Object>();
		 textFields.put("mobile", user.mobile);
		 textFields.put("oldPassword", etOldPass.getText().toString());
		 textFields.put("newPassword", etNewPass.getText().toString());
		 RequestEntity requestEntity=new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/AlterPassword", HttpMethod.POST,textFields);
		 apiCaller.call(requestEntity);
		}
	}
	/**
	 * Checks run in order, and the first failure shows its toast and returns false. For example,
	 * new "secret1" with confirm "secret2" passes the empty and length checks and then fails on
	 * the mismatch. The bounds 5 and 11 are passed to isLegnth.
	 */
	private boolean checkDate() {
		boolean isPassed = false;
		if (StringUtil.isEmpty(etOldPass.getText().toString())) {
			ToastUtil.showmToast(getApplicationContext(), "旧密码不能为空", 500);
		}else if (StringUtil.isEmpty(etNewPass.getText().toString())) {
			ToastUtil.showmToast(getApplicationContext(), "新密码不能为空", 500);
		}else if(!StringUtil.isLegnth(etNewPass.getText().toString(), 5, 11)){
			ToastUtil.showmToast(getApplicationContext(), "新密码至少5位", 500);
		}else if(!StringUtil.isSame(etNewPass.getText().toString(), etConfirmPass.getText().toString())){
			ToastUtil.showmToast(getApplicationContext(), "新密码与确认密码不一致", 500);
		}
		else {
			isPassed = true;
		}

		return isPassed;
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
	class AlterHttpCallback extends DefaultHttpCallback{

		public AlterHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(getApplicationContext(), "密码修改成功", 500);
			// Closes the screen only after the server reports success.
			UserAlterPassActivity.this.finish();
		}

		@Override
		public void onResponseFailed(String result) {
			// The base callback handles the failure first, and then the failure toast is shown.
			super.onResponseFailed(result);
			ToastUtil.showmToast(getApplicationContext(), "密码修改失败", 500);
		}
		
	}

}

/*
 * Collects a feedback message of at least 8 characters and posts it with the current user's id, or
 * 0 with no user. StringUtil.dateBetween, applied to the last successful submit time kept in
 * SharedPreferences, decides whether a new submission is allowed. A success saves the new time and
 * closes the screen.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UserViewActivity extends Activity implements View.OnClickListener{
	EditText etContent;
	/**
	 * Time of the last successful submit, read once in onCreate. It is 0 if nothing was ever
	 * saved.
	 */
	long oldTime;
	long currentTime;
	SharedPreferences sp;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_view);
        sp=getSharedPreferences("currentTime", MODE_PRIVATE);
        oldTime=sp.getLong("oldTime", 0L);
        Button bnSubmit=(Button) findViewById(R.id.bn_submit);
        etContent=(EditText) findViewById(R.id.et_content);
        RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        bnSubmit.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_submit:
			if(checkData()){
				currentTime=System.currentTimeMillis();
				// dateBetween compares the stored time with now. A false result only shows the
				// wait message.
				if(StringUtil.dateBetween(oldTime, currentTime)){
					submitMyView();
				}else{
					ToastUtil.showmToast(getApplicationContext(), "请在24小时之后在提意见", Toast.LENGTH_LONG);
				}
			}
			break;
		}
	}
	private boolean checkData(){
		boolean bl=false;
		String content=etContent.getText().toString();
		// Counts characters, so a 7-character message is rejected and an 8-character one passes.
		if(content!=null&&content.length()>=8){
			bl=true;
		}else{
			ToastUtil.showmToast(getApplicationContext(), "请输入至少8个字", 500);
		}
		return bl;
	}
	private void submitMyView(){
		User user=DataUtil.findCurrentUser(this);
		ApiCaller apiCaller=new ApiCaller(new UserViewHttpCallback(this));
		Map<String,Object> textFields=new HashMap<String,Object>();
		if(user!=null){
			textFields.put("userId", user.id);
		}else{
			// With no logged-in user, the feedback is sent with user id 0.
			textFields.put("userId", 0);
		}
		textFields.put("message", etContent.getText());
		RequestEntity requestEntity=new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/AddUserOpinion", HttpMethod.POST, textFields);
		apiCaller.call(requestEntity);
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
	private class UserViewHttpCallback extends DefaultHttpCallback{

		public UserViewHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(UserViewActivity.this, "提交成功", 500);
			// The time is saved only on success, with a synchronous commit, so failed submissions
			// do not start the waiting period.
			sp.edit().putLong("oldTime", System.currentTimeMillis()).commit();
			UserViewActivity.this.finish();
		}
		
	}
}

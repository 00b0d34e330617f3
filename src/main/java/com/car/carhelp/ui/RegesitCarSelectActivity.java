/*
 * First registration step: choosing private car stores rangType 1, choosing truck stores 2, then
 * the registration screen opens.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册第一步：选择私家车(1)或货车(2)，再进入注册界面
 */
public class RegesitCarSelectActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regesiter_car);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		findViewById(R.id.iv_private).setOnClickListener(this);
		findViewById(R.id.iv_trunk).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_private:
			register(1);
			break;
		case R.id.iv_trunk:
			register(2);
			break;
		default:
			break;
		}
	}

	/**
	 * The choice is passed through the shared AppContext store rather than an intent extra, so
	 * RegisterActivity must read "rangType" from there. This screen closes itself so going back
	 * from registration skips it.
	 */
	private void register(int rangType) {
		AppContext.getInstance().put("rangType", rangType);
		startActivity(new Intent(this, RegisterActivity.class));
		finish();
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

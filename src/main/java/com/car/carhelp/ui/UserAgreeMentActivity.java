/*
 * Displays the user agreement layout; the back area closes it.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议
 */
public class UserAgreeMentActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
	}

	/**
	 * Any click closes the screen; only the back area has this listener, so no id check is needed.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onResume() {
		// Analytics page tracking starts here and is ended in onPause.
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

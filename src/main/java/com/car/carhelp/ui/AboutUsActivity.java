/*
 * Shows the version name from AppContext and closes when the back area, its only clickable view,
 * is tapped. Analytics page tracking starts in onResume and ends in onPause, recorded under the
 * page name SplashScreen.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们：应用名称和版本
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setText("当前版本" + AppContext.getInstance().getVersionName());
	}

	@Override
	public void onClick(View v) {
		// Every click finishes the activity, since rl_back is the only view registered.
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

/*
 * Lets the user change a demand's position, either to a typed address or to the current position
 * passed in. Both paths finish with result code 20 and the extras "address" and "city", where city
 * is always the value received in "currentCity".
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改需求的位置：输入新地址或保留当前位置，以结果码20返回"address"和"city"
 */
public class DemandUpdatePositionActivity extends Activity implements View.OnClickListener {
	/**
	 * Custom result code rather than RESULT_OK; the caller must compare against 20 to read the
	 * address.
	 */
	private static final int RESULT_POSITION = 20;
	String currentCity, currentPosition;
	EditText etPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_update_position);
		currentCity = getIntent().getStringExtra("currentCity");
		// Read under "currentposition" with a lowercase p, unlike "currentCity".
		currentPosition = getIntent().getStringExtra("currentposition");
		etPosition = (EditText) findViewById(R.id.et_position);
		((TextView) findViewById(R.id.tv_position)).setText(currentPosition);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		findViewById(R.id.rl_search).setOnClickListener(this);
		findViewById(R.id.rl_current_position).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_search:
			// Trimmed, so a blank entry is rejected with a toast instead of being returned.
			String address = etPosition.getText().toString().trim();
			if (StringUtil.isEmpty(address)) {
				ToastUtil.showmToast(this, "请输入位置", 500);
			} else {
				back(address);
			}
			break;
		case R.id.rl_current_position:
			// Returns the position given by the caller, unchanged.
			back(currentPosition);
			break;
		default:
			break;
		}
	}

	/**
	 * Shared exit for both choices; the city is not changed by a typed address.
	 */
	private void back(String address) {
		Intent intent = new Intent();
		intent.putExtra("address", address);
		intent.putExtra("city", currentCity);
		setResult(RESULT_POSITION, intent);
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

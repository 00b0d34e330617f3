/*
 * Lists the cars stored on the device and lets the user pick one default car, open a car's details
 * or add a new car. The default is kept as a car id under the key "defalut" in the "defalutecarin"
 * preferences, and each row's radio button is checked by comparing its car id with that value. The
 * car list is reloaded from DataUtil in onResume, so a car added in MyCarAdd appears when the user
 * comes back.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyCar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的车辆：本机保存的车辆，选中的为默认车辆；点车辆看详情，可添加车辆
 */
public class MyMoreCarActivity extends Activity implements View.OnClickListener {
	List<MyCar> myCars = new ArrayList<MyCar>();
	MyCarAdapter myCarAdapter;
	/**
	 * Preferences holding the default car id; opened in onCreate before any row is bound, and read
	 * by every getView.
	 */
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_more_car);
		sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);
		ListView lvMyCar = (ListView) findViewById(R.id.lv_my_car);
		myCarAdapter = new MyCarAdapter();
		lvMyCar.setAdapter(myCarAdapter);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		Button bnMyCar = (Button) findViewById(R.id.bn_mycar);
		bnMyCar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_mycar:
			// 添加完成后回到本界面
			AppContext.getInstance().put("carlist", "1");
			startActivity(new Intent(this, MyCarAdd.class));
			break;
		default:
			break;
		}
	}

	class MyCarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myCars.size();
		}

		@Override
		public Object getItem(int position) {
			return myCars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyMoreCarActivity.this).inflate(R.layout.view_my_car_item, null);
			}
			// final so the row's listeners capture this car; the listeners are set again each time
			// a recycled view is bound, so they always refer to the car now shown in it.
			final MyCar car = myCars.get(position);
			TextView tvCarLince = (TextView) convertView.findViewById(R.id.tv_carlince);
			TextView tvCarName = (TextView) convertView.findViewById(R.id.tv_car_name);
			RadioButton rbCheck = (RadioButton) convertView.findViewById(R.id.rb_check);
			tvCarLince.setText(car.carlicence);
			tvCarName.setText(car.modelname);
			// Checks the radio only for the car whose id equals the saved default.
			rbCheck.setChecked(StringUtil.isSame(car.id, sp.getString("defalut", "")));
			convertView.findViewById(R.id.layout_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// commit writes synchronously; notifyDataSetChanged then rebinds all rows so
					// the radio of the previous default is cleared.
					sp.edit().putString("defalut", car.id).commit();
					notifyDataSetChanged();
				}
			});
			convertView.findViewById(R.id.rl_my_car_detail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyMoreCarActivity.this, MyCarDetailActivity2.class);
					intent.putExtra("id", car.id);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		// Cleared before re-adding so each return to this screen shows the stored cars once, not
		// duplicated.
		myCars.clear();
		myCars.addAll(DataUtil.findAllCar(this));
		myCarAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}

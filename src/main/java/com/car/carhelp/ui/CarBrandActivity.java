/*
 * Shows a brand list for one vehicle range and opens the model screen for the brand the user
 * picks. The range comes from the application-wide store under "rangType", and the same value
 * picks the preferences key where the raw server reply is cached. On first use the list is fetched
 * from the server; after that the cached reply is used. fillData flattens each parent entry and
 * its children into allCars, the list the adapter, the item click handler and the letter side bar
 * all index. The list has one header row, so list positions are one more than indexes into
 * allCars.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.carhelp.bean.RegesitCar;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.SharePreferenceUtil;
import com.car.carhelp.util.SlideBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarBrandActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SlideBar.OnTouchLetterChangeListenner {

	/**
	 * Has a header view, so row 0 is the header and row n shows allCars.get(n - 1).
	 */
	ListView carListView;

	/**
	 * Flattened rows: each parent entry followed by its children. Appended to and never cleared.
	 */
	List<RegesitCar> allCars = new ArrayList<RegesitCar>();

	CarBrandAdapter carBrandAdapter;
	SharePreferenceUtil mSharePreferenceUtil;
	/**
	 * Vehicle range: 1 and 2 each have their own cache key; any other value loads nothing.
	 */
	int carType;

	TextView mfloatLetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_car_brand_list);
		mSharePreferenceUtil = new SharePreferenceUtil(CarBrandActivity.this, "car");
		try {
			// A missing value gives null, and unboxing it throws. That exception, like a value of
			// the wrong type, falls back to range 1.
			carType = (Integer) ((AppContext) getApplicationContext()).get("rangType");
		} catch (Exception e) {
			carType = 1;
		}
		carListView = (ListView) findViewById(R.id.car_brand_list_view);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		View view = getLayoutInflater().inflate(R.layout.view_add_car_head, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_addcar_kind);
		tv.setText("选择品牌");
		// Not selectable, so only real rows raise item clicks, but it still shifts every row
		// position by one.
		carListView.addHeaderView(view, null, false);
		SlideBar slideBar = (SlideBar) findViewById(R.id.slideBar);
		slideBar.setOnTouchLetterChangeListenner(this);
		mfloatLetter = (TextView) findViewById(R.id.float_letter);
		// Created before fillData may run below, because fillData calls notifyDataSetChanged on
		// it.
		carBrandAdapter = new CarBrandAdapter();
		if (carType == 1) {
			// A non-empty cached reply is used as is, with no server request, so the list changes
			// only if the cache is cleared.
			String privateBrand = mSharePreferenceUtil.getKeySave("privateCar");
			if (StringUtil.isEmpty(privateBrand)) {
				initData();
			} else {
				fillData(privateBrand);
			}
		} else if (carType == 2) {
			String trunkBrand = mSharePreferenceUtil.getKeySave("trunk");
			if (StringUtil.isEmpty(trunkBrand)) {
				initData();
			} else {
				fillData(trunkBrand);
			}
		}

		carListView.setAdapter(carBrandAdapter);
		rlBack.setOnClickListener(this);

		carListView.setOnItemClickListener(this);
	}

	private void initData() {
		// When offline, only a toast is shown and the list stays empty.
		if (!ConnectivityUtil.isOnline(getApplicationContext())) {
			ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect));
		} else {
			ApiCaller apiCaller = new ApiCaller(new CarHttpCallback(this));
			Map<String, Object> mapJson = new HashMap<String, Object>();
			// parentid 0 asks for the top level of the brand tree.
			mapJson.put("parentid", 0);
			mapJson.put("rangType", carType);
			apiCaller.call(new RequestEntity("http://api.example:10000/entranceservice.asmx/GetCarModels", HttpMethod.POST, mapJson));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 返回
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(CarBrandActivity.this, CarActivity.class);
		// Subtracts one for the header row. The chosen entry's id becomes the parent id for the
		// next screen's request.
		intent.putExtra("parentId", allCars.get(position - 1).id);
		((AppContext) getApplication()).put("brand", allCars.get(position - 1).name);
		startActivity(intent);
	}

	class CarBrandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allCars.size();
		}

		@Override
		public Object getItem(int position) {
			return allCars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			RegesitCar car = allCars.get(position);
			// Entries with parnetid 0 are top-level rows from the reply. They are drawn as
			// non-clickable group rows, and only their children can be picked.
			if (car.parnetid == 0)
				return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegesitCar car = allCars.get(position);

			View viewItem;
			// Inflates a fresh view on every call without reusing convertView. Group rows and
			// child rows get different layouts.
			if (car.parnetid == 0) {
				viewItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item, null);
			} else {
				viewItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item_tag, null);
			}
			TextView itemTextView = (TextView) viewItem.findViewById(R.id.addexam_list_item_text);

			itemTextView.setText(car.name);
			return viewItem;
		}
	}

	class CarHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public CarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// Runs before the request is sent; both result callbacks dismiss this dialog.
			dialog = ToastUtil.createLoadingDialog(CarBrandActivity.this, getResources().getString(R.string.pull_to_refresh_refreshing_label));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			super.onResponseSuccess(result);
			dialog.dismiss();
			if (carType == 1) {
				// Caches the raw reply before parsing it, so a reply that parses to nothing is
				// still stored and reused by later visits.
				mSharePreferenceUtil.setKeySave("privateCar", result);
			} else if (carType == 2) {
				mSharePreferenceUtil.setKeySave("trunk", result);
			}
			fillData(result);
		}

		@Override
		public void onResponseFailed(String result) {
			try {
				dialog.dismiss();
				// A "state" of "-1" means the server had no data; any other value, or an exception
				// while reading it, gives the generic failure toast.
				String state = JsonUtil.getJsonValueByKey(result, "state");
				if (StringUtil.isSame(state, "-1")) {
					ToastUtil.showToast(getApplicationContext(), "暂无车型品牌数据");
				} else {
					ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
				}
			} catch (Exception e) {
				ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
			}
		}
	}

	/**
	 * Parses the reply into parents and follows each one with the children parsed from its
	 * children field. For example, [A{children:[A1,A2]}, B] becomes A, A1, A2, B. An empty or
	 * unparsable top-level list returns without refreshing the adapter.
	 */
	private void fillData(String result) {
		try {
			List<RegesitCar> cars = JsonUtil.toObjectList(result, RegesitCar.class);
			if (cars == null || cars.size() <= 0)
				return;
			for (RegesitCar car : cars) {
				allCars.add(car);
				List<RegesitCar> options = JsonUtil.toObjectList(car.children, RegesitCar.class);
				if (options == null || options.size() <= 0)
					continue;
				allCars.addAll(options);
			}
			carBrandAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
		}

	}

	/*** 重载这个方法 */
	@Override
	public void onResume() {
		super.onResume();
		// Reports a page start and end under a fixed page name alongside the session resume and
		// pause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onTouchLetterChange(boolean isTouched, String key) {
		// The floating letter stays visible while the bar is touched and hides 100 ms after
		// release.
		mfloatLetter.setText(key);
		if (isTouched) {
			mfloatLetter.setVisibility(View.VISIBLE);
		} else {
			mfloatLetter.postDelayed(new Runnable() {

				@Override
				public void run() {
					mfloatLetter.setVisibility(View.GONE);
				}
			}, 100);
		}
		int selection = -1;
		// Jumps to the first row whose name exactly equals the touched key.
		for (int i = 0; i < allCars.size(); i++) {
			if (StringUtil.isSame(key, allCars.get(i).name)) {
				selection = i;
				break;
			}
		}
		// Adds one for the header row when a match was found; with no match, -1 is passed through
		// unchanged.
		carListView.setSelection(selection < 0 ? selection : selection + 1);
	}
}

/*
 * Shows the models under one parent entry, caching the server reply per parent id, and stores the
 * picked model in the application-wide store. The parent id comes from the launching intent and
 * the range from "rangType" in that store. For range 2 a synthetic first row with the stored
 * "chexi" name is added before the fetched data. The list is flattened the same way as on the
 * brand screen, and one header row shifts every position by one. A pick either opens the vehicle
 * data screen or, when the store holds a non-empty "MycardetailAdd", clears the activities held by
 * AppContext.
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
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.demand.VehicleCarDataActivity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.SharePreferenceUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarKindActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Flattened rows, plus for range 2 a synthetic row at index 0. Appended to and never cleared.
	 */
	List<RegesitCar> allCarsKind = new ArrayList<RegesitCar>();
	CarKindAdapter carKindAdapter;
	int parentId;

	/**
	 * Cache key prefix; the parent id is appended, so parent 57 is cached under "three57".
	 */
	private final String ThreeLevel = "three";
	
	SharePreferenceUtil mSharePreferenceUtil;
	
	/**
	 * Defaults to 1 when the store holds no range.
	 */
	int rangType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_car_big_list);
		mSharePreferenceUtil = new SharePreferenceUtil(CarKindActivity.this,"car");
		
		if (((AppContext) getApplication()).get("rangType") != null) {
			// Assumes rangType is stored as an Integer; when it is missing the default 1 stays.
			rangType = (Integer) ((AppContext) getApplication()).get("rangType");
		}
		if (rangType == 2) {
			String chexi = (String) ((AppContext) getApplication()).get("chexi");
			// This synthetic row only carries a name; the adapter keeps it disabled through its
			// index-0 check for range 2.
			RegesitCar carKind = new RegesitCar();
			carKind.name = chexi;
			allCarsKind.add(carKind);
		}
		
		// Defaults to 0 when the intent has no "parentId" extra.
		parentId = getIntent().getIntExtra("parentId", 0);
		
		ListView carListView = (ListView) findViewById(R.id.car_list_view);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		View view = getLayoutInflater().inflate(R.layout.view_add_car_head,null);
		TextView tv = (TextView)view.findViewById(R.id.tv_addcar_kind);
		tv.setText("选择车型");
		carListView.addHeaderView(view, null, false);
		carKindAdapter = new CarKindAdapter();
		// A non-empty cached reply for this parent skips the server request.
		String threeLevelCar = mSharePreferenceUtil.getKeySave(ThreeLevel + parentId);
		if(StringUtil.isEmpty(threeLevelCar)){
			initData();
		} else {
			fillData(threeLevelCar);
		}
		carListView.setAdapter(carKindAdapter);
		rlBack.setOnClickListener(this);

		carListView.setOnItemClickListener(this);
	}

	/**
	 * Sends the parent id and range so the server returns only the children of the chosen entry.
	 */
	private void initData() {
		ApiCaller apiCaller = new ApiCaller(
				new CarHttpCallback(this));
		Map<String, Object> mapJson = new HashMap<String, Object>();
		mapJson.put("parentid", parentId);
		mapJson.put("rangType", rangType);
		apiCaller.call(new RequestEntity(
				"http://api.example:10000/entranceservice.asmx/GetCarModels",
				HttpMethod.POST, mapJson));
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		((AppContext) getApplication()).put("chexing",
				allCarsKind.get(position - 1).name);
		((AppContext) getApplication()).put("carimagerl",
				allCarsKind.get(position - 1).imgurl);
		((AppContext) getApplication()).put("modelId",
				allCarsKind.get(position - 1).id);
		
		String addcar = (String) AppContext.getInstance().get(
				"MycardetailAdd");
		// An empty or missing flag continues to the vehicle data screen; otherwise AppContext's
		// clearActivity is called instead.
		if (StringUtil.isEmpty(addcar)) {
			Intent intent = new Intent(CarKindActivity.this,
					VehicleCarDataActivity.class);
			startActivity(intent);
		} else {
			AppContext.getInstance().clearActivity();
		}
	}

	class CarKindAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allCarsKind.size();
		}

		@Override
		public Object getItem(int position) {
			return allCarsKind.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			RegesitCar car = allCarsKind.get(position);
			// Outside range 2, entries whose parnetid equals this screen's parent id are the
			// top-level rows of the reply and are shown as non-clickable group rows.
			if ((car.parnetid == parentId && rangType!=2))
				return false;
			// For range 2 only the synthetic row at index 0 is disabled; the fetched rows all stay
			// clickable there.
			if(position == 0 && rangType==2){
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegesitCar car = allCarsKind.get(position);

			View viewItem;
			// Uses the same conditions as isEnabled, so disabled rows always get the group layout
			// and the rest get the tag layout.
			if (car.parnetid == parentId && rangType!=2 || (position==0&&rangType==2)) {
				viewItem = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.activity_car_big_item, null);
			} else {
				viewItem = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.activity_car_big_item_tag, null);
			}
			TextView itemTextView = (TextView) viewItem
					.findViewById(R.id.addexam_list_item_text);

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
			dialog = ToastUtil.createLoadingDialog(
					CarKindActivity.this,
					getResources().getString(
							R.string.pull_to_refresh_refreshing_label));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			super.onResponseSuccess(result);
			dialog.dismiss();
			// Caches the raw reply under the parent-specific key before parsing it.
			mSharePreferenceUtil.setKeySave(ThreeLevel + parentId,result);
			fillData(result);
		}

		@Override
		public void onResponseFailed(String result) {
			try {
				dialog.dismiss();
				// A "state" of "-1" means no models exist; anything else, or an exception, shows
				// the generic failure toast.
				String state = JsonUtil.getJsonValueByKey(result, "state");
				if (StringUtil.isSame(state, "-1")) {
					ToastUtil.showToast(getApplicationContext(), "暂无车型数据");
				} else {
					ToastUtil.showToast(getApplicationContext(), "获取车型失败");
				}
			} catch (Exception e) {
				ToastUtil.showToast(getApplicationContext(), "获取车型失败");
			}
		}
	}

	/**
	 * Parses the reply, then follows each entry with the children parsed from its children field,
	 * after any synthetic row. An empty or null list returns without refreshing the adapter.
	 */
	private void fillData(String result) {
		List<RegesitCar> cars = JsonUtil.toObjectList(result,
				RegesitCar.class);
		if (cars == null || cars.size() <= 0)
			return;
		for (RegesitCar car : cars) {
			allCarsKind.add(car);
			List<RegesitCar> options = JsonUtil.toObjectList(car.children,
					RegesitCar.class);
			if (options == null || options.size() <= 0)
				continue;
			allCarsKind.addAll(options);
		}
		carKindAdapter.notifyDataSetChanged();
	}
	
	/***重载这个方法*/
	@Override
	public void onResume() {
		super.onResume();
		// Reports a fixed page name on resume and pause, just as the brand screen does.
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

/*
 * Shows a Baidu map with one marker and either displays a location passed in by the caller or lets
 * the user send back the app's current location. onCreate picks the mode: a nonzero "latitude"
 * extra means view-only with the send button hidden. Otherwise the position comes from values
 * AppContext holds under "address", "latitude" and "lontitude", or from a delayed check after
 * starting the location client. Each path that finds coordinates calls addMark and then setcenter.
 * Tapping send calls sendLocation, which hands the fields back through setResult, and the map view
 * receives the activity's pause, resume and destroy calls.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

public class BaiduMapActivity extends Activity implements View.OnClickListener {

	MapView mMapView;
	BaiduMap mBaiduMap;
	String address;
	AppContext appContext;
	double latitude;
	double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		// 注意该方法要再setContentView方法之前实现
		SDKInitializer.initialize(getApplicationContext());
		appContext = (AppContext) this.getApplication();
		setContentView(R.layout.activity_baidumap);
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle=(TextView) findViewById(R.id.tv_title);
		TextView tv_submit=(TextView) findViewById(R.id.tv_submit);
		tv_submit.setText("发送");
		tv_submit.setOnClickListener(this);
		tv_submit.setVisibility(View.VISIBLE);
		tvTitle.setText("位置信息");
		mBaiduMap = mMapView.getMap();
		Intent intent = getIntent();

		// The default for a missing extra is 0.0, so a passed latitude of exactly 0.0 is treated
		// like no extra and leads to the send mode.
		if (intent != null) {
			latitude = intent.getDoubleExtra("latitude", 0.0);
		}
		if (intent != null && latitude != 0.0) {
			tv_submit.setVisibility(View.GONE);
			longitude = intent.getDoubleExtra("longitude", 0.0);
			addMark(latitude, longitude);
			setcenter(latitude, longitude);
		} else {
			tv_submit.setVisibility(View.VISIBLE);
			// A non-empty cached address is taken as the sign that coordinates are cached too; the
			// values are cast to Double and unboxed into the fields.
			address = (String) appContext.get("address");
			if (!StringUtil.isEmpty(address)) {
				latitude = (Double) appContext.get("latitude");
				longitude = (Double) appContext.get("lontitude");
				addMark(latitude, longitude);
				setcenter(latitude, longitude);
			} else {
				initCurrentLocation();
			}
		}
	}

	/**
	 * Each call adds a new overlay with the address icon; earlier markers are not removed.
	 */
	private void addMark(double latitude, double longitude) {

		LatLng point = new LatLng(latitude, longitude);
		BitmapDescriptor myBitMap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_my_address);
		OverlayOptions option = new MarkerOptions().position(point).icon(
				myBitMap);
		mBaiduMap.addOverlay(option);
	}

	/**
	 * Starts the location client, then reads the cached values once after 2000 ms; if the address
	 * is still empty it shows a toast and does not try again.
	 */
	private void initCurrentLocation() {
		appContext.initLocationClient();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				address = (String) appContext.get("address");
				if (!StringUtil.isEmpty(address)) {
					latitude = (Double) appContext.get("latitude");
					longitude = (Double) appContext.get("lontitude");
					addMark(latitude, longitude);
					setcenter(latitude, longitude);
				} else {
					ToastUtil.showmToast(BaiduMapActivity.this, "获取当前位置失败", 500);
				}
			}
		}, 2000);
	}

	/**
	 * Replaces the map status with one centred on the point at zoom level 15.
	 */
	public void setcenter(double latitude, double longitude) {
		LatLng cenpt = new LatLng(latitude, longitude);
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	/**
	 * Reuses the launching intent as the result, so the caller gets back its own extras plus the
	 * current fields, which stay 0.0 and null if no location was found.
	 */
	public void sendLocation() {
		Intent intent = getIntent();
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onPause() {
		// MapView needs the activity's pause, resume and destroy calls forwarded to it.
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_submit:
			sendLocation();
			break;
		}
	}

}

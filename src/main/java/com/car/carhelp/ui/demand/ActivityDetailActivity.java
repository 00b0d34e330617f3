/*
 * Shows one promotion's details, with a map pin for its location. The promotion, the caller's
 * coordinates and a type code arrive as intent extras. With those, init posts a GetPromotionInfo
 * request. On success the callback fills the text views and downloads the provider avatar, which
 * reports progress to downLoadhandler. If the response coordinates are usable, it also centres the
 * map and adds a marker. The house button forwards the loaded detail, some promotion fields and
 * the type to ShopDetailActivity, and the activity lifecycle callbacks are passed on to the
 * MapView.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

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
import com.car.carhelp.bean.ActivityDetail;
import com.car.carhelp.bean.GetPromotion;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动详情
 */
public class ActivityDetailActivity extends Activity implements View.OnClickListener{
	RoundProgressBar rpb;//进度条
	RelativeLayout rlHouse;
	RelativeLayout rlBack;
	BaiduMap mBaiduMap;
	MapView mMapView;
	ImageView ivSupply;//提供者头像
	TextView tvFanwei;//活动范围
	TextView tvTitle;
	TextView tvContent;
	TextView tvAddress;
	TextView tvContactPhone;
	TextView tvCompany;
	User user = null;
	ActivityDetail activityDetail;
	GetPromotion getPromotion;
	Double latitude;
	Double longitude;
	int type=-1;
	ImageLoader mImageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialised before setContentView because the layout inflates a MapView,
		// which needs the SDK ready.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_activity_detail);
		init();
	}

	private void init(){
		mImageLoader = new ImageLoader(this);
		user = DataUtil.findCurrentUser(this);
		Intent intent = getIntent();
		if(intent!=null){
			getPromotion = (GetPromotion) intent.getSerializableExtra("getPromotion");
			// Missing coordinate extras default to 0, so the request is then sent with 0 for
			// latitude and longitude.
			latitude = intent.getDoubleExtra("latitude", 0);
			longitude = intent.getDoubleExtra("longitude", 0);
			// The type code defaults to -1 when absent and is only forwarded to
			// ShopDetailActivity.
			type = intent.getIntExtra("type", -1);
		}
		rpb = (RoundProgressBar)findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		rlHouse = (RelativeLayout)findViewById(R.id.rl_house);
		rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		rlHouse.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		mMapView = (MapView)findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		ivSupply = (ImageView)findViewById(R.id.iv_supply);
		tvFanwei = (TextView)findViewById(R.id.tv_fanwei);
		tvCompany = (TextView)findViewById(R.id.tv_company);
		tvTitle = (TextView)findViewById(R.id.tv_title_content);
		tvContent = (TextView)findViewById(R.id.tv_content);
		tvAddress = (TextView)findViewById(R.id.tv_address);
		tvContactPhone = (TextView)findViewById(R.id.tv_contact_phone);
		getPromotionInfo();
	}
	/**
	 * 查询活动详情
	 */
	private void getPromotionInfo(){
		// The request is sent only when both the promotion extra and a stored current user exist;
		// otherwise the views keep their layout contents and activityDetail stays null.
		if(getPromotion!=null&&user!=null){
			ApiCaller apiCaller = new ApiCaller(
					new GetPromotionInfoHttpcallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", getPromotion.companyid);
			textFields.put("promotionid", getPromotion.id);
			textFields.put("latitude", latitude);
			textFields.put("longitude", longitude);
			LogFactory.createLog().i(textFields);
			RequestEntity entity = new RequestEntity(
					"http://api.carservice.example:10000/entranceservice.asmx/GetPromotionInfo",
					HttpMethod.POST, textFields);
			apiCaller.call(entity);
		}
	}
	
	class GetPromotionInfoHttpcallback extends DefaultHttpCallback {
		public GetPromotionInfoHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// If the JSON does not map to an ActivityDetail, the result is null and none of the
			// views change.
			activityDetail = JsonUtil.toObject(result, ActivityDetail.class);
			if(activityDetail!=null){
				tvTitle.setText(activityDetail.title);
				tvContactPhone.setText(activityDetail.linkmobile);
				tvAddress.setText(activityDetail.address);
				tvContent.setText(activityDetail.content);
				tvFanwei.setText(activityDetail.business);
				tvCompany.setText(activityDetail.companyname);
				if(!StringUtil.isEmpty(activityDetail.url)){
					// The image loader reports download progress through downLoadhandler, which
					// drives the round progress bar.
					mImageLoader.DisplayImage(activityDetail.url, ivSupply, false, downLoadhandler);
				}
				// These locals shadow the intent coordinates: the map uses the promotion's own
				// location from the response, not the caller's position.
				double latitude = StringUtil.parseDouble(activityDetail.latitude);
				double longitude = StringUtil.parseDouble(activityDetail.longitude);
				// A zero in either coordinate skips both steps, so latitude 31.2 with longitude
				// 0.0 leaves the map unmoved and unmarked.
				if(latitude!=0.0&&longitude!=0.0){
					setcenter(latitude,longitude);
					addMark(latitude,longitude);
				}
			}
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(getApplicationContext(), "服务出错了", Toast.LENGTH_LONG);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_house:
			Intent intent = new Intent(ActivityDetailActivity.this,ShopDetailActivity.class);
			// activityDetail holds whatever the response has filled in so far; before the response
			// arrives it is null.
			intent.putExtra("activityDetail", activityDetail);
			intent.putExtra("mycompany", getPromotion.mycompany);
			intent.putExtra("companyurl", getPromotion.companyurl);
			intent.putExtra("type", type);
			startActivity(intent);
			break;
			
		default:
			break;
		}		
	}

	/**
	 * 设置中心点显示
	 */
	public void setcenter(double latitude,double longitude){
		//定义地图状态
		LatLng cenpt = new LatLng(latitude, longitude);
		// The camera is centred on the point at zoom level 15.
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		//改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}
	/**
	 * 添加标注
	 */
	private void addMark(double latitude,double longitude){
		//定义Maker坐标点
		LatLng point = new LatLng(latitude, longitude);
		//构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcod);
		//构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions()
				.position(point)
				.icon(bitmap);
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The MapView needs these lifecycle calls forwarded from the activity, as do onPause and
		// onDestroy below.
		mMapView.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		mMapView.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	/**
	 * Each message carries a download percentage in msg.what: the bar is set to that value and
	 * shown, then hidden once it reaches 100.
	 */
	Handler downLoadhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogFactory.createLog().i("商户的头标" + msg.what);
			rpb.setProgress(msg.what);
			rpb.setVisibility(View.VISIBLE);
			if (msg.what == 100) {
				rpb.setVisibility(View.GONE);
			}
		}
	};
}

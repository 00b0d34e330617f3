/*
 * Shows one company's details (name, phone, address, business scope, logo and a map marker) taken
 * from whichever of three serialized extras the launching Intent carries, checked in the order
 * activityDetail, getCompanyForMap, myStore. That same choice decides whether the add control is
 * shown, based on an intent string, the object's isaddflag, or a company id kept in AppContext.
 * Tapping the add text or image posts the company id with the current user's token to an
 * AddMyCompany service. On success the listener leaves flags in AppContext for other screens,
 * opens MainActivity and finishes. Logo download progress arrives through downLoadhandler and
 * drives the round progress bar.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.app.Dialog;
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
import com.car.carhelp.bean.GetCompanyForMap;
import com.car.carhelp.bean.MyStore;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ShopDetailActivity extends Activity implements View.OnClickListener {

	ImageView ivSupply;
	TextView tvCarShopAdd;
	ImageView ivCarShopAdd;
	TextView tvSupplyName;

	TextView tvAddress;
	TextView tvContactPhone;
	TextView tvFanwei;

	String needIv;
	User user;
	GetCompanyForMap getCompanyForMap = null;
	MyStore myStore = null;
	ActivityDetail activityDetail = null;
	String mycompany;
	String companyurl;
	/**
	 * -1 means the Intent had no "type" extra; 1 hides the add control in the activityDetail case,
	 * and 2 makes a successful add set the nearFlush flag.
	 */
	int type = -1;
	BaiduMap mBaiduMap;
	MapView mMapView;
	RoundProgressBar rpb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK is initialized before setContentView inflates the layout that holds
		// the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_supply_detail);

		// init must run before setup, because setup writes into the views and mBaiduMap that init
		// looks up.
		init();
		setup();
	}

	private void init() {
		user = DataUtil.findCurrentUser(getApplicationContext());
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		// Progress starts at 0; the bar becomes visible only once downLoadhandler receives a
		// message.
		rpb.setProgress(0);
		ivSupply = (ImageView) findViewById(R.id.iv_supply);
		tvCarShopAdd = (TextView) findViewById(R.id.tv_car_shop_add);
		tvSupplyName = (TextView) findViewById(R.id.tv_supply_name);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvContactPhone = (TextView) findViewById(R.id.tv_contact_phone);
		tvFanwei = (TextView) findViewById(R.id.tv_fanwei);

		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		ivCarShopAdd = (ImageView) findViewById(R.id.iv_car_shop_add);
		ivCarShopAdd.setOnClickListener(this);
		tvCarShopAdd.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
	}

	private void setup() {
		ImageLoader imageLoader = new ImageLoader(this);
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getIntExtra("type", -1);
			needIv = intent.getStringExtra("needImage");

			activityDetail = (ActivityDetail) intent
					.getSerializableExtra("activityDetail");

			mycompany = intent.getStringExtra("mycompany");

			getCompanyForMap = ((GetCompanyForMap) intent
					.getSerializableExtra("getCompanyForMap"));
			myStore = ((MyStore) intent.getSerializableExtra("myStore"));
		}
		// Only the first non-null extra is used; if none is present, the views keep their layout
		// contents and the map is neither centered nor marked.
		if (activityDetail != null) {

			if (intent != null) {
				companyurl = intent.getStringExtra("companyurl");
			}
			tvContactPhone.setText(activityDetail.linkmobile);
			tvAddress.setText(activityDetail.address);
			tvSupplyName.setText(activityDetail.companyname);
			tvFanwei.setText(activityDetail.business);

			if (!StringUtil.isEmpty(companyurl))
				imageLoader.DisplayImage(companyurl, ivSupply, false,
						downLoadhandler);

			// The map is hidden only when both coordinates are empty; otherwise both strings go
			// through StringUtil.parseDouble and the map is centered on and marked at that point.
			if (StringUtil.isEmpty(activityDetail.latitude)
					&& StringUtil.isEmpty(activityDetail.longitude)) {
				mMapView.setVisibility(View.GONE);
			} else {
				double lantitude = StringUtil.parseDouble(activityDetail.latitude);
				double lontitude = StringUtil
						.parseDouble(activityDetail.longitude);

				setcenter(lantitude, lontitude);
				addMark(lantitude, lontitude);
			}

			// Shown when mycompany is "0" or empty and type is not 1, hidden when mycompany is "1"
			// or type is 1. For example, mycompany "2" with type 2 matches neither branch, so the
			// layout's visibility stays.
			if ((StringUtil.isSame("0", mycompany)
					|| StringUtil.isEmpty(mycompany)) && type != 1) {
				tvCarShopAdd.setVisibility(View.VISIBLE);
			} else if (StringUtil.isSame("1", mycompany) || type == 1) {
				tvCarShopAdd.setVisibility(View.GONE);
			}

		} else if (getCompanyForMap != null) {

			tvContactPhone.setText(getCompanyForMap.linkmobile);
			tvAddress.setText(getCompanyForMap.address);
			tvSupplyName.setText(getCompanyForMap.companyname);

			tvFanwei.setText(getCompanyForMap.business);

			if (!StringUtil.isEmpty(getCompanyForMap.imgurl))
				imageLoader.DisplayImage(getCompanyForMap.imgurl, ivSupply,
						false, downLoadhandler);

			if (StringUtil.isEmpty(getCompanyForMap.latitude)
					&& StringUtil.isEmpty(getCompanyForMap.longitude)) {
				mMapView.setVisibility(View.GONE);
			} else {
				double lantitude = StringUtil.parseDouble(getCompanyForMap.latitude);
				double lontitude = StringUtil
						.parseDouble(getCompanyForMap.longitude);

				setcenter(lantitude, lontitude);
				addMark(lantitude, lontitude);
			}

			// Without a needImage extra, isaddflag "0" or empty shows the add control and "1"
			// hides it.
			if (StringUtil.isEmpty(needIv)) {
				if (StringUtil.isSame("0", getCompanyForMap.isaddflag)
						|| (StringUtil.isEmpty(getCompanyForMap.isaddflag))) {
					tvCarShopAdd.setVisibility(View.VISIBLE);
				} else if (StringUtil.isSame("1", getCompanyForMap.isaddflag)) {
					tvCarShopAdd.setVisibility(View.GONE);
				}
			} else { // 要标识唯一的商家
				// With needImage set, the control is hidden only when this company's id equals the
				// one stored in AppContext under "getCompanyForMap" by an earlier successful add.
				// Any exception, such as nothing being stored yet, leaves it as laid out.
				try {
					GetCompanyForMap defauCompanyForMap = (GetCompanyForMap) AppContext
							.getInstance().get("getCompanyForMap");
					if (StringUtil.isSame(getCompanyForMap.companyid,
							defauCompanyForMap.companyid)) {
						tvCarShopAdd.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			}
		} else if (myStore != null) {

			tvContactPhone.setText(myStore.linkmobile);
			tvAddress.setText(myStore.address);
			tvSupplyName.setText(myStore.companyname);

			tvFanwei.setText(myStore.business);

			if (!StringUtil.isEmpty(myStore.companyurl))
				imageLoader.DisplayImage(myStore.companyurl, ivSupply, false,
						downLoadhandler);

			if (StringUtil.isEmpty(myStore.latitude)
					&& StringUtil.isEmpty(myStore.longitude)) {
				mMapView.setVisibility(View.GONE);
			} else {
				double lantitude = StringUtil.parseDouble(myStore.latitude);
				double lontitude = StringUtil.parseDouble(myStore.longitude);

				setcenter(lantitude, lontitude);
				addMark(lantitude, lontitude);
			}

			// Unlike the getCompanyForMap branch, an empty isaddflag hides the control here.
			if (StringUtil.isSame("0", myStore.isaddflag)) {
				tvCarShopAdd.setVisibility(View.VISIBLE);
			} else if (StringUtil.isSame("1", myStore.isaddflag)
					|| StringUtil.isEmpty(myStore.isaddflag)) {
				tvCarShopAdd.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_car_shop_add:
		case R.id.iv_car_shop_add:
			// The order of precedence here is getCompanyForMap, myStore, then activityDetail,
			// which differs from the order setup checks them in.
			if (getCompanyForMap != null) {
				addSupplier(getCompanyForMap.companyid);
			} else if (myStore != null) {
				addSupplier(myStore.companyid);
			} else if (activityDetail != null) {
				addSupplier(activityDetail.companyid);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when no current user was found; otherwise builds a POST carrying token, userId
	 * and companyid and hands it to ApiCaller with a listener bound to this activity.
	 */
	public void addSupplier(String companyid) {

		if (user != null) {
			ApiCaller caller = new ApiCaller(new AddMyCompanyHttpListener(this));

			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("token", user.token);
			fields.put("userId", user.id);
			fields.put("companyid", companyid);
			RequestEntity entity = new RequestEntity(
					"http://www.service-host.example:10000/entranceservice.asmx/AddMyCompany",
					HttpMethod.POST, fields);
			LogFactory.createLog().i(companyid);

			caller.call(entity);
		}
	}

	class AddMyCompanyHttpListener extends DefaultHttpCallback {
		Dialog loadDialog2;

		public AddMyCompanyHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			// The loading dialog exists only after this callback; onResponseSuccess acts only if
			// the dialog is non-null, so it depends on this having run first.
			loadDialog2 = ToastUtil.createLoadingDialog(
					ShopDetailActivity.this, getString(R.string.wait));
			loadDialog2.show();
		}

		@Override
		public void onResponseSuccess(String result) {

			LogFactory.createLog().i(result);
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
				// "addSupply" tells other screens that a supplier was added. With needImage set,
				// the current company is also stored, which is what the needImage branch of setup
				// compares against on a later visit.
				AppContext.getInstance().put("addSupply", "add");
				if (!StringUtil.isEmpty(needIv))
					AppContext.getInstance().put("getCompanyForMap",
							getCompanyForMap);
				if (activityDetail != null) {
					// "refresh" carries the added company's id rather than a fixed marker value.
					AppContext.getInstance().put("refresh",
							activityDetail.companyid);
				}
				if (type == 2) { // 刷新附近商家列表
					AppContext.getInstance().put("nearFlush", "nearFlush");
				}

				ToastUtil.showmToast(getApplicationContext(), "添加成功", Toast.LENGTH_LONG);

				// After success the user is sent to MainActivity and this screen is closed, so it
				// is not left on the back stack.
				Intent intent = new Intent(ShopDetailActivity.this,
						MainActivity.class);
				startActivity(intent);
				ShopDetailActivity.this.finish();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure the dialog is dismissed and a toast is shown, but the screen stays open
			// so the user can retry.
			if (loadDialog2 != null)
				loadDialog2.dismiss();
			ToastUtil.showmToast(getApplicationContext(), "添加失败", Toast.LENGTH_LONG);
		}
	}

	public void setcenter(double latitude, double longitude) {
		LatLng cenpt = new LatLng(latitude, longitude);

		// The camera targets the given point at zoom level 15; the same coordinates are passed to
		// addMark.
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15f)
				.build();

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);

		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	private void addMark(double latitude, double longitude) {
		LatLng point = new LatLng(latitude, longitude);
		// Each call adds a new icon_gcod marker overlay without removing earlier ones.
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcod);

		OverlayOptions option = new MarkerOptions().position(point).icon(
				bitmap);

		mBaiduMap.addOverlay(option);
	}

	/**
	 * msg.what is treated as the download percentage: every message shows the bar with that value,
	 * and a value of exactly 100 hides it again.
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

	@Override
	public void onResume() {
		super.onResume();

		// Umeng page and session tracking starts here and is paired with the end calls in onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长

	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);

	}

}

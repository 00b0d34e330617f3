/*
 * A map screen where the user describes a service need by text or by a held-down voice recording,
 * picks one of three categories and optional pictures, and posts it as an order with the current
 * address and coordinates. The position comes from values already stored in the application
 * object, or from a delayed read after its location client starts. Each new position recenters the
 * map, redraws the own-position marker and reloads nearby companies as clickable markers, and a
 * company marker can draw a driving route from the stored position. The bottom confirm dialog
 * built by ShowDialog registers the fragment as its click listener, so its buttons land in the
 * same onClick switch as the screen's own controls. Voice clips are uploaded through the chat SDK,
 * whose success callback fills voiceUrl before a voice order may be posted.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.car.carhelp.bean.GetCompanyForMap;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.util.CommonUtil;
import com.car.carhelp.util.FileManager;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseDemandFragment extends Fragment implements OnClickListener {

	ImageView iv_update;
	TextView tv_location;
	/**
	 * Receives level indexes from ObtainDecibelThread and shows the matching microphone frame.
	 * While needListener is 0 it leaves the frame alone, so the cancel icon set by the touch
	 * listener stays visible. The modulo keeps any index inside the six frames, though the thread
	 * only sends 0 to 4.
	 */
	private Handler micImageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (needListener != 0) {
				int index = msg.what % micImages.length;
				micImage.setImageDrawable(micImages[index]);
			}
		}
	};
	ImageView iv_add_pic;
	ImageView micImage;
	/**
	 * Read by MyDrivingRouteOverlay and only initialized here, so its icon getters return null.
	 */
	boolean useDefaultIcon = false;
	BaiduMap mBaiduMap;
	ImageView btn_keyboard, btn_voice, btn_send, btn_press;
	RelativeLayout rl_send,rl_middle,rl_et;
	EditText et_editor;
	Button btn01, btn02, btn03;
	/**
	 * Current position shared by the own marker, the company search, the order post and the route
	 * start; boxed, so they stay null until a stored location or a geocode result arrives.
	 */
	Double latitude, longitude;
	AppContext appContext;
	MapView mMapView = null;
	LocationClient mLocClient;
	RouteLine route = null;
	GeoCoder mGeoCoder;
	Marker myMarker = null;
	Marker marker1;
	DrivingRouteOverlay routeOverlay;
	/**
	 * Category sent as questiontype: starts as the first of the three choices and is replaced only
	 * by the btn01 to btn03 cases in onClick.
	 */
	String rangType = "维修保养";
	MainActivity mActivity;
	List<GetCompanyForMap> mCompanyForMaps = new ArrayList<GetCompanyForMap>();
	/**
	 * 1 lets micImageHandler follow the sound level; 0 freezes it while the finger is dragged
	 * above the talk button.
	 */
	private int needListener = 1;
	private ObtainDecibelThread thread;
	ImageLoader mImageLoader;
	private AnimationDrawable voiceAnimation = null;
	private MediaRecorder recorder;
	private Drawable[] micImages;
	User user = null;
	String msg = "";
	ImageView voiceIconView, ivIndicate;
	/**
	 * Remote address of the uploaded clip; set only by the chat send-success callback and cleared
	 * before each new text or voice order.
	 */
	String voiceUrl;
	MediaPlayer mediaPlayer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof MainActivity)) {
			throw new ClassCastException(
					"The attached Activity is not a instance of MainActivity");
		}
		mActivity = (MainActivity) activity;
		mImageLoader = new ImageLoader(activity);
	}

	/**
	 * Path of the latest recording, shared by playback, cancel, the too-short check and the
	 * upload.
	 */
	private String mFileName;
	private long startTime;
	private long intervalTime;

	/**
	 * The map SDK is initialized before inflating, as a layout holding a MapView needs it. With an
	 * address already stored in the application object the stored coordinates are used at once;
	 * otherwise initCurrentLocation reads them after a delay. The geocoder and route search are
	 * created before returning, before any user action can request a geocode or a route.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		appContext = (AppContext) mActivity.getApplication();
		SDKInitializer.initialize(mActivity.getApplicationContext());
		View view = inflater.inflate(R.layout.activity_release_demand, null);
		user = DataUtil.findCurrentUser(mActivity);
		if (getActivity() != null) {
			// The "sucess" value records whether the chat login succeeded; finishRecord logs in
			// again before sending when it is empty.
			sp = getActivity().getSharedPreferences("defalutecarin",
					Activity.MODE_PRIVATE);
			loginHuainTag = sp.getString("sucess", "");
		}
		init(view);
		mMapView = (MapView) view.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMapClickListener(new MapClickListener());
		mBaiduMap.setOnMarkerClickListener(new MapMarkerClickListener());
		String address = (String) appContext.get("address");
		if (!StringUtil.isEmpty(address)) {
			latitude = (Double) appContext.get("latitude");
			longitude = (Double) appContext.get("lontitude");
			currentCity = (String) appContext.get("city");
			// A null bundle makes addMark draw the own-position marker rather than a company
			// marker.
			addMark(latitude, longitude, null);
			setcenter(latitude, longitude);
			getCompanyForMap();
		} else {
			initCurrentLocation();
		}
		if (!StringUtil.isEmpty(address)) {
			tv_location.setText(address);
		} else {
			tv_location.setOnClickListener(this);
		}
		initGeoCoder();
		planRoute();
		return view;
	}

	/**
	 * Creates the route search whose driving results RoutPlanResultListen draws; it is destroyed
	 * in onDestroy.
	 */
	private void planRoute() {
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(new RoutPlanResultListen());
	}

	/**
	 * Posts the current coordinates and the user id to the company search; with no logged-in user
	 * nothing is sent. latitude and longitude must already be set, as they go into the request as
	 * they are, and GetCompanyForMapHttpCallback turns the reply into one marker per company.
	 */
	private void getCompanyForMap() {
		if (user != null) {
			ApiCaller apiCaller = new ApiCaller(new GetCompanyForMapHttpCallback(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();

			textFields.put("longitude", longitude);
			textFields.put("latitude", latitude);
			textFields.put("distance", 100);
			textFields.put("limitcount", 1000);
			textFields.put("userid", user.id);
			apiCaller.call(new RequestEntity(
					"http://api.service.example:10000/entranceservice.asmx/GetCompanyForMap", HttpMethod.POST, textFields));
		}
	}

	/**
	 * Starts the application's location client and, 2000 ms later, reads whatever address and
	 * coordinates it has stored by then. If none has arrived the user only gets a failure toast
	 * and no later read is scheduled.
	 */
	private void initCurrentLocation() {
		appContext.initLocationClient();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// dialog here is the confirm dialog field, closed if one is open.
				if (dialog != null) {
					dialog.dismiss();
				}
				String address = (String) appContext.get("address");
				if (!StringUtil.isEmpty(address)) {
					tv_location.setText(address);
					latitude = (Double) appContext.get("latitude");
					longitude = (Double) appContext.get("lontitude");
					currentCity = (String) appContext.get("city");
					addMark(latitude, longitude, null);
					setcenter(latitude, longitude);
					getCompanyForMap();
				} else {
					ToastUtil.showmToast(appContext, "获取当前位置失败", 500);
				}
			}
		}, 2000L);
	}

	/**
	 * Text colors for the selected (white) and unselected (gray) category buttons.
	 */
	ColorStateList grayColor;
	ColorStateList whiteColor;

	SharedPreferences sp;

	String loginHuainTag;

	/**
	 * Binds the input bar: the talk button records while held, the keyboard and voice buttons swap
	 * between text and voice mode, and the send button opens the confirm dialog. The six
	 * microphone frames are loaded first so micImageHandler can index them.
	 */
	private void init(View view) {
		micImages = new Drawable[] { getResources().getDrawable(R.drawable.mica), getResources().getDrawable(R.drawable.micb), getResources().getDrawable(R.drawable.micc),
				getResources().getDrawable(R.drawable.micd), getResources().getDrawable(R.drawable.mice), getResources().getDrawable(R.drawable.micf) };

		tv_location = (TextView) view.findViewById(R.id.tv_location);
		RelativeLayout rl_order = (RelativeLayout) view.findViewById(R.id.rl_order);
		rl_order.setOnClickListener(this);
		RelativeLayout rl_back = (RelativeLayout) view.findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		iv_update = (ImageView) view.findViewById(R.id.iv_update);
		iv_update.setOnClickListener(this);
		micImage = (ImageView) view.findViewById(R.id.mic_image);

		btn_keyboard = (ImageView) view.findViewById(R.id.btn_keyboard);
		btn_voice = (ImageView) view.findViewById(R.id.btn_voice);
		btn_press = (ImageView) view.findViewById(R.id.btn_press);
		et_editor = (EditText) view.findViewById(R.id.et_editor);
		et_editor.addTextChangedListener(new MyTextWatch());
		btn_send = (ImageView) view.findViewById(R.id.btn_send);
		
		rl_send = (RelativeLayout) view.findViewById(R.id.rl_send);
		rl_middle = (RelativeLayout) view.findViewById(R.id.rl_middle);
		rl_et = (RelativeLayout) view.findViewById(R.id.rl_et);
		
		btn_press.setOnTouchListener(new PressToSpeakListen());
		btn_keyboard.setOnClickListener(this);
		btn_voice.setOnClickListener(this);
		btn_send.setOnClickListener(this);

		whiteColor = getResources().getColorStateList(R.color.white_color);
		grayColor = getResources().getColorStateList(R.color.btn_gray_color);
	}

	/**
	 * Serves both the screen's views and the dialog views registered in ShowDialog. The ids
	 * iv_voice, iv_add_pic, btn01 to btn03 and bn_ok only arrive while that dialog is shown, and
	 * their cases rely on the fields ShowDialog assigns.
	 */
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			// A non-empty "need" value sends the user to the index page and is cleared, so the
			// next back tap returns to the previously chosen tab instead.
			String neddStr = (String) AppContext.getInstance().get("need");
			if (!StringUtil.isEmpty(neddStr)) {
				AppContext.getInstance().put("need", "");
				MainActivity.sendToIndexFragmen();
			} else {
				int oldClick = mActivity.getOldClick();
				mActivity.sendToIndicateFragment(oldClick);
			}

			break;
		// Text mode shows the text field and send button and hides the talk area; the btn_voice
		// case reverses each visibility.
		case R.id.btn_keyboard:
			btn_keyboard.setVisibility(View.GONE);
			btn_voice.setVisibility(View.VISIBLE);
			rl_middle.setVisibility(View.GONE);
			rl_et.setVisibility(View.VISIBLE);
			rl_send.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_voice:
			btn_keyboard.setVisibility(View.VISIBLE);
			btn_voice.setVisibility(View.GONE);
			rl_middle.setVisibility(View.VISIBLE);
			rl_et.setVisibility(View.GONE);
			rl_send.setVisibility(View.GONE);
			break;
		// An empty message is refused; otherwise the order becomes type 1 with no voice url and
		// the dialog shows the text for confirmation.
		case R.id.btn_send:
			msg = et_editor.getText().toString();
			if (StringUtil.isEmpty(msg)) {
				ToastUtil.showmToast(getActivity(), "消息不能为空", Toast.LENGTH_LONG);
				break;
			} else {
				type = 1;
				voiceUrl = "";
				ShowDialog(type);
			}
			break;
		case R.id.rl_order:
			Intent intent = new Intent(getActivity(), DemandOrderActivity.class);
			startActivity(intent);

			break;
		case R.id.iv_update:
			Intent intent2 = new Intent(getActivity(),
					DemandUpdatePositionActivity.class);
			intent2.putExtra("currentCity", currentCity);
			intent2.putExtra("currentposition", tv_location.getText()
					.toString());
			// Request code 2 is the one onActivityResult checks for.
			startActivityForResult(intent2, 2);
			break;
		case R.id.iv_voice:
			playVoice(mFileName);
			break;
		case R.id.iv_add_pic:
			// Disabled until onResume so repeated taps cannot open the picture screen twice.
			iv_add_pic.setEnabled(false);
			Intent intent3 = new Intent(getActivity(),
					DemandAddPictureActivity.class);
			startActivity(intent3);
			break;
		// Each category button gets the selected background and white text, greys the other two
		// and sets rangType.
		case R.id.btn01:
			btn01.setBackgroundResource(R.drawable.pic_07);
			btn01.setTextColor(whiteColor);
			btn02.setBackgroundResource(R.drawable.pic_09);
			btn02.setTextColor(grayColor);
			btn03.setBackgroundResource(R.drawable.pic_09);
			btn03.setTextColor(grayColor);
			rangType = "维修保养";
			break;
		case R.id.btn02:
			btn01.setBackgroundResource(R.drawable.pic_09);
			btn01.setTextColor(grayColor);
			btn02.setBackgroundResource(R.drawable.pic_07);
			btn02.setTextColor(whiteColor);
			btn03.setBackgroundResource(R.drawable.pic_09);
			btn03.setTextColor(grayColor);
			rangType = "美容外观";
			break;
		case R.id.btn03:
			btn01.setBackgroundResource(R.drawable.pic_09);
			btn01.setTextColor(grayColor);
			btn02.setBackgroundResource(R.drawable.pic_09);
			btn02.setTextColor(grayColor);
			btn03.setBackgroundResource(R.drawable.pic_07);
			btn03.setTextColor(whiteColor);
			rangType = "道路救援";
			break;
		case R.id.bn_ok:
			addGrabOrder();
			break;
		default:
			break;
		}
	}

	String currentCity;

	/**
	 * Only request 2 with result code 20 carries a new address; it is geocoded within the returned
	 * city, and the geocode listener moves the marker, recenters and reloads companies. Any other
	 * result leaves the position unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (2 == requestCode && resultCode == 20) {
			String addreStr = data.getExtras().getString("address");
			String city = data.getExtras().getString("city");
			mGeoCoder.geocode(new GeoCodeOption().city(city).address(addreStr));
		}
	}

	/**
	 * Uploaded picture addresses and local picture paths; both are reloaded from the application
	 * object in onResume and cleared after a successful post.
	 */
	List<String> urls = new ArrayList<String>();
	List<String> localPathUrlsList = new ArrayList<String>();
	/**
	 * 1 for a text order, 2 for a voice order; set by the send button and by a finished recording.
	 */
	int type = 1;

	/**
	 * A voice order needs voiceUrl from the upload callback; until it arrives the user is asked to
	 * retry and the dialog stays open. Otherwise the dialog closes and, with a logged-in user, the
	 * order is posted with the text, voice url, picture urls joined with ";", category, address
	 * label and coordinates.
	 */
	private void addGrabOrder() {
		if (type == 2 && StringUtil.isEmpty(voiceUrl)) {
			ToastUtil.showmToast(getActivity(), "发送失败，请重试", Toast.LENGTH_LONG);
		} else {
			dialog.dismiss();
			if (user != null) {
				String std = StringUtil.converToUrls(urls, ";");
				LogFactory.createLog().i(std);
				ApiCaller apiCaller = new ApiCaller(
						new AddGrabOrderHttpCallback(getActivity()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("ycbuserid", user.id);
				textFields.put("companyid", user.companyid);
				textFields.put("voiceurl", voiceUrl);
				textFields.put("imgurl", StringUtil.converToUrls(urls, ";"));
				textFields.put("msgex", msg);
				textFields.put("questiontype", rangType);
				textFields.put("address", tv_location.getText().toString());
				textFields.put("longitude", longitude);
				textFields.put("latitude", latitude);
				textFields.put("distance", 100);
				LogFactory.createLog().i(textFields);
				apiCaller.call(new RequestEntity("http://api.service.example:10000/entranceservice.asmx/AddGrabOrder", HttpMethod.POST,
						textFields));
			}
		}
	}

	/**
	 * Shows a loading dialog during the order post; on success it resets the text field, the voice
	 * url and both picture lists, including the copies in the application object, then opens the
	 * order list.
	 */
	class AddGrabOrderHttpCallback extends DefaultHttpCallback {

		Dialog dialog = null;

		public AddGrabOrderHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// The loading text comes from a string resource; a missing one is swallowed and no
			// loading dialog is shown.
			try {
				dialog = ToastUtil.createLoadingDialog(getActivity(),
						getResources().getString(R.string.pull_to_refresh_refreshing_label));
				dialog.show();
			} catch (Resources.NotFoundException e) {
			}
		}

		@Override
		public void onResponseSuccess(String result) {
			super.onResponseSuccess(result);
			dialog.dismiss();
			et_editor.setText("");
			AppContext.getInstance().put("urls", "");
			AppContext.getInstance().put("localPathUrlsList", "");
			voiceUrl = "";
		if (localPathUrlsList != null) {
			localPathUrlsList.clear();
		}
			if (urls != null) {
				urls.clear();
			}
			Intent intent = new Intent(getActivity(), DemandOrderActivity.class);
			startActivity(intent);
		}

		@Override
		public void onResponseFailed(String result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null bundle marks the user's own position with icon_gcod and keeps the marker in myMarker,
	 * so it can be removed on the next move and skipped by the marker click listener. A non-null
	 * bundle adds a company marker with the thumbtack icon and the bundle as extra info, which the
	 * click listener reads back.
	 */
	private void addMark(double latitude, double longitude, Bundle bundle) {
		LatLng point = new LatLng(latitude, longitude);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.thumbtack);
		BitmapDescriptor myBitMap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcod);
		if (bundle == null) {
			bitmap = myBitMap;
			OverlayOptions option = new MarkerOptions().position(point)
					.icon(bitmap).extraInfo(bundle);
			myMarker = (Marker) mBaiduMap.addOverlay(option);
		} else {
			OverlayOptions option = new MarkerOptions().position(point)
					.icon(bitmap).extraInfo(bundle);
			mBaiduMap.addOverlay(option);
		}

	}

	/**
	 * Moves the map in one step to the point at zoom level 15.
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
	 * The listener receives the forward geocode requested in onActivityResult.
	 */
	private void initGeoCoder() {
		mGeoCoder = GeoCoder.newInstance();
		mGeoCoder.setOnGetGeoCodeResultListener(listener);
	}

	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
		// On success the label takes the resolved address; the own marker and any drawn route are
		// removed and redrawn at the new point only when a coordinate differs from the stored one,
		// followed by a fresh company request.
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				tv_location.setText(result.getAddress());
				LatLng latLng = result.getLocation();
				Double updateLatitude = latLng.latitude;
				Double updateLongitude = latLng.longitude;
				if (latitude != updateLatitude || updateLongitude != longitude) {
					if (myMarker != null) {
						myMarker.remove();
					}
					if (routeOverlay != null) {
						routeOverlay.removeFromMap();
					}
					latitude = updateLatitude;
					longitude = updateLongitude;
					setcenter(latitude, longitude);
					addMark(latitude, longitude, null);
					getCompanyForMap();
				}
			} else {
				ToastUtil.showmToast(getActivity(), "没有捡索到数据", Toast.LENGTH_LONG);
			}
		}

		// Writes the resolved address into tvContent, or shows a toast when the search found
		// nothing.
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(getActivity(), "抱歉，未能找到结果", Toast.LENGTH_LONG)
						.show();
				return;
			} else {
				tvContent.setText(result.getAddress());
			}
		}
	};

	TextView tvContent;
	Dialog dialog;

	/**
	 * Builds the bottom confirm dialog for index 1 (the text is shown) or 2 (a voice icon that
	 * plays the recording through onClick). It rebinds iv_add_pic, ivIndicate, voiceIconView and
	 * btn01 to btn03 to the new dialog's views, so later onClick and onResume work acts on the
	 * latest dialog. The first local picture becomes a thumbnail, and the indicator shows 2 or 3
	 * for that many pictures and is hidden for one or none. Any exception is logged and ends the
	 * setup.
	 */
	private void ShowDialog(int index) {
		try {
			View dialogView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_demand, null);
			dialog = new Dialog(getActivity(), R.style.alertView);
			RelativeLayout rlBack = (RelativeLayout) dialogView
					.findViewById(R.id.rl_back);
			RelativeLayout rlOrder = (RelativeLayout) dialogView
					.findViewById(R.id.rl_order);
			rlOrder.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					dialog.dismiss();
					Intent intent = new Intent(getActivity(),
							DemandOrderActivity.class);
					startActivity(intent);
				}
			});
			rlBack.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			iv_add_pic = (ImageView) dialogView.findViewById(R.id.iv_add_pic);
			ivIndicate = (ImageView) dialogView.findViewById(R.id.iv_indicate);
			voiceIconView = (ImageView) dialogView.findViewById(R.id.iv_voice);
			btn01 = (Button) dialogView.findViewById(R.id.btn01);
			btn02 = (Button) dialogView.findViewById(R.id.btn02);
			btn03 = (Button) dialogView.findViewById(R.id.btn03);
			Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);
			TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
			iv_add_pic.setOnClickListener(this);
			btn01.setOnClickListener(this);
			btn02.setOnClickListener(this);
			btn03.setOnClickListener(this);
			bn_ok.setOnClickListener(this);
		
			if (index == 1) {
				voiceIconView.setVisibility(View.GONE);
				tvMsg.setVisibility(View.VISIBLE);
				tvMsg.setText(msg);
			} else if (index == 2) {
				tvMsg.setVisibility(View.GONE);
				voiceIconView.setVisibility(View.VISIBLE);
				voiceIconView.setOnClickListener(this);
			}
			if (localPathUrlsList != null && localPathUrlsList.size() > 0) {
				Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0),
						100);
				iv_add_pic.setImageBitmap(bm);
				if (localPathUrlsList.size() == 2) {
					ivIndicate.setVisibility(View.VISIBLE);
					ivIndicate.setImageResource(R.drawable.two);

				} else if (localPathUrlsList.size() == 3) {
					ivIndicate.setVisibility(View.VISIBLE);
					ivIndicate.setImageResource(R.drawable.three);

				} else if (localPathUrlsList.size() == 1) {
					ivIndicate.setVisibility(View.GONE);
				}
			} else {
				ivIndicate.setVisibility(View.GONE);
			}
			// The content view is attached after show and the width set to match parent
			// afterwards, so the dialog spans the screen bottom; touches outside it are ignored.
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.mystyle2);
			dialog.show();
			dialog.setContentView(dialogView);
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			dialog.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}

	/**
	 * Releases the route search and the map view; mMapView is nulled afterwards, so no map call
	 * may follow.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mSearch != null) {
			mSearch.destroy();
		}
		mMapView.onDestroy();
		mMapView = null;
	}

	/**
	 * Re-enables the picture button disabled on tap, forwards the lifecycle to the map, starts the
	 * analytics page ended in onPause, and refreshes the position and user. The picture lists are
	 * read back from the application object; the first entry becomes the preview, through the
	 * image loader when it contains "http", and the indicator follows the count as in ShowDialog.
	 * Any exception, such as a null list reaching the size log, is swallowed and leaves the
	 * preview unchanged.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (iv_add_pic != null) {
			iv_add_pic.setEnabled(true);
		}

		mMapView.onResume();
		MobclickAgent.onPageStart("MainScreen");
		mActivity.getcurrentPosition();
		user = DataUtil.findCurrentUser(getActivity());
		try {
			localPathUrlsList = (List<String>) AppContext.getInstance().get(
					"localPathUrlsList");
			urls = (List<String>) AppContext.getInstance().get("urls");
			LogFactory.createLog().i(
					localPathUrlsList.size() + "和" + urls.size());

			if (localPathUrlsList != null && localPathUrlsList.size() > 0) {

				String urlStr = localPathUrlsList.get(0);
				if (StringUtil.isContain(urlStr, "http")) {
					mImageLoader.DisplayImage(urlStr, iv_add_pic, false);
				} else {
					Bitmap bm = PictureUtil.getSmallBitmap(
							localPathUrlsList.get(0), 100);
					iv_add_pic.setImageBitmap(bm);
				}
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(0), 100);
				iv_add_pic.setImageBitmap(bm);
				if (localPathUrlsList.size() == 2) {
					ivIndicate.setVisibility(View.VISIBLE);
					ivIndicate.setImageResource(R.drawable.two);

				} else if (localPathUrlsList.size() == 3) {
					ivIndicate.setVisibility(View.VISIBLE);
					ivIndicate.setImageResource(R.drawable.three);

				} else if (localPathUrlsList.size() == 1) {
					ivIndicate.setVisibility(View.GONE);
				}
			} else {
				ivIndicate.setVisibility(View.GONE);
				iv_add_pic.setImageResource(R.drawable.addpic);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Forwards the pause to the map and ends the analytics page started in onResume.
	 */
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	RoutePlanSearch mSearch = null;

	/**
	 * Only driving results are handled. A failed search shows a toast; otherwise the first route
	 * line is drawn and its overlay kept in routeOverlay so the next route or position change can
	 * remove it.
	 */
	class RoutPlanResultListen implements OnGetRoutePlanResultListener {

		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
		}

		public void onGetTransitRouteResult(TransitRouteResult arg0) {
		}

		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(getActivity(), "抱歉，未找到结果",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				route = result.getRouteLines().get(0);
				DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(
						mBaiduMap);
				routeOverlay = overlay;
				overlay.setData(result.getRouteLines().get(0));
				overlay.addToMap();
			}
		}
	}

	/**
	 * Supplies the route's start and end icons only when useDefaultIcon is true; otherwise both
	 * getters return null.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_st);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_en);
			}
			return null;
		}
	}

	/**
	 * Wraps the company search in a loading dialog. On success the reply replaces mCompanyForMaps
	 * and each company gets a marker carrying itself in a Bundle under "getCompanyForMap", the key
	 * the marker click listener reads.
	 */
	class GetCompanyForMapHttpCallback extends DefaultHttpCallback {

		Dialog dialog = null;

		public GetCompanyForMapHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(getActivity(), getResources()
					.getString(R.string.pull_to_refresh_refreshing_label));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			super.onResponseSuccess(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			LogFactory.createLog().i(result);
			List<GetCompanyForMap> list = JsonUtil.toObjectList(result,
					GetCompanyForMap.class);
			mCompanyForMaps.clear();
			mCompanyForMaps.addAll(list);
			try {
				for (GetCompanyForMap getCompanyForMap : mCompanyForMaps) {
					String latitudeStr = getCompanyForMap.latitude;
					String longtitudeStr = getCompanyForMap.longitude;
					Bundle bundle = new Bundle();
					bundle.putSerializable("getCompanyForMap", getCompanyForMap);
					addMark(StringUtil.parseDouble(latitudeStr),
							StringUtil.parseDouble(longtitudeStr), bundle);
				}
			} catch (NumberFormatException e) {
				// A coordinate that fails to parse ends the loop; markers already added stay on
				// the map.
				ToastUtil.showmToast(getActivity(), "地理位置转换有误", Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onResponseFailed(String result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				// A "state" of "-1" in the failure body means no companies nearby; a body that
				// cannot be read falls to the generic failure toast.
				if (StringUtil.isSame(
						JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
					ToastUtil.showToast(getActivity(), "暂无周围商家");
				}
			} catch (Exception e) {
				ToastUtil.showToast(getActivity(), "获取周围商家失败");
			}
		}
	}

	class MapMarkerClickListener implements OnMarkerClickListener {

		/**
		 * Ignores the own-position marker and any marker without extra info. For a company marker
		 * it fills the info window with name and address, wires the detail link to the shop screen
		 * and the arrive link to a driving search, then shows the window at a -47 vertical offset.
		 * Returning true marks the click as handled.
		 */
		public boolean onMarkerClick(final Marker marker) {
			if (marker != myMarker) {
				mBaiduMap.hideInfoWindow();
				final LatLng latLng = marker.getPosition();
				// Taken now, so a route asked for from this window starts at the position stored
				// when the marker was tapped.
				final LatLng myLatLng = new LatLng(latitude, longitude);
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_overlay, null);
				TextView tvShopName = (TextView) view
						.findViewById(R.id.tv_shop_name);
				TextView tvShopAddress = (TextView) view
						.findViewById(R.id.tv_shop_address);
				final TextView tvArrive = (TextView) view
						.findViewById(R.id.tv_arrive);
				TextView tvDetail = (TextView) view.findViewById(R.id.tv_detail);
				Bundle bundle = marker.getExtraInfo();
				if (bundle != null) {
					final GetCompanyForMap getCompanyForMap = (GetCompanyForMap) bundle
							.getSerializable("getCompanyForMap");
					String name = getCompanyForMap.companyname;
					String address = getCompanyForMap.address;
					tvShopName.setText(name);
					tvShopAddress.setText(address);
					tvDetail.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (getCompanyForMap != null) {
								Intent intent = new Intent(getActivity(),
										ShopDetailActivity.class);
								intent.putExtra("getCompanyForMap",
										getCompanyForMap);
								intent.putExtra("needImage", "need");
								startActivity(intent);

							}
						}
					});

					InfoWindow mInfoWindow = new InfoWindow(view, latLng, -47);
					mBaiduMap.showInfoWindow(mInfoWindow);

					tvArrive.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Only one route is kept: the previous overlay is removed before the
							// new search, whose result arrives in RoutPlanResultListen.
							if (routeOverlay != null) {
								routeOverlay.removeFromMap();
							}
							PlanNode stNode = PlanNode.withLocation(myLatLng);
							PlanNode enNode = PlanNode.withLocation(latLng);
							mSearch.drivingSearch((new DrivingRoutePlanOption())
									.from(stNode).to(enNode));
							mBaiduMap.hideInfoWindow();
						}

					});

				}

			}
			return true;
		}
	}

	PlanNode stNode;
	PlanNode enNode;
	LatLng staLatLng;

	/**
	 * A tap on the map closes any open company info window; point-of-interest taps return false
	 * and are left to the map.
	 */
	class MapClickListener implements OnMapClickListener {

		public boolean onMapPoiClick(MapPoi arg0) {
			return false;
		}

		@Override
		public void onMapClick(LatLng arg0) {
			mBaiduMap.hideInfoWindow();
		}
	}

	/**
	 * Samples the recorder's peak amplitude every 200 ms and turns it into a level for
	 * micImageHandler. It stops when exit clears running or when stopRecording has nulled
	 * recorder.
	 */
	private class ObtainDecibelThread extends Thread {

		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (recorder == null || !running) {
					break;
				}
				int x = recorder.getMaxAmplitude();
				// getMaxAmplitude gives 0 when nothing was captured since the last call, and the
				// logarithm of 0 is negative infinity, so such samples send nothing.
				if (x != 0) {
					// f is ten times the base-10 logarithm of the amplitude: x = 100 gives 20 and
					// level 0, x = 1000 gives 30 and level 1, and the 16-bit peak 32767 gives
					// about 45 and level 4.
					int f = (int) (10 * Math.log(x) / Math.log(10));
					if (f < 26)
						micImageHandler.sendEmptyMessage(0);
					else if (f < 32)
						micImageHandler.sendEmptyMessage(1);
					else if (f < 38)
						micImageHandler.sendEmptyMessage(2);
					else if (f < 44)
						micImageHandler.sendEmptyMessage(3);
					else
						micImageHandler.sendEmptyMessage(4);

				}
			}
		}

	}

	/**
	 * Press-and-hold recording: a press starts recording when external storage is present, moving
	 * above the button's top edge (negative y) shows the cancel icon, release above the edge
	 * discards the clip and release elsewhere finishes it as a type 2 order. Any other action,
	 * such as a cancelled gesture, discards it.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!CommonUtil.hasSDCard()) {
					Toast.makeText(getActivity(), "发送语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
					return false;
				}
				try {
					v.setPressed(true);
					initDialogAndStartRecord();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					cancelRecord();
					micImage.setVisibility(View.GONE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getY() < 0) {
					needListener = 0;
					micImage.setImageResource(R.drawable.cancel2);

				} else {
					needListener = 1;
					micImage.setImageResource(R.drawable.mica);

				}
				result = true;

				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				micImage.setVisibility(View.GONE);
				if (event.getY() < 0) {
					cancelRecord();
				} else {
					type = 2;
					msg = "";
					voiceUrl = "";
					finishRecord();
				}
				result = true;
				break;
			default:
				micImage.setVisibility(View.GONE);
				cancelRecord();
			}
			return result;
		}

	}

	/**
	 * The level thread is signalled before the recorder stops, and the thread also exits once it
	 * sees recorder as null. An exception from stop, as when nothing was recorded yet, is
	 * swallowed and the recorder is released all the same.
	 */
	private void stopRecording() {
		try {
			if (thread != null) {
				thread.exit();
				thread = null;
			}
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		} catch (RuntimeException e) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * Writes a mono AMR narrowband clip at 4000 bit/s into a voice folder under the app save path,
	 * named by the current millisecond time with an .amr suffix. The level thread starts only
	 * after prepare and start succeed; an IOException is just logged.
	 */
	private void startRecording() {
		String path = FileManager.getSaveFilePath() + "voice";
		File file = new File(path);
		try {
			file.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		path = path + "/" + System.currentTimeMillis() + ".amr";
		mFileName = path;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setAudioChannels(1);
		recorder.setAudioEncodingBitRate(4000);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(mFileName);
		try {
			recorder.prepare();
			recorder.start();
			thread = new ObtainDecibelThread();
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the recorder and deletes the clip, so a cancelled gesture leaves no file behind.
	 */
	private void cancelRecord() {
		stopRecording();
		micImage.setVisibility(View.GONE);
		File file = new File(mFileName);
		file.delete();
	}

	/**
	 * Measures the hold from startTime; a clip shorter than MIN_INTERVAL_TIME, for example 1500
	 * ms, is deleted with a toast. A long enough clip opens the voice dialog and is uploaded,
	 * after a fresh chat login when the stored login flag is empty.
	 */
	private void finishRecord() {
		stopRecording();
		micImage.setVisibility(View.GONE);
		intervalTime = System.currentTimeMillis() - startTime;
		if (intervalTime < MIN_INTERVAL_TIME) {
			File file = new File(mFileName);
			file.delete();
			ToastUtil.showmToast(mActivity, "录音太短,请重新按住说话", Toast.LENGTH_LONG);
		} else {
			ShowDialog(type);
			if (StringUtil.isEmpty(loginHuainTag)) {
				if (user != null && !StringUtil.isEmpty(user.uid)) {
					EMChatManager.getInstance().logout();
					loginHuanxin(user.uid);
				}
			} else {
				sendVoiceToHuanxin();
			}
		}
	}

	/**
	 * Logs into the chat service with the uid and the password constant. Success stores the flag
	 * and sends the pending clip; failure clears it so the next recording tries to log in again.
	 */
	private void loginHuanxin(final String uid) {
		EMChatManager.getInstance().login(uid, Constant.HUANXINPASS, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						LogFactory.createLog().i("重登成功" + uid);
						sp.edit().putString("sucess", "1").commit();
						sendVoiceToHuanxin();
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						LogFactory.createLog().e(
								"code-->" + code + " message" + message);
						sp.edit().putString("sucess", "").commit();
					}
				});

	}

	private static final int MIN_INTERVAL_TIME = 2000; // 2s

	/**
	 * startTime is taken before recording begins so finishRecord measures the whole hold.
	 */
	private void initDialogAndStartRecord() {
		startTime = System.currentTimeMillis();
		micImage.setImageResource(R.drawable.mica);
		micImage.setVisibility(View.VISIBLE);
		startRecording();

	}

	/**
	 * Sends the last recording as a voice message with its length in whole seconds, so 3700 ms
	 * becomes 3. The remote url exists only in the success callback, which is why addGrabOrder
	 * refuses a voice order until it arrives. If building or sending throws, the user is logged
	 * out and back in, and the login success handler sends again.
	 */
	private void sendVoiceToHuanxin() {
		try {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
			message.setReceipt("demo_receiver");
			VoiceMessageBody body = new VoiceMessageBody(new File(mFileName),
					(int) (intervalTime / 1000));
			message.addBody(body);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
				@Override
				public void onSuccess() {
					LogFactory.createLog().i("发送成功");
					VoiceMessageBody body = (VoiceMessageBody) message.getBody();
					voiceUrl = body.getRemoteUrl();
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String error) {
					LogFactory.createLog().i(error);

				}
			});
		} catch (Exception e) {
			if (user != null && !StringUtil.isEmpty(user.uid)) {
				EMChatManager.getInstance().logout();
				loginHuanxin(user.uid);
			}
		}
	}

	/**
	 * Stops the play animation and restores the static icon; when called from the completion
	 * listener mediaPlayer is already null, so it is not released twice.
	 */
	public void stopPlayVoice() {
		voiceAnimation.stop();
		voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing2);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();

		}
	}

	/**
	 * Does nothing when the file is missing. Plays through the ring stream with the speakerphone
	 * on; on completion the player is released and nulled before stopPlayVoice resets the icon.
	 * Errors while preparing are swallowed and the icon stays static.
	 */
	public void playVoice(String filePath) {
		if (!(new File(filePath)).exists()) {
			return;
		}
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mediaPlayer.release();
							mediaPlayer = null;
							stopPlayVoice();
						}

					});
			mediaPlayer.start();
			showAnimation();
		} catch (Exception e) {
		}
	}

	/**
	 * The voice icon is set to an animation resource, so its drawable is an AnimationDrawable that
	 * has to be started explicitly.
	 */
	private void showAnimation() {
		voiceIconView.setImageResource(R.anim.voice_from_icon);
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	class MyTextWatch implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		/**
		 * Checks only the last character and deletes it when StringUtil.isChineseEnglishMath
		 * rejects it. The deletion notifies this watcher again, so rejected trailing characters go
		 * one by one: if '!' is rejected, pasting "ab!!" ends as "ab". An empty field makes the
		 * substring throw, which is swallowed.
		 */
		@Override
		public void afterTextChanged(Editable edit) {
			try {
				String editStr = edit.toString();
				String lastStr = editStr.substring(editStr.length() - 1,
						editStr.length()).toString();
				if (!StringUtil.isChineseEnglishMath(lastStr)) {
					edit.delete(editStr.length() - 1, editStr.length());
				}
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Shows one service and lets the user book it for one of their cars on a chosen date and time. On
 * creation the screen picks a car from local storage and requests the service's details by the id
 * from the launching intent; ServerInFoListener fills the header views from the reply. A dialog
 * writes the chosen date and time into tvOrderDate, whose text ServerOrder then checks and posts
 * along with the car, user and message. ServerOrderHttpListener opens MyServerActivity on success,
 * or re-enables the order button and shows a message on failure.
 */
package com.car.carhelp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.GetServerTermWithComments;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//服务预约
public class ServerOrderActivity extends Activity implements View.OnClickListener {
	Button bnOrder;
	ImageView ivProduce;
	TextView tvServerName ,tvshopAdress,tvPrice,tvMyserver;
	TextView tvOrderDate;
	EditText etContent;
	// 当前用户信息
	User user = null;
	/**
	 * Parsed from the intent's "id" extra in getData and sent as serverTermId by both the details
	 * request and the order request.
	 */
	int serverId;
	// myCar
	String carid;
	/**
	 * The car the order is placed for; it stays null when no car is stored locally, and
	 * ServerOrder then refuses to submit.
	 */
	MyCar mycar;
	Dialog orderSucessDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_order);
		init();
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		user = DataUtil.findCurrentUser(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		bnOrder = (Button) findViewById(R.id.bn_order);
		tvOrderDate = (TextView) findViewById(R.id.tv_server_order_date);
		etContent = (EditText) findViewById(R.id.et_content);
		ivProduce = (ImageView) findViewById(R.id.iv_produce);
		tvServerName = (TextView) findViewById(R.id.tv_server_name);
		tvshopAdress = (TextView) findViewById(R.id.tv_server_address);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		TextView tvMycar = (TextView) findViewById(R.id.my_car);
		tvMyserver = (TextView) findViewById(R.id.tv_my_server_name);
		// The "defalut" key of "defalutecarin" is where the login flow stores the default car id;
		// "-1" is used when the key is absent.
		carid = getSharedPreferences("defalutecarin", Activity.MODE_PRIVATE).getString("defalut","-1");
		mycar = DataUtil.findCarByCarId(getApplicationContext(),carid);
		if(mycar != null){
			tvMycar.setText(mycar.modelname);
			carid = mycar.id;
		}else{
			// No stored car matches that id, so the last car in the local list is used instead;
			// with an empty list mycar stays null and carid keeps the preference value.
			List<MyCar> carList = DataUtil.findAllCar(getApplicationContext());
			if(carList != null && carList.size() > 0){
				mycar = carList.get(carList.size()-1);
				tvMycar.setText(mycar.modelname);
				carid = mycar.id;
			}
		}
		getData();
		bnOrder.setOnClickListener(this);
		tvOrderDate.setOnClickListener(this);
	}
	
	private void getData() {
		// StringUtil.parseInt turns the string extra into the numeric id posted as serverTermId.
		serverId = StringUtil.parseInt(getIntent().getStringExtra("id"));
		ApiCaller apiCaller = new ApiCaller(new ServerInFoListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("serverTermId", serverId);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/entranceservice.asmx/GetServerTermInfo", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_order:// 订单
			InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The button is disabled before submitting and re-enabled by every rejecting branch of
			// ServerOrder and by the failure callback, while success finishes the screen, so
			// tapping again cannot resubmit a pending order.
			bnOrder.setClickable(false);
			ServerOrder();
			break;
		case R.id.tv_server_order_date:// 预约日期
			showDateDialog();
			break;

		default:
			break;
		}

	}

	/**
	 * Checks run in order: a car must exist, a date must have been chosen, and the device must be
	 * online; only then is the order posted with the user's id and token, the car id, the time
	 * text and the free-text message.
	 */
	private void ServerOrder() {
		if(mycar == null){
			ToastUtil.showToast(getApplicationContext(),getResources().getString(R.string.no_car));
			bnOrder.setClickable(true);
		}else if(StringUtil.isEmpty(tvOrderDate.getText().toString())){
			ToastUtil.showmToast(getApplicationContext(), "请选择预约服务日期", 500);
			bnOrder.setClickable(true);
		}else if(!ConnectivityUtil.isOnline(getApplicationContext())){
			ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect));
			bnOrder.setClickable(true);
		}else{
			ApiCaller apiCaller = new ApiCaller(new ServerOrderHttpListener(getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("serverTermId", serverId);
			textFields.put("userId", user.id);
			textFields.put("carId", carid);
			textFields.put("token", user.token);
			textFields.put("time", tvOrderDate.getText().toString());
			textFields.put("message", etContent.getText().toString());
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/entranceservice.asmx/AddServerTermOrder", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
	}
	
	/**
	 * Builds a date and time picker dialog whose confirmed choice becomes the booking time text.
	 */
	private void showDateDialog() {
		View dateView = LayoutInflater.from(this).inflate(
				R.layout.dialog_date, null);
		final DatePicker datePicker = (DatePicker) dateView
				.findViewById(R.id.dataPicker);
		// 获取当前年份
		Calendar calendar = Calendar.getInstance();
		final int currentYear = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);// 获取到的月份是从0开始计数
		// The initial and earliest day is one past today's day-of-month; month is zero-based, so
		// the fourth month is 3 here.
		final int day = calendar.get(Calendar.DAY_OF_MONTH) + 1;

		// Moving the calendar ten days ahead gives the picker's maximum date; the year, month and
		// day already captured are not affected.
		calendar.add(Calendar.DAY_OF_MONTH, 10);

		final Date d = calendar.getTime();
		datePicker.setMaxDate(d.getTime());

		datePicker.init(currentYear, month, day, new DatePicker.OnDateChangedListener() {

			// The picker has a maximum but no minimum, so this listener snaps any earlier choice
			// back to the default day, comparing year first, then month in the same year, then day
			// in the same month.
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// 判断日期，如果小于当前日期，设置成当前日期
				if (year < currentYear)
					view.updateDate(currentYear, month, day);
				else if (year == currentYear && monthOfYear < month)
					view.updateDate(currentYear, month, day);
				else if (year == currentYear && monthOfYear == month
						&& dayOfMonth < day)
					view.updateDate(currentYear, month, day);
			}
		});

		final TimePicker timePicker = (TimePicker) dateView
				.findViewById(R.id.timePicker);
		
		timePicker.setIs24HourView(true);
		// The time picker starts at 12:00 in 24-hour form.
		timePicker.setCurrentHour(12);
		timePicker.setCurrentMinute(0);
		new AlertDialog.Builder(this)
		.setTitle("设置日期").setView(dateView)
		.setNegativeButton("取消",null)
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int year = datePicker.getYear();
				int day = datePicker.getDayOfMonth();
				// getMonth is zero-based, so 1 is added for display: index 3 is written as 4.
				int month = datePicker.getMonth() + 1;
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				String hourStr;
				// Only the hour is zero-padded; minutes are appended as they are, so month index
				// 3, day 14 at 9:30 gives "Y-4-14 09:30" for year Y.
				if(hour < 10){
					hourStr = "0"+hour;
				}else{
					hourStr = hour +"";
				}
				// A non-empty text here is also what ServerOrder takes as proof that a date was
				// chosen.
				tvOrderDate.setText(year + "-" + month + "-" + day+ " " + hourStr +":"+minute);
			}}).show();	
		}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start and resume are paired with the end and pause calls in onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
	
	
	public class ServerInFoListener extends DefaultHttpCallback {

		public ServerInFoListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String json) {
			// The reply's name fills both the service title and the my-service label, and its
			// price is prefixed with the yuan sign.
			GetServerTermWithComments bean = JsonUtil.toObject(json, GetServerTermWithComments.class);
			tvServerName.setText(bean.name);
			tvPrice.setText("¥" + bean.price);
			tvshopAdress.setText(bean.companyname);
			tvMyserver.setText(bean.name);
			// Volley's shared ImageLoader fetches the picture at most 100x100, showing
			// serverdefault while loading and on error; with an empty URL the view keeps its
			// layout image.
			if (!StringUtil.isEmpty(bean.defaultimgurl)) {
				ImageLoader loader = RequestQueueSingleton.getInstance(getApplicationContext()).getImageLoader();
				loader.get(bean.defaultimgurl, ImageLoader.getImageListener(ivProduce, R.drawable.serverdefault, R.drawable.serverdefault), 100, 100);
			}

		}

	}
	
	
	class ServerOrderHttpListener extends DefaultHttpCallback{

		public ServerOrderHttpListener(Context context) {
			super(context);
		}
		
		@Override
		public void onResponseSuccess(String json) {
			// On success the user is sent to MyServerActivity and this screen closes, so the
			// button is not re-enabled.
			ToastUtil.showmToast(getApplicationContext(), "预约成功", 500);
			Intent in = new Intent(getApplicationContext(), MyServerActivity.class);
			startActivity(in);
			finish();
		}

		@Override
		public void onResponseFailed(String errorMessage) {
			bnOrder.setClickable(true);
			// The error body is read for a "state" field: "-3" and "-4" show the order and
			// ordertimeerror string resources and return early, while a missing or other state
			// falls through to the generic failure toast.
			String state = JsonUtil.getJsonValueByKey(errorMessage, "state");
			if(!StringUtil.isEmpty(state)){
				if(StringUtil.isSame("-3", state)){
					ToastUtil.showmToast(getApplicationContext(), getResources().getString(R.string.order), 500);
					return;
				}else if (StringUtil.isSame("-4", state)){
					ToastUtil.showmToast(getApplicationContext(), getResources().getString(R.string.ordertimeerror), 500);
					return;
				}
			}
			ToastUtil.showmToast(getApplicationContext(), "预约失败", 500);
		}
		
	}
}

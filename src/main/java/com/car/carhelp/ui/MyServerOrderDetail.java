/*
 * Shows one service order's details for the current user. onCreate reads the order id from the
 * launching intent and init binds the views. Each onResume calls getData, which posts the order id
 * with the stored user's id and token. OrderDetailHttpCallback parses the reply into
 * userServerOrderInfo and passes it to setValue, which fills the views. The cancel and evaluate
 * buttons open other screens for a result, and onActivityResult sets panduan to 1 when that
 * result's "data" extra is "1". When panduan is 1, the back button and the back key clear the
 * tracked activities and open MyServerActivity before closing.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.User;
import com.car.carhelp.bean.UserServerOrderInfo;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MyServerOrderDetail extends Activity implements View.OnClickListener{
	TextView tvserverStatus,tvServerName,tvServerShopName,
	tvServerRemark,tvServerPrice,tvShopName,tvShopAddress,
	tvShopTel,tvDocno,tvServerTime,tvCreatetime,tvRemark,tvOrderServerStatus;
	ImageView ivEvalute,ivCancleOrder,ivShop;
	UserServerOrderInfo userServerOrderInfo;
	/**
	 * Sent as "orderId". It is null if the launching intent has no "id" extra.
	 */
	String id = "";
	/**
	 * Set only by onActivityResult: 1 after a child screen returned RESULT_OK with data "1",
	 * otherwise 0. It decides whether going back reopens MyServerActivity.
	 */
	int panduan = 0;
	/**
	 * The evaluate and cancel screens use this same code, so onActivityResult cannot tell which
	 * one returned.
	 */
	static final  int REQUESTCODE = 1;//请求码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_my_service_order_info);
		Intent intent  = getIntent();
		if (intent!=null) {
			id = intent.getStringExtra("id");
		}
		init();
	}
	/**
	 * Only looks up views and attaches click listeners. Order data arrives later through onResume,
	 * so the views exist before any response is applied.
	 */
	private void init(){
		tvserverStatus = (TextView) findViewById(R.id.tv_server_status);
		ivShop = (ImageView) findViewById(R.id.iv_shop);
		tvServerName = (TextView) findViewById(R.id.tv_server_name);
		tvServerName.setOnClickListener(this);
		tvServerShopName = (TextView) findViewById(R.id.tv_server_shop_name);
		tvServerRemark = (TextView) findViewById(R.id.tv_server_remark);
		tvServerPrice = (TextView) findViewById(R.id.tv_server_price);
		tvShopName = (TextView) findViewById(R.id.tv_shop_name);
		tvShopAddress = (TextView) findViewById(R.id.tv_shop_address);
		tvShopTel = (TextView) findViewById(R.id.tv_telephone);
		tvDocno = (TextView) findViewById(R.id.tv_docno);
		tvServerTime = (TextView) findViewById(R.id.tv_server_time);
		tvCreatetime = (TextView) findViewById(R.id.tv_createtime);
		tvRemark = (TextView) findViewById(R.id.tv_remark);
		tvOrderServerStatus = (TextView) findViewById(R.id.tv_order_server_status);
		ivEvalute = (ImageView) findViewById(R.id.iv_evalute);
		ivCancleOrder = (ImageView) findViewById(R.id.iv_cancle_order);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		ivEvalute.setOnClickListener(this);
		ivCancleOrder.setOnClickListener(this);
		rlBack.setOnClickListener(this);
	}
	/**
	 * With no stored current user, no request is sent and the views keep their layout defaults.
	 * The reply is handled by OrderDetailHttpCallback, not returned here.
	 */
	private void getData(){
		User user = DataUtil.findCurrentUser(MyServerOrderDetail.this);
		if (user != null) {
			ApiCaller apiCaller = new ApiCaller(new OrderDetailHttpCallback(
					getApplicationContext()));
			Map<String , Object> map = new HashMap<String, Object>();
			map.put("orderId", id);
			map.put("userId", user.id);
			map.put("token", user.token);
			RequestEntity requestEntity = new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/GetUserServerOrderInfo", HttpMethod.POST, map);
			apiCaller.call(requestEntity);
		}
	}
	/**
	 * The status string becomes an int. 0 shows only the cancel button, 1 shows only the evaluate
	 * button, and 2 and -1 hide both. Any other value leaves the buttons and both status texts as
	 * they were. For example, status "1" makes evaluate visible and cancel gone.
	 */
	public void setValue(UserServerOrderInfo userServerOrderInfo){
		int state = StringUtil.parseInt(userServerOrderInfo.status);
		if (state == 0) {
			ivCancleOrder.setVisibility(View.VISIBLE);
			ivEvalute.setVisibility(View.GONE);
			tvserverStatus.setText(getResources().getString(R.string.no_server));
			tvOrderServerStatus.setText(getResources().getString(R.string.order_no_server));
		}else if (state == 1) {
				ivEvalute.setVisibility(View.VISIBLE);
				ivCancleOrder.setVisibility(View.GONE);
				tvOrderServerStatus.setText(getResources().getString(R.string.server_no_evalute));
				tvserverStatus.setText(getResources().getString(R.string.no_evalute));
		}else if (state == 2) {
				ivCancleOrder.setVisibility(View.GONE);
				ivEvalute.setVisibility(View.GONE);
				tvOrderServerStatus.setText(getResources().getString(R.string.order_sucess));
				tvserverStatus.setText(getResources().getString(R.string.already_evalute));
		}else if (state == -1) {
			ivCancleOrder.setVisibility(View.GONE);
			ivEvalute.setVisibility(View.GONE);
			tvOrderServerStatus.setText(getResources().getString(R.string.orderCancle2));
			tvserverStatus.setText(getResources().getString(R.string.orderCancle));
		}
		// The image is requested only for a non-empty URL, at no more than 80x80. serverdefault is
		// shown while it loads and if it fails.
		if (!StringUtil.isEmpty(userServerOrderInfo.defaultimgurl)) {
			 ImageLoader imageLoader = RequestQueueSingleton.getInstance(this)
			 .getImageLoader();
			 imageLoader.get(userServerOrderInfo.defaultimgurl, ImageLoader.getImageListener(ivShop,
			 R.drawable.serverdefault, R.drawable.serverdefault),80,80);
		}
		tvServerName.setText(userServerOrderInfo.servername);
		tvServerShopName.setText(userServerOrderInfo.companyname);
		tvServerRemark.setText(userServerOrderInfo.description);
		tvServerPrice.setText(userServerOrderInfo.servicedprice);
		// The company name fills both the service section and the shop section.
		tvShopName.setText(userServerOrderInfo.companyname);
		tvShopAddress.setText(userServerOrderInfo.address);
		tvShopTel.setText(userServerOrderInfo.mobile);
		tvDocno.setText(userServerOrderInfo.docno);
		tvCreatetime.setText(userServerOrderInfo.createtime);
		tvServerTime.setText(userServerOrderInfo.servertime);
		tvRemark.setText(userServerOrderInfo.remark);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			// Clearing the tracked activities and starting MyServerActivity means the user lands
			// on a new order list instead of the previous screen.
			if (panduan ==1) {
				AppContext.getInstance().clearActivity();
				Intent serverIntent = new Intent(MyServerOrderDetail.this, MyServerActivity.class);
				startActivity(serverIntent);
				finish();
			}
			finish();
			break;
		case R.id.tv_server_name:
			// Taps on the service name are ignored until the order has loaded.
			if (userServerOrderInfo == null) break;
			Intent serverDetailIntent = new Intent(MyServerOrderDetail.this,ServerDetailActivity.class);
			serverDetailIntent.putExtra("id", userServerOrderInfo.servertermid);
			startActivity(serverDetailIntent);
			break;
		case R.id.iv_evalute:
			// Sends the service name, the service id and the order id. The button is visible only
			// after setValue has seen status 1.
			Intent evaluteIntent = new Intent(MyServerOrderDetail.this,ServerActivityEvalute.class);
			evaluteIntent.putExtra("name", userServerOrderInfo.servername);
			evaluteIntent.putExtra("id", userServerOrderInfo.servertermid);
			evaluteIntent.putExtra("orderId", userServerOrderInfo.id);
			startActivityForResult(evaluteIntent,REQUESTCODE);
			break;
		case R.id.iv_cancle_order://取消订单
			Intent intent = new Intent(MyServerOrderDetail.this, MyOrderCancleActivity.class);
			intent.putExtra("id", userServerOrderInfo.id);
			startActivityForResult(intent, REQUESTCODE);
			break;	
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK changes panduan. Other result codes keep its previous value.
		if (resultCode == RESULT_OK) {
			String answer = data.getStringExtra("data");
			if (StringUtil.isSame("1", answer)) {
				panduan = 1;
			}else {
				panduan = 0;
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Fetching in onResume reloads the order after returning from the evaluate or cancel
		// screen, so the new status is shown.
		getData();
		// Analytics page tracking, paired with the calls in onPause.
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
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same rule as the back button in onClick.
		if (panduan ==1) {
			AppContext.getInstance().clearActivity();
			Intent serverIntent = new Intent(MyServerOrderDetail.this, MyServerActivity.class);
			startActivity(serverIntent);
			finish();
		}
		finish();
	}
	/**
	 * Stores the parsed order in the activity field that the click handlers read. If parsing gives
	 * null, the previous order and views stay.
	 */
	public class OrderDetailHttpCallback extends DefaultHttpCallback {
		public OrderDetailHttpCallback(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			userServerOrderInfo = JsonUtil.toObject(result, UserServerOrderInfo.class);
			if (userServerOrderInfo != null) {
				setValue(userServerOrderInfo);
			}
		}
	}
}

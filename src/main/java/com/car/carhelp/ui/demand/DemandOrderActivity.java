/*
 * Shows the user's grabbed demand orders in a paged pull-to-refresh list and opens
 * DemandOrderDetailActivity for a tapped order. getData posts token, user id, pageSize and
 * pageIndex to the order service. OrderHttpCallback replaces the shared orders list on page 1 and
 * appends on later pages, then OrderAdapter redraws. onRefresh and onLoadMore set pageIndex before
 * calling getData, and the callback reads that same field when the reply arrives.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.Order;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的需求订单：点一个订单与接单的商家聊天
 */
public class DemandOrderActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	XListView lvOrder;
	List<Order> orders = new ArrayList<Order>();
	OrderAdapter orderAdapter;
	/**
	 * 1-based; the callback tests it for 1 to decide between replacing and appending.
	 */
	int pageIndex = 1;
	int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_order);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		lvOrder = (XListView) findViewById(R.id.lv_order);
		orderAdapter = new OrderAdapter();
		lvOrder.setAdapter(orderAdapter);
		lvOrder.setPullRefreshEnable(true);
		lvOrder.setPullLoadEnable(true);
		lvOrder.setXListViewListener(this);
		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DemandOrderActivity.this, DemandOrderDetailActivity.class);
				// Positions reported by the XListView are one ahead of orders, so row 1 maps to
				// orders[0]. The order goes under the key "oreder", which the detail screen must
				// read by that name.
				intent.putExtra("oreder", orders.get(position - 1));
				startActivity(intent);
			}
		});
		getData();
	}

	/**
	 * Nothing is requested without a logged-in user, and the list stays as it is.
	 */
	private void getData() {
		User user = DataUtil.findCurrentUser(this);
		if (user == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new OrderHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", user.token);
		textFields.put("userId", user.id);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://api.carservice.example:10000/entranceservice.asmx/GetUserGrabOrders", HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_back) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		getData();
		// The pull header ends as soon as the request is sent; the rows change later in the
		// callback.
		lvOrder.stopRefresh();
		lvOrder.setRefreshTime(Utils.getCurrentTime());
	}

	@Override
	public void onLoadMore() {
		// e.g. from page 2 this requests page 3, whose orders are appended.
		pageIndex++;
		getData();
	}

	class OrderHttpCallback extends DefaultHttpCallback {

		public OrderHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<Order> list = JsonUtil.toObjectList(result, Order.class);
			// Page 1 is a refresh, so older rows are dropped before the new ones are added.
			if (pageIndex == 1) {
				orders.clear();
			}
			orders.addAll(list);
			lvOrder.setResult(list.size());
			lvOrder.stopLoadMore();
			orderAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Only a "-1" state updates the footer: -2 when orders are already listed, -1 when
			// there are none.
			if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				lvOrder.setResult(orders.size() > 0 ? -2 : -1);
			}
			// Load-more is ended on any failure.
			lvOrder.stopLoadMore();
		}
	}

	class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DemandOrderActivity.this).inflate(R.layout.view_demand_order_item,
						null);
			}
			// An order whose msgex is empty shows "[语音]" in the content column instead of text.
			Order order = orders.get(position);
			((TextView) convertView.findViewById(R.id.tv_shop_name)).setText(order.companyname);
			((TextView) convertView.findViewById(R.id.tv_shop_type)).setText(order.questiontype);
			((TextView) convertView.findViewById(R.id.tv_grab_content)).setText(
					StringUtil.isEmpty(order.msgex) ? "[语音]" : order.msgex);
			((TextView) convertView.findViewById(R.id.tv_order_time)).setText(order.createtime);
			return convertView;
		}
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

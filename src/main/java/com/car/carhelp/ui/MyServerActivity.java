/*
 * Lists the current user's service orders in a paged, pull-to-refresh XListView. onRefresh resets
 * page to 1 and onLoadMore increments it; after a 2000 ms delay both call initData, which posts
 * GetUserServerOrders with pageSize and the current page. MyServerHttpCallback replaces the list
 * on page 1 or appends to it, and the adapter draws one row per order with an icon for its status.
 * page is shared by all of these, so every failure path rolls it back and the next load asks for
 * the same page again.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyServer;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyServerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,XListView.IXListViewListener {
	XListView lvMyServer;
	MyServerAdapt myServerAdapt;
	List<MyServer> listMyServers=new ArrayList<MyServer>();
	/**
	 * Items requested per call; with page 3 the request asks for orders 21 to 30.
	 */
	int pageSize=10;
	int page=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the app-wide activity list so a clearActivity call elsewhere can close
		// this screen.
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.fragment_my_server);
		lvMyServer = (XListView) findViewById(R.id.lv_my_server);
		myServerAdapt=new MyServerAdapt();
		//加载首次
		onRefresh();
		
		lvMyServer.setAdapter(myServerAdapt);
		lvMyServer.setPullRefreshEnable(true);
		lvMyServer.setPullLoadEnable(true);
		lvMyServer.setXListViewListener(this);
		RelativeLayout rlBack=(RelativeLayout)findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		
		lvMyServer.setOnItemClickListener(this);
	}

	
	private void initData(){
		if(!ConnectivityUtil.isOnline(getApplicationContext()))
		{
			ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect));
			// Example: loading page 3 while offline sets page back to 2, so the next onLoadMore
			// requests page 3 again. A null user returns without this rollback.
			if(page>1) page--;
			return;
		}
		User user=DataUtil.findCurrentUser(this);
		if(user==null)	return;
		ApiCaller caller=new ApiCaller(new MyServerHttpCallback(getApplicationContext()));
		Map<String, Object> mp=new HashMap<String, Object>();
		mp.put("token",user.token);
		mp.put("userId", user.id);
		mp.put("pageSize", pageSize);
		mp.put("pageIndex", page);
		RequestEntity entity=new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/GetUserServerOrders", HttpMethod.POST, mp);
		caller.call(entity);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(this,MyServerOrderDetail.class);
		// Rows are indexed one ahead of listMyServers, so the clicked position is reduced by one
		// before the order id is read.
		intent.putExtra("id", listMyServers.get(position-1).id);
		startActivity(intent);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Stops the refresh header and stamps it with the current time; both refresh and load-more
	 * call it right after initData.
	 */
	private void onLoad() {
		lvMyServer.stopRefresh();
		String time=Utils.getCurrentTime();
		lvMyServer.setRefreshTime(time);
	}
	class MyServerHttpCallback extends DefaultHttpCallback{

		public MyServerHttpCallback(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			List<MyServer> listTem=JsonUtil.toObjectList(result, MyServer.class);
			// Page 1 is a fresh load, so old rows are dropped before the new batch is appended.
			if(page==1){
				listMyServers.clear();
			}
			if(listTem.size()>0){
				// Passes the batch size to the list view only when it is non-empty; an empty batch
				// still ends load-more and adds nothing.
				lvMyServer.setResult(listTem.size());
			}
			lvMyServer.stopLoadMore();
			listMyServers.addAll(listTem);
			myServerAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if(page>1) page--;
			String state=JsonUtil.getJsonValueByKey(result, "state");
			// On state "-1" the list view gets -2 when rows are already shown and -1 when the list
			// is empty; other failures only roll back page and stop load-more.
			if(StringUtil.isSame(state, "-1")){
				if(listMyServers!=null&&listMyServers.size()>0){
					lvMyServer.setResult(-2);
				}else{
					lvMyServer.setResult(-1);
				}
			}
			lvMyServer.stopLoadMore();
		}

	
	}

	@Override
	public void onRefresh() {
		lvMyServer.postDelayed(new Runnable() {
			public void run() {
				page=1;
				initData();
				onLoad();
			}
		}, 2000);
	}


	@Override
	public void onLoadMore() {
		lvMyServer.postDelayed(new Runnable() {
			public void run() {
				page++;
				initData();
				onLoad();
			}
		}, 2000);
	}
	
	class MyServerAdapt extends BaseAdapter{

		@Override
		public int getCount() {
			return listMyServers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder=null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.view_my_server_item, null);
					viewHolder.tvServerName = (TextView) convertView.findViewById(R.id.tv_server_name);
					viewHolder.ivEvalute=(ImageView)convertView.findViewById(R.id.iv_evalute);
					viewHolder.ivHasEvalute=(ImageView)convertView.findViewById(R.id.iv_has_evalute);
					viewHolder.ivNoServer=(ImageView)convertView.findViewById(R.id.iv_no_server);
					viewHolder.ivCancleOrder=(ImageView)convertView.findViewById(R.id.iv_order_cancle);
					viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
					viewHolder.tvOrderDate = (TextView) convertView.findViewById(R.id.tv_order_date);
					convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			MyServer myServer=listMyServers.get(position);
			viewHolder.tvServerName.setText(myServer.servername);
			viewHolder.tvShopName.setText(myServer.companyname);
			viewHolder.tvOrderDate.setText(myServer.servertime);
			int status=StringUtil.parseInt(myServer.status);
			// Status 0, 1, 2 and -1 each show exactly one of the four icons; any other value
			// leaves the icons as the recycled row had them.
			if(status==0){
				viewHolder.ivCancleOrder.setVisibility(View.GONE);
				viewHolder.ivHasEvalute.setVisibility(View.GONE);
				viewHolder.ivEvalute.setVisibility(View.GONE);
				viewHolder.ivNoServer.setVisibility(View.VISIBLE);
			}else if(status==1){
				viewHolder.ivCancleOrder.setVisibility(View.GONE);
				viewHolder.ivHasEvalute.setVisibility(View.GONE);
				viewHolder.ivNoServer.setVisibility(View.GONE);
				viewHolder.ivEvalute.setVisibility(View.VISIBLE);
			}else if(status==2){
				viewHolder.ivCancleOrder.setVisibility(View.GONE);
				viewHolder.ivEvalute.setVisibility(View.GONE);
				viewHolder.ivNoServer.setVisibility(View.GONE);
				viewHolder.ivHasEvalute.setVisibility(View.VISIBLE);
			}else if(status==-1){
				viewHolder.ivHasEvalute.setVisibility(View.GONE);
				viewHolder.ivEvalute.setVisibility(View.GONE);
				viewHolder.ivNoServer.setVisibility(View.GONE);
				viewHolder.ivCancleOrder.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder{
			TextView tvServerName;
			TextView tvShopName;
			TextView tvOrderDate;
			ImageView ivEvalute;
			ImageView ivHasEvalute;
			ImageView ivNoServer;
			ImageView ivCancleOrder;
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

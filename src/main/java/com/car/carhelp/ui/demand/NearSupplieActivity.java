/*
 * Lists companies near the user's location and opens ShopDetailActivity for a tapped one. The
 * location comes from AppContext: if an address is already stored the request goes out at once,
 * otherwise the location client is started and the address is checked again two seconds later.
 * getCompanies posts the stored longitude and latitude with distance 100 and limit 1000.
 * CompanyHttpCallback replaces the companies list, which SupplyAdapter renders, and shows or hides
 * the no-data label.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.GetCompanyForMap;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近的商家：按我的位置由近到远，点一个查看详情并可添加到我的商家
 */
public class NearSupplieActivity extends Activity implements View.OnClickListener {
	List<GetCompanyForMap> companies = new ArrayList<GetCompanyForMap>();
	SupplyAdapter supplyAdapter;
	/**
	 * Shown when the request fails or returns no companies.
	 */
	TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_supply);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvNoData = (TextView) findViewById(R.id.tv_no_date);
		ListView lvSupply = (ListView) findViewById(R.id.lv_list);
		supplyAdapter = new SupplyAdapter();
		lvSupply.setAdapter(supplyAdapter);
		lvSupply.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NearSupplieActivity.this, ShopDetailActivity.class);
				// Plain ListView with no header row, so position indexes companies directly.
				intent.putExtra("getCompanyForMap", companies.get(position));
				startActivity(intent);
			}
		});
		final AppContext appContext = AppContext.getInstance();
		// A stored address is taken as a sign that the location is known.
		if (!StringUtil.isEmpty((String) appContext.get("address"))) {
			getCompanies();
		} else {
			// Starts locating; the delayed check below then decides, and if no address is stored
			// after 2000 ms a toast reports failure and no request is made.
			appContext.initLocationClient();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (StringUtil.isEmpty((String) appContext.get("address"))) {
						ToastUtil.showmToast(NearSupplieActivity.this, "获取当前位置失败", 500);
					} else {
						getCompanies();
					}
				}
			}, 2000);
		}
	}

	private void getCompanies() {
		User user = DataUtil.findCurrentUser(this);
		ApiCaller apiCaller = new ApiCaller(new CompanyHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		// Read from AppContext under the key "lontitude", as spelled.
		textFields.put("longitude", AppContext.getInstance().get("lontitude"));
		textFields.put("latitude", AppContext.getInstance().get("latitude"));
		textFields.put("distance", 100);
		textFields.put("limitcount", 1000);
		// A user who is not logged in sends userid 0.
		textFields.put("userid", user == null ? 0 : user.id);
		RequestEntity entity = new RequestEntity(
				"http://api.carservice.example:10000/entranceservice.asmx/GetCompanyForMap", HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_back) {
			finish();
		}
	}

	class CompanyHttpCallback extends DefaultHttpCallback {

		public CompanyHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Each reply replaces the whole list; this screen has no paging.
			companies.clear();
			companies.addAll(JsonUtil.toObjectList(result, GetCompanyForMap.class));
			supplyAdapter.notifyDataSetChanged();
			tvNoData.setVisibility(companies.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onResponseFailed(String result) {
			tvNoData.setVisibility(View.VISIBLE);
		}
	}

	class SupplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return companies.size();
		}

		@Override
		public Object getItem(int position) {
			return companies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(NearSupplieActivity.this).inflate(R.layout.view_near_supply_item,
						null);
			}
			// The distance is shown as the raw value followed by a kilometre suffix.
			GetCompanyForMap company = companies.get(position);
			((TextView) convertView.findViewById(R.id.tv_shop_name)).setText(company.companyname);
			((TextView) convertView.findViewById(R.id.tv_address)).setText(company.address);
			((TextView) convertView.findViewById(R.id.tv_distance)).setText(company.distance + "公里");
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

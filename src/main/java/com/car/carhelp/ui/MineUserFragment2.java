/*
 * Lists the companies the current user has added and reloads them from the server on every resume.
 * getStores posts the user's token and id, and StoreHttpCallback replaces the shared stores list,
 * notifies StoreAdapter and shows the empty-state text when nothing came back. A failure clears
 * the list and shows that text. Tapping a row opens DemandOrderDetailActivity with the chosen
 * store, the add area opens AddStopActivity, and back switches MainActivity's pager to the first
 * page.
 */
package com.car.carhelp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyStore;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.demand.AddStopActivity;
import com.car.carhelp.ui.demand.DemandOrderDetailActivity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的店铺：我添加的商家，点一个与它聊天，可再添加商家
 */
public class MineUserFragment2 extends Fragment implements View.OnClickListener {
	/**
	 * Shared by the adapter, the row click listener and the callback; only the callback changes
	 * its contents, and only when a response arrives.
	 */
	List<MyStore> stores = new ArrayList<MyStore>();
	StoreAdapter storeAdapter;
	TextView tvNoMyShop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_my_store, null);
		view.findViewById(R.id.rl_back).setOnClickListener(this);
		view.findViewById(R.id.rl_add_stop).setOnClickListener(this);
		tvNoMyShop = (TextView) view.findViewById(R.id.tv_no_my_shop);
		ListView lvStore = (ListView) view.findViewById(R.id.lv_store);
		storeAdapter = new StoreAdapter();
		lvStore.setAdapter(storeAdapter);
		lvStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), DemandOrderDetailActivity.class);
				// The position matches the list because the adapter reads the same list by index.
				intent.putExtra("myStoreFragment", stores.get(position));
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			// Uses MainActivity's static pager, so it expects MainActivity to have set that pager
			// up.
			MainActivity.sendToIndexFragmen();
			break;
		case R.id.rl_add_stop:
			startActivity(new Intent(getActivity(), AddStopActivity.class));
			break;
		default:
			break;
		}
	}

	private void getStores() {
		User user = DataUtil.findCurrentUser(getActivity());
		// Without a logged-in user no request is made, and the list and empty text stay as they
		// were.
		if (user == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new StoreHttpCallback(getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", user.token);
		textFields.put("userId", user.id);
		RequestEntity entity = new RequestEntity(
				"http://www.service-host.example:10000/entranceservice.asmx/GetMyCompany", HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	class StoreHttpCallback extends DefaultHttpCallback {

		public StoreHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The list is cleared and then refilled so it holds exactly the latest response, and
			// the adapter is notified before the empty text is updated.
			stores.clear();
			stores.addAll(JsonUtil.toObjectList(result, MyStore.class));
			storeAdapter.notifyDataSetChanged();
			tvNoMyShop.setVisibility(stores.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onResponseFailed(String result) {
			stores.clear();
			storeAdapter.notifyDataSetChanged();
			tvNoMyShop.setVisibility(View.VISIBLE);
		}
	}

	class StoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return stores.size();
		}

		@Override
		public Object getItem(int position) {
			return stores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent, so the root layout params from the XML are not
				// applied.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_mystore_item, null);
			}
			MyStore store = stores.get(position);
			((TextView) convertView.findViewById(R.id.tv_shop_name)).setText(store.companyname);
			((TextView) convertView.findViewById(R.id.tv_address)).setText(store.address);
			((TextView) convertView.findViewById(R.id.tv_tel)).setText(store.linkmobile);
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
		// Loading here refreshes the list each time the fragment resumes, including after
		// returning from AddStopActivity.
		getStores();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}

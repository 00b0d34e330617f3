/*
 * Shows a paged list of service depot companies for one city and lets the user filter it by
 * county, sort order, vehicle range type and city. Every filter change updates the shared fields
 * city, mCountyCode, mSort, rangType and page, and then calls getServerData, either directly or
 * through onRefresh. getServerData posts those fields to GetCompanies, and ServerHttpListener
 * either replaces mServers or appends to it, depending on page. Counties are fetched lazily from
 * GetCounties into mCities, and a whole-city entry with code "0" is put first. rangType is
 * persisted in SharedPreferences, so the vehicle choice survives restarts.
 */
package com.car.carhelp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.City;
import com.car.carhelp.bean.DeportCompany;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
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

public class ServerDeportActivity extends FragmentActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Pull-to-refresh list bound to mServerAdapt; its pull and load gestures call onRefresh and
	 * onLoadMore on this activity.
	 */
	XListView mListView;
	/**
	 * County dropdown panel; its visibility is toggled together with ivPlaceIndicate, which shows
	 * list_b when open and list_a when closed.
	 */
	LinearLayout lineLayoutPlace;
	/**
	 * Sort dropdown panel, toggled together with ivSortIndicate in the same list_a/list_b way.
	 */
	LinearLayout lineaLayoutSort;
	RelativeLayout rlayoutPlace;
	TextView tvPlace;
	ImageView ivPlaceIndicate;
	ListView lvPlace;
	RelativeLayout rlayoutSort;
	TextView tvSort;
	ImageView ivSortIndicate;
	ServerAdapt mServerAdapt;
	PlaceAdapt mPlaceAdapt;
	SortAdapt sortAdapt;
	TextView bnSelectCar;
	TextView tvLocation;
	LinearLayout ll_change_city;
	/**
	 * Sort labels from R.array.deport_sort; the index of the chosen label is what mSort holds and
	 * sends as "order".
	 */
	private String[] sort;
	ImageView ivPeronCar;
	ImageView ivtrunk;
	/**
	 * Stays 0 until AppContext has an address; it is sent as-is with every company request.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * County choices for the current city. Index 0 is the whole-city entry with code "0". An empty
	 * list means the counties have not been fetched yet for this city.
	 */
	List<City> mCities = new ArrayList<City>();
	/**
	 * Backing list for mServerAdapt: a page-1 response replaces it and later pages append to it.
	 */
	List<DeportCompany> mServers = new ArrayList<DeportCompany>();
	/**
	 * One-based page index; onRefresh resets it to 1 and onLoadMore increments it.
	 */
	int page = 1;
	int pageSize = 10;
	/**
	 * Selected county code; 0 means the whole city and matches the code "0" of the synthetic first
	 * entry in mCities.
	 */
	int mCountyCode = 0;
	int mSort = 0;
	/**
	 * Vehicle range filter: 1 is labelled 私家车 and any other value 商用车. It is read from and written
	 * to preferences under "rangType".
	 */
	int rangType = 1;
	AppContext appContext;
	/**
	 * City name sent as "cityName". It starts from AppContext or the default 厦门市, and the city
	 * radio buttons later replace it with two-character names.
	 */
	String city;
	SharedPreferences sp;
	RadioButton rb_xiamen, rb_quanzhou, rb_fuzhou, rb_longyan, rb_sanming,
			rb_nanping, rb_zhanzhou, rb_ninde, rb_putian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_depot);
		// Preferences file "defalutecarin" is where the chosen rangType is kept between launches.
		sp = getSharedPreferences("defalutecarin", Context.MODE_PRIVATE);
		rangType = sp.getInt("rangType", 1);
		tvLocation = (TextView) findViewById(R.id.tv_local);
		// City is resolved before the radio buttons are checked, because check() below selects the
		// button matching it.
		city = (String) ((AppContext) getApplication()).get("city");
		if (StringUtil.isEmpty(city)) {
			city = "厦门市";
		}
		ll_change_city = (LinearLayout) findViewById(R.id.ll_change_city);
		rb_xiamen = (RadioButton) findViewById(R.id.rb_xiamen);
		rb_quanzhou = (RadioButton) findViewById(R.id.rb_quanzhou);
		rb_fuzhou = (RadioButton) findViewById(R.id.rb_fuzhou);
		rb_longyan = (RadioButton) findViewById(R.id.rb_longyan);
		rb_sanming = (RadioButton) findViewById(R.id.rb_sanming);
		rb_nanping = (RadioButton) findViewById(R.id.rb_nanping);
		rb_zhanzhou = (RadioButton) findViewById(R.id.rb_zhanzhou);
		rb_ninde = (RadioButton) findViewById(R.id.rb_ninde);
		rb_putian = (RadioButton) findViewById(R.id.rb_putian);
		rb_sanming.setOnClickListener(this);
		rb_nanping.setOnClickListener(this);
		rb_zhanzhou.setOnClickListener(this);
		rb_ninde.setOnClickListener(this);
		rb_putian.setOnClickListener(this);
		rb_xiamen.setOnClickListener(this);
		rb_fuzhou.setOnClickListener(this);
		rb_longyan.setOnClickListener(this);
		rb_quanzhou.setOnClickListener(this);
		check(city);
		appContext = (AppContext) getApplication();
		// With a known address, the coordinates come from AppContext under "latitude" and
		// "lontitude", the same keys the tv_local retry reads. Without one, the location label is
		// made clickable so the user can retry.
		if (!StringUtil.isEmpty(appContext.get("address"))) {
			tvLocation.setText(appContext.get("address").toString());
			latitude = (Double) appContext.get("latitude");
			longitude = (Double) appContext.get("lontitude");
		} else {
			tvLocation.setOnClickListener(this);
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		bnSelectCar = (TextView) findViewById(R.id.bn_select_car);
		if (rangType == 1) {
			bnSelectCar.setText("私家车");
		} else {
			bnSelectCar.setText("商用车");
		}
		mListView = (XListView) findViewById(R.id.lv_server_list);
		lineLayoutPlace = (LinearLayout) findViewById(R.id.line_layout_place);
		lineaLayoutSort = (LinearLayout) findViewById(R.id.line_layout_sort);
		TextView tvAreaHidden = (TextView) lineLayoutPlace
				.findViewById(R.id.tv_area_hidden);
		TextView tvSortHidden = (TextView) lineaLayoutSort
				.findViewById(R.id.tv_sort_hidden);
		mServerAdapt = new ServerAdapt();
		mListView.setAdapter(mServerAdapt);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		rlayoutPlace = (RelativeLayout) findViewById(R.id.rlayout_place);
		tvPlace = (TextView) findViewById(R.id.tv_place);
		tvPlace.setText(city);
		ivPlaceIndicate = (ImageView) findViewById(R.id.iv_place_indicate);
		rlayoutSort = (RelativeLayout) findViewById(R.id.rlayout_sort);
		tvSort = (TextView) findViewById(R.id.tv_sort);
		ivSortIndicate = (ImageView) findViewById(R.id.iv_sort_indicate);
		// Both menu builders rely on the panels and labels looked up above; sortLayout also fills
		// sort, which SortAdapt reads.
		placeLayout();
		sortLayout();
		tvAreaHidden.setOnClickListener(this);
		tvSortHidden.setOnClickListener(this);
		rlayoutPlace.setOnClickListener(this);
		rlayoutSort.setOnClickListener(this);
		bnSelectCar.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ServerDeportActivity.this,
						ShopDetailActivity.class);
				// The company index is position - 1, so the first company is the row at list
				// position 1.
				intent.putExtra("id", mServers.get(position - 1).id);
				startActivity(intent);
			}

		});
		ll_change_city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

	}

	/**
	 * Only the first two characters of city are compared, so both "厦门市" and "厦门" check the Xiamen
	 * button. A name matching none of the nine leaves every button unchanged.
	 */
	private void check(String city) {
		if (city != null) {
			if (StringUtil.isSame("厦门", city.substring(0, 2))) {
				rb_xiamen.setChecked(true);
			} else if (StringUtil.isSame("泉州", city.substring(0, 2))) {
				rb_quanzhou.setChecked(true);
			} else if (StringUtil.isSame("漳州", city.substring(0, 2))) {
				rb_zhanzhou.setChecked(true);
			} else if (StringUtil.isSame("福州", city.substring(0, 2))) {
				rb_fuzhou.setChecked(true);
			} else if (StringUtil.isSame("宁德", city.substring(0, 2))) {
				rb_ninde.setChecked(true);
			} else if (StringUtil.isSame("三明", city.substring(0, 2))) {
				rb_sanming.setChecked(true);
			} else if (StringUtil.isSame("莆田", city.substring(0, 2))) {
				rb_putian.setChecked(true);
			} else if (StringUtil.isSame("龙岩", city.substring(0, 2))) {
				rb_longyan.setChecked(true);
			} else if (StringUtil.isSame("南平", city.substring(0, 2))) {
				rb_nanping.setChecked(true);
			}

		}
	}

	/**
	 * 
	 * 排序菜单
	 */
	private void sortLayout() {
		ListView lvSort = (ListView) lineaLayoutSort
				.findViewById(R.id.lv_sort_list);
		initSortData();
		sortAdapt = new SortAdapt();
		lvSort.setAdapter(sortAdapt);
		lvSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing the order that is already active does nothing. Otherwise the list is
				// emptied at once, so rows in the old order disappear before the delayed refresh
				// reloads page 1.
				if (mSort != position) {
					mSort = position;
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					sortAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[position]);
					ivSortIndicate.setImageResource(R.drawable.list_a);
					lineaLayoutSort.setVisibility(View.GONE);
					mListView.load();
					onRefresh();
				}
			}

		});
	}

	private void initSortData() {
		sort = getResources().getStringArray(R.array.deport_sort);
	}

	/**
	 * 地区菜单
	 */
	private void placeLayout() {
		lvPlace = (ListView) lineLayoutPlace.findViewById(R.id.lv_place_list);
		mPlaceAdapt = new ServerDeportActivity.PlaceAdapt();
		lvPlace.setAdapter(mPlaceAdapt);
		lvPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped county's code is trimmed and parsed. For the whole-city entry, "0"
				// becomes 0, which equals the initial mCountyCode, so no reload happens.
				int areaCode = Integer.parseInt(mCities.get(position).getCode()
						.trim());

				// A reload happens only when the county actually changes; the panel below closes
				// either way.
				if (mCountyCode != areaCode) {
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mCountyCode = areaCode;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvPlace.setText(mCities.get(position).getName());
					mListView.load();
					onRefresh();
				}
				lineLayoutPlace.setVisibility(View.GONE);
				ivPlaceIndicate.setImageResource(R.drawable.list_a);
			}

		});
	}

	/**
	 * Has three outcomes: offline shows a toast; counties already cached toggle the panel open or
	 * closed; otherwise counties are requested and AreaHttpListener opens the panel once they
	 * arrive.
	 */
	private void initPlaceData() {
		if (!ConnectivityUtil.isOnline(ServerDeportActivity.this)) {
			ToastUtil.showToast(
					ServerDeportActivity.this,
					getResources().getString(
							R.string.isOnline));
		} else {
			if (mCities != null && mCities.size() > 0) {
				if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
					lineLayoutPlace.setVisibility(View.GONE);
					ivPlaceIndicate.setImageResource(R.drawable.list_a);
				} else {
					ivPlaceIndicate.setImageResource(R.drawable.list_b);
					lineLayoutPlace.setVisibility(View.VISIBLE);
					mPlaceAdapt.notifyDataSetChanged();
				}
			} else {
				ApiCaller apiCaller = new ApiCaller(new AreaHttpListener(
						ServerDeportActivity.this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				// Counties are looked up by the current city name, so clearing mCities after a
				// city change forces a fresh request here.
				textFields.put("cityName", city);
				RequestEntity entity = new RequestEntity(
						"http://api.service.example:10000/entranceservice.asmx/GetCounties", HttpMethod.POST,
						textFields);
				apiCaller.call(entity);
			}
		}

	}

	/**
	 * 切换城市前：清除城市按钮的选中，页码和区县回到初始
	 */
	public void checkIsChecked() {
		// Does not clear mCities; the city-button cases in onClick do that themselves after
		// calling this and checking their own button.
		page = 1;
		mCountyCode = 0;
		mServers.clear();
		mServerAdapt.notifyDataSetChanged();
		rb_fuzhou.setChecked(false);
		rb_xiamen.setChecked(false);
		rb_quanzhou.setChecked(false);
		rb_longyan.setChecked(false);
		rb_sanming.setChecked(false);
		rb_putian.setChecked(false);
		rb_ninde.setChecked(false);
		rb_zhanzhou.setChecked(false);
		rb_nanping.setChecked(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_select_car:// 车辆类型
			showPopuWindow(v);
			break;
		// Opening the county menu closes the sort menu and hides the city chooser, so the county
		// list shows instead of it.
		case R.id.rlayout_place:// 点击地区
			ivSortIndicate.setImageResource(R.drawable.list_a);
			lineaLayoutSort.setVisibility(View.GONE);
			ll_change_city.setVisibility(View.GONE);
			lvPlace.setVisibility(View.VISIBLE);
			initPlaceData();
			break;
		case R.id.rlayout_sort:// 点击排序
			ivPlaceIndicate.setImageResource(R.drawable.list_a);
			lineLayoutPlace.setVisibility(View.GONE);
			if (lineaLayoutSort.getVisibility() == View.VISIBLE) {
				ivSortIndicate.setImageResource(R.drawable.list_a);
				lineaLayoutSort.setVisibility(View.GONE);
			} else {
				ivSortIndicate.setImageResource(R.drawable.list_b);
				lineaLayoutSort.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tv_area_hidden:
			lineLayoutPlace.setVisibility(View.GONE);
			ivPlaceIndicate.setImageResource(R.drawable.list_a);
			break;
		case R.id.tv_sort_hidden:
			lineaLayoutSort.setVisibility(View.GONE);
			ivSortIndicate.setImageResource(R.drawable.list_a);
			break;
		// Starts a location request, then checks AppContext after a fixed 2000 ms wait rather than
		// on a callback. If an address is there by then, the coordinates are updated and page 1
		// reloads; otherwise a short failure toast appears.
		case R.id.tv_local:// 点击重新获取定位
			if (!ConnectivityUtil.isOnline(ServerDeportActivity.this)) {
				ToastUtil.showToast(
						ServerDeportActivity.this,
						getResources().getString(
								R.string.connect));
			} else {
				final Dialog dialog = ToastUtil.createLoadingDialog(
						ServerDeportActivity.this,
						getResources().getString(
								R.string.getLocation));
				dialog.show();
				appContext.initLocationClient();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						String address = (String) appContext.get("address");
						if (!StringUtil.isEmpty(address)) {
							tvLocation.setText(address);
							latitude = (Double) appContext.get("latitude");
							longitude = (Double) appContext.get("lontitude");
							onRefresh();
						} else {
							ToastUtil.showmToast(
									ServerDeportActivity.this, "获取当前位置失败",
									500);

						}
					}

				}, 2000L);

			}
			break;
		// Each city case follows the same steps: set city, reset page, county and list, check its
		// own button, clear mCities so initPlaceData refetches counties, then load page 1 at once
		// without onRefresh's delay.
		case R.id.rb_xiamen:
			city = "厦门";
			checkIsChecked();
			rb_xiamen.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_quanzhou:
			city = "泉州";
			checkIsChecked();
			rb_quanzhou.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_fuzhou:
			city = "福州";
			checkIsChecked();
			rb_fuzhou.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_longyan:
			city = "龙岩";
			checkIsChecked();
			rb_longyan.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_sanming:
			city = "三明";
			checkIsChecked();
			rb_sanming.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_nanping:
			checkIsChecked();
			rb_nanping.setChecked(true);
			city = "南平";
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_zhanzhou:
			city = "漳州";
			checkIsChecked();
			rb_zhanzhou.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_ninde:
			city = "宁德";
			checkIsChecked();
			rb_ninde.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		case R.id.rb_putian:
			city = "莆田";
			checkIsChecked();
			rb_putian.setChecked(true);
			mCities.clear();
			mServers.clear();
			initPlaceData();
			getServerData();
			break;
		}
	}

	/**
	 * Pops up the two vehicle types and highlights the current one. Picking a different type
	 * closes any open panel and resets county and sort to their defaults. Picking either type
	 * persists rangType and refreshes.
	 */
	private void showPopuWindow(View v) {
		View view = getLayoutInflater().inflate(R.layout.view_popuwindow_select_car, null);
		final PopupWindow mPw = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);
		mPw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Anchored under the tapped button, shifted 50 px to the left.
		mPw.showAsDropDown(v, -50, 0);
		LinearLayout linLayout1 = (LinearLayout) view
				.findViewById(R.id.lineLayout1);
		ivPeronCar = (ImageView) linLayout1.findViewById(R.id.iv_person_car);
		final TextView tvPeronCar = (TextView) linLayout1
				.findViewById(R.id.tv_person_car);
		LinearLayout linLayout2 = (LinearLayout) view
				.findViewById(R.id.lineLayout2);
		ivtrunk = (ImageView) linLayout2.findViewById(R.id.iv_trunk);
		final TextView tvtrunk = (TextView) linLayout2
				.findViewById(R.id.tv_trunk);
		if (rangType == 1) {
			tvPeronCar.setTextColor(getResources().getColor(R.color.yellow_color));
			ivPeronCar.setImageResource(R.drawable.car_a);
		} else {
			tvtrunk.setTextColor(getResources().getColor(R.color.yellow_color));
			ivtrunk.setImageResource(R.drawable.truck_a);
		}

		linLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bnSelectCar.setText(tvPeronCar.getText().toString());
				// The resets run only when the type really changes; re-picking private car just
				// refreshes.
				if (rangType != 1) {
					hidden();
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mListView.load();
					tvPlace.setText(city);
					mCountyCode = 0;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[0]);
					mSort = 0;
					sortAdapt.notifyDataSetInvalidated();
				}
				rangType = 1;
				// commit() writes the preference synchronously before the refresh is scheduled.
				sp.edit().putInt("rangType", rangType).commit();
				onRefresh();
				mPw.dismiss();
			}
		});
		linLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bnSelectCar.setText(tvtrunk.getText().toString());
				// Same pattern as the private-car choice, for rangType 2.
				if (rangType != 2) {
					hidden();
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mListView.load();
					tvPlace.setText(city);
					mCountyCode = 0;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[0]);
					mSort = 0;
					sortAdapt.notifyDataSetInvalidated();
				}
				rangType = 2;
				sp.edit().putInt("rangType", rangType).commit();
				onRefresh();
				mPw.dismiss();
			}
		});
	}

	/**
	 * Closes the county panel if it is open, and otherwise the sort panel, so each call closes at
	 * most one of them.
	 */
	public void hidden() {
		if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
			lineLayoutPlace.setVisibility(View.GONE);
			ivPlaceIndicate.setImageResource(R.drawable.list_a);
		} else {
			lineaLayoutSort.setVisibility(View.GONE);
			ivSortIndicate.setImageResource(R.drawable.list_a);
		}
	}

	/**
	 * Sends every current filter in a single request, so all state changes must be made before
	 * calling this. When offline, it only shows a toast and stops the list's load-more indicator.
	 */
	private void getServerData() {
		if (ConnectivityUtil.isOnline(ServerDeportActivity.this)) {
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(
					ServerDeportActivity.this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("longitude", longitude);
			textFields.put("latitude", latitude);
			textFields.put("countyCode", mCountyCode);
			textFields.put("order", mSort);
			textFields.put("pageSize", pageSize);
			textFields.put("cityName", city);
			// The page sent decides how ServerHttpListener merges the result: 1 replaces the list
			// and anything higher appends.
			textFields.put("pageIndex", page);
			textFields.put("rangType", rangType);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/entranceservice.asmx/GetCompanies", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		} else {
			ToastUtil.showToast(
					ServerDeportActivity.this,
					getResources().getString(
							R.string.isOnline));
			mListView.stopLoadMore();
		}
	}

	/**
	 * Stops the pull-refresh indicator and stamps the current time. Both callers run it right
	 * after getServerData returns.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		String time = Utils.getCurrentTime();
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Waits 2000 ms on the list's handler, then resets page to 1 inside the runnable, so a
		// load-more scheduled at the same time can still change page before this runs.
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page = 1;
				getServerData();
				onLoad();
			}
		}, 2000L);
	}

	@Override
	public void onLoadMore() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// page is incremented before the request, so with pageSize 10 the second call asks
				// for page 2, meaning the next block of ten.
				page++;
				getServerData();
				onLoad();
			}
		}, 2000L);
	}

	/**
	 * Renders each DeportCompany from mServers using the item layout, and reuses rows through
	 * ViewHolder tags.
	 */
	public class ServerAdapt extends BaseAdapter {
		@Override
		public int getCount() {
			return mServers.size();
		}

		@Override
		public Object getItem(int position) {
			return mServers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_service_deport_item, null);
				viewHolder.ivShop = (ImageView) convertView
						.findViewById(R.id.iv_shop);
				viewHolder.tvShopName = (TextView) convertView
						.findViewById(R.id.tv_shop_name);
				viewHolder.tvAddress = (TextView) convertView
						.findViewById(R.id.tv_address);
				viewHolder.tvMainServer = (TextView) convertView
						.findViewById(R.id.tv_main_server);
				viewHolder.tvDistance = (TextView) convertView
						.findViewById(R.id.tv_distance);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			DeportCompany company = mServers.get(position);
			viewHolder.tvMainServer.setText(company.business);
			viewHolder.tvAddress.setText(company.address);
			viewHolder.tvShopName.setText(company.name);
			// The distance text is set only when the company has one, formatted through
			// convertTodouble.
			if (!StringUtil.isEmpty(company.distance)) {
				viewHolder.tvDistance.setText(StringUtil
						.convertTodouble(company.distance));
			}
			// The image goes through the shared Volley ImageLoader, limited to 100x75, with
			// deport_default shown while loading and on error. Without a URL, the default image is
			// set directly.
			if (!StringUtil.isEmpty(company.defaultimgurl)) {
				ImageLoader loader = RequestQueueSingleton.getInstance(
						getApplicationContext()).getImageLoader();
				loader.get(
						company.defaultimgurl,
						ImageLoader.getImageListener(viewHolder.ivShop,
								R.drawable.deport_default,
								R.drawable.deport_default), 100, 75);
			} else {
				viewHolder.ivShop.setImageResource(R.drawable.deport_default);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvShopName;
			TextView tvAddress;
			ImageView ivShop;
			TextView tvMainServer;
			TextView tvDistance;
		}
	}

	/**
	 * Lists the sort labels and marks the row whose index equals mSort with the selected icon and
	 * background.
	 */
	class SortAdapt extends BaseAdapter {
		@Override
		public int getCount() {
			return sort.length;
		}

		@Override
		public Object getItem(int position) {
			return sort[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_sort_item, null);
				viewHolder.tvSort = (TextView) convertView
						.findViewById(R.id.tv_sort);
				viewHolder.ivSelect = (ImageView) convertView
						.findViewById(R.id.iv_select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (mSort == position) {
				viewHolder.ivSelect.setImageResource(R.drawable.selected);
				convertView.setBackgroundColor(getResources().getColor(
						R.color.select_catagory_color));
			} else {
				viewHolder.ivSelect.setImageDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(
						R.color.unselect_catagory_color));
			}
			viewHolder.tvSort.setText(sort[position]);
			return convertView;
		}

		class ViewHolder {
			TextView tvSort;
			ImageView ivSelect;
		}
	}

	/**
	 * Lists mCities and marks the row whose code equals mCountyCode. With mCountyCode 0, that is
	 * the whole-city entry.
	 */
	class PlaceAdapt extends BaseAdapter {
		@Override
		public int getCount() {
			return mCities.size();
		}

		@Override
		public Object getItem(int position) {
			return mCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_place_sort_item2, null);
				viewHolder.tvPlace = (TextView) convertView
						.findViewById(R.id.tv_place);
				viewHolder.ivSelect = (ImageView) convertView
						.findViewById(R.id.iv_select);
				viewHolder.tv_change = (TextView) convertView
						.findViewById(R.id.tv_change);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			City city = mCities.get(position);
			// StringUtil.parseInt is used here, while the click handler uses Integer.parseInt on
			// the trimmed code.
			if (mCountyCode == StringUtil.parseInt(city.getCode())) {
				viewHolder.ivSelect.setImageResource(R.drawable.selected);
				convertView.setBackgroundColor(getResources().getColor(
						R.color.select_catagory_color));
			} else {
				viewHolder.ivSelect.setImageDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(
						R.color.unselect_catagory_color));
			}
			viewHolder.tvPlace.setText(city.getName());
			// The change-city link appears only on the first row, the whole-city entry. Tapping it
			// swaps the county list for the city radio buttons.
			if (position == 0) {
				viewHolder.tv_change.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tv_change.setVisibility(View.GONE);
			}
			viewHolder.tv_change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ll_change_city.setVisibility(View.VISIBLE);
					lvPlace.setVisibility(View.GONE);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tvPlace;
			ImageView ivSelect;
			TextView tv_change;
		}
	}

	/**
	 * Loads the county list for the current city, showing a loading dialog from the moment the
	 * request is prepared until a response arrives.
	 */
	private class AreaHttpListener extends DefaultHttpCallback {
		Dialog dialog = null;

		public AreaHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(
					ServerDeportActivity.this,
					getResources().getString(
							R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			List<City> list = JsonUtil.toObjectList(result, City.class);
			mCities.clear();
			// The whole-city entry named after the current city, with code "0", is prepended only
			// when counties come back. An empty result leaves mCities empty, so the next tap
			// requests again.
			if (list != null && list.size() > 0) {
				City defCitycity = new City(city, "0");
				mCities.add(defCitycity);
				mCities.addAll(list);
			}
			mPlaceAdapt.notifyDataSetChanged();
			// Toggles the panel the same way the cached branch of initPlaceData does, so a
			// successful fetch normally opens it.
			if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
				lineLayoutPlace.setVisibility(View.GONE);
				ivPlaceIndicate.setImageResource(R.drawable.list_a);
			} else {
				ivPlaceIndicate.setImageResource(R.drawable.list_b);
				lineLayoutPlace.setVisibility(View.VISIBLE);
			}
			tvPlace.setText(city);
			ll_change_city.setVisibility(View.GONE);
			lvPlace.setVisibility(View.VISIBLE);
			dialog.dismiss();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
		}
	}

	/**
	 * Merges a page of companies into mServers according to page, and reports the outcome to
	 * XListView through setResult.
	 */
	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<DeportCompany> list = JsonUtil.toObjectList(
					result, DeportCompany.class);
			// The list is told how many rows arrived and its load-more indicator is stopped only
			// when the page is non-empty.
			if (list.size() > 0) {
				mListView.setResult(list.size());
				mListView.stopLoadMore();
			}

			// Page 1 replaces the current rows; any later page is appended after them.
			if (page == 1) {
				mServers.clear();
			}
			mServers.addAll(list);
			mServerAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// For a failure whose "state" is "-1", the list gets -2 when rows are already shown
			// and -1 when it is empty. Other states only stop load-more.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {
				if (mServers != null && mServers.size() > 0) {
					mListView.setResult(-2);
				} else {
					mServerAdapt.notifyDataSetChanged();
					mListView.setResult(-1);
				}
			}
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen, the first one after onCreate included, reloads page 1 after
		// the usual delay; Umeng analytics is notified alongside.
		onRefresh();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the onResume call so Umeng analytics records when this screen is left.
		MobclickAgent.onPause(this);
	}

}

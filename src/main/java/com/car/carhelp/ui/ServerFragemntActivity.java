/*
 * Lists service providers for a chosen service category, county and sort order, and lets the user
 * call or book one. onCreate wires the views, reads the saved vehicle range type and the cached
 * location, and requests the default category. Three drop-down panels (category, place and sort)
 * and a vehicle-type popup each change a filter field, clear mServers and call onRefresh.
 * onRefresh and onLoadMore post a delayed task that sets page and calls getServerData, whose
 * ServerHttpListener replaces or appends rows in mServers for ServerAdapt. defaultServerClassify
 * is shared by the category panel, the request and the row buttons, and it stays null until the
 * default-category request answers.
 */
package com.car.carhelp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.CanServer;
import com.car.carhelp.bean.City;
import com.car.carhelp.bean.Server;
import com.car.carhelp.bean.ServerClassifies;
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

/**
 * Serves as the click listener for every header, panel and back view, and as the XListView refresh
 * listener, so onClick dispatches on view id while onRefresh and onLoadMore drive paging.
 */
public class ServerFragemntActivity extends FragmentActivity implements View.OnClickListener, XListView.IXListViewListener {
	TextView tvSort, tvCatagory, tvPlace;
	ImageView ivSort, ivCatagory, ivPlace,ivPeronCar,ivtrunk;
	LinearLayout lineaLayoutSort, lineaLayoutProject, lineLayoutPlace;
	XListView mListView;
	FirstAdapt firstAdapt;
	SecondAdapt secondAdapt;
	PlaceAdapt mPlaceAdapt;
	ServerAdapt mServerAdapt;
	SortAdapt sortAdapt;
	/**
	 * Top-level categories for the left panel list, and the children of the selected top-level
	 * category for the right list. The classify callbacks replace both lists wholesale.
	 * projectfirst is emptied when the vehicle type changes, so the next category tap fetches it
	 * again.
	 */
	List<ServerClassifies> projectfirst = new ArrayList<>();
	List<ServerClassifies> projectsecond = new ArrayList<>();
	/**
	 * County entries for the place panel. Once filled, index 0 is a synthetic entry for the whole
	 * city with code "0".
	 */
	List<City> mCities = new ArrayList<>();
	/**
	 * Sort labels from R.array.sort. A label's index is the value getServerData sends as order.
	 */
	private String[] sort;
	int now = 0;
	/**
	 * Rows shown by ServerAdapt. They are cleared by a page-1 response and whenever a filter
	 * changes.
	 */
	List<Server> mServers = new ArrayList<>();
	/**
	 * Id of the term last passed to CanServerTerm, read back by CanServerTermHttpCallback to open
	 * the order screen.
	 */
	public String serverId;
	SharedPreferences sp;
	AppContext appContext;
	/**
	 * page is 1-based and onRefresh resets it to 1. mCountyCode 0 means the whole city, mSort is
	 * an index into sort, and rangType is 1 or 2 as written by the popup.
	 */
	int page = 1, pageSize = 10, mClassifyId = 0, mCountyCode = 0, mSort = 0,rangType=1;
	User user;
	TextView bnSelectCar;
	TextView tvLocation;

	RelativeLayout rlayoutCatagory, rlayoutPlace, rlayoutSort;
	/**
	 * These stay 0 until AppContext has an address, so until then the server request sends 0 for
	 * both coordinates.
	 */
	private double latitude = 0, longitude = 0;
	static ServerFragemntActivity ServerFragemnt;

	/**
	 * Current category selection: id is the chosen child and parentid the chosen top-level
	 * category.
	 */
	ServerClassifies defaultServerClassify;
	String city;
	/**
	 * Launch flag from the intent, sent with the default-category request. Values 1 to 3 force
	 * range type 1.
	 */
	int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		// The range type survives restarts through this preferences file, and the popup writes it
		// back.
		sp=this.getSharedPreferences("defalutecarin", MODE_PRIVATE);
		rangType=sp.getInt("rangType", 1);
		TextView tvServerName=(TextView) this.findViewById(R.id.tv_server_name);
		// Falls back to a fixed city name when the application has none cached. The place header
		// and county request use this value.
		city = (String) ((AppContext) getApplication()).get("city");
		if (StringUtil.isEmpty(city)) {
			city = "厦门市";
		}
		Intent intent=this.getIntent();
		if(intent!=null){
			flag=intent.getIntExtra("flag", 0);
			tvServerName.setText(intent.getStringExtra("name"));
		}
		tvLocation = (TextView) findViewById(R.id.tv_location);
		appContext = (AppContext) getApplication();
		// With a cached address the coordinates are read at once. Without one, tapping the
		// location text starts a lookup in onClick instead.
		if (!StringUtil.isEmpty(appContext.get("address"))) {
			tvLocation.setText(appContext.get("address").toString());
			latitude=(double) appContext.get("latitude");
			longitude=(double) appContext.get("lontitude");
		} else {
			tvLocation.setOnClickListener(this);
		}

		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);

		bnSelectCar = (TextView) findViewById(R.id.bn_select_car);
		// These launch flags override the saved range type in memory only; the preference is not
		// rewritten here.
		if(flag==0x01||flag==0x02||flag==0x03){
			rangType=1;
		}
		if (rangType==1) {
			bnSelectCar.setText("私家车");
		} else {
			bnSelectCar.setText("商用车");
		}

		mListView = (XListView) findViewById(R.id.lv_server_list);
		lineaLayoutProject = (LinearLayout) findViewById(R.id.line_layout_project);
		lineLayoutPlace = (LinearLayout) findViewById(R.id.line_layout_place);
		lineaLayoutSort = (LinearLayout) findViewById(R.id.line_layout_sort);

		TextView tvCatagoryHidden = (TextView) lineaLayoutProject.findViewById(R.id.tv_catagory_hidden);
		TextView tvAreaHidden = (TextView) lineLayoutPlace.findViewById(R.id.tv_area_hidden);
		TextView tvSortHidden = (TextView) lineaLayoutSort.findViewById(R.id.tv_sort_hidden);

		mServerAdapt = new ServerAdapt();
		// onRefresh only posts a delayed task, so the adapter and listener set below are in place
		// before the first request runs. The default-category response also calls onRefresh, so a
		// second page-1 load can follow.
		onRefresh();
		mListView.setAdapter(mServerAdapt);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		rlayoutCatagory = (RelativeLayout) findViewById(R.id.rlayout_project);
		tvCatagory = (TextView) findViewById(R.id.tv_project);
		ivCatagory = (ImageView) findViewById(R.id.iv_project_indicate);

		rlayoutPlace = (RelativeLayout) findViewById(R.id.rlayout_place);
		tvPlace = (TextView) findViewById(R.id.tv_place);
		tvPlace.setText(city);
		ivPlace = (ImageView) findViewById(R.id.iv_place_indicate);

		rlayoutSort = (RelativeLayout) findViewById(R.id.rlayout_sort);
		tvSort = (TextView) findViewById(R.id.tv_sort);
		ivSort = (ImageView) findViewById(R.id.iv_sort_indicate);

		// initProjeect creates the adapters that projectLayout binds, so it must run first. Its
		// callback fills defaultServerClassify later.
		initProjeect();
		projectLayout();
		placeLayout();
		sortLayout();

		tvCatagoryHidden.setOnClickListener(this);
		tvAreaHidden.setOnClickListener(this);
		tvSortHidden.setOnClickListener(this);

		rlayoutCatagory.setOnClickListener(this);
		rlayoutPlace.setOnClickListener(this);
		rlayoutSort.setOnClickListener(this);

		bnSelectCar.setOnClickListener(this);
		rlback.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has a pull-to-refresh header at position 0
				Intent intent = new Intent(ServerFragemntActivity.this, ServerDetailActivity.class);
				intent.putExtra("id", mServers.get(position - 1).id);
				startActivity(intent);
			}
		});

	}

	/**
	 * Creates both category adapters and asks for the default category for this launch flag and
	 * range type. GetDefaultServerClassify stores the answer and triggers a refresh.
	 */
	private void initProjeect() {
		firstAdapt = new FirstAdapt();
		secondAdapt = new SecondAdapt();

		ApiCaller apiCaller = new ApiCaller(new GetDefaultServerClassify(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("flag", flag);
		textFields.put("rangType", rangType);
		RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetDefaultServerClassify", HttpMethod.POST,textFields);
		apiCaller.call(entity);
	}

	private void projectLayout() {
		ListView lvCatagory = (ListView) lineaLayoutProject.findViewById(R.id.lv_catagory_list);
		ListView lvDetailCatagory = (ListView) lineaLayoutProject.findViewById(R.id.lv_catagory_detail_list);
		lvCatagory.setAdapter(firstAdapt);
		lvDetailCatagory.setAdapter(secondAdapt);

		lvCatagory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A left-list tap makes that entry the selected parent, redraws the highlight and
				// loads its children. It does nothing until the default category has been set.
				if (defaultServerClassify != null) {
					defaultServerClassify.parentid = projectfirst.get(position).id;
					firstAdapt.notifyDataSetInvalidated();
					initChildrean(projectfirst.get(position).id);
				}
			}
		});
		lvDetailCatagory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The filter changes only when a different child is picked; picking the current
				// one just closes the panel. Rows are cleared and load() puts the list into its
				// loading state before the refresh.
				String catagoryId = projectsecond.get(position).id;
				if (!StringUtil.isSame(catagoryId, defaultServerClassify.id)) {
					if (defaultServerClassify != null) {
						mServers.clear();
						mServerAdapt.notifyDataSetInvalidated();
						
						defaultServerClassify.id = catagoryId;
						secondAdapt.notifyDataSetInvalidated();
						tvCatagory.setText(projectsecond.get(position).name);
						// parseInt needs a numeric child id. The request itself sends
						// defaultServerClassify.id, not this field.
						mClassifyId = Integer.parseInt(projectsecond.get(position).id);
						mListView.load();
						onRefresh();
					}
				}
				ivCatagory.setImageResource(R.drawable.list_a);
				lineaLayoutProject.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Toggles the category panel when top-level categories are already loaded. Otherwise it
	 * fetches them with parentId 0 and the current parent as selectedId (0 when none), and
	 * ServerClassHttpListener opens the panel on success. Offline it only shows a toast.
	 */
	private void initCatagory() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showToast(this, this.getResources().getString(R.string.isOnline));
			return;
		}

		if(projectfirst!=null&&projectfirst.size()>0){
			if (lineaLayoutProject.getVisibility() == View.VISIBLE) {
				lineaLayoutProject.setVisibility(View.GONE);
				ivCatagory.setImageResource(R.drawable.list_a);
			} else {
				ivCatagory.setImageResource(R.drawable.list_b);
				lineaLayoutProject.setVisibility(View.VISIBLE);
			}
		}else{
			ApiCaller apiCaller = new ApiCaller(new ServerClassHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("parentId", 0);
			textFields.put("rangType", rangType);
			if (defaultServerClassify != null && !StringUtil.isEmpty(defaultServerClassify.parentid)) {
				textFields.put("selectedId", defaultServerClassify.parentid);
			} else {
				textFields.put("selectedId", 0);
			}
			RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetServerClassifies", HttpMethod.POST,textFields);
			apiCaller.call(entity);
		}
	}

	/**
	 * Fetches the children of the selected top-level category. The request sends
	 * defaultServerClassify.parentid, which the left-list tap has just set to the same value as
	 * parentId.
	 */
	private void initChildrean(String parentId) {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showToast(this, this.getResources().getString(R.string.isOnline));
			return;
		} else {
			ApiCaller apiCaller = new ApiCaller(new ServerChildrenClassHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("parentId", defaultServerClassify.parentid);
			textFields.put("selectedId", 0);
			textFields.put("rangType", rangType);
			RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetServerClassifies", HttpMethod.POST,textFields);
			apiCaller.call(entity);
		}
	}

	private void sortLayout() {
		ListView lvSort = (ListView) lineaLayoutSort.findViewById(R.id.lv_sort_list);
		initSortData();
		sortAdapt = new SortAdapt();
		lvSort.setAdapter(sortAdapt);

		lvSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a new position clears rows and refreshes. Example: choosing index 2 sets
				// mSort to 2, which getServerData then sends as order.
				if (mSort != position) {
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mSort = position;
					sortAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[position]);
					mListView.load();
					onRefresh();
				}
				ivSort.setImageResource(R.drawable.list_a);
				lineaLayoutSort.setVisibility(View.GONE);
			}
		});
	}

	private void initSortData() {
		sort = this.getResources().getStringArray(R.array.sort);
	}

	private void placeLayout() {
		ListView lvPlace = (ListView) lineLayoutPlace.findViewById(R.id.lv_place_list);
		mPlaceAdapt = new PlaceAdapt();
		lvPlace.setAdapter(mPlaceAdapt);

		lvPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// County codes are trimmed and parsed, so they must be numeric. The synthetic
				// whole-city entry has code "0", so picking it restores the unfiltered default of
				// 0.
				int area_code = Integer.parseInt(mCities.get(position).getCode().trim());
				if (mCountyCode != area_code) {
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mCountyCode = area_code;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvPlace.setText(mCities.get(position).getName());
					mListView.load();
					// mServers is cleared before onRefresh posts its delayed request.
					mServers.clear();
					onRefresh();
				}
				ivPlace.setImageResource(R.drawable.list_a);
				lineLayoutPlace.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Toggles the place panel when counties are loaded. Otherwise it asks for the counties of the
	 * current city, and AreaHttpListener opens the panel. An empty answer leaves mCities empty, so
	 * the next tap asks again.
	 */
	private void initPlaceData() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showToast(this, this.getResources().getString(R.string.isOnline));
			return;
		} else {
			if(mCities!=null&&mCities.size()>0){
				if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
					lineLayoutPlace.setVisibility(View.GONE);
					ivPlace.setImageResource(R.drawable.list_a);
				} else {
					ivPlace.setImageResource(R.drawable.list_b);
					lineLayoutPlace.setVisibility(View.VISIBLE);
					mPlaceAdapt.notifyDataSetChanged();
				}
			}else{
				ApiCaller apiCaller = new ApiCaller(new AreaHttpListener(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("cityName", city);
				RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetCounties", HttpMethod.POST,textFields);
				apiCaller.call(entity);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Opening one panel first closes the other two and resets their arrows, so this path
		// leaves at most one panel open.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_location:
			// Starts the location client and checks AppContext two seconds later. If an address
			// has appeared, its coordinates are taken and the list reloads with them. Otherwise a
			// failure toast is shown.
			if (!ConnectivityUtil.isOnline(this)) {
				ToastUtil.showToast(this, this.getResources().getString(R.string.connect));
				return;
			}
			final Dialog dialog=ToastUtil.createLoadingDialog(this, this.getResources().getString(R.string.getLocation));
			dialog.show();
			appContext.initLocationClient();
			Handler handler=new Handler();
			// give the location client time to report a position
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dialog.dismiss();
					String address=(String)appContext.get("address");
					if(!StringUtil.isEmpty(address)){
						tvLocation.setText(address);
						// The key "lontitude" must match the key AppContext stores under, as in
						// onCreate.
						latitude=(double) appContext.get("latitude");
						longitude=(double) appContext.get("lontitude");
						onRefresh();
					}else{
						ToastUtil.showToast(ServerFragemntActivity.this, "获取当前位置失败");
					}
				}
			}, 2*1000);
			break;
		case R.id.bn_select_car:
			showPopuWindow(v);
			break;
		// The category and place cases delegate the toggle to initCatagory and initPlaceData,
		// because those may have to fetch data before the panel can open.
		case R.id.rlayout_project:
			ivPlace.setImageResource(R.drawable.list_a);
			ivSort.setImageResource(R.drawable.list_a);
			lineLayoutPlace.setVisibility(View.GONE);
			lineaLayoutSort.setVisibility(View.GONE);
			initCatagory();
			break;
		case R.id.rlayout_place:
			ivCatagory.setImageResource(R.drawable.list_a);
			ivSort.setImageResource(R.drawable.list_a);
			lineaLayoutProject.setVisibility(View.GONE);
			lineaLayoutSort.setVisibility(View.GONE);
			initPlaceData();
			break;
		case R.id.rlayout_sort:
			ivCatagory.setImageResource(R.drawable.list_a);
			ivSort.setImageResource(R.drawable.list_a);
			lineaLayoutProject.setVisibility(View.GONE);
			lineLayoutPlace.setVisibility(View.GONE);
			if (lineaLayoutSort.getVisibility() == View.VISIBLE) {
				ivSort.setImageResource(R.drawable.list_a);
				lineaLayoutSort.setVisibility(View.GONE);
			} else {
				ivSort.setImageResource(R.drawable.list_b);
				lineaLayoutSort.setVisibility(View.VISIBLE);
			}
			break;
		// The hidden views inside each panel close that panel and reset its arrow.
		case R.id.tv_catagory_hidden:
			lineaLayoutProject.setVisibility(View.GONE);
			ivCatagory.setImageResource(R.drawable.list_a);
			break;
		case R.id.tv_area_hidden:
			lineLayoutPlace.setVisibility(View.GONE);
			ivPlace.setImageResource(R.drawable.list_a);
			break;
		case R.id.tv_sort_hidden:
			lineaLayoutSort.setVisibility(View.GONE);
			ivSort.setImageResource(R.drawable.list_a);
			break;
		}
	}

	/**
	 * Builds the vehicle-type popup below the button, highlights the current range type and
	 * handles both choices. The popup's views are fresh on each call, so the highlight reflects
	 * rangType at that moment.
	 */
	private void showPopuWindow(View v) {
		View view=this.getLayoutInflater().inflate(R.layout.view_popuwindow_select_car, null);
		final PopupWindow mPw=new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touch, focus and a non-null transparent background together let a tap outside
		// dismiss the popup.
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);
		mPw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPw.showAsDropDown(v, 0, 0);
		LinearLayout linLayout1=(LinearLayout) view.findViewById(R.id.lineLayout1);
		ivPeronCar=(ImageView) linLayout1.findViewById(R.id.iv_person_car);
		final TextView tvPeronCar=(TextView)linLayout1.findViewById(R.id.tv_person_car);
		LinearLayout linLayout2=(LinearLayout) view.findViewById(R.id.lineLayout2);
		ivtrunk=(ImageView)linLayout2.findViewById(R.id.iv_trunk);
		final TextView tvtrunk=(TextView) linLayout2.findViewById(R.id.tv_trunk);
		if (rangType==1) {
			tvPeronCar.setTextColor(this.getResources().getColor(R.color.yellow_color));
			ivPeronCar.setImageResource(R.drawable.car_a);
		}else {
			tvtrunk.setTextColor(this.getResources().getColor(R.color.yellow_color));
			ivtrunk.setImageResource(R.drawable.truck_a);
		}
		linLayout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bnSelectCar.setText(tvPeronCar.getText().toString());
				// Switching type resets every filter. Category ids go back to "0", so
				// ServerClassHttpListener picks the first top-level again, and projectfirst is
				// emptied to force a refetch. County returns to 0 and sort to index 0. Choosing
				// the current type skips the reset but still saves and refreshes.
				if (rangType!= 1&&defaultServerClassify!=null) {
					mServers.clear();
					mServerAdapt.notifyDataSetInvalidated();
					mListView.load();
					projectfirst.clear();
					defaultServerClassify.parentid="0";
					defaultServerClassify.id="0";
					hidden();
					tvCatagory.setText(getResources().getString(R.string.servername));
					tvPlace.setText(city);
					mCountyCode=0;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[0]);
					mSort=0;
					sortAdapt.notifyDataSetInvalidated();
				}
				rangType=1;
				// commit writes synchronously, so the saved type is stored before the refresh is
				// posted.
				sp.edit().putInt("rangType", 1).commit();
				onRefresh();
				mPw.dismiss();
			}
		});
		
		linLayout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bnSelectCar.setText(tvtrunk.getText().toString());
				
				// Mirrors the first choice for range type 2. The county list in mCities is kept;
				// only its selection resets to code 0.
				if (rangType!=2&&defaultServerClassify!=null) {
					mServers.clear();
					mListView.load();
					mServerAdapt.notifyDataSetInvalidated();
					projectfirst.clear();
					defaultServerClassify.parentid="0";
					defaultServerClassify.id="0";
					hidden();
					tvCatagory.setText(getResources().getString(R.string.servername));
					tvPlace.setText(city);
					mCountyCode=0;
					mPlaceAdapt.notifyDataSetInvalidated();
					tvSort.setText(sort[0]);
					mSort=0;
					sortAdapt.notifyDataSetInvalidated();
				}
				rangType=2;
				sp.edit().putInt("rangType", 2).commit();
				onRefresh();
				mPw.dismiss();
			}
		});
		
	}

	/**
	 * Closes only the first open panel found, checking category, then place, then sort. With none
	 * open it still hides the sort panel.
	 */
	public void hidden() {
		if (lineaLayoutProject.getVisibility() == View.VISIBLE) {
				lineaLayoutProject.setVisibility(View.GONE);
				ivCatagory.setImageResource(R.drawable.list_a);
			} else if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
				lineLayoutPlace.setVisibility(View.GONE);
				ivPlace.setBackgroundResource(R.drawable.list_a);
			} else {
				lineaLayoutSort.setVisibility(View.GONE);
				ivSort.setImageResource(R.drawable.list_a);
			}
		}


	/**
	 * Builds one page request from the current filters and location. classifyId falls back to 0
	 * when no child is selected. Offline it stops the load-more footer and sends nothing.
	 */
	private void getServerData() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showToast(this, this.getResources().getString(R.string.isOnline));
			mListView.stopLoadMore();
			return;
		} else {
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("longitude", longitude);
			textFields.put("latitude", latitude);
			if (defaultServerClassify != null && !StringUtil.isEmpty(defaultServerClassify.id)) {
				textFields.put("classifyId", defaultServerClassify.id);
			} else {
				textFields.put("classifyId", 0);
			}
			textFields.put("countyCode", mCountyCode);
			textFields.put("order", mSort);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", page);
			textFields.put("rangType", rangType);
			textFields.put("cityName", city);
			RequestEntity entity = null;
			// The endpoint depends on the selected parent category, so an entity is built only
			// once a category selection exists.
			if (defaultServerClassify != null) {
				String parentid = defaultServerClassify.parentid;
				// parent category "101" is served by the rescue endpoint
				if (StringUtil.isSame("101", parentid)) {
					entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetRescueTerms", HttpMethod.POST,textFields);
				} else {
					entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/GetServerTerms", HttpMethod.POST,textFields);
				}
			}
			apiCaller.call(entity);
		}
	}

	/**
	 * Stops the pull-to-refresh header and stamps the refresh time. Both callers run it right
	 * after getServerData returns, not from the response callback.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		String time = Utils.getCurrentTime();
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page = 1;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page++;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user is reloaded on every resume, so a user who logged in from the screen opened by
		// the book button is picked up on return.
		user = DataUtil.findCurrentUser(this);
		// Analytics session calls are paired here and in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Asks whether the current user may book the given term, and keeps the id in serverId for the
	 * callback. It reads user.id, and its only caller, the book button, checks user for null
	 * first.
	 */
	private void CanServerTerm(String id) {
		serverId = id;
		ApiCaller apiCaller = new ApiCaller(new CanServerTermHttpCallback(getApplicationContext()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("userId", user.id);
		textFields.put("serverTermId", id);
		RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/CanServerTerm", HttpMethod.POST,textFields);
		apiCaller.call(entity);
	}

	class FirstAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return projectfirst.size();
		}

		@Override
		public Object getItem(int position) {
			return projectfirst.get(position);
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
				convertView = ServerFragemntActivity.this.getLayoutInflater().inflate(
						R.layout.view_catagory_item, null);
				viewHolder.tvCatagory = (TextView) convertView.findViewById(R.id.tv_catagory);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ServerClassifies serverClassifies = projectfirst.get(position);
			// A top-level row gets the selected color when its id equals the selected parentid, or
			// whenever parentid is empty.
			if (defaultServerClassify != null
					&& StringUtil.isSame(defaultServerClassify.parentid, serverClassifies.id)||StringUtil.isEmpty(defaultServerClassify.parentid)) {
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(
						R.color.select_catagory_color));
			} else {
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(
						R.color.unselect_catagory_color));
			}
			viewHolder.tvCatagory.setText(serverClassifies.name);
			return convertView;
		}

		class ViewHolder {
			TextView tvCatagory;
		}
	}

	class SecondAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return projectsecond != null ? projectsecond.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return projectsecond.get(position);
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
				convertView = ServerFragemntActivity.this.getLayoutInflater().inflate(
						R.layout.view_catagory_detail_item, null);
				viewHolder.tvSort = (TextView) convertView.findViewById(R.id.tv_detail_catagory);
				viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ServerClassifies serverClassifies = projectsecond.get(position);
			// The selected child gets the check mark and the selected color; other rows only lose
			// the check mark.
			if (defaultServerClassify != null
					&& StringUtil.isSame(serverClassifies.id,defaultServerClassify.id)) {
				viewHolder.ivSelect.setImageResource(R.drawable.selected);
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(
						R.color.select_catagory_color));
			} else {
				viewHolder.ivSelect.setImageDrawable(null);
			}
			viewHolder.tvSort.setText(serverClassifies.name);
			return convertView;
		}

		class ViewHolder {
			TextView tvSort;
			ImageView ivSelect;
		}
	}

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
				convertView = ServerFragemntActivity.this.getLayoutInflater().inflate(
						R.layout.view_sort_item, null);
				viewHolder.tvSort = (TextView) convertView.findViewById(R.id.tv_sort);
				viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The row at index mSort is marked and colored as selected, and every other row is
			// reset, so recycled views show the right state.
			if (mSort == position) {
				viewHolder.ivSelect.setImageResource(R.drawable.selected);
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(R.color.select_catagory_color));
			} else {
				viewHolder.ivSelect.setImageDrawable(null);
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(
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
				convertView = ServerFragemntActivity.this.getLayoutInflater().inflate(
						R.layout.view_place_sort_item, null);
				viewHolder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
				viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			City city=mCities.get(position);
			// The code is compared with StringUtil.parseInt, so the whole-city entry with code "0"
			// matches the default mCountyCode of 0.
			if (mCountyCode == StringUtil.parseInt(city.getCode())) {
				viewHolder.ivSelect.setImageResource(R.drawable.selected);
				convertView.setBackgroundColor(
						ServerFragemntActivity.this.getResources().getColor(R.color.select_catagory_color));
			} else {
				viewHolder.ivSelect.setImageDrawable(null);
				convertView.setBackgroundColor(ServerFragemntActivity.this.getResources().getColor(R.color.unselect_catagory_color));
			}
			viewHolder.tvPlace.setText(city.getName());
			return convertView;
		}

		class ViewHolder {
			TextView tvPlace;
			ImageView ivSelect;
		}
	}

	/**
	 * Shows mServers with a call button and a book button per row. Which button is visible depends
	 * on the selected parent category.
	 */
	public class ServerAdapt extends BaseAdapter {
		double distance;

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
				convertView = ServerFragemntActivity.this.getLayoutInflater().inflate(
						R.layout.view_server_list_item, null);
				viewHolder.serverRate = (RatingBar) convertView.findViewById(R.id.serverRate);
				viewHolder.bnDialog = (ImageView) convertView.findViewById(R.id.bn_dialog);
				viewHolder.bnAppoint = (ImageView) convertView.findViewById(R.id.bn_appoint);
				viewHolder.tvServerName = (TextView) convertView.findViewById(R.id.tv_server_name);
				viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
				viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
				viewHolder.tvAddressName = (TextView) convertView.findViewById(R.id.tv_address_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// rescue services are called directly instead of being booked
			if (StringUtil.isSame("101", defaultServerClassify.parentid)) {
				convertView.findViewById(R.id.bn_dialog).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.bn_appoint).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.bn_dialog).setVisibility(View.GONE);
				convertView.findViewById(R.id.bn_appoint).setVisibility(View.VISIBLE);
			}
			final Server server = mServers.get(position);
			viewHolder.tvServerName.setText(server.name);
			// convertTodouble yields either the distance text or a fixed no-distance marker. The
			// marker is shown alone, without the distance prefix.
			String distance=StringUtil.convertTodouble(server.distance);
			if(StringUtil.isSame("未获取距离", distance)){
				viewHolder.tvDistance.setText("未获取距离");
			}else{
				viewHolder.tvDistance.setText("相距"+ distance);
			}
			// Half the grade becomes the star count, with a minimum of 3. Example: grade "8" gives
			// 4 stars, while "4" gives 2, which is raised to 3.
			if (!StringUtil.isEmpty(server.grade)) {
				int number=(StringUtil.parseInt(server.grade))/2;
				if (number<=3) {
					number=3;
				}
				viewHolder.serverRate.setRating(number);
			}
			viewHolder.tvAddressName.setText(server.address);
			viewHolder.tvPrice.setText("¥" + server.price);
			viewHolder.tvShopName.setText(server.companyname);

			viewHolder.bnDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Users cannot call a provider of their own company. Otherwise the dialer
					// opens with the provider's mobile number.
					if (user != null
							&& StringUtil.isSame(server.companyid, user.companyid)) {
			        	ToastUtil.showToast(ServerFragemntActivity.this,ServerFragemntActivity.this.getResources().getString(R.string.cannotdialownserver));
					}else{
						Intent dialogIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + server.mobile));
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(dialogIntent);
					}
				}
			});
			viewHolder.bnAppoint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Booking needs a logged-in user; without one, the login screen opens.
					// Own-company terms are refused before the eligibility request is sent.
					if (user == null) {
						Intent intent = new Intent(ServerFragemntActivity.this, LoginActivity.class);
						ServerFragemntActivity.this.startActivity(intent);
					} else{
						if (StringUtil.isSame(server.companyid, user.companyid)) {
							ToastUtil.showToast(ServerFragemntActivity.this,ServerFragemntActivity.this.getResources().getString(R.string.cannotorderownserver));
						}else{
							CanServerTerm(server.id);
						}
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView tvShopName;
			TextView tvServerName;
			TextView tvAddressName;
			TextView tvPrice;
			TextView tvDistance;
			RatingBar serverRate;
			ImageView bnDialog;
			ImageView bnAppoint;
		}
	}


	private class AreaHttpListener extends DefaultHttpCallback {
		Dialog dialog = null;

		public AreaHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			if (ServerFragemntActivity.this != null) {
				dialog = ToastUtil.createLoadingDialog(ServerFragemntActivity.this, ServerFragemntActivity.this
						.getResources().getString(R.string.request_data));
				dialog.show();
			}
		}

		@Override
		public void onResponseSuccess(String result) {
			// The list is rebuilt from scratch. The whole-city entry with code "0" goes first only
			// when the server returned counties.
			List<City> list = JsonUtil.toObjectList(result, City.class);
			mCities.clear();
			if (list != null && list.size() > 0) {
				City defCitycity = new City(city, "0");
				mCities.add(defCitycity);
				mCities.addAll(list);
			}
			mPlaceAdapt.notifyDataSetChanged();
			// The panel is toggled, like in initPlaceData. This callback only runs when counties
			// were missing, so the panel was closed and now opens.
			if (lineLayoutPlace.getVisibility() == View.VISIBLE) {
				lineLayoutPlace.setVisibility(View.GONE);
				ivPlace.setImageResource(R.drawable.list_a);
			} else {
				ivPlace.setImageResource(R.drawable.list_b);
				lineLayoutPlace.setVisibility(View.VISIBLE);
			}
			dialog.dismiss();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
		}
	}


	class GetDefaultServerClassify extends DefaultHttpCallback {

		public GetDefaultServerClassify(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			defaultServerClassify = JsonUtil.toObject(result, ServerClassifies.class);
			// parentid "0" marks a top-level default, which then acts as its own parent. Example:
			// id "5" with parentid "0" becomes parentid "5", so FirstAdapt highlights entry 5 and
			// getServerData chooses its endpoint by "5".
			if (StringUtil.isSame("0", defaultServerClassify.parentid)) {
				defaultServerClassify.parentid = defaultServerClassify.id;
			}
			tvCatagory.setText(defaultServerClassify.name);
			onRefresh();
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure an empty selection is stored, so later null checks pass and requests fall
			// back to classifyId 0.
			defaultServerClassify = new ServerClassifies();
		}
	}
	
	private class ServerClassHttpListener extends DefaultHttpCallback {
		Dialog dialog=null;
		public ServerClassHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog=ToastUtil.createLoadingDialog(ServerFragemntActivity.this, getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// The children of the first top-level entry fill the right list at once, without a
			// separate request.
			projectfirst = JsonUtil.toObjectList(result, ServerClassifies.class);
			projectsecond = JsonUtil.toObjectList(projectfirst.get(0).children,ServerClassifies.class);
			// When a vehicle-type switch has reset the selection to "0"/"0", the first top-level
			// entry becomes the selected parent.
			if (StringUtil.isSame("0",defaultServerClassify.id) 
					&& StringUtil.isSame("0", defaultServerClassify.parentid)
					&&!StringUtil.isEmpty(projectfirst.get(0))) {
				defaultServerClassify.parentid = projectfirst.get(0).id;
			}
			firstAdapt.notifyDataSetChanged();
			secondAdapt.notifyDataSetChanged();

			if (lineaLayoutProject.getVisibility() == View.VISIBLE) {
				lineaLayoutProject.setVisibility(View.GONE);
				ivCatagory.setImageResource(R.drawable.list_a);
			} else {
				ivCatagory.setImageResource(R.drawable.list_b);
				lineaLayoutProject.setVisibility(View.VISIBLE);
			}
			if(dialog!=null){
				dialog.dismiss();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			if(dialog!=null){
				dialog.dismiss();
			}
		}
	}
	
	class ServerChildrenClassHttpListener extends DefaultHttpCallback{

		public ServerChildrenClassHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
				projectsecond = JsonUtil.toObjectList(result,ServerClassifies.class);
				secondAdapt.notifyDataSetChanged();
		}
		@Override
		public void onResponseFailed(String result) {
			// A state of "-1" from the server is treated as an empty child list. Any other failure
			// reports a connection error.
			if(StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")){
				projectsecond.clear();
				secondAdapt.notifyDataSetChanged();
			}else{
				ToastUtil.showToast(ServerFragemntActivity.this.getApplicationContext(), ServerFragemntActivity.this.getResources().getString(R.string.connecterror));
			}
		}
	}
	
	class ServerHttpListener extends DefaultHttpCallback{

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<Server> list=JsonUtil.toObjectList(result, Server.class);
			// Page 1 replaces the rows and later pages append. A non-empty page reports its size
			// to the list and stops the load-more footer.
			if(page==1){
				mServers.clear();
			}
			if(list.size()>0){
				mListView.setResult(list.size());
				mListView.stopLoadMore();
			}
			mServers.addAll(list);
			mServerAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// A state of "-1" reports -2 to the list when rows are already shown and -1 when there
			// are none. The footer is stopped on every failure.
			if(StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")){
				if(mServers!=null&&mServers.size()>0){
					mListView.setResult(-2);
				}else{
					mListView.setResult(-1);
				}
			}
			mListView.stopLoadMore();
		}
	}

	private class CanServerTermHttpCallback extends DefaultHttpCallback {

		Dialog dialog = null;

		public CanServerTermHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(ServerFragemntActivity.this, ServerFragemntActivity.this.getResources().getString(
					R.string.wait));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			try {
				CanServer canServer=JsonUtil.toObject(result, CanServer.class);
				// canserver "1" opens the order screen for serverId. Any other value shows the
				// order message, and an exception while parsing or starting shows the failure
				// message.
				if (StringUtil.isSame("1", canServer.canserver)) {
					Intent intent = new Intent(ServerFragemntActivity.this, ServerOrderActivity.class);
					intent.putExtra("id", serverId);
					ServerFragemntActivity.this.startActivity(intent);
				} else {
					ToastUtil.showmToast(ServerFragemntActivity.this.getApplicationContext(),getString(R.string.order), Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				ToastUtil.showmToast(ServerFragemntActivity.this.getApplicationContext(), getString(R.string.order_failure), Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showmToast(ServerFragemntActivity.this.getApplicationContext(), getString(R.string.order_failure), Toast.LENGTH_LONG);
		}
	}
}

/*
 * Android home-screen fragment that shows a header (the default car and shortcut tiles) above a
 * paged list of promotions fetched by HTTP POST. onAttach binds the MainActivity host and an
 * "index" preference store. onCreateView builds the views through init, which first shows the
 * cached list, then requests data at once if AppContext already holds an address, or starts
 * location and checks again after two seconds. The two tab tiles switch type between 1 and 2; this
 * resets paging and the query values before GetPromotions sends a request.
 * GetPromotionHttpcallback then fills or extends the shared mList, which ActivityAdapter renders,
 * while onResume reacts to login changes and AppContext flags.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.baidu.location.LocationClient;
import com.car.carhelp.bean.GetPromotion;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RoundCornerImageView2;
import com.car.carhelp.image.util.RoundImageView;
import com.car.carhelp.ui.demand.ActivityDetailActivity;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.SharePreferenceUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView2;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host must be a MainActivity; type decides which query values, cache key and empty-list
 * message apply to the single shared mList.
 */
public class IndexFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView2.IXListViewListener {
	LocationClient mLocationClient;
	AppContext appContext;
	XListView2 lvAnswer;
	MainActivity mActivity;
	ImageLoader mImageLoader;
	String defaultCar;
	RoundCornerImageView2 defaultIvCar;
	Bitmap bitmap;
	RelativeLayout rl_indexloca, rl_demand, rl_store, rl_question;
	RelativeLayout rl_mystore_activity, rl_near_activity;
	TextView tvNodate;
	SharedPreferences sp;
	SharePreferenceUtil spUtil;
	/**
	 * One-based page number: page 1 replaces the list and rewrites the cache, while any higher
	 * page appends to it.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	List<GetPromotion> mList = null;
	ActivityAdapter mAdapter;
	/**
	 * limitcount is sent unchanged with every request; userId is parsed again from user.id before
	 * each one.
	 */
	int userId, limitcount = 100;
	TextView tvCarLicense;
	/**
	 * Starts at 1, so init shows the "mystore" cache and the first request uses zero coordinates
	 * and zero distance.
	 */
	int type = 1;
	/**
	 * Query values: all zero for type 1, and the last known position with distance 10 for type 2.
	 */
	double longitude = 0, latitude = 0, distance = 0;
	/**
	 * Copied from AppContext once an address exists, and also passed to the detail screen on item
	 * click.
	 */
	double lastLatitude, lastLongitude;
	User user;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked up front so that the later cast and calls such as showLeftMenu and setOldClick
		// have a valid host.
		if (!(activity instanceof MainActivity)) {
			throw new ClassCastException(
					"The attached Activity is not a instance of MainActivity");
		}
		mActivity = (MainActivity) activity;
		// This store keeps the raw first-page JSON under "mystore" and "nearActivity", which init
		// reads back.
		spUtil = new SharePreferenceUtil(activity, "index");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appContext = (AppContext) mActivity.getApplication();
		user = DataUtil.findCurrentUser(mActivity);
		sp = mActivity.getSharedPreferences("defalutecarin", Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_index, null);
		tvNodate = (TextView) view.findViewById(R.id.tv_no_date);
		if (getActivity() != null) {
			mImageLoader = new ImageLoader(getActivity());
		}
		init(view);
		// 已有定位则直接获取活动，否则先定位
		String address = (String) appContext.get("address");
		// A non-empty address in AppContext counts as a resolved location.
		if (!StringUtil.isEmpty(address)) {
			// The casts expect both values to be stored as Double whenever an address exists;
			// coordinates are read from the keys "latitude" and "lontitude".
			lastLatitude = (Double) appContext.get("latitude");
			lastLongitude = (Double) appContext.get("lontitude");
			GetPromotions();
		} else {
			initLocationClient();
		}

		return view;
	}

	/** 初始化界面 */
	private void init(View view) {
		// 默认车的id
		if (sp != null) {
			defaultCar = sp.getString("defalut", "");
			if (!StringUtil.isEmpty(defaultCar)) {
				DataUtil.findCarByCarId(mActivity, defaultCar);
			}
		}
		// 侧边栏
		RelativeLayout rlMIne = (RelativeLayout) view.findViewById(R.id.rl_mine);
		rlMIne.setOnClickListener(IndexFragment.this);
		
		// 活动列表
		lvAnswer = (XListView2) view.findViewById(R.id.lv_answer);
		// Paging works only through load-more, because pull-to-refresh is switched off here.
		lvAnswer.setPullLoadEnable(true);
		lvAnswer.setPullRefreshEnable(false);
		lvAnswer.setXListViewListener(IndexFragment.this);

		// 列表头部
		View head = LayoutInflater.from(getActivity()).inflate(R.layout.activity_index_head, null);
		
		RelativeLayout rlIndexHead = (RelativeLayout) head.findViewById(R.id.rl_index_head);
		rlIndexHead.setOnClickListener(IndexFragment.this);
		
		tvCarLicense = (TextView) head.findViewById(R.id.tv_car_license);
		defaultIvCar = (RoundCornerImageView2) head.findViewById(R.id.iv_car);
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.defaultcar);
		head.setOnClickListener(IndexFragment.this);
		// The header is added before setAdapter and is not selectable; it counts as a list
		// position, which onItemClick has to allow for.
		lvAnswer.addHeaderView(head, null, false);

		// 快捷入口
		rl_indexloca = (RelativeLayout) head.findViewById(R.id.rl_indexloca);
		rl_demand = (RelativeLayout) head.findViewById(R.id.rl_demand);
		rl_store = (RelativeLayout) head.findViewById(R.id.rl_store);
		rl_question = (RelativeLayout) head.findViewById(R.id.rl_question);
		rl_mystore_activity = (RelativeLayout) head
				.findViewById(R.id.rl_mystore_activity);
		rl_near_activity = (RelativeLayout) head
				.findViewById(R.id.rl_near_activity);

		rl_indexloca.setOnClickListener(IndexFragment.this);
		rl_demand.setOnClickListener(IndexFragment.this);
		rl_question.setOnClickListener(IndexFragment.this);
		rl_store.setOnClickListener(IndexFragment.this);
		rl_mystore_activity.setOnClickListener(IndexFragment.this);
		rl_near_activity.setOnClickListener(IndexFragment.this);

		// The cache is read only when no adapter exists yet; each type reads its own key.
		if (mAdapter == null) {
			try {
				// 展示缓存的数据
				if (type == 1) {
					String myStoreStr = spUtil.getKeySave("mystore");
					if (!StringUtil.isEmpty(myStoreStr)) {
						mList = JsonUtil.toObjectList(myStoreStr,
								GetPromotion.class);
					}
				} else if (type == 2) {
					String nearActivityStr = spUtil.getKeySave("nearActivity");
					if (!StringUtil.isEmpty(nearActivityStr)) {
						mList = JsonUtil.toObjectList(nearActivityStr,
								GetPromotion.class);
					}
				}
			} catch (Exception e) {
				// A cache that cannot be parsed falls back to an empty list. Together with the
				// null check below, mList is never null afterwards, which getCount and every
				// clear() call rely on.
				mList = new ArrayList<GetPromotion>();
			}
			if (mList == null) {
				mList = new ArrayList<GetPromotion>();
			}
			mAdapter = new ActivityAdapter();
			lvAnswer.setAdapter(mAdapter);
			lvAnswer.setOnItemClickListener(this);
		}

	}

	/**
	 * 获取地理位置
	 */
	void initLocationClient() {
		// The position is checked only once, after a fixed 2000 ms; if the address is still empty,
		// a toast is shown and no request is made.
		appContext.initLocationClient();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached during the delay.
				if (getActivity() == null) {
					return;
				}
				String address = (String) appContext.get("address");
				if (!StringUtil.isEmpty(address)) {
					lastLatitude = (Double) appContext.get("latitude");
					lastLongitude = (Double) appContext.get("lontitude");
					GetPromotions();
				} else {
					ToastUtil.showmToast(getActivity(), "获取当前位置失败", 500);
				}
			}
		}, 2000);
	}

	@Override
	public void onClick(View v) {
		// The shortcut tiles either move MainActivity's pager to a page (1 to 4) or reload the
		// list. Only the demand tile sets "need" to "1"; the other page tiles clear it.
		switch (v.getId()) {
		case R.id.rl_mine:
			mActivity.showLeftMenu();
			break;
		case R.id.rl_demand: // 查需求
			// The demand and store tiles require a logged-in user and otherwise open the login
			// screen.
			if (user == null) {
				ToastUtil
						.showmToast(getActivity(), getString(R.string.hasNologin), Toast.LENGTH_LONG);
				Intent logIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(logIntent);
			} else {
				AppContext.getInstance().put("need", "1");
				MainActivity.getViewPager().setCurrentItem(2);
			}
			break;
		case R.id.rl_question:
			mActivity.setOldClick(1);
			AppContext.getInstance().put("need", "");
			MainActivity.getViewPager().setCurrentItem(1);
			break;
		case R.id.rl_index_head:
			if (user == null) {
				Intent logIntent = new Intent(mActivity, LoginActivity.class);
				startActivity(logIntent);
			} else {
				Intent moreCarIntent = new Intent(getActivity(), MyMoreCarActivity.class);
				startActivity(moreCarIntent);
			}
			break;
		case R.id.rl_store:
			if (user == null) {
				ToastUtil
						.showmToast(getActivity(), getString(R.string.hasNologin), Toast.LENGTH_LONG);
				Intent logIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(logIntent);
				break;
			} else {
				mActivity.setOldClick(3);
				AppContext.getInstance().put("need", "");
				MainActivity.getViewPager().setCurrentItem(3);
			}
			break;
		// The list is cleared and the footer hidden before the request, so items from the other
		// type never mix with the new page 1.
		case R.id.rl_mystore_activity:// 我的店铺
			rl_mystore_activity.setBackgroundResource(R.drawable.newi_23);
			rl_near_activity.setBackgroundResource(R.drawable.newi_24);
			// Type 1 sends zero coordinates and zero distance.
			longitude = 0.00;
			latitude = 0.00;
			distance = 0.00;
			pageIndex = 1;
			type = 1;
			mList.clear();
			mAdapter.notifyDataSetChanged();
			lvAnswer.HideFootView();
			GetPromotions();
			break;
		case R.id.rl_indexloca:
			mActivity.setOldClick(4);
			AppContext.getInstance().put("need", "");
			MainActivity.getViewPager().setCurrentItem(4);
			break;

		case R.id.rl_near_activity:// 附近活动
			rl_mystore_activity.setBackgroundResource(R.drawable.news_03);
			rl_near_activity.setBackgroundResource(R.drawable.news_04);
			// Type 2 sends the last known position and a distance of 10.
			latitude = lastLatitude;
			longitude = lastLongitude;
			distance = 10;
			pageIndex = 1;
			type = 2;
			mList.clear();
			mAdapter.notifyDataSetChanged();
			lvAnswer.HideFootView();
			GetPromotions();
			break;
		default:
			break;
		}
	}

	/**
	 * 把标题中的数字设为红色
	 */
	public SpannableStringBuilder changeFontXolor(String title) {
		SpannableStringBuilder style = null;
		try {
			if (!StringUtil.isEmpty(title)) {
				style = new SpannableStringBuilder(title.trim());
				// Indices are taken from the trimmed string so the spans line up with the
				// builder's text.
				for (int i = 0; i < title.trim().length(); i++) {
					char charStr = title.trim().charAt(i);
					if (StringUtil.isDigit(charStr)) {// 是数字的话，设置颜色
						style.setSpan(new ForegroundColorSpan(Color.RED), i,
								i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}
		} catch (Exception e) {
			style = null;
		}
		return style;

	}

	/** 获取最新的 */
	private void GetPromotions() {
		// The message is hidden before every request and shown again only on the empty-result
		// paths.
		tvNodate.setVisibility(View.GONE);
		// Without a user no request is sent: the list is emptied and a message chosen by type is
		// shown.
		if (user == null) {
			mList.clear();
			mAdapter.notifyDataSetChanged();
			tvNodate.setVisibility(View.VISIBLE);
			if (type == 1) {
				tvNodate.setText(getString(R.string.no_shop));
			} else if (type == 2) {
				tvNodate.setText(getString(R.string.no_activity));
			}
			lvAnswer.HideFootView();
			ToastUtil.showmToast(getActivity(), getString(R.string.hasNoLogin), Toast.LENGTH_LONG);
			mAdapter.notifyDataSetChanged();
		} else {
			userId = StringUtil.parseInt(user.id);
			ApiCaller mCaller = new ApiCaller(
					new GetPromotionHttpcallback(getActivity()));
			Map<String, Object> mMap = new HashMap<String, Object>();
			// All seven parameters are sent every time; the coordinates are whatever the last tab
			// click set, which is zero before any click.
			mMap.put("userid", userId);
			mMap.put("longitude", longitude);
			mMap.put("latitude", latitude);
			mMap.put("distance", distance);
			mMap.put("limitcount", limitcount);
			mMap.put("pageIndex", pageIndex);
			mMap.put("pageSize", pageSize);
			LogFactory.createLog().i(mMap);
			RequestEntity requestEntity = new RequestEntity(
					"http://www.service-host.example:10000/entranceservice.asmx/GetPromotion",
					HttpMethod.POST, mMap);
			// The reply is handled later by GetPromotionHttpcallback, which reads pageIndex and
			// type when the reply arrives, not their values when the request was sent.
			mCaller.call(requestEntity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
		mActivity.hideRadioGroup();
		String nearFlushStr = (String) AppContext.getInstance().get("nearFlush");
		// This compares login state before and after the screen was hidden: a new login reloads
		// page 1, and a logout reloads through the no-user path, which empties the list.
		if (user == null) {
			user = DataUtil.findCurrentUser(getActivity());
			if (user != null) {
				// "1" is cleared before the request so the check further down does not send a
				// second request.
				AppContext.getInstance().put("1", null);// 重新赋值，从空刷新界面
				pageIndex = 1;
				GetPromotions();
			} else {
				// A non-empty "nearFlush" reloads page 1 only on the nearby tab; the flag is not
				// reset here.
				if (!StringUtil.isEmpty(nearFlushStr) && type == 2) {
					pageIndex = 1;
					GetPromotions();
				}
			}
		} else {// 之前已登录
			user = DataUtil.findCurrentUser(getActivity());
			if (user == null) {// 退出了
				pageIndex = 1;
				GetPromotions();
			} else {
				LogFactory.createLog().i("活动详情跳过来的-->" + nearFlushStr);
				if (!StringUtil.isEmpty(nearFlushStr) && type == 2) {
					pageIndex = 1;
					GetPromotions();
				}
			}
		}

		// Any non-empty "1" value forces one reload; it is cleared first so the reload happens
		// only once.
		Object object = AppContext.getInstance().get("1");
		if (!StringUtil.isEmpty(object)) {
			AppContext.getInstance().put("1", null);// 重新赋值，从空刷新界面
			GetPromotions();
		}

		if (type == 2) {
			// "refresh" holds a company id: the first promotion with that companyid gets mycompany
			// "1" in place, and then the adapter is reattached.
			String companyId = (String) AppContext.getInstance().get("refresh");
			if (!StringUtil.isEmpty(companyId)) {
				for (GetPromotion myPro : mList) {
					// 动态刷新数据
					if (StringUtil.isSame(companyId, myPro.companyid)) {
						myPro.mycompany = "1";
						break;
					}

				}
				lvAnswer.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		}
		// The flag is cleared on every resume, whatever the type.
		AppContext.getInstance().put("refresh", "");
		// The default car id is read again on every resume, so a default chosen on another screen
		// shows up here.
		defaultCar = sp.getString("defalut", "");
		if (user == null) {
			if (bitmap != null) {
				defaultIvCar.setImageBitmap(bitmap);
			}
			tvCarLicense.setText("闽 D00000");
		} else {
			// The bundled bitmap is used when there is no car or no image URL; a licence is shown
			// upper-cased.
			MyCar car = DataUtil.findCarByCarId(mActivity, defaultCar);
			if (car != null) {
				if (car != null && !StringUtil.isEmpty(car.defaultimgurl)) {
					mImageLoader.DisplayImage(car.defaultimgurl, defaultIvCar,
							false);

				} else {
					if (bitmap != null) {
						defaultIvCar.setImageBitmap(bitmap);
					}
				}
				if (!StringUtil.isEmpty(car.carlicence)) {
					tvCarLicense.setText(car.carlicence.toUpperCase());
				}
			} else {
				if (bitmap != null) {
					defaultIvCar.setImageBitmap(bitmap);
				}
				tvCarLicense.setText("闽 D00000");
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	/**
	 * Runs on each reply and works directly on the fragment's fields.
	 */
	class GetPromotionHttpcallback extends DefaultHttpCallback {

		public GetPromotionHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// A page-1 reply clears the list and is stored as raw JSON under the current type's
			// key, so the next init shows it.
			List<GetPromotion> promotions = JsonUtil.toObjectList(result, GetPromotion.class);
			if (pageIndex == 1) {
				mList.clear();
				if (type == 1) {
					spUtil.setKeySave("mystore", result);
				} else if (type == 2) {
					spUtil.setKeySave("nearActivity", result);
				}

			}
			// Items are appended, and the footer is given the page size, only when the page is not
			// empty.
			if (promotions.size() > 0) {
				lvAnswer.setResult(promotions.size());
				lvAnswer.stopLoadMore();
				mList.addAll(promotions);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			String state = JsonUtil.getJsonValueByKey(result, "state");

			if (pageIndex == 1) {
				mList.clear();
				mAdapter.notifyDataSetChanged();
			}

			// With items already shown, setResult(-2) ends paging; with none, the type's empty
			// message replaces the list.
			if (StringUtil.isSame(state, "-1")) {// 没有更多数据了
				if (mList != null && mList.size() > 0) {
					lvAnswer.setResult(-2);
					lvAnswer.stopLoadMore();
				} else {
					tvNodate.setVisibility(View.VISIBLE);
					if (type == 1) {
						tvNodate.setText(getString(R.string.no_shop));
					} else if (type == 2) {
						tvNodate.setText(getString(R.string.no_activity));
					}
					lvAnswer.HideFootView();
				}
			} else {
				// Any other failure state only hides the footer and stops load-more.
				lvAnswer.HideFootView();
				lvAnswer.stopLoadMore();
			}
		}
	}

	/**
	 * The first and last rows use their own layouts and are inflated fresh each time. Middle rows
	 * reuse convertView through ViewHolder. For example, with 3 items, positions 0 and 2 are
	 * inflated and position 1 can be recycled; with a single item, position 0 takes the top
	 * layout.
	 */
	class ActivityAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView tv_company, tv_title1;
			RoundImageView ivImg;
		}

		/**
		 * The adapter has its own ImageLoader, separate from the fragment's mImageLoader.
		 */
		ImageLoader imageLoader = new ImageLoader(getActivity());

		public ActivityAdapter() {

		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (position == 0) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_activity_item_top, null);
				vh = new ViewHolder();
				vh.tv_company = (TextView) view.findViewById(R.id.tv_company);
				vh.tv_title1 = (TextView) view.findViewById(R.id.tv_title1);
				vh.ivImg = (RoundImageView) view.findViewById(R.id.iv_img);
				view.setTag(vh);
			} else if (position == mList.size() - 1) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_activity_item_bottom, null);
				vh = new ViewHolder();
				vh.tv_company = (TextView) view.findViewById(R.id.tv_company);
				vh.tv_title1 = (TextView) view.findViewById(R.id.tv_title1);
				vh.ivImg = (RoundImageView) view.findViewById(R.id.iv_img);
				view.setTag(vh);
			} else {
				if (view == null) {
					view = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_activity_item, null);
					vh = new ViewHolder();
					vh.tv_company = (TextView) view
							.findViewById(R.id.tv_company);
					vh.tv_title1 = (TextView) view.findViewById(R.id.tv_title1);
					vh.ivImg = (RoundImageView) view.findViewById(R.id.iv_img);
					view.setTag(vh);
				} else {
					vh = (ViewHolder) view.getTag();
				}
			}

			GetPromotion promotion = mList.get(position);
			if (promotion != null) {
				// changeFontXolor may return null, which leaves the title empty.
				vh.tv_title1.setText(changeFontXolor(promotion.title));
				vh.tv_company.setText(promotion.companyname);
				if (!StringUtil.isEmpty(promotion.url)) {
					imageLoader.DisplayImage(promotion.url, vh.ivImg, false);
				} else {
					vh.ivImg.setImageResource(R.drawable.huis);
				}
			}
			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are not data rows, so position 2 maps to mList.get(0). Any exception,
		// such as an index past the list, is swallowed, and the click then does nothing.
		if ((position - 2) >= 0) {
			try {
				Intent intent = new Intent(getActivity(),
						ActivityDetailActivity.class);
				GetPromotion getPromotion = mList.get(position - 2);
				intent.putExtra("getPromotion", getPromotion);
				intent.putExtra("latitude", lastLatitude);
				intent.putExtra("longitude", lastLongitude);
				// The type extra is added only for type 1.
				if (type == 1) {
					intent.putExtra("type", type);
				}
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 停下刷新，记录刷新时间
	 */
	private void onLoad() {
		// Ends the refresh animation and stamps the header with the current time.
		lvAnswer.stopRefresh();
		String time = Utils.getCurrentTime();
		lvAnswer.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// After 2000 ms it resets to page 1 and requests again.
		lvAnswer.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = 1;
				GetPromotions();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lvAnswer.postDelayed(new Runnable() {

			@Override
			public void run() {
				// onLoad runs right after the request is sent, not when the reply arrives.
				pageIndex++;
				GetPromotions();
				onLoad();
			}
		}, 2000);
	}

}

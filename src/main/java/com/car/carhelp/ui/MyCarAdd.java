/*
 * Brand picker for adding a car, listing brands for private cars (rangType 1) or trucks (rangType
 * 2). Radio buttons choose the type, which defaults from the current user's rangtype. Brand JSON
 * is read from shared preferences for the chosen type and fetched over HTTP only when nothing is
 * cached. The callback stores the response, and fillData flattens it into allCars for CarAdapter
 * to render. Tapping a brand stores rangType and the brand name on the application and opens
 * CarActivity, while a side letter bar scrolls the list to a matching entry.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.RegesitCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.SharePreferenceUtil;
import com.car.carhelp.util.SlideBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCarAdd extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener,SlideBar.OnTouchLetterChangeListenner {

	/**
	 * Flattened rows, each top-level entry followed by its children; the ListView header is not
	 * included, so list positions are one higher than indexes here.
	 */
	List<RegesitCar> allCars = new ArrayList<RegesitCar>();
	CarAdapter carAdapter;
	ListView lvBarndListView;
	SharePreferenceUtil mSharePreferenceUtil;
	/**
	 * 1 selects private cars and 2 trucks; it sets both the request parameter and the preference
	 * key the response is cached under.
	 */
	int rangType = 1;
	TextView mfloatLetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		mSharePreferenceUtil = new SharePreferenceUtil(this, "car");
		setContentView(R.layout.activity_my_car_brand_list);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		RadioButton rbPirvate = (RadioButton) findViewById(R.id.rb_private);
		RadioButton rbTrunk = (RadioButton) findViewById(R.id.rb_trunk);
		carAdapter = new CarAdapter();
		lvBarndListView = (ListView) findViewById(R.id.car_brand_list_view);
		User user = DataUtil.findCurrentUser(this);
		// A user whose rangtype is "2" starts on trucks; no user, or any other value, starts on
		// private cars.
		if (user != null && StringUtil.isSame("2", user.rangtype)) {
			rbTrunk.setChecked(true);
			rangType = 2;
			String json = mSharePreferenceUtil.getKeySave("trunk");
			if (StringUtil.isEmpty(json))
				getCarBrands();
			else
				fillData(json);
		} else {
			rbPirvate.setChecked(true);
			String json = mSharePreferenceUtil.getKeySave("privateCar");
			if (StringUtil.isEmpty(json))
				getCarBrands();
			else
				fillData(json);
		}

		// The header is added as non-selectable before setAdapter, which older Android versions
		// require for header views.
		View v = this.getLayoutInflater().inflate(R.layout.view_add_car_head,
				null);
		TextView textView = (TextView) v.findViewById(R.id.tv_addcar_kind);
		SlideBar slideBar =(SlideBar)findViewById(R.id.slideBar);
		slideBar.setOnTouchLetterChangeListenner(this);
		mfloatLetter=(TextView)findViewById(R.id.float_letter);
		textView.setText("选择品牌");
		lvBarndListView.addHeaderView(v, null, false);

		rbPirvate.setOnClickListener(this);
		rbTrunk.setOnClickListener(this);
		lvBarndListView.setAdapter(carAdapter);
		rl_back.setOnClickListener(this);
		lvBarndListView.setOnItemClickListener(this);
	}

	/**
	 * Requests top-level entries (parentid 0) for the current rangType; results arrive in
	 * CarHttpCallback.
	 */
	void getCarBrands() {
		ApiCaller apiCaller = new ApiCaller(new CarHttpCallback(this));
		String url = "http://api.carhelp.example:10000/entranceservice.asmx/GetCarModels";
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("parentid", 0);
		textFields.put("rangType", rangType);
		RequestEntity entity = new RequestEntity(url,
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			// Clears the MycardetailAdd value on the application before leaving; system back does
			// the same.
			AppContext.getInstance().put("MycardetailAdd", "");
			this.finish();
			break;

		case R.id.rb_private:
			rangType = 1;
			// Switching type reuses that type's cached JSON when present, so the network is used
			// only when nothing is cached.
			String json = mSharePreferenceUtil.getKeySave("privateCar");
			if (StringUtil.isEmpty(json))
				getCarBrands();
			else
				fillData(json);
			break;
		case R.id.rb_trunk:
			rangType = 2;
			String json2 = mSharePreferenceUtil.getKeySave("trunk");
			if (StringUtil.isEmpty(json2))
				getCarBrands();
			else
				fillData(json2);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		AppContext.getInstance().put("MycardetailAdd", "");
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		Intent intent = new Intent(MyCarAdd.this, CarActivity.class);
		// pos counts the header, so pos - 1 indexes allCars; group rows are disabled in the
		// adapter, so only child rows reach here.
		intent.putExtra("parentId", allCars.get(pos - 1).id);
		((AppContext) getApplication()).put("rangType", rangType);
		((AppContext) getApplication()).put("brand",
				allCars.get(pos - 1).name);
		startActivity(intent);
	}

	private void fillData(String all) {
		LogFactory.createLog().i(all);
		// The list is cleared before parsing, so a response that parses to nothing leaves the list
		// empty.
		allCars.clear();
		List<RegesitCar> regesitCars = JsonUtil.toObjectList(all,
				RegesitCar.class);
		if (regesitCars != null && regesitCars.size() > 0)
			for (RegesitCar car : regesitCars) {
				allCars.add(car);
				List<RegesitCar> options = JsonUtil.toObjectList(car.children,
						RegesitCar.class);
				if (options != null && options.size() > 0)
					allCars.addAll(options);
			}
		carAdapter.notifyDataSetChanged();
	}

	class CarAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return allCars.size();
		}

		@Override
		public Object getItem(int pos) {
			return allCars.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows with parnetid 0 are group headings and cannot be clicked; the same test picks
			// their layout in getView.
			if (allCars.get(position).parnetid == 0)
				return false;
			else
				return super.isEnabled(position);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			RegesitCar car = allCars.get(pos);
			View v = null;
			if (car.parnetid == 0)
				v = LayoutInflater.from(MyCarAdd.this.getApplicationContext())
						.inflate(R.layout.activity_car_big_item, null);
			else
				v = LayoutInflater.from(MyCarAdd.this.getApplicationContext())
						.inflate(R.layout.activity_car_big_item_tag, null);
			TextView text = (TextView) v
					.findViewById(R.id.addexam_list_item_text);
			text.setText(car.name);
			return v;
		}
	}

	class CarHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public CarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(
					MyCarAdd.this,
					MyCarAdd.this.getResources().getString(R.string.pull_to_refresh_refreshing_label));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String json) {
			// Caches the raw JSON under the key for rangType as it stands when the response
			// arrives, then rebuilds the list.
			super.onResponseSuccess(json);
			if (rangType == 1)
				mSharePreferenceUtil.setKeySave("privateCar", json);
			else if (rangType == 2)
				mSharePreferenceUtil.setKeySave("trunk", json);
			fillData(json);
			dialog.dismiss();
		}

		@Override
		public void onResponseFailed(String ret) {
			dialog.dismiss();
			// On failure the list is emptied; a state of -1 in the response gets its own toast,
			// while any other state or an unparsable response gets the general failure toast.
			allCars.clear();
			carAdapter.notifyDataSetChanged();
			try {
				String state = JsonUtil.getJsonValueByKey(ret, "state");
				dialog.dismiss();
				if (StringUtil.isSame(state, "-1"))
					ToastUtil.showToast(getApplicationContext(), "暂无车型数据");
				else
					ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
			} catch (Exception e) {
				ToastUtil.showToast(getApplicationContext(), "获取车型品牌失败");
			}

		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Page start and end, and session timing, are paired across onResume and onPause.
		MobclickAgent.onPageStart("SplashScreen"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onTouchLetterChange(boolean isTouched, String str) {
		// The floating letter shows while the bar is touched and hides 100 ms after release.
		mfloatLetter.setText(str);
		if (isTouched) {
			mfloatLetter.setVisibility(View.VISIBLE);
		} else {
			mfloatLetter.postDelayed(new Runnable() {
				@Override
				public void run() {
					mfloatLetter.setVisibility(View.GONE);
				}
			}, 100);
		}

		// Finds the first row whose name equals the touched letter; pos stays -1 when none
		// matches.
		int pos=-1;
		for(int i=0;i<allCars.size();i++){
			if(StringUtil.isSame(str, allCars.get(i).name))
			{
				pos=i;
				break;
			}
		}
		
		// The list header takes position 0, so a row sits one position after its entry.
		lvBarndListView.setSelection(pos < 0 ? pos : pos + 1);
	}

}

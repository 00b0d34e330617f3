/*
 * Screen that edits one field of a car (mileage, frame number or licence plate), chosen by which
 * of the path, shelf or carlince intent extras is non-empty, checked in that order in onCreate. On
 * save, validateData checks the active field, then a POST to UpdateCarInfo is sent through
 * ApiCaller with the current user's id, the car id and the new value, with the other fields blank.
 * The local MyCar is changed before the request but written to the database only when the callback
 * reports success, after which the screen closes. Two text watchers limit mileage to two decimals
 * and upper-case the plate.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.adapt.PlaceAdapt;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.CommonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改车辆信息
 */
public class AlterCarInfoActivity extends Activity implements View.OnClickListener {

	EditText etPath, etChangePath, etChangeShelf, etCarLince, etStartTime;
	PopupWindow mPw;
	TextView tvChePai;
	MyCar myCar;
	/**
	 * Only whether these mode strings are empty is ever checked; their text is not otherwise used.
	 */
	String pathStr = "";
	String shelfStr = "";
	String carlinceStr = "";

	/**
	 * Keeps mileage to a number with at most two fractional digits and no redundant leading zero;
	 * each setText here re-enters this watcher with the corrected text.
	 */
	TextWatcher textWatcher2 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.toString().contains(".")) {
				// Example: "12.345" has 3 digits after the dot, so it is cut to "12.34" and the
				// cursor moved to the end.
				if (s.length() - 1 - s.toString().indexOf(".") > 2) {
					s = s.toString().subSequence(0,
							s.toString().indexOf(".") + 3);
					etChangePath.setText(s);
					etChangePath.setSelection(s.length());
				}
			}
			// 如果第一个是.则前面加上0
			if (s.toString().trim().substring(0).equals(".")) {
				// This only fires when the whole trimmed text is a single dot, so "." becomes "0."
				// with the cursor after the dot.
				s = "0" + s;
				etChangePath.setText(s);
				etChangePath.setSelection(2);
			}

			// A leading 0 not followed by a dot is cut back to "0", e.g. typing "05" leaves "0".
			if (s.toString().startsWith("0")
					&& s.toString().trim().length() > 1) {
				if (!s.toString().substring(1, 2).equals(".")) {
					etChangePath.setText(s.subSequence(0, 1));
					etChangePath.setSelection(1);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_modify);
		Intent intent = getIntent();
		if (intent != null) {
			myCar = (MyCar) intent.getSerializableExtra("myCar");
			pathStr = intent.getStringExtra("path");
			shelfStr = intent.getStringExtra("shelf");
			carlinceStr = intent.getStringExtra("carlince");
		}

		LinearLayout lyChangeCarlince = (LinearLayout) findViewById(R.id.ly_change_carlince);// 更改车牌
		RelativeLayout rlChangeShelf = (RelativeLayout) findViewById(R.id.rl_change_shelf);// 更改车架
		RelativeLayout rlChangePath = (RelativeLayout) findViewById(R.id.rl_change_path);// 更改里程
		etChangeShelf = (EditText) findViewById(R.id.et_change_shelf);
		etChangePath = (EditText) findViewById(R.id.et_change_path);
		etChangePath.addTextChangedListener(textWatcher2);// 里程输入框过滤
		etCarLince = (EditText) findViewById(R.id.et_car_lince);
		etCarLince.addTextChangedListener(textWatch);
		TextView tvSave = (TextView) findViewById(R.id.tv_save);//保存
		tvChePai = (TextView) findViewById(R.id.tv_chepai);//选择车牌
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);

		// 判断是那种修改----------------------------------------------begin
		if (!StringUtil.isEmpty(pathStr)) {
			tvTitle.setText("更改行驶里程");
			lyChangeCarlince.setVisibility(View.GONE);
			rlChangeShelf.setVisibility(View.GONE);
			rlChangePath.setVisibility(View.VISIBLE);
			if (myCar != null) {
				etChangePath.setText(myCar.mileage);
			}
		} else if (!StringUtil.isEmpty(shelfStr)) {
			tvTitle.setText("更改车架号");
			lyChangeCarlince.setVisibility(View.GONE);
			rlChangeShelf.setVisibility(View.VISIBLE);
			rlChangePath.setVisibility(View.GONE);
			if (myCar != null) {
				etChangeShelf.setText(myCar.carframe);
			}
		} else if (!StringUtil.isEmpty(carlinceStr)) {
			tvTitle.setText("更改车牌");
			lyChangeCarlince.setVisibility(View.VISIBLE);
			rlChangeShelf.setVisibility(View.GONE);
			rlChangePath.setVisibility(View.GONE);
			if (myCar != null && !StringUtil.isEmpty(myCar.carlicence)) {
				// The plate is one string: its first character is the region prefix shown in
				// tvChePai, and the rest goes into the edit box.
				tvChePai.setText(myCar.carlicence.subSequence(0, 1));
				etCarLince.setText(myCar.carlicence.substring(1));
			}
		}
		// ----------------------------------------------end

		rlSpinner.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		tvSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			AlterCarInfoActivity.this.finish();
			break;
		case R.id.tv_save:
			if (validateData()) {
				ApiCaller apiCaller = new ApiCaller(new EditUserCarHttpCallback(
						AlterCarInfoActivity.this));

				// Each request sends carLicence, carFrame and mileage; fields not being edited go
				// as empty strings or 0, and if more than one mode were set the later block's
				// values would win.
				Map<String, Object> textFields = new HashMap<String, Object>();
				User user = DataUtil.findCurrentUser(this);
				// With no stored user, nothing is sent and no message is shown.
				if (user != null) {
					textFields.put("userId", user.id);
					textFields.put("carid", myCar.id);
					textFields.put("modelId", 0);

					if (!StringUtil.isEmpty(carlinceStr)) {
						String carLinceStrChange = tvChePai.getText()
								.toString().trim()
								+ etCarLince.getText().toString();
						textFields.put("carLicence",carLinceStrChange );
						textFields.put("carFrame", "");
						textFields.put("mileage", 0);
						// myCar changes in memory before the request; it is saved to the database
						// only in onResponseSuccess, and the in-memory change remains if the
						// request fails.
						myCar.carlicence = carLinceStrChange;
					}

					if (!StringUtil.isEmpty(shelfStr)) {
						String carShelf = etChangeShelf.getText().toString();
						textFields.put("carFrame", carShelf);
						textFields.put("mileage", 0);
						textFields.put("carLicence", "");
						myCar.carframe = carShelf;
					}

					if (!StringUtil.isEmpty(pathStr)) {
						String carPath = etChangePath.getText().toString();
						textFields.put("mileage", carPath);
						textFields.put("carLicence", "");
						textFields.put("carFrame", "");
						// The local copy stores trimmed mileage while the request sends the text
						// as typed.
						myCar.mileage = carPath.trim();
					}

					textFields.put("modelName", "");
					textFields.put("aboardTime", "");
					textFields.put("engineNo", "");

					textFields.put("defaultimgurl", "");
					LogFactory.createLog().i(textFields);

					// ApiCaller runs the POST on an AsyncTask, so this returns at once and the
					// callback handles the dialog and result.
					RequestEntity entity = new RequestEntity(
							Constant.URL_STRING + "UpdateCarInfo",
							HttpMethod.POST, textFields);
					apiCaller.call(entity);
				}
			}

			break;
		case R.id.rl_spinner:
			showPlaceWindow(v);
			break;
		}
	}

	/**
	 * Checks only the active mode's field, in the order plate, mileage, frame; it shows a toast
	 * and returns false on the first problem, and returns true when no mode is set.
	 */
	private boolean validateData() {
		if(!StringUtil.isEmpty(carlinceStr)){
			String carLinceStr = etCarLince.getText().toString();
			if (StringUtil.isEmpty(carLinceStr)) {
				ToastUtil.showToast(getApplicationContext(), "车牌号不能为空");
				return false;
			}
			
			// The region prefix and typed text are joined the same way onClick builds the saved
			// plate before isCarlince checks them.
			if(!StringUtil.isCarlince(tvChePai.getText().toString().trim()+carLinceStr)){
				ToastUtil.showToast(getApplicationContext(), "请输入正确的车牌");
				return false;
			}
		}else if(!StringUtil.isEmpty(pathStr)){
			String carPath = etChangePath.getText().toString();
			if (StringUtil.isEmpty(carPath)) {
				ToastUtil.showToast(getApplicationContext(), "行驶里程不能为空");
				return false;
			}
		}else if(!StringUtil.isEmpty(shelfStr)){
			String carShelf = etChangeShelf.getText().toString();
			if (StringUtil.isEmpty(carShelf)) {
				ToastUtil.showToast(getApplicationContext(), "车架号不能为空");
				return false;
			}
		}
		
		return true;
	}

	// 选择车牌照
	private void showPlaceWindow(View v) {
		// A new popup is built on each tap, listing R.array.place; choosing an item sets the
		// region prefix and dismisses the popup.
		View view = LayoutInflater.from(this).inflate(
				R.layout.popuwindow_add_place, null);

		ListView lvList = (ListView) view.findViewById(R.id.lv_list);
		final String[] places = getResources().getStringArray(R.array.place);
		PlaceAdapt placeAdapt = new PlaceAdapt(this, places);
		lvList.setAdapter(placeAdapt);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tvChePai.setText(places[position]);
				mPw.dismiss();
			}
		});

		int height = CommonUtil.getScreenHeight(AlterCarInfoActivity.this);
		int width = CommonUtil.dip2px(this, 200);
		// The popup is 200dp wide and a third of the screen tall, e.g. 640px on a 1920px-tall
		// screen; it drops below the tapped view, shifted right by an eighth of the screen width.
		mPw = new PopupWindow(view, width, height / 3, true);
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);
		// A translucent black background behind the list.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		mPw.setBackgroundDrawable(dw);
		int screenWidth = CommonUtil.getScreenWidth(AlterCarInfoActivity.this);
		mPw.showAsDropDown(v, screenWidth / 8, 0);
	}

	/**
	 * Upper-cases the whole plate whenever its last character has a code from 97 to 127, which
	 * covers lowercase a to z, e.g. "ab1c" becomes "AB1C".
	 */
	TextWatcher textWatch = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			final String temp = editable.toString();
			try {
				// On an empty field this substring throws and the catch only prints the stack
				// trace, so clearing the box changes nothing.
				String tem = temp
						.substring(temp.length() - 1, temp.length());

				int mid = tem.toCharArray()[0];
				// 末尾输入小写字母时整体转为大写
				if (mid >= 97 && mid <= 127) {
					// The rewrite is posted 10 ms later instead of being done inside
					// afterTextChanged; when the last character is a letter, the watcher fired by
					// this setText sees an upper-case one and does nothing further.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							etCarLince.setText(temp.toUpperCase());
							etCarLince.setSelection(temp.length());
						}
					}, 10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows a loading dialog while the save runs; ApiCaller calls onRequestPrepared before either
	 * result callback, so the dialog is set before it is dismissed.
	 */
	class EditUserCarHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public EditUserCarHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(AlterCarInfoActivity.this,
					getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// Result holds the response's table value; the already-modified myCar is persisted and
			// the screen closed only after the server reports state 1.
			DataUtil.updateCar(getApplicationContext(), myCar);
			dialog.dismiss();
			finish();
			LogFactory.createLog().i(result);

		}

		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().e(result);
			dialog.dismiss();
			// The screen stays open on failure so the user can retry the save.
			ToastUtil.showToast(AlterCarInfoActivity.this, "保存失败");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name given here is matched by the onPageEnd call in onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}

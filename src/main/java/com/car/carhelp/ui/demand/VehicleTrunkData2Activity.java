/*
 * Shows the parameters of one vehicle template, lets the user pick one value for each, and submits
 * those picks together with the car details passed in the Intent. onCreate reads brand and chexi
 * from AppContext and the car fields from the Intent, then init binds the views and requests the
 * parameters for tempaleid. The success callback fills parametersList and sizes paramStrs to match
 * it. Each pick in the dialog writes one comma-joined entry into paramStrs at the row's position.
 * Tapping iv_ok folds paramStrs into four pipe-joined fields for the add request, and that
 * request's success handler stores the new car locally and leaves the screen.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.GetCarParameter;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.bean.ValueBean;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.MainActivity;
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
 * 全部的参数设置
 */
public class VehicleTrunkData2Activity extends Activity implements View.OnClickListener{

	/**
	 * Filled from Intent extras in onCreate; carinfoid and carLicense go into the add request,
	 * while carimgurl, mileage, time, engineNo and carShelf only go into the local MyCar record.
	 */
	String carinfoid,carLicense,carimgurl,mileage,time,engineNo,carShelf;//添加汽车的01第一步
	String brand,chexi;
	/**
	 * Plain concatenation with no separator, so brand "A" and chexi "B" give "AB", and a missing
	 * value becomes the text "null".
	 */
	String modelName;
	/**
	 * Defaults to -1 when the extra is absent, and that -1 is still sent to GetCarParameter.
	 */
	int tempaleid;//选择车型用到的属性
	ParametersAdapter parametersAdapter;//参数列表adapter
	ImageView iv_ok;
	ListView lv_carinfo;
	List<GetCarParameter> parametersList = new ArrayList<GetCarParameter>();//汽车参数列表
	String carimageurl;
	SharedPreferences sp;
	/**
	 * One slot per row of parametersList, null until a value is picked; each entry has the form
	 * "parameterId,parameterName,valueId,value".
	 */
	String[] paramStrs;//参数值数组

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_trunk_data2);
		AppContext appContext = (AppContext) getApplication();
		brand = (String) appContext.get("brand");
		chexi = (String) appContext.get("chexi");
		modelName = brand + chexi;


		Intent intent = getIntent();
		if (intent != null) {
			tempaleid = intent.getIntExtra("tempaleid", -1);
			carinfoid = intent.getStringExtra("carinfoid");
			carLicense = intent.getStringExtra("carLicense");
			carimgurl = intent.getStringExtra("carimgurl");
			mileage = intent.getStringExtra("mileage");
			time = intent.getStringExtra("time");
			engineNo= intent.getStringExtra("engineNo");
			carShelf = intent.getStringExtra("carShelf");
		}
		init();
	}
	
	private void init() {
		// Kept in a field because AddUserDetailCarInfoHttpcallback writes the returned car id into
		// it.
		sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);

		TextView tv_parent= (TextView) findViewById(R.id.tv_parent);
		TextView tv_child = (TextView) findViewById(R.id.tv_child);
		tv_parent.setText(brand);
		tv_child.setText(chexi);
		
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		iv_ok = (ImageView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);
		
		lv_carinfo = (ListView) findViewById(R.id.lv_carinfo);
		// The adapter reads parametersList and paramStrs directly, so one instance is enough and
		// notifyDataSetChanged shows whatever the callback loads later.
		if (parametersAdapter==null) {
			parametersAdapter = new ParametersAdapter();
			lv_carinfo.setAdapter(parametersAdapter);
		}
		//获取汽车参数
		getCarParameter();
		
	}
	
	/*
	 * 获取汽车参数
	 */
	private void getCarParameter() {
		// The call returns before any data arrives; CarParameterHttpcallback fills the list and
		// refreshes the adapter.
		ApiCaller apiCaller = new ApiCaller(new CarParameterHttpcallback(
				VehicleTrunkData2Activity.this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("tempaleid", tempaleid);
		RequestEntity entity = new RequestEntity("http://api.example:10000/entranceservice.asmx/GetCarParameter",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}
	
	/**
	 * 汽车参数列表
	 */
	private class ParametersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return parametersList.size();
		}

		@Override
		public Object getItem(int position) {
			return parametersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				view = LayoutInflater.from(VehicleTrunkData2Activity.this).inflate(
						R.layout.view_trunk_item, null);
				vh = new ViewHolder();
				vh.rlOption = (RelativeLayout) view.findViewById(R.id.rl_option);
				vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
				vh.tvValues = (TextView) view.findViewById(R.id.tv_values);
				vh.layoutLine = (LinearLayout) view.findViewById(R.id.layout_line);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			final GetCarParameter getCarParameter = parametersList.get(position);
			vh.tv_name.setText(getCarParameter.parametername);
			// Guards the case where paramStrs is still null before loading, or is the empty array
			// set after a failed load.
			String chosen = paramStrs != null && paramStrs.length > position ? paramStrs[position] : null;
			// The limit of 4 keeps any commas inside the value, so "3,Color,17,Red" shows "Red"
			// and "3,Size,9,1,5" shows "1,5".
			vh.tvValues.setText(chosen == null ? "" : chosen.split(",", 4)[3]);
			// The line view is visible only while the row has no choice; the dialog hides it again
			// when a value is picked.
			vh.layoutLine.setVisibility(chosen == null ? View.VISIBLE : View.GONE);
			// Rows are recycled, so the listener is set again on every bind and captures this
			// row's views and position.
			final TextView textView = vh.tvValues;
			final LinearLayout layoutLine = vh.layoutLine;
			vh.rlOption.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShowDialog(getCarParameter,textView,layoutLine,position);
				}
			});
			return view;
		}
		
		private class ViewHolder {
			RelativeLayout rlOption;
			TextView tv_name;
			TextView tvValues;
			LinearLayout layoutLine;
		}
	}
	
	
//获取汽车参数的httpcallback
	class CarParameterHttpcallback extends DefaultHttpCallback {

		public CarParameterHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetCarParameter> mList = JsonUtil.toObjectList(result,
					GetCarParameter.class);
			// A fresh array drops any earlier picks; an empty result leaves paramStrs unchanged
			// and only refreshes the list.
			if (mList.size()>0) {
				parametersList.addAll(mList);
				paramStrs = new String[mList.size()];
			}
			parametersAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onResponseFailed(String result) {
			super.onResponseFailed(result);
			// With an empty array, getView shows no chosen values and the submit loop sends all
			// four parameter fields as empty strings.
			paramStrs = new String[0];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;
		case R.id.iv_ok:
			addUserDetailCarInfo();
			break;
		default:
			break;
		}
	}
	
	private void addUserDetailCarInfo() {
		// Blocks repeat submits while the request runs; only onResponseFailed enables the button
		// again.
		iv_ok.setEnabled(false);
		User user = DataUtil.findCurrentUser(getApplicationContext());
		ApiCaller apiCaller = new ApiCaller(new AddUserDetailCarInfoHttpcallback(
				VehicleTrunkData2Activity.this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", user.token);
		textFields.put("userId", user.id);
		textFields.put("carinfoid", carinfoid);
		textFields.put("carLicence", carLicense);
		String parameterid="";
		String parameter="";
		String parametervalueid="";
		String parametervalue="";
		// 参数可能尚未加载
		for (int i = 0; paramStrs != null && i < paramStrs.length; i++) {
			if (!StringUtil.isEmpty(paramStrs[i])) {
				String[] params = paramStrs[i].split(",");
				if (params!=null) {
					// The first non-empty piece starts each string, and every later piece is
					// appended after a "|".
					if (StringUtil.isEmpty(parameterid)) {
						parameterid = params[0];
					}else {
						parameterid = parameterid+"|"+params[0];
					}
					if (StringUtil.isEmpty(parameter)) {
						parameter = params[1];
					}else {
						parameter = parameter+"|"+params[1];
					}
					if (StringUtil.isEmpty(parametervalueid)) {
						// split without a limit drops trailing empty parts, so an entry whose
						// value is empty splits into only three parts, hence these length checks.
						if (params.length>=3) {
							if (!StringUtil.isEmpty(params[2])) {
								parametervalueid = params[2];
							}
						}
					}else {
						if (params.length>=3) {
							parametervalueid = parametervalueid+"|"+params[2];
						}
					}
					if (StringUtil.isEmpty(parametervalue)) {
						if (params.length>=4) {
							parametervalue = params[3];
						}
					}else {
						if (params.length>=4) {
							parametervalue = parametervalue+"|"+params[3];
						}
					}
				}
			}
		}
		textFields.put("parameterid", parameterid);
		textFields.put("parameter", parameter);
		textFields.put("parametervalueid", parametervalueid);
		textFields.put("parametervalue", parametervalue);
		RequestEntity entity = new RequestEntity(
				"http://api.example:10000/entranceservice.asmx/AddUserDetailCarInfo",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}
	
	class AddUserDetailCarInfoHttpcallback extends DefaultHttpCallback {

		public AddUserDetailCarInfoHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			String id = JsonUtil.getJsonValueByKey(result, "id");
			// The id returned by the server is stored under "defalut" in the "defalutecarin"
			// preferences.
			sp.edit().putString("defalut", id).commit();
			//调取接口 添加完成
			MyCar mycar = new MyCar(id, modelName, carimgurl, mileage, time, carLicense, carShelf, engineNo);
			DataUtil.addCar(getApplicationContext(), mycar);
			
			// If both flags are empty, MainActivity is started. Otherwise the flags are reset to
			// "" after clearActivity runs and this screen finishes.
			String carList = (String) AppContext.getInstance().get("carlist");
			String addCar = (String) AppContext.getInstance().get("addCar");
			if (StringUtil.isEmpty(carList)&&StringUtil.isEmpty(addCar)) {
				Intent intent = new Intent(VehicleTrunkData2Activity.this,MainActivity.class);
				startActivity(intent);
			}else {
				AppContext.getInstance().clearActivity();
				finish();
				AppContext.getInstance().put("carlist", "");
				AppContext.getInstance().put("addCar", "");
			}
		}
		@Override
		public void onResponseFailed(String result) {
			super.onResponseFailed(result);
			// Re-enables submit so the user can retry, and shows the server's result text.
			iv_ok.setEnabled(true);
			ToastUtil.showmToast(getApplicationContext(), result, Toast.LENGTH_LONG);
		}
	}
	/**
	 * 各个参数选择器
	 * @param getCarParameter
	 */
	private void ShowDialog(final GetCarParameter getCarParameter,final TextView tView,final LinearLayout layout,final int positon) {
		
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_car_choose, null);
		final Dialog dialog = new Dialog(this,
				R.style.alertView);
		ListView lv_choice = (ListView) dialogView.findViewById(R.id.lv_choice);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle); // 添加动画
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		// The value choices are kept as a JSON string in children and are parsed again each time
		// the dialog opens.
		final List<ValueBean> list = JsonUtil.toObjectList(getCarParameter.children, ValueBean.class);
		ItemAdapter mAdapter = new ItemAdapter(list);
		lv_choice.setAdapter(mAdapter);
		lv_choice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				ValueBean valueBean = list.get(arg2);
				tView.setText(valueBean.parametervalue);
				// When paramStrs is shorter than the row index, the row text still changes but the
				// choice is not stored and is not submitted.
				if (paramStrs.length>positon) {
					// For example, parameter id 3 named "Color" with value id 17 "Red" is stored
					// as "3,Color,17,Red", the format getView and addUserDetailCarInfo split.
					paramStrs[positon] = getCarParameter.id+","+getCarParameter.parametername+","+valueBean.id+","+valueBean.parametervalue;
				}
				
				layout.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Lists the ValueBean choices of one parameter inside the selection dialog; each dialog gets
	 * its own instance built from its own parsed list.
	 */
	class ItemAdapter extends BaseAdapter {
		List<ValueBean> list;

		public ItemAdapter(List<ValueBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				view = LayoutInflater.from(VehicleTrunkData2Activity.this).inflate(
						R.layout.view_car_choice_item, null);
				vh = new ViewHolder();
				vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			ValueBean valueBean = list.get(position);
			// A null element is not given text, so its row keeps whatever text the recycled view
			// already had.
			if (valueBean != null) {
				vh.tv_name.setText(valueBean.getParametervalue());
			}
			return view;
		}

		private class ViewHolder {
			TextView tv_name;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics page "SplashScreen", which onPause closes with onPageEnd under the
		// same name.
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

/*
 * Collects a vehicle's details (plate prefix and number, mileage, frame number, first-road date
 * and photo) and submits them to the car-info service. The model name, model id, vehicle type and
 * image URL are read from the application-wide store in setData, before init wires up the views
 * that display them. Pressing the confirm button runs validate, which calls addUserBaseCarInfo
 * only when all required fields pass. The nested callback shows a loading dialog, then on success
 * saves the returned id as the default car, adds a local MyCar record and routes back to the
 * caller or to the main screen.
 */
package com.car.carhelp.ui.demand;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.adapt.PlaceAdapt;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.BaseActivity;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.ui.askanswer.PhotoPreviewActivity;
import com.car.carhelp.util.CommonUtil;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 车辆资料
 */
public class VehicleCarDataActivity extends BaseActivity implements View.OnClickListener{
	//日期id
	LinearLayout ll_setDate;
	//车品牌和车型号
	private String modelName;
	/**
	 * Sent as modelId; unboxed from the application store in setData.
	 */
	private int modelId;
    //车辆类型
	int carType;
	TextView tvChePai,tvDate;
	EditText etBrand;
	PopupWindow mPw;
	EditText et_path,et_shelf;
	TextView tv_parent;
	String time;
	SharedPreferences sp;
	private String carimageurl;
	RelativeLayout ll_setPhoto;
	String carLicense;
	String carMiles;
	String carShelf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vehicle_car_data);
		setData();
		init();
	}
	/**
	 * Any missing key or wrong type in the application store throws here (a null Integer fails on
	 * unboxing) and only shows a format-error toast, leaving later fields unset. A null brand,
	 * chexi or chexing string is concatenated as the text "null".
	 */
	private void setData() {
		AppContext app= (AppContext) getApplication();
		try {
			modelId = (Integer)app.get("modelId");
			carType = (Integer)app.get("rangType");
			String brand = (String) app.get("brand");
			String chexi = (String) app.get("chexi");
			String chexing = (String) app.get("chexing");
			modelName = brand+chexi+chexing;
			carimageurl = (String) app.get("carimagerl");
		} catch (Exception e) {
			ToastUtil.showmToast(getApplicationContext(), "格式有误", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Runs after setData so that tv_parent and the car photo can use modelName and carimageurl.
	 * uploadResult is a field initializer, so it already exists when it is passed to
	 * setUploadResult.
	 */
	private void init() {
		super.init(2);
		rpb=(RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		ll_setDate = (LinearLayout) findViewById(R.id.ll_setDate);
		RelativeLayout rl_image=(RelativeLayout) findViewById(R.id.rl_image);
		rl_image.setOnClickListener(this);
		RelativeLayout rl_back=(RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		
		sp=getSharedPreferences("defalutecarin", MODE_PRIVATE);
		tv_parent=(TextView) findViewById(R.id.tv_parent);
		tv_parent.setText(modelName);
		tvDate=(TextView) findViewById(R.id.tv_date);
		setUploadResult(uploadResult);
		
		RelativeLayout rl_spinner=(RelativeLayout) findViewById(R.id.rl_spinner);
		rl_spinner.setOnClickListener(this);
		tvChePai=(TextView) findViewById(R.id.tv_chepai);
		ll_setPhoto=(RelativeLayout) findViewById(R.id.ll_setPhoto);
		RelativeLayout rl_time=(RelativeLayout) findViewById(R.id.rl_time);
		rl_time.setOnClickListener(this);
		et_path=(EditText) findViewById(R.id.et_path);
		et_shelf=(EditText) findViewById(R.id.et_shelf);
		
		etBrand=(EditText) findViewById(R.id.et_car);
		ImageView iv_ok=(ImageView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);
		//车照片
		baseImageView=(ImageView) findViewById(R.id.iv_car);
		// The photo is loaded only when an image URL came from the application store.
		if(!StringUtil.isEmpty(carimageurl)){
			ImageLoader mImageLoader = new ImageLoader(getApplicationContext());
			mImageLoader.DisplayImage(carimageurl, baseImageView, false);
		}
		baseImageView.setOnClickListener(this);
		etBrand.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Upper-cases the plate text when its last character has a code from 97 to 127, which
			// covers lowercase ASCII letters. With empty text, substring(-1, 0) throws and the
			// catch ignores it, so clearing the field is harmless.
			@Override
			public void afterTextChanged(Editable editable) {
				try {
					final String temp = editable.toString();
					int intial = temp.length()-1;
					String tem = temp.substring(intial, temp.length());
					char[] mid = tem.toCharArray();
					int num = mid[0];
					if(num>96 && num<128){
						// The rewrite is posted 10 ms later rather than done inside the watcher.
						// setText fires this watcher again, but the new last character is
						// uppercase, so the loop stops after one pass.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								etBrand.setText(temp.toUpperCase());
								etBrand.setSelection(temp.length());
							}
						}, 10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			});
	}
	@Override
	public void onClick(View view) {
		// Dispatches each clickable view registered in init to its action.
		int vId=view.getId();
		switch (vId) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_spinner:
			showPlaceWindow(view);
			break;
		case R.id.iv_ok:
			validate();
			break;
		case R.id.iv_car:
			Intent intent=new Intent(VehicleCarDataActivity.this,PhotoPreviewActivity.class);
			intent.putExtra("url", carimageurl);
			startActivity(intent);
			break;
		case R.id.rl_time:
			showDateDialog();
			break;
		case R.id.rl_image:
			selectImage();
			break;
		}
	}
	
	/***
	 * 选择车牌前缀
	 * @param view
	 */
	private void showPlaceWindow(View view) {
		// Builds a drop-down list of plate prefixes from the place string array. Picking an item
		// writes that prefix into tvChePai, which validate later joins with the typed plate
		// number.
		View contentViem=LayoutInflater.from(this).inflate(R.layout.popuwindow_add_place, null);
		ListView lvList=(ListView) contentViem.findViewById(R.id.lv_list);
		final String[] places=getResources().getStringArray(R.array.place);
		PlaceAdapt placeAdapt=new PlaceAdapt(VehicleCarDataActivity.this, places);
		lvList.setAdapter(placeAdapt);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				tvChePai.setText(places[arg2]);
				// mPw is assigned below, before the window is shown, so it is set by the time an
				// item can be clicked.
				mPw.dismiss();
			}
		});
		int height=CommonUtil.getScreenHeight(this);
		int width=CommonUtil.dip2px(this, 200);
		// The window is 200 dp wide and one third of the screen tall. For example, a 1920 px tall
		// screen gives a 640 px high list.
		mPw=new PopupWindow(contentViem, width, height / 3, true);
		//手指触摸在popwindow窗口以外时，窗口消失
		mPw.setOutsideTouchable(true);
		//取得焦点
		mPw.setFocusable(true);
		// 半透明背景
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		mPw.setBackgroundDrawable(dw);
		
		int checkWidth=CommonUtil.getScreenWidth(this);
		// Shifts the list right by one eighth of the screen width, e.g. 135 px on a 1080 px wide
		// screen.
		mPw.showAsDropDown(view, checkWidth / 8, 0);
	}
	/**
	 * Checks fields in a fixed order: plate not empty, plate format, mileage, then date. The first
	 * failure shows its own toast and stops. The frame number is not checked and is sent as typed.
	 */
	private void validate(){
		//添加车牌	
		carLicense=tvChePai.getText().toString()+etBrand.getText().toString();
		//添加行驶里程
		carMiles=et_path.getText().toString();
		//车架号
		carShelf=et_shelf.getText().toString();
		//上路时间
		time=tvDate.getText().toString();
		if(!StringUtil.isEmpty(carLicense)){
			if(StringUtil.isCarlince(carLicense)){
				if(!StringUtil.isEmpty(carMiles)){
					if(!StringUtil.isEmpty(time)){
						addUserBaseCarInfo();
					}else{
						ToastUtil.showmToast(this, "请设置上路时间", 100);
					}
				}else{
					ToastUtil.showmToast(this, "请输入行驶里程", 100);
				}
			}else{
				ToastUtil.showmToast(this, "车牌号码不正确", 100);
			}
		}else{
			ToastUtil.showmToast(this, "请输入车牌号", 100);
		}
	}
	/**
	 * 添加用户基本信息及车辆信息
	 * POST方式
	 */
	public void addUserBaseCarInfo() {
		// Nothing is sent, and no message is shown, when no current user is stored.
		User currentUser = DataUtil.findCurrentUser(this);
		if(currentUser!=null)
		{
			ApiCaller apiCaller = new ApiCaller(new AddUserBaseCarInfoHttpCallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token", currentUser.token);
			textFields.put("userId", currentUser.id);
			textFields.put("carLicence",carLicense);
			textFields.put("modelId",modelId);
			textFields.put("modelName",modelName);
			textFields.put("imageUrl",carimageurl);
			textFields.put("mileage", carMiles);
			textFields.put("aboardTime",time);
			textFields.put("carFrame",carShelf);
			textFields.put("rangtype", carType);
			// The same image URL is sent under both imageUrl and carimgurl.
			textFields.put("carimgurl",carimageurl);
			//引擎号
			textFields.put("engineNo","");
			RequestEntity entity = new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/AddUserBaseCarInfo", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
	}
	/**
	 * 添加车
	 */
	class AddUserBaseCarInfoHttpCallback extends DefaultHttpCallback
	{
		/**
		 * Created in onRequestPrepared. Both response handlers dismiss it, so they depend on that
		 * method having run first.
		 */
		Dialog dialog=null;
		public AddUserBaseCarInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(
					VehicleCarDataActivity.this, getResources().getString(R.string.request_data));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			//获取id
			String id = JsonUtil.getJsonValueByKey(result, "id");
			sp.edit().putString("defalut", id).commit();
			MyCar mycar=new MyCar(id,modelName, carimageurl, et_path.getText().toString(), time, carLicense, carShelf, "");
			DataUtil.addCar(getApplicationContext(), mycar);
			// A non-empty "carlist" or "addCar" entry in the application store means the screen
			// was opened from a car list or add-car flow. In that case the activity stack is
			// cleared and both flags are reset to empty, so a later visit does not take this
			// branch by mistake.
			boolean isFrom3 = !StringUtil.isEmpty((String)AppContext.getInstance().get("carlist"));
			boolean isFrom4 = !StringUtil.isEmpty((String)AppContext.getInstance().get("addCar"));
			if(isFrom3||isFrom4){
				AppContext.getInstance().clearActivity();
				finish();
				AppContext.getInstance().put("carlist", "");
				AppContext.getInstance().put("addCar", "");
			}
				
			else{
				// Otherwise the main screen is started on top, without finishing this activity.
				Intent intent = new Intent(VehicleCarDataActivity.this,MainActivity.class);
				startActivity(intent);
			}
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// Shows the server's "table" message when the failure body has one, and a generic
			// submit-failed toast otherwise.
			String dataKeyStr = JsonUtil.getJsonValueByKey(result, "table");
			if(!StringUtil.isEmpty(dataKeyStr)){
				ToastUtil.showToast(getApplicationContext(), dataKeyStr);
			}else{
				ToastUtil.showmToast(VehicleCarDataActivity.this, "提交失败", 100);
			}
		}
	}
	//选择时间
	private void showDateDialog() {
		// Opens the picker on today's date. setMaxDate blocks future dates, so the first-road time
		// cannot be later than now.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog datePickerDialog=new DatePickerDialog(this, dateListener, calendar.get(calendar.YEAR), 
				calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH));
		DatePicker dp = datePickerDialog.getDatePicker();
		dp.setMaxDate(System.currentTimeMillis());
		datePickerDialog.show();
	}
	
	DatePickerDialog.OnDateSetListener dateListener = new  DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Months come zero-based from the picker and are shifted by one. Month and day are
			// padded to two digits, so monthOfYear 2 and dayOfMonth 5 give "-03-05" after the
			// year.
			String month="";
			String day="";
			if((monthOfYear+1)<10){
				month="0"+(monthOfYear+1);
			}else{
				month=(monthOfYear+1)+"";
			}
			if(dayOfMonth<10){
				day="0"+dayOfMonth;
			}else{
				day=dayOfMonth+"";
			}
			// Shows the date text and hides the placeholder layout, so tvDate is no longer empty
			// and validate can pass the date check.
			tvDate.setVisibility(View.VISIBLE);
			ll_setDate.setVisibility(View.GONE);
			tvDate.setText(year+"-"+month+"-"+day);
		}
	};
	//图片上传
	UploadResult uploadResult = new UploadResult() {
		@Override
		public void failur() {
			
		}
		@Override
		public void sucess() {
			showPhoto();
		}
	};
	/**
	 * Takes the uploaded image URL, which is then submitted in place of the one from the
	 * application store, and hides the photo prompt.
	 */
	private void showPhoto() {
		carimageurl=uploadImageurl;
		ll_setPhoto.setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The analytics page start here is paired with the page end in onPause under the same page
		// name.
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

/*
 * Shows and edits the current user's profile: onCreate reads the locally stored user, hides the
 * company-name row when the user type matches the app string, posts GetUserInfo, then wires the
 * views in init. MyInfoHttpCallback fills userDetail and the phone, nickname, company and face
 * image from the reply, and a save is only sent once userDetail is set. The views it writes are
 * assigned in init, so they must exist by the time the reply is delivered. Saving posts
 * UpdateUserInfo through AlterUserInfoHttpCallback, which writes the same values into the local
 * store and leaves through sendtoOther.
 */
package com.car.carhelp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.User;
import com.car.carhelp.bean.UserDetail;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyPhotoSetActivity extends BaseActivity  implements View.OnClickListener{

	TextView tvPhone;//电话号码
	EditText etName;//昵称
	EditText etcompanyname;//公司名字
	Button bnAlter;//修改信息；
	File file;
	AppContext appContext;
	/**
	 * Read from AppContext under "rangType" in init; not used elsewhere in this class.
	 */
	int carType;
	String imagePath;//图片路径
	static final int PICTEURE_REQUEST = 1;
	static final int TAKEPHOTO_REQUEST = 2;
	User user;
	UserDetail userDetail;//用户详情
	/**
	 * Intent extra telling where the screen was opened from; "1" sends the user on to
	 * CarBrandActivity after a successful save.
	 */
	String workorcar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_set);
		user = DataUtil.findCurrentUser(this);
		LinearLayout layout=(LinearLayout)findViewById(R.id.layout_companyname);
		// user is dereferenced here, so a null current user fails here, before getData's own null
		// check is reached.
		if(StringUtil.isSame(getString(R.string.app), user.type)){
			layout.setVisibility(View.GONE);
		}
		getData();//拿到用户详情
		init();
	}
	
	private void getData(){
		if(user!=null){
			Map<String, Object> params = new HashMap<>();
			ApiCaller apiCall = new ApiCaller(new MyInfoHttpCallback(getApplicationContext()));
			params.put("xpartsid", user.xpartsid);
			params.put("mobile", user.mobile);
			RequestEntity entity = new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/GetUserInfo", HttpMethod.POST, params);
			apiCall.call(entity);
		}
	}
	
	public void init(){
		// rpb, baseImageView, canSave, uploadImageurl and selectImage are not declared here, so
		// they come from BaseActivity.
		super.init(1);
		appContext = (AppContext) getApplication();
		Object obj = appContext.get("rangType");
		// The stored value must be an Integer; any other non-empty type would throw
		// ClassCastException on this cast.
		if(!StringUtil.isEmpty(obj)) carType = (Integer) appContext.get("rangType");
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		etName = (EditText) findViewById(R.id.et_name);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		baseImageView = (ImageView) findViewById(R.id.iv_photo);
		ImageView imageView=(ImageView)findViewById(R.id.iv_upload);//上传按钮
		bnAlter = (Button) findViewById(R.id.bn_alter);
		Button bnBack=(Button)findViewById(R.id.bn_back);
		etcompanyname = (EditText) findViewById(R.id.et_tempcompanyname);
		Intent intent=getIntent();
		if(intent!=null){//判断是从何而来的
			workorcar=intent.getStringExtra("workorcar");
		}
		
		rlBack.setOnClickListener(this);
		bnBack.setOnClickListener(this);
		imageView.setOnClickListener(this);
		bnAlter.setOnClickListener(this);
		// Hands the upload callbacks to BaseActivity; both callbacks are empty, so an upload
		// result changes nothing on this screen.
		setUploadResult(uploadResult);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
		case R.id.bn_back:
			exit();
			break;
		case R.id.iv_upload:
			selectImage();
			break;
		case R.id.bn_alter:
			// canSave is BaseActivity state; any value other than 1 keeps the button enabled and
			// only shows a wait toast, so a save cannot start mid-upload.
			if(canSave!=1){
				ToastUtil.showToast(getApplicationContext(), "正在保存图片，请稍后...");
				break;
			}
			// Disabled to block duplicate submits; every branch of alterUserInfo or its callbacks
			// enables it again.
			bnAlter.setEnabled(false);
			alterUserInfo();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	private  void exit(){
		// Checks the name in the stored user record, not the text field, so typing a nickname
		// without saving does not unlock back navigation; a null user may leave freely.
		if(user!=null&&StringUtil.isEmpty(user.name)) {
			ToastUtil.showmToast(getApplicationContext(), "请填写昵称", Toast.LENGTH_LONG);
			return;
		}
		
		finish();
	}
	
	private void showPhoto(){
	}
	
	@Override
	public void setUploadResult(BaseActivity.UploadResult uploadResult) {
		super.setUploadResult(uploadResult);
	}
	UploadResult uploadResult   =new UploadResult() {
		
		@Override
		public void sucess() {
		}
		
		@Override
		public void failur() {
			
		}
	};
	//修改用户信息
	private void alterUserInfo(){
		String stringName=etName.getText().toString();
		if(StringUtil.isEmpty(stringName)){
			ToastUtil.showmToast(getApplicationContext(), "昵称不能为空", Toast.LENGTH_LONG);
			bnAlter.setEnabled(true);
			return;
		}
		// Bounds 2 and 8 are applied by StringUtil.isLegnth; both rejections re-enable the button
		// before returning.
		if(!StringUtil.isLegnth(stringName, 2, 8))
		{
			bnAlter.setEnabled(true);
			ToastUtil.showmToast(getApplicationContext(), "昵称不能小于2位", Toast.LENGTH_LONG);
			return;
		}
		// Without userDetail (info request failed or still pending) nothing is sent and the button
		// is simply re-enabled.
		if(user!=null&&userDetail!=null) {
			Map<String, Object> params = new HashMap<>();
			ApiCaller apiCall = new ApiCaller(new AlterUserInfoHttpCallback(getApplicationContext()));
			// Empty defaultcarid and rangtype are sent as 0 rather than as empty strings.
			if(StringUtil.isEmpty(userDetail.defaultcarid)) params.put("defaultcarid", 0);
			else params.put("defaultcarid", userDetail.defaultcarid);
			params.put("email", userDetail.email);
			params.put("remark", userDetail.remark);
			params.put("address", userDetail.address);
			params.put("mobile",user.mobile);
			params.put("companyid", user.companyid);
			if(StringUtil.isEmpty(user.rangtype)) params.put("rangtype", 0);
			else params.put("rangtype", user.rangtype);
			params.put("userId",user.id);
			params.put("token", user.token);
			params.put("username", stringName);
			params.put("tempcompanyname", etcompanyname.getText().toString());
			// With no newly uploaded photo, the existing face URL is written back into
			// uploadImageurl, so the request and the local store at onResponseSuccess both keep
			// the current image.
			if(StringUtil.isEmpty(uploadImageurl))	uploadImageurl=user.faceimgurl;
			params.put("faceimgurl", uploadImageurl);
			RequestEntity entity = new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/UpdateUserInfo", HttpMethod.POST, params);
			apiCall.call(entity);
		}else
		{
			bnAlter.setEnabled(true);
		}
		
	}
	class AlterUserInfoHttpCallback extends DefaultHttpCallback{

		public AlterUserInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			bnAlter.setEnabled(true);
			
			ToastUtil.showmToast(getApplicationContext(), "修改用户信息成功", 500);
			
			// Stores the field contents as read now, when the reply arrives, not a copy taken when
			// the request was built.
			DataUtil.alterUserInfo(getApplicationContext(), user.id, etName.getText().toString(), uploadImageurl, etcompanyname.getText().toString());
			sendtoOther();
		}

		@Override
		public void onResponseFailed(String result) {
			super.onResponseFailed(result);
			bnAlter.setEnabled(true);
			ToastUtil.showToast(getApplicationContext(), "修改用户信息失败");
		}

	}
	/**
	 * Clears the app-wide activity list before optionally opening CarBrandActivity, then finishes;
	 * it bypasses exit, so the empty-name check does not apply here.
	 */
	public void sendtoOther(){
		AppContext.getInstance().clearActivity();
		//workorcar为1时进入选择车品牌页面
		if(StringUtil.isSame(workorcar, "1")){
			Intent intent=new Intent(this,CarBrandActivity.class);
			startActivity(intent);
		}
		finish();
	}
	private class MyInfoHttpCallback extends DefaultHttpCallback{
		/**
		 * Created in onRequestPrepared and dismissed on either outcome; the null checks cover a
		 * reply arriving without the prepare step.
		 */
		Dialog loadDialog=null;
		public MyInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			loadDialog=ToastUtil.createLoadingDialog(MyPhotoSetActivity.this,getString(R.string.wait));
			loadDialog.show();
		}
		
		@Override
		public void onResponseSuccess(String result) {

			userDetail=JsonUtil.toObject(result, UserDetail.class);
			if(userDetail!=null){
				tvPhone.setText(userDetail.mobile);
				etName.setText(userDetail.username);
				etcompanyname.setText(userDetail.tempcompanyname);
				if(!StringUtil.isEmpty(userDetail.faceimgurl))
				{
					ImageLoader imageLoader= RequestQueueSingleton.getInstance(getApplicationContext()).getImageLoader();
					// Loads the face image into baseImageView with the user drawable shown while
					// loading and on error, at a maximum of 120 by 80 pixels.
					imageLoader.get(userDetail.faceimgurl, ImageLoader.getImageListener(baseImageView, R.drawable.user, R.drawable.user),120,80);	
				}
			}
			if(loadDialog!=null) loadDialog.dismiss();
		}

		@Override
		public void onResponseFailed(String result) {
			super.onResponseFailed(result);
			LogFactory.createLog().i(result);
			if(loadDialog!=null) loadDialog.dismiss();
		}


	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Page start/end and resume/pause are paired with onPause so the analytics session stays
		// balanced.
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

/*
 * Shows one saved car, looked up by the "id" extra, and lets the user open the mileage editor or
 * delete the car on the server. onCreate wires the views and reads the stored default car id and
 * the current user, while onResume reloads the car from the local store each time so changes made
 * in the mileage screen show on return. Deleting runs through a confirm dialog, a POST request and
 * DeleteHttpCallback, which removes the local row, moves the default to another car if needed,
 * shows a spinner dialog and closes the screen after two seconds. The delete button is disabled
 * while this runs and is turned back on along each path that does not finish the screen.
 */
package com.car.carhelp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MyCarDetailActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Loaded in onResume, not onCreate; passed whole to the mileage screen, and its id is sent in
	 * the delete request.
	 */
	MyCar myCar;
	SharedPreferences sp;
	/**
	 * Default car id as read once in onCreate, or an empty string if none is stored; compared with
	 * myCar.id after a successful delete.
	 */
	String defaultCar;
	Button bnDelete;
	User user;
	Dialog deleteSucessDialog;
	/**
	 * Car id from the launching intent; stays null when there is no intent.
	 */
	String idString;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.fragment_my_car_detail);
		sp = getSharedPreferences("defalutecarin",Activity.MODE_PRIVATE);
		defaultCar = sp.getString("defalut", "");
		RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		Intent intent =getIntent();
		if(intent !=null){
			idString = intent.getStringExtra("id");
		}
		LinearLayout lyChangePath = (LinearLayout)findViewById(R.id.change_path);
		bnDelete = (Button)findViewById(R.id.bn_delete);
		lyChangePath.setOnClickListener(this);
		bnDelete.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		user = DataUtil.findCurrentUser(this);
	}
	/**
	 * Mileage gets a kilometre suffix, so 12000 shows as "12000公里". With an image URL, Volley
	 * loads it at up to 90x60 with the car drawable as placeholder and error image; otherwise that
	 * drawable is shown directly.
	 */
	private void initData(){
		TextView tvKind =(TextView)findViewById(R.id.tv_car_kind);
		TextView tvStartTime = (TextView)findViewById(R.id.tv_start_time);
		TextView tvPath = (TextView)findViewById(R.id.tv_path);
		ImageView ivMyCar = (ImageView)findViewById(R.id.iv_my_car);
		if(myCar!=null){
			tvKind.setText(myCar.modelname);
			// aboardtime is parsed as a date-time, then reformatted as a date only.
			tvStartTime.setText(StringUtil.formatDate(StringUtil.parseDateTime(myCar.aboardtime)));
			tvPath.setText(myCar.mileage+"公里");
			if(!StringUtil.isEmpty(myCar.defaultimgurl)){
				ImageLoader loader = RequestQueueSingleton.getInstance(this).getImageLoader();
				loader.get(myCar.defaultimgurl, ImageLoader.getImageListener(
						ivMyCar, R.drawable.car, R.drawable.car),90,60);
			}else {
				Bitmap bm=BitmapFactory.decodeResource(getResources(),R.drawable.car);
				ivMyCar.setImageBitmap(bm);
			}
		}
		
		
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.change_path:
			Intent intent = new Intent(this,AlterCarPathActivity.class);
			intent.putExtra("myCar",myCar);
			startActivity(intent);
			break;
		case R.id.bn_delete:
			// Keeps a second tap from opening another dialog or sending a duplicate request until
			// this one is resolved.
			bnDelete.setClickable(false);  
			LayoutInflater inflater  = getLayoutInflater();
			View view = inflater.inflate(R.layout.delete_dialog, null);
			final Dialog dialog = new Dialog(this,R.style.Dialog);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			ImageView dialogDelete = (ImageView)view.findViewById(R.id.iv_delete);
			ImageView ivCancle = (ImageView)view.findViewById(R.id.iv_cancle);
			dialogDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
							// The offline check runs after the dialog is dismissed, so the toast
							// shows over the details screen and the button is re-enabled for
							// another try.
							if(!ConnectivityUtil.isOnline(getApplicationContext())){
							ToastUtil.showToast(MyCarDetailActivity.this,
							getResources().getString(R.string.connect));
							bnDelete.setClickable(true);
							return;
						}
					// Sends token, userId and carId as POST fields; with no current user nothing
					// is sent and the button is simply re-enabled.
					if(user != null ){
						ApiCaller apiCaller = new ApiCaller(new DeleteHttpCallback(MyCarDetailActivity.this));
						Map<String,Object> textFields = new HashMap<String, Object>();
						textFields.put("token", user.token);
						textFields.put("userId", user.id);
						textFields.put("carId", myCar.id);
						RequestEntity entity = new RequestEntity(
								"http://www.service.example:10000/entranceservice.asmx/DeleteUserCar",
								HttpMethod.POST, textFields);
						apiCaller.call(entity);
					} else {
						bnDelete.setClickable(true);
					}
					
					
				}
			});
			ivCancle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bnDelete.setClickable(true);  
					dialog.dismiss();
					
				}
			});
			break;
		default:
			break;
		}
		
	}
	/**
	 * The dialog is kept in a field so the delayed task in DeleteHttpCallback can dismiss it
	 * before finishing the activity.
	 */
	public void deleteSucess(){
		LayoutInflater inflaters  = getLayoutInflater();
		View view = inflaters.inflate(R.layout.delete_my_car_sucess_dialog, null);
		ImageView ivRefresh = (ImageView)view.findViewById(R.id.iv_refresh);
		Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		ivRefresh.setAnimation(rotateAnim);
		deleteSucessDialog = new Dialog(this,R.style.Dialog);
		deleteSucessDialog.setContentView(view);
		deleteSucessDialog.setCanceledOnTouchOutside(false);
		deleteSucessDialog.show();
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Reloaded on each resume; if the lookup gives null, initData is skipped and the views
		// keep what they showed before.
		myCar = DataUtil.findCarByCarId(getApplicationContext(), idString);
		if(myCar != null)
		initData();
		// Paired with the onPause call for session analytics.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	class DeleteHttpCallback extends DefaultHttpCallback{
		public DeleteHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			DataUtil.deleteCar(getApplicationContext(),myCar.id);
			// Only when the deleted car was the default is the stored default replaced, using
			// lastCarId queried after the local delete.
			if (StringUtil.isSame(myCar.id, defaultCar)) {
					String lastCarId = DataUtil
							.lastCarId(getApplicationContext());
					sp.edit().putString("defalut", lastCarId).commit();
			}
			deleteSucess();
			// The Handler posts to the thread this callback runs on; after 2000 ms the success
			// dialog closes and the activity finishes.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					deleteSucessDialog.dismiss();
					finish();
				}
				
			}, 2000);
			  
		}
		

		@Override
		public void onResponseFailed(String result) {
			// Shows the failure text for 500 ms and re-enables delete so the user can retry.
			ToastUtil.showmToast(getApplicationContext(),
					getResources().getString(R.string.failue),500);
			bnDelete.setClickable(true);  
		}
		
	}
	
}

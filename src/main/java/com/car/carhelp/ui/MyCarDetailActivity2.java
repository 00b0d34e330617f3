/*
 * Shows and edits one locally stored car, picked by the "id" intent extra, and keeps the server in
 * step with it. onResume reloads the car from the local database and refills the views, so edits
 * made in the screens opened from here show up on return. The start date, model name and photo all
 * end in saveChanGe, whose success callback then writes the car to the local database. A photo
 * goes from the camera or gallery through ClipPictureActivity (request 7) to a multipart upload,
 * and the returned url is saved as the car's image. Deletion calls the server, removes the car
 * locally, moves the default car if needed, then closes after a short success dialog.
 */
package com.car.carhelp.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyCarDetailActivity2 extends FragmentActivity implements
		View.OnClickListener {

	TextView tvCarModelName;
	ImageView ivdeleteCarImageView, ivCar;
	MyCar myCar;
	SharedPreferences sp;
	/**
	 * Id of the default car, read once in onCreate; DeleteHttpCallback compares the deleted car
	 * against it.
	 */
	String defaultCar;
	Dialog deleteSucessDialog;
	TextView tvStartTime;
	/**
	 * Model id sent by saveChanGe; stays 0 unless onResume finds a "modelId" in AppContext after a
	 * model pick.
	 */
	int moderId = 0;
	/**
	 * Camera output path; also copied into AppContext so onActivityResult can fall back to that
	 * copy when this field is empty.
	 */
	String takePhotoPathStr = null;
	AppContext appContext;
	TextView tvPath;
	TextView tvCarLince;
	TextView tvShelf;
	User user;
	/**
	 * Url returned by the last successful upload in this instance; every saveChanGe sends it as
	 * defaultimgurl, so it is empty until an upload succeeds.
	 */
	String imageUrl = "";
	/**
	 * Round upload progress indicator, driven by handler and hidden by the upload callback.
	 */
	RoundProgressBar rpb;
	/**
	 * Path of the clipped image returned by ClipPictureActivity; addUpload reads it.
	 */
	String path = "";
	String idString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		setContentView(R.layout.activity_my_car_detail);
		// This preferences file keeps the default car id under "defalut"; DeleteHttpCallback
		// rewrites it when that car is deleted.
		sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);
		defaultCar = sp.getString("defalut", "");
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		tvPath = (TextView) findViewById(R.id.tv_path);
		tvShelf = (TextView) findViewById(R.id.tv_shelf);
		Intent intent = getIntent();
		if (intent != null) {
			idString = intent.getStringExtra("id");
		}
		
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		
		ivCar = (ImageView) findViewById(R.id.iv_car);
		ivCar.setOnClickListener(this);

		// The car image is fetched through the shared Volley ImageLoader, scaled to at most 90 by
		// 60, with the car drawable as both placeholder and error image; with no url the drawable
		// is shown directly.
		myCar = DataUtil.findCarByCarId(getApplicationContext(), idString);
		if (!StringUtil.isEmpty(myCar.defaultimgurl)) {
			ImageLoader imageLoader = RequestQueueSingleton
					.getInstance(MyCarDetailActivity2.this).getImageLoader();
			imageLoader.get(myCar.defaultimgurl, ImageLoader.getImageListener(
					ivCar, R.drawable.car, R.drawable.car), 90, 60);
		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.car);
			ivCar.setImageBitmap(bm);
		}

		RelativeLayout rlModelName = (RelativeLayout) findViewById(R.id.rl_model_name);
		rlModelName.setOnClickListener(this);
		tvCarModelName = (TextView) findViewById(R.id.tv_car_modelname);
		RelativeLayout rlStartTime = (RelativeLayout) findViewById(R.id.rl_start_time);
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		rlStartTime.setOnClickListener(this);
		RelativeLayout rlChangeShelf = (RelativeLayout) findViewById(R.id.rl_change_shelf);
		rlChangeShelf.setOnClickListener(this);
		RelativeLayout rlChangePath = (RelativeLayout) findViewById(R.id.rl_change_path);//行驶历程
		rlChangePath.setOnClickListener(this);
		tvCarLince = (TextView) findViewById(R.id.tv_car_lince);
		tvCarLince.setOnClickListener(this);
		ivdeleteCarImageView = (ImageView) findViewById(R.id.iv_delete_car);
		ivdeleteCarImageView.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		// Cached user for the delete and upload requests; saveChanGe looks the user up again
		// itself.
		user = DataUtil.findCurrentUser(MyCarDetailActivity2.this);
	}

	/**
	 * Fills the text views from myCar; run from onResume after the reload. Mileage 1200, for
	 * example, shows as "1200KM", and an empty frame number or start time shows a placeholder
	 * text.
	 */
	private void initData() {
		if (myCar != null) {
			tvCarModelName.setText(myCar.modelname);
			tvStartTime.setText(StringUtil.isEmpty(myCar.aboardtime) ? "未设置上路时间" : myCar.aboardtime);
			tvPath.setText(new StringBuilder(String.valueOf(myCar.mileage))
					.append("KM").toString());
			tvCarLince.setText(myCar.carlicence);
			if (StringUtil.isEmpty(myCar.carframe)) {
				tvShelf.setText("未设置车架号");
			} else {
				tvShelf.setText(myCar.carframe);
			}

		}

	}

	/**
	 * Dispatches taps by view id; the three AlterCarInfoActivity branches differ only in which
	 * extra ("shelf", "path" or "carlince") is set to "1".
	 */
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_change_shelf:
			Intent intent2 = new Intent(MyCarDetailActivity2.this,
					AlterCarInfoActivity.class);
			intent2.putExtra("myCar", myCar);
			intent2.putExtra("shelf", "1");
			startActivity(intent2);
			break;
		case R.id.rl_change_path:
			Intent intent1 = new Intent(MyCarDetailActivity2.this,
					AlterCarInfoActivity.class);
			intent1.putExtra("myCar", myCar);
			intent1.putExtra("path", "1");
			startActivity(intent1);
			break;
		case R.id.iv_car:
			MyDialog.ShowDialog(this, "请选择",
					new String[] { "拍照", "相册" }, new MyDialog.DialogItemClickListener() {

						@Override
						public void confirm(String result) {
							if (result == "拍照") {
								String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								// The photo path is kept in the field and in AppContext, so the
								// camera result can still find the file if the field is empty when
								// it returns.
								takePhotoPathStr = ImageUtil.takePhoto(
										MyCarDetailActivity2.this, fileName);
								AppContext.getInstance().put("takePhotoPathStr",
										takePhotoPathStr);
							} else if (result == "相册") {
								ImageUtil.choosePhoto(MyCarDetailActivity2.this);
							}
						}
					});
			break;
		case R.id.tv_car_lince:
			Intent intent3 = new Intent(MyCarDetailActivity2.this,
					AlterCarInfoActivity.class);
			intent3.putExtra("myCar", myCar);
			intent3.putExtra("carlince", "1");
			startActivity(intent3);
			break;
		case R.id.rl_model_name:
			Intent intentModelName = new Intent(MyCarDetailActivity2.this,
					MyCarAdd.class);
			// This flag makes onResume read the brand, series and model chosen in MyCarAdd once
			// this screen comes back.
			AppContext.getInstance().put("MycardetailAdd", "mycarDetailAdd");
			startActivity(intentModelName);
			break;
		case R.id.rl_start_time:
			// 点击的时候才显示对话框
			showDateDialog();
			break;
		case R.id.iv_delete_car:
			// Disabled so only one delete dialog can be open; it is enabled again on cancel, when
			// offline, or when the server call fails.
			ivdeleteCarImageView.setEnabled(false);
			View view = getLayoutInflater().inflate(R.layout.delete_dialog,
					null);
			final Dialog d = new Dialog(MyCarDetailActivity2.this, R.style.Dialog);
			d.setContentView(view);
			d.setCanceledOnTouchOutside(false);
			d.show();
			RelativeLayout ivDeleteImageView = (RelativeLayout) view
					.findViewById(R.id.iv_delete);
			RelativeLayout ivCancle = (RelativeLayout) view
					.findViewById(R.id.iv_cancle);
			ivDeleteImageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					d.dismiss();
					// With no network no request is made; a toast is shown and the delete button
					// is enabled again.
					if (!ConnectivityUtil
							.isOnline(getApplicationContext())) {
						ToastUtil
								.showToast(
										MyCarDetailActivity2.this,
										getResources().getString(
												R.string.connect));
						ivdeleteCarImageView.setEnabled(true);
					} else {
						if (user != null) {
							ApiCaller apiCaller = new ApiCaller(
									new DeleteHttpCallback(
											MyCarDetailActivity2.this));
							Map<String, Object> textFields = new HashMap<String, Object>();
							textFields.put("token", user.token);
							textFields.put("userId", user.id);
							textFields.put("carId", myCar.id);
							RequestEntity entity = new RequestEntity(
									"http://www.carservice.example:10000/entranceservice.asmx/DeleteUserCar",
									HttpMethod.POST, textFields);
							apiCaller.call(entity);
						}
					}
				}
			});
			ivCancle.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ivdeleteCarImageView.setEnabled(true);
					d.dismiss();
				}
			});
			break;
		case R.id.change_path:
			Intent intent = new Intent(this, AlterCarPathActivity.class);
			intent.putExtra("myCar", myCar);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a dialog with a rotating icon that cannot be closed by tapping outside; it is kept in
	 * a field so the delayed task in DeleteHttpCallback can dismiss it.
	 */
	public void deleteSucess() {
		View view = getLayoutInflater().inflate(
				R.layout.delete_my_car_sucess_dialog, null);
		ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
		Animation rotateAnim = AnimationUtils.loadAnimation(
				MyCarDetailActivity2.this, R.anim.anim_rotate);
		ivRefresh.setAnimation(rotateAnim);
		deleteSucessDialog = new Dialog(MyCarDetailActivity2.this, R.style.Dialog);
		deleteSucessDialog.setContentView(view);
		deleteSucessDialog.setCanceledOnTouchOutside(false);
		deleteSucessDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {

			// Reloaded on every resume so changes stored by AlterCarInfoActivity or by an edit
			// callback are shown.
			myCar = DataUtil.findCarByCarId(getApplicationContext(), idString);
			if (myCar != null) {
				initData();
			}
			
			// A non-empty flag means the user came back from MyCarAdd. The name joins brand,
			// series and model, with an empty or "null" model dropped; "A", "B" and "null" give
			// "AB".
			String text = (String) AppContext.getInstance().get(
					"MycardetailAdd");
			if (!StringUtil.isEmpty(text)) {
				String brandStr = (String) appContext.get("brand");
				String chexiStr = (String) appContext.get("chexi");
				String cheXingStr = (String) appContext.get("chexing");
				Object modelId = appContext.get("modelId");
				if (!StringUtil.isEmpty(modelId)) {
					moderId = StringUtil.parseInt(appContext.get("modelId")
							.toString().trim(), 0);
				}
				if (StringUtil.isEmpty(cheXingStr)
						|| (StringUtil.isSame(cheXingStr, "null"))) {
					cheXingStr = "";
				}

				String carName = (new StringBuilder(String.valueOf(brandStr)))
						.append(chexiStr).append(cheXingStr).toString();
				tvCarModelName.setText(carName);
				// The flag is cleared before saving, so a later resume does not send the same
				// change again.
				AppContext.getInstance().put("MycardetailAdd", "");
				saveChanGe();
				myCar.modelname = carName;
			}

		} catch (Exception ex) {
			LogFactory.createLog().i(ex);
		}
		MobclickAgent.onResume(this);

	}

	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * The picker starts on today, and its max date of now means no future date can be chosen.
	 */
	@SuppressLint("NewApi")
	private void showDateDialog() {
		// 生成一个日历实例
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog d = new DatePickerDialog(this, dateListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = d.getDatePicker();
		dp.setMaxDate(System.currentTimeMillis());
		d.show();

	}

	/**
	 * Formats the picked date as year-MM-dd; month comes 0-based, so month 2 and day 5 become "03"
	 * and "05". The text is stored as the car's start time and sent at once.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
			String monthStr = "";
			if (month + 1 < 10) {
				monthStr = "0" + (month + 1);
			} else {
				monthStr = "" + (month + 1);
			}
			String dayStr = "";
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			} else {
				dayStr = "" + dayOfMonth;
			}

			tvStartTime.setText(new StringBuilder().append(year).append("-").append(monthStr).append("-").append(dayStr).toString());
			myCar.aboardtime = tvStartTime.getText().toString().trim();
			saveChanGe();
		}
	};

	/**
	 * Receives upload progress as msg.what from the upload entity given this handler in addUpload,
	 * and puts it on the progress indicator.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			LogFactory.createLog().i(msg.what);
			if (rpb != null) {
				rpb.setProgress(msg.what);
			}
		}
	};

	/**
	 * Handles the image upload reply: reads "url" from the JSON result, stores it in imageUrl and
	 * on the car, sends it with saveChanGe, and hides the progress indicator.
	 */
	class DoUploadImageHttpCallback extends DefaultHttpCallback {

		public DoUploadImageHttpCallback(Context context) {
			super(context);
		}

		public void onRequestPrepared() {
		}

		public void onResponseSuccess(String result) {
			imageUrl = JsonUtil.getJsonValueByKey(result, "url");
			myCar.defaultimgurl = imageUrl;
			saveChanGe();
			if(rpb!=null){
				rpb.setVisibility(View.GONE);
			}
		}

		/**
		 * On failure the progress indicator is hidden and a retry message shown; imageUrl and the
		 * car keep their previous image url.
		 */
		public void onResponseFailed(String result) {

			if(rpb!=null){
				rpb.setVisibility(View.GONE);
			}
			ToastUtil.showToast(getApplicationContext(), "上传失败,请重试");

		}

	}

	/**
	 * Handles the delete reply from the server. Local data changes only after the server reports
	 * success.
	 */
	class DeleteHttpCallback extends DefaultHttpCallback {

		public DeleteHttpCallback(Context context) {
			super(context);
		}

		public void onResponseSuccess(String result) {

			DataUtil.deleteCar(getApplicationContext(), myCar.id);
			// If the deleted car was the default, the default moves to the id DataUtil.lastCarId
			// returns.
			if (StringUtil.isSame(myCar.id, defaultCar)) {
				String id = DataUtil.lastCarId(getApplicationContext());
				sp.edit().putString("defalut", id).commit();
			}
			deleteSucess();
			// The success dialog stays up for 2000 ms before it is dismissed and the activity
			// finishes.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					deleteSucessDialog.dismiss();

					MyCarDetailActivity2.this.finish();
				}
			}, 2000);
		}

		public void onResponseFailed(String result) {
			ToastUtil.showmToast(getApplicationContext(),
					getResources().getString(R.string.failue), 500);
			ivdeleteCarImageView.setEnabled(true);
		}

	}

	/**
	 * Handles the car update reply: the local database is written only after the server accepts
	 * the change, and on failure the local record is left as it was and the error is logged.
	 */
	class EditUserCarHttpCallback extends DefaultHttpCallback {

		public EditUserCarHttpCallback(Context context) {
			super(context);
		}

		public void onRequestPrepared() {
		}

		public void onResponseSuccess(String result) {

			DataUtil.updateCar(getApplicationContext(), myCar);
			LogFactory.createLog().i(result);

		}

		public void onResponseFailed(String result) {
			LogFactory.createLog().e(result);
		}

	}

	/**
	 * 保存设置
	 */
	protected void saveChanGe() {
		// Sends the car edit to UpdateCarInfo: model id, the model name as shown in
		// tvCarModelName, start time and imageUrl, with licence, frame and engine number empty and
		// mileage 0. No request is made when there is no current user.
		ApiCaller apiCaller = new ApiCaller(new EditUserCarHttpCallback(
				MyCarDetailActivity2.this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		User user = DataUtil.findCurrentUser(MyCarDetailActivity2.this);
		if (user != null) {
			textFields.put("userId", user.id);
			textFields.put("carid", myCar.id);
			textFields.put("modelId", moderId);
			textFields.put("carLicence", "");
			textFields.put("carFrame", "");
			textFields.put("mileage", 0);
			textFields.put("modelName", tvCarModelName.getText().toString());
			textFields.put("aboardTime", myCar.aboardtime);
			textFields.put("engineNo", "");
			textFields.put("defaultimgurl", imageUrl);

			LogFactory.createLog().i(textFields);
			RequestEntity entity = new RequestEntity(
					"http://www.carservice.example:10000/entranceservice.asmx/UpdateCarInfo", HttpMethod.POST, textFields);
			apiCaller.call(entity);

		}

	}

	/**
	 * Handles three request codes: camera and gallery results both lead to ClipPictureActivity as
	 * request 7 with clip ratio 1, and the clipped result starts the upload.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == Constant.REQUEST_CODE_CAMERA) {// 拍照
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(MyCarDetailActivity2.this,
							ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					intent.putExtra("clipRatio", 1d);
					startActivityForResult(intent, 7);
				} else {
					// With the field empty, the AppContext copy is used and then cleared, so an
					// old path is not reused for a later photo.
					takePhotoPathStr = (String) AppContext.getInstance().get(
							"takePhotoPathStr");
					AppContext.getInstance().put("takePhotoPathStr", "");
					if (!StringUtil.isEmpty(takePhotoPathStr)) {
						Intent intent = new Intent(MyCarDetailActivity2.this,
								ClipPictureActivity.class);
						intent.putExtra("path", takePhotoPathStr);
						intent.putExtra("clipRatio", 1d);
						startActivityForResult(intent, 7);
					}
				}
			} else if (requestCode == Constant.REQUEST_CODE_LOCAL) {// 相册
				if (data != null) {
					Uri selectedImage = data.getData();
					if (!StringUtil.isEmpty(selectedImage)) {
						// The gallery Uri is turned into a file path; no clip screen opens if that
						// path is empty.
						String localPath = ImageUtil.uriConverToPath(
								getApplicationContext(), selectedImage);
						if (!StringUtil.isEmpty(localPath)) {
							Intent intent = new Intent(MyCarDetailActivity2.this,
									ClipPictureActivity.class);
							intent.putExtra("path", localPath);
							intent.putExtra("clipRatio", 1d);
							startActivityForResult(intent, 7);
						}
					}
				}
			} else if (requestCode == 7) {
				if (resultCode == RESULT_OK) {

					if (data != null) {
						path = data.getStringExtra("path");
						if (!StringUtil.isEmpty(path)) {
							// Once a clipped file exists, the original camera file is deleted; for
							// a gallery pick takePhotoPathStr is usually empty, so nothing is
							// removed.
							if (!StringUtil.isEmpty(takePhotoPathStr)) {
								FileUtils.deleteFile2(takePhotoPathStr);
							}
							addUpload();
						}
					}
				}
			}
		}

	}

	/**
	 * Shows the clipped image at once as a local preview, then uploads it as multipart form data
	 * with userId, token and the file name. Progress reaches the handler, and the indicator stays
	 * visible until the upload callback hides it.
	 */
	private void addUpload() {
		if (user != null) {
			File file = new File(path);
			if (file != null) {

				ivCar.setImageBitmap(BitmapFactory.decodeFile(path));
				ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(
						getApplicationContext()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("userId", user.id);
				textFields.put("token", user.token);
				textFields.put("fileName", file.getName());
				MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
						"http://www.carservice.example:10000/UploadUserImage.ashx");
				multipartFormEntity.setTextFields(textFields);
				multipartFormEntity.setFileField(file);
				multipartFormEntity.setFileFieldName(file.getName());
				multipartFormEntity.setHandler(handler);
				rpb.setVisibility(View.VISIBLE);
				apiCaller.call(multipartFormEntity);
			}
		}
	}
}

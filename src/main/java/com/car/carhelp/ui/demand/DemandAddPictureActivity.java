/*
 * Lets the user attach up to three pictures, each taken with the camera or picked from the
 * gallery, cropped, and then uploaded with its progress shown in one of three slots. Two lists
 * carry the state: localPathUrlsList holds what each slot displays, and urls holds the addresses
 * the server returns. Both are read from AppContext in init and written back in exit, so they
 * survive between openings of the screen. addUpload appends the cropped file, picks a slot from
 * the new list size and gives the upload that slot's progress handler. The upload callback then
 * uses bar progress and the upload flags to find which slot finished or failed.
 */
package com.car.carhelp.ui.demand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class DemandAddPictureActivity extends Activity implements
		View.OnClickListener {

	ImageLoader mImageLoader;
	ImageView iv_addpic;
	/**
	 * Request code for gallery results; camera results arrive under Constant.REQUEST_CODE_CAMERA
	 * and crop results under 7.
	 */
	static final int PICTEURE_REQUEST = 1;
	static final int TAKEPHOTO_REQUEST = 2;
	/**
	 * Server addresses, appended as uploads succeed, so this list can be shorter than
	 * localPathUrlsList while an upload is running.
	 */
	List<String> urls = new ArrayList<String>();
	List<String> localPathUrlsList = new ArrayList<String>();
	User user;
	RelativeLayout rl1, rl2, rl3;
	RoundProgressBar roundProgressBar1, roundProgressBar2, roundProgressBar3;
	ImageView iv_bottom_view1, iv_bottom_view2, iv_bottom_view3;
	String url;
	ImageView img_del1, img_del2, img_del3;
	/**
	 * Per-slot upload flags: 0 while that slot's upload is running, 1 otherwise.
	 */
	int upload1 = 1, upload2 = 1, upload3 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_add_picture);
		init();
	}

	private void init() {
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		mImageLoader = new ImageLoader(getApplicationContext());
		iv_addpic = (ImageView) findViewById(R.id.iv_addpic);
		ImageView iv_ok = (ImageView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);
		iv_addpic.setOnClickListener(this);
		user = DataUtil.findCurrentUser(getApplicationContext());
		rl1 = (RelativeLayout) findViewById(R.id.rl_1);
		rl2 = (RelativeLayout) findViewById(R.id.rl_2);
		rl3 = (RelativeLayout) findViewById(R.id.rl_3);
		roundProgressBar1 = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
		roundProgressBar2 = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		roundProgressBar3 = (RoundProgressBar) findViewById(R.id.roundProgressBar3);
		iv_bottom_view1 = (ImageView) findViewById(R.id.iv_bottom_view1);
		iv_bottom_view2 = (ImageView) findViewById(R.id.iv_bottom_view2);
		iv_bottom_view3 = (ImageView) findViewById(R.id.iv_bottom_view3);
		img_del1 = (ImageView) findViewById(R.id.img_del1);
		img_del2 = (ImageView) findViewById(R.id.img_del2);
		img_del3 = (ImageView) findViewById(R.id.img_del3);
		img_del1.setOnClickListener(this);
		img_del2.setOnClickListener(this);
		img_del3.setOnClickListener(this);
		
		// The lists come from AppContext with unchecked casts; any exception here resets both to
		// empty lists.
		try {
			localPathUrlsList = (ArrayList<String>) AppContext.getInstance()
					.get("localPathUrlsList");
			urls = (ArrayList<String>) AppContext.getInstance().get("urls");
			if (urls == null)
				urls = new ArrayList<String>();
			if (localPathUrlsList == null)
				localPathUrlsList = new ArrayList<String>();
			else if (localPathUrlsList.size() > 0) {
				dynamicShow();
			}
		} catch (Exception e) {
			urls = new ArrayList<String>();
			localPathUrlsList = new ArrayList<String>();
		}

	}

	/**
	 * Fills one slot for each of the first three entries: entries containing "http" load through
	 * ImageLoader, others are decoded at reduced size by PictureUtil. Slots are only shown here,
	 * never hidden, so callers that shrink the list go through redraw.
	 */
	private void dynamicShow() {

		if (localPathUrlsList.size() > 0) {
			rl1.setVisibility(View.VISIBLE);
			String urlStr = localPathUrlsList.get(0);
			if (StringUtil.isContain(urlStr, "http")) {
				mImageLoader.DisplayImage(urlStr, iv_bottom_view1, false);
			} else {
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(0), 100);
				iv_bottom_view1.setImageBitmap(bm);
			}
		}
		if (localPathUrlsList.size() > 1) {
			rl2.setVisibility(View.VISIBLE);
			String urlStr = localPathUrlsList.get(1);
			if (StringUtil.isContain(urlStr, "http")) {
				mImageLoader.DisplayImage(urlStr, iv_bottom_view2, false);
			} else {
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(1), 100);
				iv_bottom_view2.setImageBitmap(bm);
			}
		}
		if (localPathUrlsList.size() > 2) {
			rl3.setVisibility(View.VISIBLE);
			String urlStr = localPathUrlsList.get(2);
			if (StringUtil.isContain(urlStr, "http")) {
				mImageLoader.DisplayImage(urlStr, iv_bottom_view3, false);
			} else {
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(2), 100);
				iv_bottom_view3.setImageBitmap(bm);
			}
		}
		setWeight();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
		case R.id.iv_ok:
			exit();
			break;
		// The change button opens the same camera-or-gallery choice as the add button.
		case R.id.iv_bottom_change:
		case R.id.iv_addpic:
			MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" },
					new MyDialog.DialogItemClickListener() {

						@Override
						public void confirm(String result) {
							if (result == "拍照") {
								String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								// Remembers the camera output path so onActivityResult can crop it
								// and delete it afterwards.
								takePhotoPathStr = ImageUtil.takePhoto(DemandAddPictureActivity.this,fileName);
							} else if (result == "相册") {
								ImageUtil.choosePhoto(DemandAddPictureActivity.this);
							}
						}
					});
			break;
		case R.id.img_del1:
			deletePicture(0);
			break;
		case R.id.img_del2:
			deletePicture(1);
			break;
		case R.id.img_del3:
			deletePicture(2);
			break;
		}
	}

	/**
	 * 删除第index张图片：本地路径和已上传的地址删除同一项，再按列表重新显示
	 */
	private void deletePicture(int index) {
		// An index past the end is clamped to the last entry; for example, with two pictures a tap
		// on the third delete button removes index 1.
		if (index >= localPathUrlsList.size()) {
			index = localPathUrlsList.size() - 1;
		}
		localPathUrlsList.remove(index);
		// urls is only trimmed when it reaches this index, since an unfinished upload has no
		// server address yet.
		if (urls.size() > index) {
			urls.remove(index);
		}
		redraw();
	}

	/**
	 * Hides all three slots first so that a slot beyond the new list size stays hidden once
	 * dynamicShow repaints the rest.
	 */
	private void redraw() {
		rl1.setVisibility(View.GONE);
		rl2.setVisibility(View.GONE);
		rl3.setVisibility(View.GONE);
		dynamicShow();
		setWeight();
	}

	// 裁剪后返回的图片路径
	String cariodPath = null;
	// 拍照临时文件路径
	String takePhotoPathStr = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; camera and gallery results both go to ClipPictureActivity
		// under request code 7, and its "path" result starts the upload.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			if (requestCode == Constant.REQUEST_CODE_CAMERA) {
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(DemandAddPictureActivity.this,
							ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					startActivityForResult(intent, 7);
				}
			} else if (requestCode == PICTEURE_REQUEST) {
				if (data == null) {
					return;
				}
				Uri selectedImage = data.getData();
				if (!StringUtil.isEmpty(selectedImage)) {
					String localPath = ImageUtil.uriConverToPath(
							getApplicationContext(), selectedImage);
					if (!StringUtil.isEmpty(localPath)) {
						Intent intent = new Intent(
								DemandAddPictureActivity.this,
								ClipPictureActivity.class);
						intent.putExtra("path", localPath);
						startActivityForResult(intent, 7);
					}
				}
			} else if (requestCode == 7 && resultCode == RESULT_OK) {
				if (data != null) {
					cariodPath = data.getStringExtra("path");
					if (!StringUtil.isEmpty(cariodPath)) {
						// Once the crop exists, the raw camera file is deleted.
						if (!StringUtil.isEmpty(takePhotoPathStr))
							FileUtils.deleteFile2(takePhotoPathStr);
						addUpload();
					}
				}
			}
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}

	/**
	 * Each handler writes msg.what as its slot's progress; addUpload gives the upload entity one
	 * of the three through setHandler.
	 */
	Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {

			if (roundProgressBar1 != null) {
				roundProgressBar1.setProgress(msg.what);
			}
		}
	};

	Handler handler2 = new Handler() {

		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			if (roundProgressBar2 != null) {
				roundProgressBar2.setProgress(msg.what);
			}
		}
	};

	Handler handler3 = new Handler() {

		public void handleMessage(Message msg) {

			if (roundProgressBar3 != null) {

				roundProgressBar3.setProgress(msg.what);
			}
		}
	};

	/**
	 * With no current user nothing happens; otherwise it sends a multipart form with the user id,
	 * token, company id and file name along with the cropped file.
	 */
	private void addUpload() {
		if (user != null) {
			File file = new File(cariodPath);
			if (file == null) {
				return;
			}
			ApiCaller apiCaller = new ApiCaller(
					new DoUploadImageHttpCallback(getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("companyid", user.companyid);
			textFields.put("fileName", file.getName());

			MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
					"http://api.example:10000/UploadUserImage.ashx");
			multipartFormEntity.setTextFields(textFields);
			multipartFormEntity.setFileField(file);
			multipartFormEntity.setFileFieldName(file.getName());
			// The entry is appended before the slot is chosen, so the new size selects it: size 1
			// uses slot 1, size 2 slot 2, size 3 slot 3. The chosen slot's delete button is
			// hidden, its bar reset and shown, and its flag set to 0.
			localPathUrlsList.add(file.getPath());
			dynamicShow();
			if (localPathUrlsList.size() <= 1) {
				multipartFormEntity.setHandler(handler1);
				roundProgressBar1.setProgress(0);
				img_del1.setVisibility(View.GONE);
				roundProgressBar1.setVisibility(View.VISIBLE);
				upload1 = 0;
			} else if (localPathUrlsList.size() == 2) {
				img_del2.setVisibility(View.GONE);
				roundProgressBar2.setVisibility(View.VISIBLE);
				multipartFormEntity.setHandler(handler2);
				roundProgressBar2.setProgress(0);
				upload2 = 0;
			} else if (localPathUrlsList.size() == 3) {
				img_del3.setVisibility(View.GONE);
				roundProgressBar3.setVisibility(View.VISIBLE);
				multipartFormEntity.setHandler(handler3);
				roundProgressBar3.setProgress(0);
				upload3 = 0;
			}
			apiCaller.call(multipartFormEntity);
		}
	}

	class DoUploadImageHttpCallback extends DefaultHttpCallback {

		public DoUploadImageHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {

		}

		/**
		 * The finished slot is recognised by its bar reading at least 100. The returned "url"
		 * value is appended to urls, and the bar is reset to 0 so a later success does not match
		 * it again.
		 */
		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(getApplicationContext(), "上传成功", Toast.LENGTH_LONG);
			String imgurl = JsonUtil.getJsonValueByKey(result, "url");
			if (roundProgressBar1.getProgress() >= 100) {
				upload1 = 1;
				img_del1.setVisibility(View.VISIBLE);
				urls.add(imgurl);
				roundProgressBar1.setVisibility(View.GONE);
				roundProgressBar1.setProgress(0);
			}
			if (roundProgressBar2.getProgress() >= 100) {
				upload2 = 1;
				urls.add(imgurl);
				img_del2.setVisibility(View.VISIBLE);
				roundProgressBar2.setProgress(0);
				roundProgressBar2.setVisibility(View.GONE);
			}
			if (roundProgressBar3.getProgress() >= 100) {
				upload3 = 1;
				img_del3.setVisibility(View.VISIBLE);
				urls.add(imgurl);
				roundProgressBar3.setProgress(0);
				roundProgressBar3.setVisibility(View.GONE);
			}

		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", Toast.LENGTH_LONG);
			// Only the picture still uploading failed; finished ones keep their entries.
			if (upload1 == 0) {
				upload1 = 1;
				roundProgressBar1.setVisibility(View.GONE);
				if (localPathUrlsList.size() > 0) {
					localPathUrlsList.remove(0);
				}
			}
			if (upload2 == 0) {
				upload2 = 1;
				roundProgressBar2.setVisibility(View.GONE);
				if (localPathUrlsList.size() > 1) {
					localPathUrlsList.remove(1);
				}
			}
			if (upload3 == 0) {
				upload3 = 1;
				if (localPathUrlsList.size() > 2) {
					localPathUrlsList.remove(2);
				}
				roundProgressBar3.setVisibility(View.GONE);
			}
			redraw();

		}
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * For each slot still uploading, one entry is dropped from the end, checking slot 3 first. For
	 * example, with three pictures and only slot 3 uploading, the list drops to two before both
	 * lists are stored in AppContext.
	 */
	private void exit() {
		if (upload3 == 0) {
			if (localPathUrlsList.size() > 0) {
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}
		if (upload2 == 0) {
			if (localPathUrlsList.size() > 0) {
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}
		if (upload1 == 0) {
			if (localPathUrlsList.size() > 0) {
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}
		AppContext.getInstance().put("urls", urls);
		AppContext.getInstance().put("localPathUrlsList", localPathUrlsList);
		finish();
	}

	/**
	 * The add button is hidden when three pictures are listed and shown when fewer are.
	 */
	public void setWeight() {
		if (localPathUrlsList.size() == 3) {
			iv_addpic.setVisibility(View.GONE);
		}
		if (localPathUrlsList.size() < 3)
			iv_addpic.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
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

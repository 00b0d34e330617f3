/*
 * Settings screen that shows the app version and the size of local storage, and routes taps to an
 * update check, cache clearing, info pages, password change, dialing the hotline and logging out.
 * onCreate binds every clickable view to this activity's onClick and computes the cache label.
 * Logout goes through exit, which shows a confirmation dialog. jishi then starts a one-second
 * timer whose ticks reach the handler on the main thread. The handler counts the dialog's number
 * down to zero before clearing the session and opening the login screen.
 */
package com.car.carhelp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.MethodsCompat;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MoreActivity extends Activity implements View.OnClickListener {
	ImageView ivVersion;
	TextView tvPhone, cache;
	Dialog phoneCancle;
	String updateurl;
	MainActivity mActivity;
	SharedPreferences sp;
	TextView tvHotTel;
	/**
	 * Static so that clearAppCache, a static method, can reach it; it is set in onCreate, so
	 * clearAppCache relies on onCreate having run first.
	 */
	static AppContext appContext;
	RelativeLayout versionRefsh;
	/**
	 * Message codes the worker thread in clearAppCache sends back to report how clearing went.
	 */
	final static int CLEAR_SUCESS = 2;
	final static int CLEAR_ERROR = -1;
	double serverVersion;
	double currentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_more);
		appContext = (AppContext) getApplication();
		String version = appContext.getVersionName();
		sp = getSharedPreferences("defalutecarin", Context.MODE_PRIVATE);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_back);
		rl.setOnClickListener(this);

		ivVersion = (ImageView) findViewById(R.id.iv_version);

		TextView tvUserView = (TextView) findViewById(R.id.tv_user_view);
		TextView tvAboutUs = (TextView) findViewById(R.id.tv_about_us);
		TextView tvUserAgreeMent = (TextView) findViewById(R.id.tv_user_agreement);
		TextView tvUserAlterPass = (TextView) findViewById(R.id.tv_user_alterpass);
		tvHotTel = (TextView) findViewById(R.id.tv_telphone);
		LinearLayout layoutHotDialog = (LinearLayout) findViewById(R.id.layout_hot_dialog);
		layoutHotDialog.setOnClickListener(this);
		versionRefsh = (RelativeLayout) findViewById(R.id.layout_version_refresh);
		TextView tvPhoneCancle = (TextView) findViewById(R.id.tv_phone_cancle);
		TextView currentVersion = (TextView) findViewById(R.id.currentVersion);
		currentVersion.setText("当前版本" + version);
		tvAboutUs.setOnClickListener(this);
		tvUserView.setOnClickListener(this);
		tvUserAgreeMent.setOnClickListener(this);
		tvUserAlterPass.setOnClickListener(this);
		tvPhoneCancle.setOnClickListener(this);
		// 设置缓存
		long size = 0;
		String cacheSize = "0KB";
		File filesDir = getFilesDir();
		File cacheDir = getCacheDir();
		File file = new File(Environment.getExternalStorageDirectory(),
				"demo2");
		size += FileUtils.getDirSize(filesDir);
		size += FileUtils.getDirSize(cacheDir);
		size += FileUtils.getDirSize(file);
		if (AppContext.isMethodsCompat(android.os.Build.VERSION_CODES.FROYO)) {
			File externalCacheDir = MethodsCompat.getExternalCacheDir(this);
			size += FileUtils.getDirSize(externalCacheDir);
		}
		if (size > 0)
			cacheSize = FileUtils.formatFileSize(size);
		cache = (TextView) findViewById(R.id.tv_clear_cache);

		cache.setText(getResources().getString(R.string.qingchuhuancun) + "("
				+ cacheSize + ")");
		cache.setOnClickListener(this);
		versionRefsh.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;
		case R.id.layout_version_refresh:
			final Dialog dialog = ToastUtil.createLoadingDialog(this,
					"请稍后....");
			dialog.show();
			// Turns off the wifi-only restriction and the automatic popup so the listener below
			// decides what to show, and forces the check to run.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.forceUpdate(this);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// The loading dialog is dismissed first for every status; status 0 shows the
					// library's update dialog, 1 and 3 show toasts, and 2 shows nothing.
					dialog.dismiss();
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(MoreActivity.this,
								updateInfo);
						break;
					case 1: // has no update
						ToastUtil.showToast(MoreActivity.this, "当前已是最新版");
						break;
					case 2: // none wifi
						break;
					case 3: // time out
						ToastUtil.showToast(MoreActivity.this, "超时");
						break;
					}
				}
			});
			break;
		case R.id.tv_about_us:
			Intent aboutUsIntent = new Intent(this, AboutUsActivity.class);
			startActivity(aboutUsIntent);
			break;
		case R.id.tv_user_agreement:

			Intent agreementIntent = new Intent(this, UserAgreeMentActivity.class);
			startActivity(agreementIntent);
			break;
		case R.id.tv_user_view:

			Intent intent = new Intent(this, UserViewActivity.class);
			startActivity(intent);
			break;

		case R.id.tv_clear_cache:
			// The label is reset to zero right away, while the deletion itself runs on a
			// background thread and reports success or failure later by toast.
			clearAppCache(this);
			cache.setText(getResources().getString(R.string.qingchuhuancun)
					+ "(0kb)");

			break;

		case R.id.tv_user_alterpass:
			if (this != null) {
				// Without a logged-in user the tap leads to the login screen; otherwise the user
				// object goes to the password screen as the user extra.
				User user = DataUtil.findCurrentUser(this);
				if (user == null) {
					ToastUtil.showmToast(this,
							getResources().getString(R.string.hasNologin), 500);
					Intent intent1 = new Intent(this, LoginActivity.class);
					startActivity(intent1);
				} else {
					Intent alterPassIntent = new Intent(this,
							UserAlterPassActivity.class);
					alterPassIntent.putExtra("user", user);
					startActivity(alterPassIntent);
				}
			}
			break;
		case R.id.tv_phone_cancle:
			exit();
			break;
		case R.id.layout_hot_dialog:

			// ACTION_DIAL opens the dialer with the number taken from the hotline TextView's
			// current text, without placing the call.
			Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ tvHotTel.getText().toString()));
			phone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phone);
			break;
		}
	}

	/**
	 * Shows a confirmation dialog built from exit_dialog, and cancel only dismisses it. Confirming
	 * with no stored user just shows a toast. Otherwise the sucess preference is blanked, the
	 * stored user and car are cleared, and a non-cancelable dialog with a rotating icon appears
	 * while jishi counts down its tv_time text.
	 */
	private void exit() {
		View deleteDailog = this.getLayoutInflater().inflate(R.layout.exit_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);

		Button bnCancle = (Button) deleteDailog.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) deleteDailog.findViewById(R.id.bn_ok);
		// The dialog is shown before its content is set, and touching outside it dismisses it.
		dialog.show();
		dialog.setContentView(deleteDailog);
		dialog.setCanceledOnTouchOutside(true);

		bn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = DataUtil.findCurrentUser(MoreActivity.this);
				if (user == null) {
					ToastUtil.showmToast(MoreActivity.this,
							getResources().getString(R.string.noLogin2), 500);
				} else {
					sp.edit().putString("sucess", "").commit();
					DataUtil.clearCurrentUser(MoreActivity.this);
					DataUtil.clearCar(MoreActivity.this);
					View v1 = LayoutInflater
							.from(MoreActivity.this)
							.inflate(R.layout.user_cancle_dialog, null);
					ImageView iv = (ImageView) v1.findViewById(R.id.iv_refresh);
					Animation rotateAnim = AnimationUtils.loadAnimation(
							MoreActivity.this, R.anim.anim_rotate);
					iv.startAnimation(rotateAnim);
					tvTime = (TextView) v1.findViewById(R.id.tv_time);
					// phoneCancle and tvTime are fields because the handler later reads the
					// countdown text and dismisses this dialog when the count reaches zero.
					phoneCancle = new Dialog(MoreActivity.this, R.style.Dialog);

					phoneCancle.setContentView(v1);
					phoneCancle.setCanceledOnTouchOutside(false);
					phoneCancle.setCancelable(false);
					phoneCancle.show();
					jishi();

				}

			}
		});
		bnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Each call creates a new daemon Timer and first cancels any earlier task held in mTimerTask;
	 * the new task fires after 1000 ms and then every 1000 ms.
	 */
	public void jishi() {
		Timer timer = new Timer(true);
		if (timer != null) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			mTimerTask = new MyTimerTask();
			timer.schedule(mTimerTask, 1000, 1000);
		}
	}

	final static int CALUTE_TIME = 3;
	MyTimerTask mTimerTask;
	TextView tvTime;

	/**
	 * Runs on the timer's thread, so it only posts CALUTE_TIME to handler instead of touching
	 * views.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = CALUTE_TIME;
			handler.sendMessage(message);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CALUTE_TIME:
				// Each tick parses the number shown in tvTime and writes it back one lower; if it
				// reads 3, the first, second and third ticks show 2, 1 and 0, and the third tick
				// ends the countdown.
				int time = Integer.parseInt(tvTime.getText().toString());
				time--;
				tvTime.setText(time + "");
				if (time == 0) {
					// At zero the task stops and the dialog closes. The stored user and the sucess
					// preference are cleared again and the chat session logs out. The activity
					// then finishes before the login screen starts.
					mTimerTask.cancel();
					phoneCancle.dismiss();
					DataUtil.clearCurrentUser(MoreActivity.this);
					sp.edit().putString("sucess", "").commit();
					EMChatManager.getInstance().logout();
					MoreActivity.this.finish();
					Intent intent = new Intent(MoreActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				break;
			}
		}
	};

	/**
	 * 清除app缓存
	 * 
	 * @param context
	 */
	public static void clearAppCache(final Context context) {
		// The handler is created on the calling thread, which needs a Looper, so the toast shows
		// there once the worker posts its result; any exception from clearing yields CLEAR_ERROR.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CLEAR_SUCESS:
					ToastUtil.showmToast(context, "缓存清除成功", 500);
					break;
				case CLEAR_ERROR:
					ToastUtil.showmToast(context, "缓存清除失败", 500);
					break;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					appContext.clearAppCache();
					msg.what = CLEAR_SUCESS;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = CLEAR_ERROR;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause under the same name.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}

/*
 * Application subclass kept as a static singleton set in onCreate, where the chat SDK is also
 * initialized. It holds a string-keyed map for passing objects between screens and a list of
 * activities that clearActivity finishes together. Its location client callback writes results
 * into the same map. It also reads the version name and empties cache directories recursively.
 */
package com.car.help;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.easemob.chat.EMChat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用全局：各界面之间传递的数据、需要一起关闭的界面、定位结果
 */
public class AppContext extends Application {
	private static AppContext instance;

	private Map<String, Object> data = new HashMap<String, Object>();
	private List<Activity> activityList = new ArrayList<Activity>();
	private LocationClient mLocationClient;

	/**
	 * Null until onCreate runs.
	 */
	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		EMChat.getInstance().init(this);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public void put(String key, Object value) {
		data.put(key, value);
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭登记过的界面
	 */
	public void clearActivity() {
		// Activities are finished in registration order, then the list is cleared so none stays
		// referenced.
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	/**
	 * 开始定位，结果写入"address"、"latitude"、"lontitude"、"city"
	 */
	public void initLocationClient() {
		// The client and its listener are created once; later calls only start the client again.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new BDLocationListener() {
				public void onReceiveLocation(BDLocation location) {
					if (location == null) {
						return;
					}
					put("address", location.getAddrStr());
					// Latitude and longitude are stored as boxed doubles under the keys "latitude"
					// and "lontitude", and readers must use those exact keys.
					put("latitude", location.getLatitude());
					put("lontitude", location.getLongitude());
					put("city", location.getCity());
				}
			});
		}
		mLocationClient.start();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// An empty string is returned when package info isn't found.
			return "";
		}
	}

	public static boolean isMethodsCompat(int VersionCode) {
		return Build.VERSION.SDK_INT >= VersionCode;
	}

	/**
	 * 清除应用缓存：文件目录、缓存目录、外部的demo2目录和外部缓存目录
	 */
	public void clearAppCache() {
		clearDir(getFilesDir());
		clearDir(getCacheDir());
		clearDir(new File(Environment.getExternalStorageDirectory(), "demo2"));
		// getExternalCacheDir exists from API level 8 (FROYO), hence the version check.
		if (isMethodsCompat(Build.VERSION_CODES.FROYO)) {
			clearDir(getExternalCacheDir());
		}
	}

	private void clearDir(File dir) {
		// A null or unreadable dir stops here. Child directories are emptied before delete because
		// delete fails on non-empty directories, and the dir passed in is kept.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				clearDir(file);
			}
			file.delete();
		}
	}
}

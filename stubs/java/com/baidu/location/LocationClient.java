package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (a device service that no registry serves).
 * There is no GPS here: start() reports, asynchronously on the main thread, the position set by
 * the system properties location.latitude, location.longitude, location.address and
 * location.city, by default a place in Xiamen.
 */
public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		final BDLocation location = new BDLocation(
				Double.parseDouble(System.getProperty("location.latitude", "24.4798")),
				Double.parseDouble(System.getProperty("location.longitude", "118.0894")),
				System.getProperty("location.address", "福建省厦门市思明区湖滨南路"),
				System.getProperty("location.city", "厦门市"));
		handler.post(new Runnable() {
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}

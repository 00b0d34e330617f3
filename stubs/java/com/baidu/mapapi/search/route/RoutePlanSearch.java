package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): a driving search answers, later on the main thread, one route from the start node
 * straight to the end node.
 */
public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(final DrivingRoutePlanOption option) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					DrivingRouteResult result = new DrivingRouteResult();
					result.getRouteLines().add(new DrivingRouteLine(option.from.location, option.to.location));
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}

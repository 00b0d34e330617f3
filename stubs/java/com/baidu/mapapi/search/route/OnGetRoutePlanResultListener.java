package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): receives route search results.
 */
public interface OnGetRoutePlanResultListener {
	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}

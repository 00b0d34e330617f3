package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's route overlay (shipped as demo source beside the SDK): puts
 * markers at a driving route's start and end on the map and takes them off again.
 */
public class DrivingRouteOverlay {
	private final BaiduMap baiduMap;
	private final List<Marker> markers = new ArrayList<Marker>();
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(DrivingRouteLine routeLine) {
		this.routeLine = routeLine;
	}

	/** The start icon; null means the default one. */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	/** The end icon; null means the default one. */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	public void addToMap() {
		removeFromMap();
		if (routeLine == null) {
			return;
		}
		markers.add(baiduMap.addOverlay(new MarkerOptions().position(routeLine.getStarting())));
		markers.add(baiduMap.addOverlay(new MarkerOptions().position(routeLine.getTerminal())));
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}
}

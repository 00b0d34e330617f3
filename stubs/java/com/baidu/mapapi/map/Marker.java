package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): a marker on the map.
 */
public class Marker {
	private final BaiduMap map;
	private final LatLng position;
	private final Bundle extraInfo;

	Marker(BaiduMap map, LatLng position, Bundle extraInfo) {
		this.map = map;
		this.position = position;
		this.extraInfo = extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void remove() {
		map.overlays.remove(this);
	}
}

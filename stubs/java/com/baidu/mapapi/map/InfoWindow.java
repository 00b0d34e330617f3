package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): a view shown above a point of the map.
 */
public class InfoWindow {
	final View view;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
	}
}

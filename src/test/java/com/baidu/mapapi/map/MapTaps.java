package com.baidu.mapapi.map;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: what the map stand-in shows (its markers and info window) and a user's tap on a
 * marker or on the map.
 */
public final class MapTaps {

	public static List<Marker> markers(MapView mapView) {
		return new ArrayList<Marker>(mapView.getMap().overlays);
	}

	public static void tap(MapView mapView, Marker marker) {
		mapView.getMap().markerClickListener.onMarkerClick(marker);
	}

	public static View infoWindow(MapView mapView) {
		InfoWindow window = mapView.getMap().infoWindow;
		return window == null ? null : window.view;
	}
}

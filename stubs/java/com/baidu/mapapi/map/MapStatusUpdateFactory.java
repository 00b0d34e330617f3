package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): makes map status changes.
 */
public class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}
}

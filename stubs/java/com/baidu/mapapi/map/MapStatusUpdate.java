package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): a change of the map's status.
 */
public class MapStatusUpdate {
	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}

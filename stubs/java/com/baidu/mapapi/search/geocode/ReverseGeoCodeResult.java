package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): the address of a point (never requested by the app).
 */
public class ReverseGeoCodeResult extends SearchResult {

	public String getAddress() {
		return null;
	}
}

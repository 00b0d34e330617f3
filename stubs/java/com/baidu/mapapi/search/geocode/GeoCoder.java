package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): looks the city and address up in the small place table PLACES (Xiamen) and answers,
 * later on the main thread, the first place of that city whose name the address contains, or
 * RESULT_NOT_FOUND.
 */
public class GeoCoder {
	/** city, place name, latitude, longitude */
	private static final String[][] PLACES = {
			{ "厦门", "思明区", "24.4798", "118.0894" },
			{ "厦门", "湖里区", "24.5127", "118.1466" },
			{ "厦门", "集美区", "24.5759", "118.0972" },
			{ "厦门", "海沧区", "24.4846", "118.0327" },
			{ "厦门", "同安区", "24.7230", "118.1521" },
			{ "厦门", "翔安区", "24.6185", "118.2479" },
			{ "厦门", "软件园", "24.4903", "118.1836" },
			{ "厦门", "火车站", "24.4694", "118.1162" },
			{ "厦门", "机场", "24.5440", "118.1277" },
			{ "厦门", "中山路", "24.4556", "118.0786" } };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		String city = option.city == null ? "" : option.city;
		String address = option.address == null ? "" : option.address;
		GeoCodeResult found = new GeoCodeResult(address, null);
		found.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		for (String[] place : PLACES) {
			if (city.contains(place[0]) && address.contains(place[1])) {
				found = new GeoCodeResult(address, new LatLng(Double.parseDouble(place[2]),
						Double.parseDouble(place[3])));
				break;
			}
		}
		final GeoCodeResult result = found;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}

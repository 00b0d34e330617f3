package server;

import java.util.List;
import java.util.Map;

/** Distances between the posted position and places with latitude/longitude. */
class Places {
	private static final double EARTH_RADIUS = 6378137;

	/** Metres between two points (haversine). */
	static long metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return Math.round(EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Adds "distance" (whole metres, as text) from the posted latitude/longitude to each row. */
	static void distances(List<Map<String, Object>> rows, Backend.Request r) {
		for (Map<String, Object> row : rows) {
			row.put("distance", String.valueOf(metres(r.decimal("latitude"), r.decimal("longitude"),
					((Number) row.get("latitude")).doubleValue(), ((Number) row.get("longitude")).doubleValue())));
		}
	}
}

/*
 * Holds four values set once; each getter returns one.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's position fix.
 */
public class BDLocation {
	private final double latitude, longitude;
	private final String addrStr, city;

	public BDLocation(double latitude, double longitude, String addrStr, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}
}

package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a location message.
 */
public class LocationMessageBody extends MessageBody {
	final String address;
	final double latitude, longitude;

	public LocationMessageBody(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

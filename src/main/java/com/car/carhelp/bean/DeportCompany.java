/*
 * Public String holder; distance and coordinates are text, not numbers.
 */
package com.car.carhelp.bean;

public class DeportCompany {
	public String id, name, address, business, grade, mobile, distance, defaultimgurl,
			latitude, longitude;
}

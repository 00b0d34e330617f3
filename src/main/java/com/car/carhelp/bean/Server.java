/*
 * Public String holder; price, distance and coordinates are kept as text.
 */
package com.car.carhelp.bean;

public class Server {

	public String id, companyid, name, address, distance, mobile, price,
			longitude, latitude, grade, companyname;
}

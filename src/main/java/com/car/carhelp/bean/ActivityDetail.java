/*
 * Serializable holder with all String fields, coordinates included; serialVersionUID is fixed at 1
 * rather than computed from the class.
 */
package com.car.carhelp.bean;

import java.io.Serializable;

public class ActivityDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id, title, content, createtime, companyid, url,
			address, companyname;
	public String longitude, latitude;
	public String linkname, linkmobile, distance, business,statusflag;
}

/*
 * Serializable holder with no declared serialVersionUID, so the runtime derives one from the class
 * shape.
 */
package com.car.carhelp.bean;

import java.io.Serializable;

public class MyStore implements Serializable {
	public String longitude, latitude;
	public String companyid, companyname, address, linkname, business,
			linkmobile, timestart, timeend, imgurl, defaultimgurl, isaddflag,
			promotionid, companyuid, companyurl, prestart, messagenum;
}

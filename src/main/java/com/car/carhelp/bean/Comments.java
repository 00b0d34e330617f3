/*
 * Ratings ablityrate and attituderate are Strings, not numbers; no logic here.
 */
package com.car.carhelp.bean;

public class Comments {

	public String mobile, message, ablityrate, attituderate;
}

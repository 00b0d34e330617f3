/*
 * commentcount is a String even though the sample shows a number.
 */
package com.car.carhelp.bean;

public class EvaluteCount {

	/**
	 * { "commentcount": 8 }
	 */
	public String commentcount;
}

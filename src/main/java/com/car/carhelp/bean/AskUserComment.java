/*
 * Bare holder of six public String fields, totalrate included, no logic.
 */
package com.car.carhelp.bean;

public class AskUserComment {
	public String id, settlestate, name, mobile, message, totalrate;
}

/*
 * Fields are public and can be set directly; only the value has a getter.
 */
package com.car.carhelp.bean;

public class ValueBean {
	/***
	 * 车型参数的一个可选值
	 */
	public String id, parametervalue;

	public String getParametervalue() {
		return parametervalue;
	}
}

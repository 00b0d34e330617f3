/*
 * Three int fields plus two Strings; children stays one String.
 */
package com.car.carhelp.bean;

public class GetCarParameter {
	/***
	 * 车型参数
	 */
	public int id, parametertype, Parameterselecttype;
	public String parametername, children;
}

/*
 * Integer codes for HTTP verbs, passed to RequestEntity, for example POST in AlterCarInfoActivity.
 */
package com.car.carhelp.http;

/**
 * Http访问方法
 */
public interface HttpMethod {
	public static final int GET = 0;
	public static final int POST = 1;
	public static final int PUT = 2;
	public static final int DELETE = 3;
	public static final int HEAD = 4;

}

package com.car.carhelp.bean;

/**
 * status holds the code as a String; compare it with equals.
 */
public class MyServer {
	/***
	 * [ { "id": "公司id", "servertime": "2015-05-11 13:55:16", "companyname":
	 * "公司名称", "status": "0"//0未确认，//1完成，//2关闭，//3放弃 "servername": "服务项名称" } ]
	 */
	public String id, servertime, companyname, status, servername;
}

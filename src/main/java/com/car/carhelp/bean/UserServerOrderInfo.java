package com.car.carhelp.bean;

public class UserServerOrderInfo {
	/**
	 * [ { "address": "地址", "imgurl": "订单项目对应图片地址", "type":
	 * "订单类型 1：订单 2：服务 3：询价", "servertime": "2015-04-29 09:30:00", "companyname":
	 * "公司名称", "createtime": "2015-04-27 14:44:10", "status":
	 * "0",//0未接单，1已接单，2关闭，3完成 "servername": "服务项目名称" } ]
	 */
	public String address, companyname, servername, servertime, createtime,
			status, id;
	/**
	 * Fields beyond the doc sample, such as servicedprice and orderprice, are Strings; parse
	 * before arithmetic.
	 */
	public String mobile, description, defaultimgurl, servicedprice, servertermid;
	public String docno, orderprice, remark;

}

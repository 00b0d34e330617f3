package com.car.carhelp.bean;

/**
 * orderid is text; check for "-1" with equals, never by numeric comparison.
 */
public class GetServerTermWithComments {
	/**
	 * { "id": "服务项id", "name": "服务项名称", "address": "地址", "mobile": "电话",
	 * "description": "服务项描述", "children": "服务列表: []", "defaultimgurl": "默认图片地址",
	 * "price": "服务项的费用", "companyid": "公司id", "companyname": "公司名称",
	 * "orderid": "订单id，未下单的为-1" }
	 */
	public String id, name, address, description, children, defaultimgurl,
			mobile, price, companyid, companyname, orderid;
}

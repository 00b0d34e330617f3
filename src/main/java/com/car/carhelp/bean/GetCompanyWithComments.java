package com.car.carhelp.bean;

/**
 * children stays one String; the company list needs separate parsing.
 */
public class GetCompanyWithComments {
	/**
	 * { "id": "服务项id", "name": "服务项名称", "address": "地址", "mobile": "电话",
	 * "description": "服务项描述", "children": "公司列表: []", "defaultimgurl": "默认图片地址",
	 * "officehours": "每天的办公时间的描述，没有办公时间描述是为空" }
	 */
	public String id, name, address, description, children, defaultimgurl,
			mobile, business, officehours;
}

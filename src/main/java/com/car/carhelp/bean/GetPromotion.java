package com.car.carhelp.bean;

import java.io.Serializable;

/**
 * Fixed serialVersionUID lets older data deserialize after field changes; added fields come back
 * null.
 */
public class GetPromotion implements Serializable {
	/**
	 * { "id": "服务项id", "title": "标题", "createtime": "2015-06-04 16:14:07",
	 * "url": "http://203.0.113.10/headimg/banner2.jpg", "companyid":
	 * "公司id", "companyurl":
	 * "http://203.0.113.10/headimg/company_m.jpg", "companyname":
	 * "公司名称", "mycompany": "我的公司" }
	 */
	private static final long serialVersionUID = 1L;
	public String id, title, companyid, companyname, url, createtime,
			companyurl, mycompany;

}

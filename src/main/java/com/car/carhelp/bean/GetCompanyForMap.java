package com.car.carhelp.bean;

import java.io.Serializable;

/**
 * serialVersionUID is pinned at 1, so older serialized instances still load after field changes,
 * with missing fields left null.
 */
public class GetCompanyForMap implements Serializable{
	/**
	 * [ { "companyid": "公司id", "companyname": "公司名称", "address": "地址",
	 * "distance": "距离(KM)", "imgurl": "公司图片URL地址",
	 * "prestart": "开业时间", "timestart": "上班时间", "timeend": "下班时间",
	 * "business": "经营范围", "linkname": "联系人名称", "linkmobile": "联系人电话",
	 * "longitude": "经度", "latitude": "纬度", "isaddflag": "是否是入驻商家 0：不是 1：是" } ]
	 */
	
	private static final long serialVersionUID = 1L;
	public String companyid, companyname, business, address, linkname,
			linkmobile, imgurl, prestart, timestart, timeend, longitude,
			latitude, distance,isaddflag;

}

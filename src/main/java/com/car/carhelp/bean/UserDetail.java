package com.car.carhelp.bean;

/**
 * Every field is a String. type, usertype and rangtype use separate code sets, and defaultcarid is
 * "-1" when there is no car, so compare with equals.
 */
public class UserDetail {
	/**
	 * { "id": "id", "type": "用户类型 0：普通用户 1:询价用户 2:工程师", "mobile": "手机号",
	 * "code": "用户编码", "defaultcarid": "默认车辆id, 没有为“-1”", "username": "用户名称",
	 * "address": "地址", "email": "user@mail.example", "faceimgurl":
	 * "headimg/车型图片.png", "rangtype": "工程师等级 1：技术员 2：高级技术员 3：技术工程师 4：高级技术工程师 5：工程师",
	 * "companyid": "公司id", "userid": "修理厂修理厂用户id", "createtime":
	 * "2015-06-0210: 21: 01", "usertype": "修理厂类型 0：普通 1：过滤厂商 2：技工 3：客户服务",
	 * "clienttype": "设备类型 1：Web] 2：                                                 3：                                                  A
	 * android", "isdelete": "是否删除 0：未删除 1：已删除", "updatetime":
	 * "2015-06-26 09:31:41", "paymentsid": "付款方式", "remark":
	 * "技工注册验证通过|技工认证不通过|你想怎么写就插入怎么写", "tempcompanyname": "持久化公司名称" }
	 */
	public String id, mobile, defaultcarid, type, code, username, address,
			email, faceimgurl, rangtype, companyid, userid, createtime,
			usertype, clienttype, isdelete, updatetime, paymentsid, remark,
			tempcompanyname;

}

package com.car.carhelp.bean;

/**
 * settlestate and pleasedstate use 0 for yes, 1 for no; not boolean-style.
 */
public class MyEvalute {
	/**
	 * { "type": "类型 1：服务项 2 公司信息", "id": "服务项id", "termname": "评价的服务项名称",
	 * "message": "评论信息", "createtime": "2015-05-22 14:49:31",
	 * "settlestate": "是否已评价 0：是 1：否", "pleasedstate": "是否评价提醒 0：是 1：否",
	 * "servertermid": "服务项 id" }
	 */
	public String type, message, createtime, settlestate, pleasedstate,
			id, servertermid, termname;
}

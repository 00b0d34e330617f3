package com.car.carhelp.bean;

/**
 * All fields are Strings, so status must be compared with equals, not ==.
 */
public class Message {
	/***
	 * { "id": "消息id", "userid": "用户id", "createtime": "2015-06-02 13:33:57",
	 * "status": "0", //0:未读 1:已读 "sendfrom": "系统消息", //发送源
	 * "messagecontent": "过时无效", //消息内容 "fromusername": "发送者名称", "tousername":
	 * "接收者名称" }
	 */
	public String id, userid, createtime, status, sendfrom, messagecontent,
			fromusername, tousername;
}

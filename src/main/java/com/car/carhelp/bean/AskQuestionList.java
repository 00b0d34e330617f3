package com.car.carhelp.bean;

public class AskQuestionList {
	/**
	 * { "content": "问题内容", "createtime": "2015-05-23 14:31:26",
	 * "replyqty": 0, //回复数量 "username": "张三", "userid": "用户id",
	 * "id": "问题id", "hasreply": "是否已被回复 0:为回复 1: 已回复",
	 * "hasnewreply": "是否有新回复 0:没有新回复 1:有新回复" }
	 */
	public String content, createtime, username, id, hasreply, hasnewreply,
			questionlabel, mobile, userid, faceimgurl,status;
	/**
	 * replyqty is a String although the sample shows the number 0; parse before counting.
	 */
	public String replyqty;
}

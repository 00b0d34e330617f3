package com.car.carhelp.bean;

/**
 * status and replayqty are Strings; compare status as text and parse the count.
 */
public class GetUserQuestions {

	/***
	 * { "id": "id", "createtime": "2015-05-19 14:08:37", "questionlabel": "标签",
	 * "content": "问题摘要", "username": "提问者名称", "status": "1", //0:未回答
	 * 1:被回答 2:被采纳 "replayqty": 0, //回复数量 "hasnewreplay": "0"//是否有新的回复 0:没有新的回复
	 * "mobile": "手机号" }
	 */
	public String id, createtime, questionlabel, content, username,
			hasnewreplay, mobile, status, replayqty;

}

package com.car.carhelp.bean;

/**
 * quantity and hasnewreply are Strings though the sample shows numbers; parse first.
 */
public class MyWorkerAnswers {
	/**
	 * [ { "answercontent": "回答内容", "createtime": "2015-05-22 14:17:09",
	 * "hasnewreply": 0, //是否有新回复 "quantity": 1, //回复数量 "questionid": "问题id",
	 * "askcontent": "提问内容", "answerid": "回答id" } ]
	 */
	public String answercontent, createtime, questionid, askcontent, quantity,
			answerid, hasnewreply;
}

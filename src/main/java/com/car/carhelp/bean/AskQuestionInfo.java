/*
 * Public String holder; answers and appendquestions are single Strings, not collections.
 */
package com.car.carhelp.bean;

public class AskQuestionInfo {
	public String id, username, modelname, mobile, createtime, faceimgurl,
			status, bestid, appendquestions, isbest, userid,content;
	public String answers, imgurl;
}

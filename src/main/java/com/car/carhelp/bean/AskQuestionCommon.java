/*
 * Public String holder; even counts and flags such as replyqty stay text.
 */
package com.car.carhelp.bean;

public class AskQuestionCommon {
	public String id, content, createtime, workerid, workername, faceimgurl,
			imgurl, gradename, tempcompanyname, replyqty, isbest, status;

}

/*
 * Bare data holder; every field is a public String with no logic.
 */
package com.car.carhelp.bean;

public class AskQuestionChildren {
	public String id, content, contenttype, createtime, faceimgurl, imgurl;

}

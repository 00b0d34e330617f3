/*
 * Public String holder; children is a single String, not a list.
 */
package com.car.carhelp.bean;

public class AskQuestionCommunications {
	public String id, name, modelname, children;
	public String gradename, faceimgurl, certification, companyaddress,
			companyname;
	public String answerstatus, address;
}

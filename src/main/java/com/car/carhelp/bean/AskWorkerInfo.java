/*
 * Public String holder; answerid is declared apart from the other thirteen fields.
 */
package com.car.carhelp.bean;

public class AskWorkerInfo {
	public String name, id, faceimgurl, iscertified, gradename, companyname,
			tempcompanyname, companyadress, evaluation, overtop, recommend,
			technicaltitle, address;
	public String answerid;
}

/*
 * Holds one asked question and its answer in public String fields.
 */
package com.car.carhelp.bean;

public class AskGetWorkerAnswer {
	public String askcontent, createtime, quantity, questionid, answercontent,
			answerid, hasnewreply;
}

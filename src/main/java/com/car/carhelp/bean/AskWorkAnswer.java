/*
 * Mutable value object whose private fields are all set by its only constructor, then read or
 * replaced one at a time through getters and setters. workimage and userimage are ints, unlike the
 * String fields of the other holders. There is no equals or hashCode, so two instances with the
 * same values still compare by identity.
 */
package com.car.carhelp.bean;

public class AskWorkAnswer {
	private long id;
	private int workimage;
	private int userimage;
	private String workerContent;
	private String userContent;

	public AskWorkAnswer(long id, int workimage, int userimage,
			String workerContent, String userContent) {
		super();
		this.id = id;
		this.workimage = workimage;
		this.userimage = userimage;
		this.workerContent = workerContent;
		this.userContent = userContent;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getWorkimage() {
		return workimage;
	}

	public void setWorkimage(int workimage) {
		this.workimage = workimage;
	}

	public int getUserimage() {
		return userimage;
	}

	public void setUserimage(int userimage) {
		this.userimage = userimage;
	}

	public String getWorkerContent() {
		return workerContent;
	}

	public void setWorkerContent(String workerContent) {
		this.workerContent = workerContent;
	}

	public String getUserContent() {
		return userContent;
	}

	public void setUserContent(String userContent) {
		this.userContent = userContent;
	}

}

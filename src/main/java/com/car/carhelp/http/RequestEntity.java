/*
 * Describes one request: the target URL, a method code and the text form fields. The fields may be
 * null, which the plain form writer turns into an empty body.
 */
package com.car.carhelp.http;

import java.util.Map;

public class RequestEntity {
	private String url;
	private int method;

	private Map<String, Object> textFields;

	public RequestEntity() {
	}

	public RequestEntity(String url) {
		this.url = url;
	}

	public RequestEntity(String url, int method, Map<String, Object> textFields) {
		this.url = url;
		this.method = method;
		this.textFields = textFields;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, Object> getTextFields() {
		return textFields;
	}

	public void setTextFields(Map<String, Object> textFields) {
		this.textFields = textFields;
	}
}

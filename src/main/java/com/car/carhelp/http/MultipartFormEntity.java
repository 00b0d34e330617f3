/*
 * A RequestEntity that also carries one file with its form field name, a map of text fields and an
 * Android Handler. All are plain get/set properties with no checks. The text-field accessors
 * override RequestEntity's and read and write this class's own map.
 */
package com.car.carhelp.http;

import android.os.Handler;

import java.io.File;
import java.util.Map;

public class MultipartFormEntity extends RequestEntity{
	private String fileFieldName;
	private File fileField;
	
	private Map<String, Object> textFields;
	private Handler handler;
	
	public MultipartFormEntity(String url) {
		super(url);
	}
	
	public MultipartFormEntity() {
	}

	@Override
	public Map<String, Object> getTextFields() {
		return textFields;
	}

	@Override
	public void setTextFields(Map<String, Object> textFields) {
		this.textFields = textFields;
	}

	public String getFileFieldName() {
		return fileFieldName;
	}
	
	public void setFileFieldName(String fileFieldName) {
		this.fileFieldName = fileFieldName;
	}
	
	public File getFileField() {
		return fileField;
	}
	
	public void setFileField(File fileField) {
		this.fileField = fileField;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}

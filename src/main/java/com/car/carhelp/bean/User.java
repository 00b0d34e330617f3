/*
 * Serializable user record with password and token among its public String fields; its
 * serialVersionUID is derived from the class shape because none is declared.
 */
package com.car.carhelp.bean;

import java.io.Serializable;

public class User implements Serializable {
	public String id, mobile, password, token, name, type, companyid, rangtype,
			faceimgurl, uid,xpartsid;

	/**
	 * The phone argument is stored in the mobile field; every other argument goes to the field of
	 * its own name.
	 */
	public User(String id, String phone, String password, String token,
			String name, String type, String companyid, String rangtype,
			String faceimgurl, String uid, String xpartsid) {
		super();
		this.id = id;
		this.mobile = phone;
		this.password = password;
		this.token = token;
		this.name = name;
		this.type = type;
		this.companyid = companyid;
		this.rangtype = rangtype;
		this.faceimgurl = faceimgurl;
		this.uid = uid;
		this.xpartsid=xpartsid;
	}

	
	public User() {
		super();
	}
	
	

}

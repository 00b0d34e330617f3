/*
 * Serializable car record with public String fields, created empty or from eight values; mileage
 * and aboardtime stay text, as in the sample.
 */
package com.car.carhelp.bean;

import java.io.Serializable;

public class MyCar implements Serializable {
	/**
	 * { "id": "车id", "modelname": "车型名称", "defaultimgurl": "默认图片地址",
	 * "mileage": "600.0", "aboardtime": "2015-05-07", "carlicence":
	 * "车牌号", "carframe": "车架号", "engineno": "发动机号" }
	 */
	public String id, modelname, defaultimgurl, mileage, aboardtime, carlicence,
			carframe, engineno, vinno;
	private static final long serialVersionUID = 1L;

	public MyCar() {
		super();
	}

	/**
	 * vinno is not a parameter, so this constructor leaves it null; it must be assigned directly
	 * when needed.
	 */
	public MyCar(String id, String modelname, String defaultimgurl,
			String mileage, String aboardtime, String carlicence,
			String carframe, String engineno) {
		super();
		this.id = id;
		this.modelname = modelname;
		this.defaultimgurl = defaultimgurl;
		this.mileage = mileage;
		this.aboardtime = aboardtime;
		this.carlicence = carlicence;
		this.carframe = carframe;
		this.engineno = engineno;
	}

}

package com.car.carhelp.bean;

public class RegesitCar {
	/**
	 * { "id": 1, "name": "宝马", "tempaleid": 1, "parnetid": 0, "children": "车系
	 * : []" }
	 */
	public int id, tempaleid, parnetid;
	/**
	 * children stays an unparsed String; the nested series list needs separate parsing.
	 */
	public String name, children, code,imgurl;

}

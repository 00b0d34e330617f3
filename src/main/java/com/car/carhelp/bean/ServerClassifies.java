package com.car.carhelp.bean;

/**
 * children is absent from the sample above and stays an unparsed String.
 */
public class ServerClassifies {
	/**
	 * [ { "id": "服务分类id", "code": "服务分类Code", "name": "服务分类名称", "parentid":
	 * "父级id" } ]
	 */
	public String id, code, name, parentid, children;
}

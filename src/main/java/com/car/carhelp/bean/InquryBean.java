/*
 * Serializable record of one price inquiry, filled through either the empty or the
 * fourteen-argument constructor, with every field public.
 */
package com.car.carhelp.bean;

import java.io.Serializable;

/***
 * 询价实体类
 */
public class InquryBean implements Serializable {
	public InquryBean() {
		super();
	}

	private static final long serialVersionUID = 1L;
	public String membercarid, id, carmodelid, carlicence, name, mobile,
			carmodelname, key, productName, productId, xpartsid;
	/**
	 * Both longs default to 0; only inquryTime is assigned by the full constructor.
	 */
	public long inquryTime, zuixin;
	public int state, // 配件下单状态
			isInqury, // 是否询价 -1 -2 0 1 2 ;
			isContinue;// 系同下单前APP询价0 1 ; //-1 不是新车型、其他零件已选过询价0 此零件是一样的新询价0 保养或车型懂得客服
	public String offerid;

	/**
	 * zuixin, isInqury and isContinue are not parameters, so they keep 0, which is also one of the
	 * codes listed for isInqury and isContinue.
	 */
	public InquryBean(String membercarid, String id, String carmodelid,
			String carlicence, String name, String mobile, String carmodelname,
			String key, String productName, String productId, String xpartsid,
			long inquryTime, int state, String offerid) {
		super();
		this.membercarid = membercarid;
		this.id = id;
		this.carmodelid = carmodelid;
		this.carlicence = carlicence;
		this.name = name;
		this.mobile = mobile;
		this.carmodelname = carmodelname;
		this.key = key;
		this.productName = productName;
		this.productId = productId;
		this.xpartsid = xpartsid;
		this.inquryTime = inquryTime;
		this.state = state;
		this.offerid = offerid;
	}

}

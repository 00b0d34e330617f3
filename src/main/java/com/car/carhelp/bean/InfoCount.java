package com.car.carhelp.bean;

public class InfoCount {

	/**
	 * quantity and flagquantity are Strings though numeric in the sample; parse first.
	 */
	public String type, quantity, flagquantity;
	/**
	 * { "type": "0 推送的消息数量 1 通知消息数量", "quantity": 4, "flagquantity": 0 //未读消息数量 }
	 */
}

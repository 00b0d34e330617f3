/*
 * Wraps one String flag and nothing else; nothing here parses it.
 */
package com.car.carhelp.bean;

public class CanServer {
	/**
	 * { "canserver": "1" } //0:不能预约到店,1:可以预约到店
	 */
	public String canserver;
}

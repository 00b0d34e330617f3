/*
 * Plain holder pairing a city name with its code; the no-argument constructor leaves both null.
 */
package com.car.carhelp.bean;

public class City {
	private String name, code;

	public City() {
	}

	public City(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}

package com.dallelix.sbsNextBus;

/**
 * A bus interchange of the array bus_interchange: its name and its bus stop code.
 */
public class IntTer {

	String name, code;

	public IntTer(String name, String code) {
		this.name = name;
		this.code = code;
	}
}

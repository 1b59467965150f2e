/*
 * Holds a reference name, a bus and a bus stop as three strings fixed at construction and read
 * through getters.
 */
package com.dallelix.sbsNextBus;

public class addressList {
	
	String refName, refBus, refBusStop;
	
	public addressList(String refName, String refBus, String refBusStop) {
		
		this.refName = refName;
		this.refBus = refBus;
		this.refBusStop = refBusStop;
		
	}
	
	public String getrefName(){
		return refName;
	}
	public String getrefBus(){
		return refBus;
	}
	
	public String getrefBusStop(){
		return refBusStop;
	}

}

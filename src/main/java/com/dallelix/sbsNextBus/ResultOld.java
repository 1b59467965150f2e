/*
 * Holds a bus service's arrival data at a stop for the next bus and the bus after it, all as
 * strings, with getters and setters. Two helpers turn raw numeric codes into display text or a
 * level. Unlike Result, its helpers expect numeric strings rather than letter codes.
 */
package com.dallelix.sbsNextBus;

public class ResultOld {

	String serviceNo, towards, nextBusTime, nextBusWAB, subBusTime, subBusWAB,
			busStop;

	public ResultOld() {

	}

	public ResultOld(String serviceNo, String towards, String nextBusTime,
			String nextBusWAB, String subBusTime, String subBusWAB) {
		this.serviceNo = serviceNo;
		this.towards = towards;
		this.nextBusTime = nextBusTime;
		this.nextBusWAB = nextBusWAB;
		this.subBusTime = subBusTime;
		this.subBusWAB = subBusWAB;
	}

	public String getServiceNo() {
		return serviceNo;
	}

	public void setServiceNo(String serviceNo) {
		this.serviceNo = serviceNo;
	}

	public String getTowards() {
		return towards;
	}

	/**
	 * Same rule as in Result: an empty direction stays empty, and anything else gets a "TO: "
	 * prefix.
	 */
	public void setTowards(String towards) {
		if (towards.length()<1) this.towards = "";
		else this.towards = "TO: "+towards;
	}

	public String getNextBusTime() {
		return nextBusTime;
	}

	public void setNextBusTime(String nextBusTime) {
		this.nextBusTime = nextBusTime;
	}

	public String getNextBusWAB() {
		return nextBusWAB;
	}

	public void setNextBusWAB(String nextBusWAB) {
		this.nextBusWAB = nextBusWAB;
	}

	public String getSubBusTime() {
		return subBusTime;
	}

	public void setSubBusTime(String subBusTime) {
		this.subBusTime = subBusTime;
	}

	public String getSubBusWAB() {
		return subBusWAB;
	}

	public void setSubBusWAB(String subBusWAB) {
		this.subBusWAB = subBusWAB;
	}
	
	public String getBusStop() {
		return busStop;
	}

	public void setBusStop(String busStop) {
		this.busStop = busStop;
	}

	/**
	 * Parses busTime as an int for each comparison, so an empty or non-numeric string throws
	 * NumberFormatException. Zero gives "Arriving", -1 gives "No Info" and -2 gives "Not Ops Now".
	 * Any other value returns the original text plus " mins", so "05" becomes "05 mins" rather
	 * than "5 mins".
	 */
	public String interpretBusArrival(String busTime) {
		String busArrivalTime;
		
		if (Integer.parseInt(busTime)==0) busArrivalTime = "Arriving";
		else if (Integer.parseInt(busTime)==-1) busArrivalTime = "No Info";
		else if (Integer.parseInt(busTime)==-2) busArrivalTime = "Not Ops Now";
		else busArrivalTime = busTime+" mins";
		
		return busArrivalTime;
	}

	/**
	 * Parses wab as an int and passes 1, 2 or 3 straight through. Any other number, such as 0 or
	 * 4, gives 0, and non-numeric input throws NumberFormatException.
	 */
	public int interpretWAB(String wab) {
		int WAB;
		
		if (Integer.parseInt(wab)==1) WAB = 1;
		else if (Integer.parseInt(wab)==2) WAB = 2;
		else if (Integer.parseInt(wab)==3) WAB = 3;
		else WAB = 0;	//no info
		
		return WAB;
		
	}
	
}

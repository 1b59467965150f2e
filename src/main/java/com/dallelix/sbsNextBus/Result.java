/*
 * Holds one bus service's arrival data at a stop for three buses, whose fields are grouped by the
 * prefixes nextBus, subBus and subBus3: time, WAB text, status, load, monitored flag, coordinates
 * and visit number, plus the service, direction, stop and operator. The setters store values as
 * given, except setTowards, which adds a prefix. The three interpret methods read no fields. A
 * caller passes in a raw value, and they turn it into display text or a small integer level.
 */
package com.dallelix.sbsNextBus;

import android.util.Log;

public class Result {

	/**
	 * Fields that no constructor or setter has filled keep Java defaults: null for strings, 0 for
	 * ints, false for booleans and 0f for floats.
	 */
	String serviceNo, towards, nextBusTime, nextBusWAB, subBusTime, subBusWAB, subBus3Time, subBus3WAB,
			busStop, nextBusStatus, nextBusLoad, subBusStatus, subBusLoad, operator, subBus3Status, subBus3Load;
	int nextBusVisitNum, subBusVisitNum, subBus3VisitNum;
	boolean nextBusMonitored, subBusMonitored, subBus3Monitored;
	float nextBusLat, nextBusLng, subBusLat, subBusLng, subBus3Lat, subBus3Lng;

	/**
	 * Leaves every field at its default, so the caller fills the object through the setters.
	 */
	public Result() {

	}

	public Result(String serviceNo, String towards, String nextBusTime,
			String nextBusWAB, String subBusTime, String subBusWAB, String subBus3Time,
			String subBus3WAB, boolean monitored, float lat, float lng, int visitNum) {
		this.serviceNo = serviceNo;
		this.towards = towards;
		this.nextBusTime = nextBusTime;
		this.nextBusWAB = nextBusWAB;
		this.subBusTime = subBusTime;
		this.subBusWAB = subBusWAB;
		this.subBus3Time = subBus3Time;
		this.subBus3WAB = subBus3WAB;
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
	 * An empty string is stored as is. Any other value gets a "TO: " prefix, so "Interchange" is
	 * stored and later returned as "TO: Interchange". A null argument throws NullPointerException
	 * from length().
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

	public String getNextBusStatus() {
		return nextBusStatus;
	}

	public void setNextBusStatus(String nextBusStatus) {
		this.nextBusStatus = nextBusStatus;
	}

	public String getNextBusLoad() {
		return nextBusLoad;
	}

	public void setNextBusLoad(String nextBusLoad) {
		this.nextBusLoad = nextBusLoad;
	}

	public String getSubBusStatus() {
		return subBusStatus;
	}

	public void setSubBusStatus(String subBusStatus) {
		this.subBusStatus = subBusStatus;
	}

	public String getSubBusLoad() {
		return subBusLoad;
	}

	public void setSubBusLoad(String subBusLoad) {
		this.subBusLoad = subBusLoad;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getSubBus3Time() {
		return subBus3Time;
	}

	public void setSubBus3Time(String subBus3Time) {
		this.subBus3Time = subBus3Time;
	}

	public String getSubBus3WAB() {
		return subBus3WAB;
	}

	public void setSubBus3WAB(String subBus3WAB) {
		this.subBus3WAB = subBus3WAB;
	}

	public String getSubBus3Status() {
		return subBus3Status;
	}

	public void setSubBus3Status(String subBus3Status) {
		this.subBus3Status = subBus3Status;
	}

	public String getSubBus3Load() {
		return subBus3Load;
	}

	public void setSubBus3Load(String subBus3Load) {
		this.subBus3Load = subBus3Load;
	}

	public boolean isNextBusMonitored() {
		return nextBusMonitored;
	}

	public void setNextBusMonitored(boolean nextBusMonitored) {
		this.nextBusMonitored = nextBusMonitored;
	}

	public boolean isSubBusMonitored() {
		return subBusMonitored;
	}

	public void setSubBusMonitored(boolean subBusMonitored) {
		this.subBusMonitored = subBusMonitored;
	}

	public boolean isSubBus3Monitored() {
		return subBus3Monitored;
	}

	public void setSubBus3Monitored(boolean subBus3Monitored) {
		this.subBus3Monitored = subBus3Monitored;
	}

	public float getNextBusLat() {
		return nextBusLat;
	}

	public void setNextBusLat(float nextBusLat) {
		this.nextBusLat = nextBusLat;
	}

	public float getSubBusLat() {
		return subBusLat;
	}

	public void setSubBusLat(float subBusLat) {
		this.subBusLat = subBusLat;
	}

	public float getSubBus3Lat() {
		return subBus3Lat;
	}

	public void setSubBus3Lat(float subBus3Lat) {
		this.subBus3Lat = subBus3Lat;
	}

	public float getNextBusLng() {
		return nextBusLng;
	}

	public void setNextBusLng(float nextBusLng) {
		this.nextBusLng = nextBusLng;
	}

	public float getSubBusLng() {
		return subBusLng;
	}

	public void setSubBusLng(float subBusLng) {
		this.subBusLng = subBusLng;
	}

	public float getSubBus3Lng() {
		return subBus3Lng;
	}

	public void setSubBus3Lng(float subBus3Lng) {
		this.subBus3Lng = subBus3Lng;
	}

	public int getNextBusVisitNum() {
		return nextBusVisitNum;
	}

	public void setNextBusVisitNum(int nextBusVisitNum) {
		this.nextBusVisitNum = nextBusVisitNum;
	}

	public int getSubBusVisitNum() {
		return subBusVisitNum;
	}

	public void setSubBusVisitNum(int subBusVisitNum) {
		this.subBusVisitNum = subBusVisitNum;
	}

	public int getSubBus3VisitNum() {
		return subBus3VisitNum;
	}

	public void setSubBus3VisitNum(int subBus3VisitNum) {
		this.subBus3VisitNum = subBus3VisitNum;
	}
	
	/**
	 * Turns a minutes string into display text. An empty string gives "No Est. Avail" without
	 * parsing. Otherwise the text must parse as an int, or Integer.parseInt throws
	 * NumberFormatException. Any negative value gives "No Bus Info". Zero gives "Arriving!",
	 * 9999999 also gives "No Bus Info", and any other positive n gives n plus " mins". For
	 * example, "07" becomes "7 mins", because the parsed number is used rather than the original
	 * text.
	 */
	public String interpretBusArrival(String busTime, String busStatus) {
		String busArrivalTime;
		if (busTime.equalsIgnoreCase("")) busArrivalTime = "No Est. Avail";
		else {
			int finalBusTime = Integer.parseInt(busTime);
			// Logs the raw and the parsed value side by side, for example "07/7." for the input
			// "07".
			Log.d("busTime", busTime+"/"+finalBusTime+".");
			if (finalBusTime<0) busArrivalTime = "No Bus Info";
			else if (finalBusTime>=0) {
				if (busTime.equalsIgnoreCase("null")) busArrivalTime = "No Est. Avail";
				else if (busTime.equalsIgnoreCase("")) busArrivalTime = "No Est. Avail";
				else if (finalBusTime==0) busArrivalTime = "Arriving!";
				else if (finalBusTime==9999999) busArrivalTime = "No Bus Info";
				else if (finalBusTime==-99999) busArrivalTime = "Just left...";
				else if (finalBusTime==-1) busArrivalTime = "No Bus Info";
				else if (finalBusTime==-2) busArrivalTime = "No Bus Info";
				else busArrivalTime = finalBusTime+" mins";
			} else busArrivalTime = "No Info";
		}
		return busArrivalTime;
	}

	/**
	 * Maps a load code to a level regardless of letter case: "SEA" gives 1, "SDA" gives 2 and
	 * "LSD" gives 3, so "sda" also gives 2. Any other string gives 0. A null code throws
	 * NullPointerException.
	 */
	public int interpretLoad(String load) {
		int busLoadLvl;
		
		if (load.equalsIgnoreCase("SEA")) busLoadLvl = 1;
		else if (load.equalsIgnoreCase("SDA")) busLoadLvl = 2;
		else if (load.equalsIgnoreCase("LSD")) busLoadLvl = 3;
		else busLoadLvl = 0;	//no info
		
		return busLoadLvl;
	}
	
	/**
	 * Returns 1 only for "WAB" in any letter case, such as "wab". Every other string gives 0, the
	 * same value this method uses for missing data.
	 */
	public int interpretWAB(String wab) {
		int WAB;
		
		if (wab.equalsIgnoreCase("WAB")) WAB = 1;
		else WAB = 0;	//no info
		
		return WAB;
		
	}
	
}
